/*
 * React Native calls createNativeModules for each context it makes, and each call builds fresh
 * module instances bound to that context. No view managers are offered.
 */
package com.app.iptvpro

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** The app's own native modules, FenComposeVod and FenLiveBackBridge, for the JavaScript side. */
class FenNativePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(FenComposeVodModule(reactContext), FenLiveBackBridgeModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
