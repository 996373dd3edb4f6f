/*
 * Stand-ins for the points where React Native calls its native engine, whose libraries are built
 * for Android alone and can't load on this JVM (Robolectric shadows, listed in
 * robolectric.properties). Everything else React Native does runs as it is.
 */
package stubs

import android.content.Context

import com.facebook.jni.HybridData
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsProvider
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.soloader.NativeLoaderToSoLoaderDelegate
import com.facebook.soloader.SoLoader
import com.facebook.soloader.nativeloader.NativeLoader

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer

/**
 * There is no library to find: only the loader that HybridData's start needs is set. React
 * Native's timers post a frame callback on every frame, and Robolectric's simulated vsync would
 * run such frames forever while idling: frames run only when a test moves the clock.
 */
@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic @Implementation
    fun init(context: Context, flags: Int) {
      NativeLoader.initIfUninitialized(NativeLoaderToSoLoaderDelegate())
      ShadowChoreographer.setPaused(true)
    }
  }
}

/** The flags go to React Native's Kotlin accessor instead of its C++ one. */
@Implements(ReactNativeFeatureFlagsCxxInterop::class)
class ShadowFeatureFlagsCxxInterop {
  companion object {
    @JvmStatic @Implementation
    fun override(provider: Any) {
      ReactNativeFeatureFlagsForTests.setUp()
      ReactNativeFeatureFlags.override(provider as ReactNativeFeatureFlagsProvider)
    }
  }
}

@Implements(HermesInstance::class)
class ShadowHermesInstance {
  companion object {
    @JvmStatic @Implementation
    fun initHybrid(allocInOldGenBeforeTTI: Boolean) = HybridData()
  }
}

/** Java-backed maps and arrays in place of the native ones. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation
    fun createMap() = JavaOnlyMap()

    @JvmStatic @Implementation
    fun createArray() = JavaOnlyArray()
  }
}

/** With no engine, no React instance can be made here: that failure is logged, not thrown. */
@OptIn(UnstableReactNativeAPI::class)
@Implements(DefaultReactHostDelegate::class)
class ShadowReactHostDelegate {
  @Implementation
  fun handleInstanceException(e: Exception) {
    System.err.println("No React instance on this JVM: $e")
  }
}
