/*
 * Boots the application and the main activity under Robolectric and prints their class name and
 * lifecycle state; it asserts nothing, so it passes unless start-up throws.
 */
package online.dalvara.mobile

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app on Robolectric as Android would: `mvn -q test -Dtest=StartApp` (README). */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        println("Application: ${RuntimeEnvironment.getApplication().javaClass.name}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity: ${activity.lifecycle.currentState}")
    }
}
