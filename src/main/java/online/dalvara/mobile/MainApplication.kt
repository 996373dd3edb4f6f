/*
 * Starts the React Native runtime for the app. onCreate sets the release level, loads native
 * libraries, applies the matching feature flag overrides, turns on edge-to-edge and then checks
 * the cached lifecycle listeners, while onConfigurationChanged runs only that listener check. The
 * ReactHost is built lazily from the generated package list. Both listener checks share
 * PackageCache.listeners, filled by whichever check runs first.
 */
package online.dalvara.mobile

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.views.view.setEdgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader

import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.Locale

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access, not when the application is created.
   */
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(context = applicationContext, packageList = PackageList(this).packages)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Lifecycle listeners are collected once from all packages and cached.
    var listeners = PackageCache.listeners
    if (listeners == null) {
      val list = ArrayList<Any?>()
      for (provider in PackageRegistry.packages()) {
        provider.createLifecycleListeners()
        list.addAll(Collections.emptyList())
      }
      PackageCache.listeners = list
      listeners = list
    }
    val iterator = listeners.iterator()
    if (iterator.hasNext()) {
      // Any element in the cached list ends the call with the exception from
      // Exceptions.unexpectedElement.
      throw Exceptions.unexpectedElement(iterator)
    }
  }

  override fun onCreate() {
    super.onCreate()
    // Uppercasing with Locale.ROOT turns stable into STABLE whatever the device locale, and a name
    // with no matching ReleaseLevel falls back to STABLE.
    val level = try {
      ReleaseLevel.valueOf("stable".uppercase(Locale.ROOT))
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    ReactFeatureConfig.releaseLevel = level
    try {
      // On IOException the error is reported and onCreate returns, so no feature flag override,
      // edge-to-edge flag or listener check runs.
      SoLoader.init(this, OpenSourceMergedSoMapping)
    } catch (e: IOException) {
      ErrorReporter.handle(e)
      return
    }
    // The when covers each ReleaseLevel and installs that level's overrides before
    // ReactFeatureConfig.load runs.
    when (ReactFeatureConfig.releaseLevel) {
      ReleaseLevel.EXPERIMENTAL -> ReactNativeFeatureFlagsCxxInterop.override(ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android())
      ReleaseLevel.CANARY -> ReactNativeFeatureFlagsCxxInterop.override(ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android())
      ReleaseLevel.STABLE -> ReactNativeFeatureFlagsCxxInterop.override(ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android())
    }
    ReactFeatureConfig.load()
    setEdgeToEdgeFeatureFlagOn()
    var listeners = PackageCache.listeners
    if (listeners == null) {
      val list = ArrayList<Any?>()
      for (provider in PackageRegistry.packages()) {
        provider.createLifecycleListeners()
        list.addAll(Collections.emptyList())
      }
      PackageCache.listeners = list
      listeners = list
    }
    val iterator = listeners.iterator()
    if (iterator.hasNext()) {
      throw Exceptions.unexpectedElement(iterator)
    }
  }
}
