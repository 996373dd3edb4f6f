/*
 * Starts the real application and main activity under Robolectric and checks their start-up
 * behaviour: the stable release level's feature flags, the listener cache on a configuration
 * change, the held first frame, and the back button across Android versions. AppFlags and
 * PackageCache are process-wide objects, so the tests set them before use and reset the cache
 * afterwards.
 */
package online.dalvara.mobile

import android.content.res.Configuration
import android.os.Build
import android.view.View

import androidx.lifecycle.Lifecycle

import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.ReactMarkerConstants
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The cast fails with ClassCastException if the manifest names another application class.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication

    @Test
    fun startPutsTheStableReleaseLevelsFlagsInForce() {
        assertEquals(ReleaseLevel.STABLE, ReactFeatureConfig.releaseLevel)
        // Only the stable provider turns this on; the defaults, canary and experimental leave it off.
        assertTrue(ReactNativeFeatureFlags.useShadowNodeStateOnClone())
        assertTrue(ReactNativeFeatureFlags.enableBridgelessArchitecture())
    }

    @Test
    fun configurationChangeKeepsTheCachedListenersAndRefusesAnUnexpectedOne() {
        app.onConfigurationChanged(Configuration())
        // With no listener cached, a configuration change leaves the cache as an empty list.
        assertEquals(emptyList<Any?>(), PackageCache.listeners)
        PackageCache.listeners = listOf("listener")
        try {
            // A listener that no package hands out makes the change throw.
            assertThrows(IllegalStateException::class.java) { app.onConfigurationChanged(Configuration()) }
        } finally {
            PackageCache.listeners = null
        }
    }

    @Test
    fun mainScreenHoldsItsFirstDrawUntilReactContentAppears() {
        AppFlags.contentAppeared = false
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        val observer = activity.findViewById<View>(android.R.id.content).viewTreeObserver
        // dispatchOnPreDraw gives true when a listener cancelled the draw, so true means the frame
        // is held.
        assertTrue("draw held", observer.dispatchOnPreDraw())
        // Logging the marker reaches AppFlags.markerListener, once it is registered, and that
        // listener turns the flag on.
        ReactMarker.logMarker(ReactMarkerConstants.CONTENT_APPEARED)
        assertFalse("draw released", observer.dispatchOnPreDraw())
    }

    @Test
    fun backMovesTheTaskBackOnAndroid11AndFinishesOnNewer() {
        val newer = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        newer.invokeDefaultOnBackPressed()
        assertTrue(newer.isFinishing)
        assertFalse(shadowOf(newer).isTaskMovedToBack)

        // Only activities built from here on see Android 11, API level 30; the first one ran on
        // the test's default level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        val older = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        older.invokeDefaultOnBackPressed()
        assertTrue(shadowOf(older).isTaskMovedToBack)
        assertFalse(older.isFinishing)
    }
}
