/*
 * Holds the small pieces that start-up draws on: the release level and native library load, a log
 * call for a failed start, an error that names a stray element, and the registry and cache of
 * lifecycle listeners. The registry holds no package, so any listeners collected from it form an
 * empty list.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package online.dalvara.mobile

import android.util.Log

import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultSoLoader

/**
 * The release level chosen at start-up. load() loads the new-architecture native libraries only:
 * the feature flags of that level are already overridden, and a second override throws.
 */
object ReactFeatureConfig {
  var releaseLevel = ReleaseLevel.STABLE

  fun load() {
    DefaultSoLoader.maybeLoadSoLibrary()
  }
}

object ErrorReporter {
  fun handle(e: Throwable) {
    Log.e("MainApplication", "React Native failed to start", e)
  }
}

object Exceptions {
  /**
   * Building the message reads the element, which advances the iterator; with none left, next()
   * throws NoSuchElementException instead.
   */
  fun unexpectedElement(iterator: Iterator<*>): IllegalStateException =
    IllegalStateException("Unexpected element: ${iterator.next()}")
}

/** A package that can hand application lifecycle listeners to the app. */
interface LifecyclePackage {
  fun createLifecycleListeners(): List<Any?> = emptyList()
}

object PackageRegistry {
  // No package of this app hands out lifecycle listeners.
  fun packages(): List<LifecyclePackage> = emptyList()
}

object PackageCache {
  var listeners: List<Any?>? = null
}
