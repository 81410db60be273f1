/*
 * Drives FenComposeVodActivity under Robolectric against a local HTTP server that serves the
 * bundled Matroska file for any path. The tests cover request headers, caching, transport, track
 * menus, display cycling, errors and keys. Each test launches the activity by intent and reads its
 * private ExoPlayer by reflection. It then advances the main looper with short real sleeps until
 * the player reaches the wanted state. Compose nodes are found by their visible labels, and setUp
 * must register decoders and start the server before any launch.
 */
package com.app.iptvpro

import android.content.Intent
import android.media.MediaFormat
import android.media.audiofx.LoudnessEnhancer
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL
import androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
import androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers

/** Pass-through decoders stand in for the device's: VP8 video and raw PCM audio. */
fun registerDecoders() {
  for (mime in listOf(MimeTypes.VIDEO_VP8, MimeTypes.AUDIO_RAW)) {
    // Only the VP8 entry gets a frame size and a colour format; the audio entry carries just its
    // MIME type.
    val video = mime == MimeTypes.VIDEO_VP8
    val format = MediaFormat().apply {
      setString(MediaFormat.KEY_MIME, mime)
      if (video) { setInteger(MediaFormat.KEY_WIDTH, 1920); setInteger(MediaFormat.KEY_HEIGHT, 1080) }
    }
    val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
      .setProfileLevels(arrayOf()).apply { if (video) setColorFormats(intArrayOf(0x7f420888)) }.build()
    // Each codec is named test.<mime>, and the decoder added next uses the same name, which ties
    // the two together.
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.$mime").setCapabilities(caps).build())
    // Every decoder copies its input buffer to the output unchanged, with input and output buffers
    // of 200,000 bytes each.
    ShadowMediaCodec.addDecoder("test.$mime", ShadowMediaCodec.CodecConfig(200_000, 200_000) { input, output -> output.put(input) })
  }
}

@RunWith(RobolectricTestRunner::class)
class FenComposeVodActivityTest {
  @get:Rule val compose = createEmptyComposeRule()

  /**
   * The !! fails at construction if /media.mkv is missing from the test resources.
   */
  private val media = javaClass.getResourceAsStream("/media.mkv")!!.readBytes()
  /**
   * Holds one (User-Agent, Accept) pair per request. The server's thread writes it under a lock,
   * and the tests read it afterwards.
   */
  private val requests = mutableListOf<Pair<String?, String?>>()
  @Volatile private var failing = false
  private lateinit var server: HttpServer

