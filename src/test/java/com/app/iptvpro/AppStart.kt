/*
 * Runs the path from launch to playback under Robolectric. MainActivity starts from the launcher
 * intent, and the player module is built through FenNativePackage on a context resumed with that
 * activity. The intent that open records is then launched as FenComposeVodActivity.
 * registerDecoders runs first so the shadow codec list already holds decoders when playback
 * begins. The main looper's clock and real time both advance, so the player's own thread can load
 * and render before the screen is read.
 */
package com.app.iptvpro

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.BridgeReactContext
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test (the normal test run leaves it out): starts the app as Android would, does
 * the JavaScript's part (FenComposeVod.open(url, title) through the app's package), plays the
 * player a few seconds, prints what its screen shows and saves it as target/player-screen.png.
 * `mvn test -Dtest=AppStart -Durl=URL -Dtitle=TITLE`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
  @get:Rule val compose = createEmptyComposeRule()

  @Test
  fun start() {
    registerDecoders()
    val app = ApplicationProvider.getApplicationContext<MainApplication>()
    // The !! fails here if the manifest declares no launcher activity for the package.
    val main = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    main.onActivity { activity ->
      val context = BridgeReactContext(app).apply { onHostResume(activity) }
      // first throws if the package has no module named FenComposeVod.
      val vod = FenNativePackage().createNativeModules(context).first { it.name == "FenComposeVod" } as FenComposeVodModule
      // The url property is required, since !! throws without it; the title falls back to an empty
      // string.
      vod.open(System.getProperty("url")!!, System.getProperty("title", ""))
    }
    // The effect of open only shows after the main looper is idled, the same step MainActivityTest
    // takes before it checks.
    shadowOf(Looper.getMainLooper()).idle()
    // Robolectric records startActivity instead of starting the activity, so the recorded intent
    // is launched here to get the player running.
    val player = ActivityScenario.launch<FenComposeVodActivity>(shadowOf(app).nextStartedActivity)
    // 300 rounds of 10 ms on the looper clock plus 10 ms of real sleep come to about 3 s of each.
    repeat(300) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(10)
    }
    compose.waitForIdle()
    // Gathers the strings of every node that has Text semantics, in node order.
    val shown = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
      .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
    println("Player screen shows: " + shown.joinToString(" | "))
    player.onActivity { activity ->
      File("target/player-screen.png").outputStream().use {
        activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
      }
    }
    println("Screen saved: target/player-screen.png")
  }
}
