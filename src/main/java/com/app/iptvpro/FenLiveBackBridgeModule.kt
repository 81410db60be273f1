/*
 * Lets JavaScript mark a live player as active so the host activity can route Back presses to it.
 * While the flag is set, consumeBack swallows both Back actions but emits the event only on
 * ACTION_UP, giving one JavaScript event per press. Events go to the context of the most recently
 * built module.
 */
package com.app.iptvpro

import android.view.KeyEvent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class FenLiveBackBridgeModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "FenLiveBackBridge"

  @ReactMethod
  fun setLivePlayerActive(active: Boolean) {
    livePlayerActive = active
  }

  override fun invalidate() {
    // The shared context is cleared only if it still belongs to this instance, so invalidating an
    // older module leaves a newer one's context in place.
    if (currentContext === reactContext) {
      currentContext = null
    }
    livePlayerActive = false
    super.invalidate()
  }

  companion object {
    private const val EVENT_NAME = "fen_live_back_pressed"

    @Volatile private var currentContext: ReactApplicationContext? = null
    @Volatile private var livePlayerActive = false

    fun consumeBack(action: Int): Boolean {
      if (!livePlayerActive) {
        return false
      }

      if (action == KeyEvent.ACTION_UP) {
        try {
          currentContext
            ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit(EVENT_NAME, null)
        } catch (_: RuntimeException) {
          // Falha ao emitir o evento é ignorada; o back continua consumido.
        }
      }
      return true
    }
  }

  init {
    currentContext = reactContext
  }
}
