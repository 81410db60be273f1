// Stand-in for React Native's JavaScript runtime (Hermes, native code that cannot load on the JVM):
// a Robolectric shadow of ReactActivityDelegate.loadApp that puts an empty ReactRootView on screen
// where the JavaScript would render. Registered for every run in robolectric.properties.
package com.facebook.react

import android.app.Activity
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(ReactActivityDelegate::class)
class ShadowReactActivityDelegate {
  @RealObject private lateinit var realDelegate: ReactActivityDelegate

  @Implementation
  protected fun loadApp(@Suppress("UNUSED_PARAMETER") appKey: String?) {
    val activity = ReflectionHelpers.callInstanceMethod<Activity>(realDelegate, "getPlainActivity")
    activity.setContentView(ReactRootView(activity))
  }
}
