package com.app.iptvpro

import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreenManager.registerOnActivity(this)
    // @generated begin expo.modules.splashscreen.singlereactactivityonly - expo prebuild (DO NOT MODIFY)
    super.onCreate(null)
    // @generated end expo.modules.splashscreen.singlereactactivityonly
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          BuildConfig.IS_NEW_ARCHITECTURE_ENABLED,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              fabricEnabled) {})

  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            if (!moveTaskToBack(false)) {
        // For non-root activities, use the default implementation to finish them.
        super.invokeDefaultOnBackPressed()
      }
      return
    }

        // Use the default back button implementation on Android S
        // because it's doing more than [Activity.moveTaskToBack] in fact.
        super.invokeDefaultOnBackPressed()
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (event.keyCode == KeyEvent.KEYCODE_BACK &&
      FenLiveBackBridgeModule.consumeBack(event.action)
    ) {
      return true
    }

    if (event.keyCode == KeyEvent.KEYCODE_BACK) {
      return super.dispatchKeyEvent(event)
    }

    val playerView = findVisibleMedia3PlayerView(window.decorView)
    if (playerView?.dispatchKeyEvent(event) == true) {
      return true
    }

    return super.dispatchKeyEvent(event)
  }

  private fun findVisibleMedia3PlayerView(view: View): PlayerView? {
    if (view is PlayerView && view.visibility == View.VISIBLE) {
      return view
    }
    if (view is ViewGroup) {
      for (index in view.childCount - 1 downTo 0) {
        findVisibleMedia3PlayerView(view.getChildAt(index))?.let { return it }
      }
    }
    return null
  }
}
