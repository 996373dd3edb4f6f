/*
 * Hosts the React Native component named main. onCreate picks an edge-to-edge helper by Android
 * version and enables it, then registers a marker listener, a pre-draw callback and an insets
 * callback before the superclass setup runs.
 */
package online.dalvara.mobile

import android.os.Build
import android.os.Bundle
import android.view.View

import com.facebook.react.ReactActivity
import com.facebook.react.bridge.ReactMarker

class MainActivity : ReactActivity() {

    // The component that the app's JavaScript registers.
    override fun getMainComponentName(): String = "main"

    // On Android 11 and below, back sends the task to the background instead of finishing it.
    override fun invokeDefaultOnBackPressed() {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
        // moveTaskToBack returns false when the task was not moved, and only then does back finish
        // the activity.
        if (!moveTaskToBack(false)) {
          super.invokeDefaultOnBackPressed()
        }
        return
      }
      super.invokeDefaultOnBackPressed()
    }

    override fun onCreate(saved: Bundle?) {
        val edgeToEdge = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          EdgeToEdgeApi31(this)
        } else {
          EdgeToEdge(this)
        }
        edgeToEdge.enable()
        ReactMarker.addListener(AppFlags.markerListener)
        val contentView: View = findViewById(android.R.id.content)
        contentView.viewTreeObserver.addOnPreDrawListener(
          PreDrawCallback(contentView)
        )
        edgeToEdge.setCallback(WindowInsetsCallback())
        // Passing null drops any saved state, so a recreated activity starts without restoring it.
        super.onCreate(null)
    }
}