  @Before
  fun setUp() {
    registerDecoders()
    // Port 0 lets the system pick a free port, which url reads back from server.address.
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      synchronized(requests) { requests += exchange.requestHeaders.let { it.getFirst("User-Agent") to it.getFirst("Accept") } }
      // A length of -1 sends the 503 with no body.
      if (failing) { exchange.sendResponseHeaders(503, -1); exchange.close(); return@createContext }
      // For example, "bytes=100-" splits into ["100", ""]. That gives start 100, and since ""
      // parses to null, end becomes media.size - 1.
      val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split("-")
      val start = range?.get(0)?.toIntOrNull() ?: 0
      val end = range?.getOrNull(1)?.toIntOrNull() ?: (media.size - 1)
      exchange.responseHeaders.add("Content-Type", "video/x-matroska")
      if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${media.size}")
      // A ranged request gets 206 with Content-Range, any other request gets 200. The length is
      // end - start + 1, so "bytes=0-99" gives 100.
      exchange.sendResponseHeaders(if (range != null) 206 else 200, (end - start + 1).toLong())
      // The player may close the connection early, for instance on seek or release; the write
      // failure that follows is ignored.
      try { exchange.responseBody.use { it.write(media, start, end - start + 1) } } catch (_: java.io.IOException) {}
    }
    server.start()
  }

  @After
  fun tearDown() = server.stop(0)

  /**
   * The name only makes each test's URL distinct, because the handler serves the same file
   * whatever the path.
   */
  private fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name.mkv"

  /**
   * Null arguments leave the extra out entirely, which is the case
   * missingExtrasGiveAnEmptyUrlAndTheDefaultTitle relies on.
   */
  private fun launch(url: String?, title: String?): ActivityScenario<FenComposeVodActivity> {
    val intent = Intent(ApplicationProvider.getApplicationContext(), FenComposeVodActivity::class.java)
    url?.let { intent.putExtra(FenComposeVodActivity.EXTRA_URL, it) }
    title?.let { intent.putExtra(FenComposeVodActivity.EXTRA_TITLE, it) }
    return ActivityScenario.launch(intent)
  }

  private fun ActivityScenario<FenComposeVodActivity>.player(): ExoPlayer {
    var player: ExoPlayer? = null
    // Reads the activity's private player field by reflection; the !! below fails if it is still
    // null.
    onActivity { player = ReflectionHelpers.getField(it, "player") }
    return player!!
  }

  /** Lets the main looper's clock run, so the player's thread and the UI move on, until [done]. */
  private fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
      // Fails with "timed out" once timeoutMs of wall time has passed, 10 s by default.
      check(System.currentTimeMillis() < end) { "timed out" }
      // Moving the looper clock 20 ms runs the UI tasks that fall due, and the 5 ms sleep gives
      // the player's playback thread real time.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
      Thread.sleep(5)
    }
  }

  private fun ActivityScenario<FenComposeVodActivity>.ready(): ExoPlayer =
    player().also { p -> runUntil { p.playbackState == Player.STATE_READY } }

  private fun click(label: String) {
    // onNodeWithText throws unless exactly one node carries the label.
    compose.onNodeWithText(label).performClick()
    compose.waitForIdle()
  }

  private fun press(scenario: ActivityScenario<FenComposeVodActivity>, keyCode: Int) {
    scenario.onActivity {
      it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
      it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }
    compose.waitForIdle()
  }

  /**
   * Expects exactly one override of the given type, holding exactly one track; single throws
   * otherwise.
   */
  private fun selected(player: Player, type: Int): Format =
    player.trackSelectionParameters.overrides.values.single { it.type == type }
      .let { it.mediaTrackGroup.getFormat(it.trackIndices.single()) }

  @Test
  fun playsWithItsHeadersAndShowsTitleAndTimeThenReplaysFromCache() {
    launch(url("play"), "Night Film").use { scenario ->
      val player = scenario.ready()
      // Pausing, as the transport test shows, keeps the position still for the time check below.
      click("إيقاف")
      val position = player.currentPosition / 1000
      compose.onNodeWithText("Night Film").assertExists()
      // The media lasts 12 s, so at 3 s the expected text is "00:03  /  00:12".
      compose.onNodeWithText("%02d:%02d  /  00:12".format(position / 60, position % 60)).assertExists()
    }
    assertTrue(requests.isNotEmpty() && requests.all { it.first!!.startsWith("Mozilla/5.0 (Linux; Android 11; TV)") && it.second == "*/*" })
    val served = requests.size
    launch(url("play"), "Night Film").use { it.ready() }
    // The second launch of the same URL sends no request, so the media comes from the player's
    // cache.
    assertEquals(served, requests.size)
  }

  @Test
  fun missingExtrasGiveAnEmptyUrlAndTheDefaultTitle() {
    launch(null, null).use { scenario ->
      assertEquals("", scenario.player().currentMediaItem!!.localConfiguration!!.uri.toString())
      compose.onNodeWithText("FEN TV").assertExists()
    }
  }

  @Test
  fun transportTogglesSeeksAndClampsSkips() {
    launch(url("transport"), "T").use { scenario ->
      val player = scenario.ready()
      click("إيقاف")
      assertFalse(player.playWhenReady)
      click("تشغيل")
      assertTrue(player.playWhenReady)
      click("إيقاف")
      // Setting progress to 0.5 on the seek bar gives half of 12,000 ms, so 6,000.
      compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
      assertEquals(6_000, player.currentPosition)
      // Skipping back 10 s from 6,000 ms would give -4,000; it is clamped to 0.
      click("− 10 ث")
      assertEquals(0, player.currentPosition)
      click("+ 10 ث")
      assertEquals(10_000, player.currentPosition)
      click("+ 10 ث")
      // Skipping forward from 10,000 ms would reach 20,000; it is clamped to the duration,
      // allowing 1 ms of rounding.
      assertTrue(player.currentPosition in 11_999..12_000)
    }
  }

  @Test
  fun menusListTheTracksAndChangeTheSelection() {
    launch(url("menus"), "T").use { scenario ->
      val player = scenario.ready()
      click("إيقاف")
      click("ترجمة")
      // While the subtitle menu is open, the only node with the pause label is the menu's off
      // entry, and it takes focus.
      compose.onNodeWithText("إيقاف").assertIsFocused()
      compose.onNodeWithText("English").assertExists()
      click("AR")
      assertEquals("ar", selected(player, C.TRACK_TYPE_TEXT).language)
      click("ترجمة")
      // The off entry disables the text track type instead of adding an override.
      click("إيقاف")
      assertTrue(C.TRACK_TYPE_TEXT in player.trackSelectionParameters.disabledTrackTypes)
      click("الصوت")
      compose.onNodeWithText("Main").assertExists()
      click("ES")
      assertEquals("es", selected(player, C.TRACK_TYPE_AUDIO).language)
      click("الجودة")
      compose.onNodeWithText("UND").assertExists()
      click("High")
      // The quality entry High overrides video with the 180-pixel-high track.
      assertEquals(180, selected(player, C.TRACK_TYPE_VIDEO).height)
      click("الجودة")
      click("تلقائي")
      // The automatic entry removes the video override instead of setting one.
      assertTrue(player.trackSelectionParameters.overrides.values.none { it.type == C.TRACK_TYPE_VIDEO })
    }
  }

  @Test
  fun resizeSpeedAndDialogBoostCycle() {
    launch(url("display"), "T").use { scenario ->
      val player = scenario.ready()
      lateinit var view: PlayerView
      scenario.onActivity { view = find(it.window.decorView)!! }
      // Three clicks go FILL, ZOOM and back to FIT, so the view starts in FIT.
      for (mode in listOf(RESIZE_MODE_FILL, RESIZE_MODE_ZOOM, RESIZE_MODE_FIT)) {
        click("العرض")
        assertEquals(mode, view.resizeMode)
      }
      // Each speed button shows the current speed, and clicks cycle 1 → 1.25 → 1.5 → 2 → 0.75 → 1.
      for ((label, speed) in listOf("1×" to 1.25f, "1.25×" to 1.5f, "1.5×" to 2f, "2×" to 0.75f, "0.75×" to 1f)) {
        click(label)
        assertEquals(speed, player.playbackParameters.speed)
      }
      var label = "حوار عادي"
      // LoudnessEnhancer gains are in millibels, and each click adds 100 (1 dB) up to 600, then
      // returns to 0. After a gain of 300 the button reads +3dB.
      for (gain in listOf(100, 200, 300, 400, 500, 600, 0)) {
        click(label)
        label = if (gain > 0) "حوار +${gain / 100}dB" else "حوار عادي"
        lateinit var effect: LoudnessEnhancer
        scenario.onActivity { effect = ReflectionHelpers.getField(it, "loudnessEnhancer") }
        assertEquals(gain.toFloat(), effect.targetGain)
        // The effect is enabled only while the gain is above zero.
        assertEquals(gain > 0, effect.enabled)
      }
    }
  }

  /**
   * Depth-first search in child order that returns the first PlayerView found.
   */
  private fun find(view: View): PlayerView? =
    view as? PlayerView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

  @Test
  fun aFailedUrlShowsTheErrorAndRetryPlays() {
    failing = true
    launch(url("error"), "T").use { scenario ->
      val player = scenario.player()
      // Allows 30 s instead of the default 10 s for the 503 to become a player error.
      runUntil(30_000) { player.playerError != null }
      compose.onNodeWithText("تعذر تشغيل الفيديو").assertExists()
      failing = false
      // The retry button plays again once the server answers normally.
      click("إعادة المحاولة")
      runUntil { player.playbackState == Player.STATE_READY }
      compose.onNodeWithText("تعذر تشغيل الفيديو").assertDoesNotExist()
    }
  }

  @Test
  fun controlsHideKeysBringThemBackAndBackStepsOut() {
    launch(url("keys"), "Night Film").use { scenario ->
      val player = scenario.ready()
      click("إيقاف")
      // 3.1 s of Compose clock with no input hides the controls, and the title with them.
      compose.mainClock.advanceTimeBy(3_100)
      compose.onNodeWithText("Night Film").assertDoesNotExist()
      press(scenario, KeyEvent.KEYCODE_DPAD_CENTER)
      compose.onNodeWithText("Night Film").assertExists()
      // The centre key only brings the controls back; it doesn't resume playback.
      assertFalse(player.playWhenReady)
      click("ترجمة")
      // The track menu is a Dialog, so back is sent to the dialog itself. That closes the menu and
      // leaves the controls showing.
      ShadowDialog.getLatestDialog().apply {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
      }
      compose.waitForIdle()
      compose.onNodeWithText("English").assertDoesNotExist()
      compose.onNodeWithText("Night Film").assertExists()
      // The first back only hides the controls, and the second finishes the activity.
      press(scenario, KeyEvent.KEYCODE_BACK)
      compose.onNodeWithText("Night Film").assertDoesNotExist()
      scenario.onActivity { assertFalse(it.isFinishing) }
      press(scenario, KeyEvent.KEYCODE_BACK)
      scenario.onActivity { assertTrue(it.isFinishing) }
    }
  }
}
