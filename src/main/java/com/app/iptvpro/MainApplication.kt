/*
 * Holds the app's single React Native host, which loads the bundle's index module with React
 * Native's core package and FenNativePackage.
 */
package com.app.iptvpro

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), FenNativePackage())

        override fun getJSMainModuleName(): String = "index"

        // BuildConfig sets both flags to false, so developer support and the new architecture stay
        // off.
        override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG

        override val isNewArchEnabled: Boolean = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED
      }
}
