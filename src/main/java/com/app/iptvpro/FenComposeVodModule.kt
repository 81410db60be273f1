/*
 * Gives JavaScript an open(url, title) call that starts FenComposeVodActivity from the current
 * React activity, passing both values as intent extras.
 */
package com.app.iptvpro

import android.content.Intent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** Módulo nativo para abrir o player Compose VOD em tela cheia. */
class FenComposeVodModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName() = "FenComposeVod"

  @ReactMethod
  fun open(url: String, title: String) {
    // With no current activity the call does nothing; otherwise the start is posted to that
    // activity's UI thread.
    val activity = reactContext.currentActivity ?: return
    activity.runOnUiThread {
      val intent = Intent(activity, FenComposeVodActivity::class.java).apply {
        putExtra(FenComposeVodActivity.EXTRA_URL, url)
        putExtra(FenComposeVodActivity.EXTRA_TITLE, title)
      }
      activity.startActivity(intent)
    }
  }
}
