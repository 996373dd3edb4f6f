/*
 * Holds the main screen's first frame until React content is on screen, and lays the window out
 * edge to edge. markerListener turns the shared contentAppeared flag on when React logs the
 * content-appeared marker, and PreDrawCallback cancels each frame until it sees that flag.
 * EdgeToEdge's insets listener replaces the decor view's own handling, and WindowInsetsCallback
 * hands the insets straight back to it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package online.dalvara.mobile

import android.app.Activity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsets

import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.ReactMarkerConstants
import com.facebook.react.views.view.enableEdgeToEdge

object AppFlags {
  /** Set once React content has appeared on screen. */
  @Volatile var contentAppeared = false

  val markerListener = ReactMarker.MarkerListener { name, _, _ ->
    if (name == ReactMarkerConstants.CONTENT_APPEARED) contentAppeared = true
  }
}

/** Holds the view's drawing until React content has appeared, then lets it draw. */
class PreDrawCallback(private val view: View) : ViewTreeObserver.OnPreDrawListener {
  override fun onPreDraw(): Boolean {
    // Returning false cancels this frame; the listener stays, so each later frame checks again.
    if (!AppFlags.contentAppeared) return false
    // Once a frame passes, the callback leaves, so later frames skip the check.
    view.viewTreeObserver.removeOnPreDrawListener(this)
    return true
  }
}

open class EdgeToEdge(private val activity: Activity) {
  fun enable() {
    activity.window.enableEdgeToEdge()
  }

  fun setCallback(listener: View.OnApplyWindowInsetsListener) {
    activity.window.decorView.setOnApplyWindowInsetsListener(listener)
  }
}

/** Android 12 and later: React Native's enableEdgeToEdge already takes that platform's path. */
class EdgeToEdgeApi31(activity: Activity) : EdgeToEdge(activity)

/** Hands the insets on to the view's own handling. */
class WindowInsetsCallback : View.OnApplyWindowInsetsListener {
  override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets =
    view.onApplyWindowInsets(insets)
}
