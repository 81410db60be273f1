/*
 * Checks MainActivity under Robolectric: its React delegate and splash theme, the player launch
 * through FenComposeVod, and the live back bridge. It also covers the routing of other keys to a
 * PlayerView and default back handling by Android version. Activities go through Robolectric's
 * full start lifecycle, and ShadowReactActivityDelegate puts an empty ReactRootView where
 * JavaScript would render. Modules are built through FenNativePackage on a context whose event
 * emitter only records event names into emitted.
 */
package com.app.iptvpro

import android.app.Activity
import android.os.Build
import android.os.Looper
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.media3.ui.PlayerView
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * JUnit creates a fresh instance for each test, so the list starts empty in every test.
   */
  private val emitted = mutableListOf<String>()

  /**
   * setup takes the activity through create, start and resume, and the test below asserts RESUMED.
   */
  private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  /** The modules as React Native makes them: through the app's package, on a context resumed with [activity]. */
  private fun modules(activity: Activity): Map<String, Any> {
    // The JavaScript side: its event emitter records each event's name. (A CatalystInstance can't be
    // stood in by a Proxy here: its signatures load React Native's native library.)
    val context = object : BridgeReactContext(activity.application) {
      @Suppress("UNCHECKED_CAST")
      override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        object : DeviceEventManagerModule.RCTDeviceEventEmitter {
          override fun emit(eventName: String, data: Any?) { emitted += eventName }
        } as T
    }
    // Resuming gives the context a current activity, which a module needs to launch the player
    // (see the unresumed case below).
    context.onHostResume(activity)
    return FenNativePackage().createNativeModules(context).associateBy { it.name }
  }

  /**
   * Returns what each of the down and up dispatches returned, so [true, true] when both are
   * consumed.
   */
  private fun press(activity: Activity, keyCode: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
    .map { activity.dispatchKeyEvent(KeyEvent(it, keyCode)) }

  @Test
  fun startsWithTheSplashAndTheReactDelegateForMain() {
    val activity = start()
    assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
    // Called by reflection because getReactActivityDelegate is protected.
    val delegate = ReflectionHelpers.callInstanceMethod<ReactActivityDelegate>(activity, "getReactActivityDelegate")
    assertTrue(delegate is ReactActivityDelegateWrapper)
    assertEquals("main", delegate.mainComponentName)
    assertTrue(activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) is ReactRootView)
    // The splash screen hands over to the post-splash AppCompat theme.
    assertTrue(activity.theme.resolveAttribute(androidx.appcompat.R.attr.windowActionBar, TypedValue(), true))
  }

  @Test
  fun openStartsThePlayerWithUrlAndTitleOnlyFromAnActivity() {
    val activity = start()
    (modules(activity)["FenComposeVod"] as FenComposeVodModule).open("http://127.0.0.1/v.mkv", "Film")
    shadowOf(Looper.getMainLooper()).idle()
    val started = shadowOf(activity.application).nextStartedActivity
    assertEquals(FenComposeVodActivity::class.java.name, started.component!!.className)
    assertEquals("http://127.0.0.1/v.mkv", started.getStringExtra(FenComposeVodActivity.EXTRA_URL))
    assertEquals("Film", started.getStringExtra(FenComposeVodActivity.EXTRA_TITLE))

    // A module on a context never resumed with an activity starts nothing.
    FenComposeVodModule(BridgeReactContext(activity.application)).open("http://127.0.0.1/v.mkv", "Film")
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(shadowOf(activity.application).nextStartedActivity)
  }

  @Test
  fun liveBackBridgeConsumesBackAndEmitsOncePerPress() {
    val activity = start()
    val bridge = modules(activity)["FenLiveBackBridge"] as FenLiveBackBridgeModule
    bridge.setLivePlayerActive(true)
    // While the live player is active, back is consumed on both down and up, but one press emits
    // only one event.
    assertEquals(listOf(true, true), press(activity, KeyEvent.KEYCODE_BACK))
    assertEquals(listOf("fen_live_back_pressed"), emitted)
    assertFalse(activity.isFinishing)

    // Once inactive, back falls through to the default handling, which finishes the activity.
    bridge.setLivePlayerActive(false)
    press(activity, KeyEvent.KEYCODE_BACK)
    assertEquals(1, emitted.size)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun invalidateReleasesBackButLeavesANewerModulesContext() {
    val activity = start()
    val older = modules(activity)["FenLiveBackBridge"] as FenLiveBackBridgeModule
    val newer = modules(activity)["FenLiveBackBridge"] as FenLiveBackBridgeModule
    // Invalidating the older module leaves the newer module's hold on back in place.
    older.invalidate()
    newer.setLivePlayerActive(true)
    press(activity, KeyEvent.KEYCODE_BACK)
    assertEquals(listOf("fen_live_back_pressed"), emitted)

    // Invalidating the newer module releases back, so the press finishes the activity.
    newer.invalidate()
    press(activity, KeyEvent.KEYCODE_BACK)
    assertEquals(1, emitted.size)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun otherKeysGoToTheTopmostVisiblePlayerView() {
    val activity = start()
    val got = mutableListOf<PlayerView>()
    val root = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    // Each view records itself when it receives a key, and its dispatchKeyEvent returns add's
    // result, which is always true.
    val views = List(3) { object : PlayerView(activity) { override fun dispatchKeyEvent(event: KeyEvent) = got.add(this) } }
    views.forEach(root::addView)
    views[2].visibility = View.GONE
    assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)))
    // With the last view GONE, only the topmost visible one, views[1], gets the key.
    assertEquals(listOf<PlayerView>(views[1]), got)
  }

  @Test
  fun defaultBackMovesTheTaskBackUpToAndroid11AndOtherwiseTakesReactNatives() {
    val sdk = Build.VERSION.SDK_INT
    val older = start()
    try {
      // SDK_INT is forced to R (Android 11) by reflection and restored in finally, so other tests
      // see the real value.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
      older.invokeDefaultOnBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    // Up to Android 11, default back moves the task back without finishing; on the newer level of
    // the second activity it finishes.
    assertTrue(shadowOf(older).isTaskMovedToBack)
    assertFalse(older.isFinishing)

    val newer = start()
    newer.invokeDefaultOnBackPressed()
    assertFalse(shadowOf(newer).isTaskMovedToBack)
    assertTrue(newer.isFinishing)
  }
}
