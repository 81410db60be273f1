/*
 * Plays one video URL full screen with Media3 ExoPlayer, under a Compose overlay that works by
 * remote or by touch. onCreate reads the URL and title from the intent and sends HTTP reads
 * through a disk cache shared across the process. It then prepares and starts the player and hands
 * it to FenVodPlayerUi. The UI keeps its own state, which a player listener and a 500 ms position
 * poll keep current. It hides the controls 3 s after they appear unless a menu or error is up, and
 * changes subtitle, audio and quality tracks by rewriting trackSelectionParameters. Dialog boost
 * goes back through a callback to applyDialogBoost, which rebuilds a LoudnessEnhancer on the
 * player's audio session; onDestroy releases the enhancer and then the player.
 */
package com.app.iptvpro

import android.media.audiofx.LoudnessEnhancer
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Reprodutor de VOD nativo (Kotlin + Media3/ExoPlayer) em tela cheia.
 *
 * Usa uma cache de leitura em disco (SimpleCache) compartilhada entre
 * instâncias, para que os blocos já descarregados sejam reaproveitados.
 */
class FenComposeVodActivity : ComponentActivity() {

    /**
     * Created in onCreate; applyDialogBoost and onDestroy check isInitialized before using it.
     */
    private lateinit var player: ExoPlayer
    /**
     * Enhancer bound to the player's current audio session. It is rebuilt on each gain change, and
     * it is null before the first one or after creation threw.
     */
    private var loudnessEnhancer: LoudnessEnhancer? = null
    /**
     * Last requested gain in millibels (100 mB is 1 dB), kept so it can be reapplied when the
     * audio session changes.
     */
    private var dialogBoostMb = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Mantém a tela acesa durante a reprodução.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // orEmpty turns missing extras into non-null strings; both keys are set by
        // FenComposeVodModule.open.
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()

        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Linux; Android 11; TV) AppleWebKit/537.36 Chrome/120 Safari/537.36")
            .setDefaultRequestProperties(mapOf("Accept" to "*/*"))

        // Cache de leitura compartilhada (singleton): os blocos já baixados são
        // servidos do disco em vez de ir à rede novamente.
        val cache = synchronized(FenComposeVodActivity::class.java) {
            // Built at most once per process under the class lock, so repeated onCreate calls
            // share one SimpleCache. The least recently used blocks are evicted once the total
            // passes VOD_CACHE_BYTES.
            sharedVodCache ?: SimpleCache(
                File(applicationContext.cacheDir, "fen_vod_media"),
                LeastRecentlyUsedCacheEvictor(VOD_CACHE_BYTES),
                StandaloneDatabaseProvider(applicationContext),
            ).also { sharedVodCache = it }
        }

        // Reads try the disk cache first and fall back to HTTP. FLAG_IGNORE_CACHE_ON_ERROR makes a
        // cache read error switch to the network instead of failing playback.
        val dataSourceFactory = CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(httpFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

        // setMediaItem comes before prepare so prepare has a source to load; playWhenReady starts
        // playback as soon as the player is ready.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true

        // An enhancer is tied to one session ID, so each session change rebuilds it with the
        // stored gain.
        player.addListener(
            object : Player.Listener {
                override fun onAudioSessionIdChanged(audioSessionId: Int) {
                    applyDialogBoost(dialogBoostMb)
                }
            }
        )

        // The UI never holds the enhancer; it only reaches it through the setDialogBoost callback.
        setContent {
            FenVodPlayerUi(
                player = player,
                title = title,
                finishActivity = { finish() },
                setDialogBoost = { applyDialogBoost(it) },
            )
        }
    }

    // Aplica o reforço de diálogo (LoudnessEnhancer) à sessão de áudio atual.
    private fun applyDialogBoost(gainMb: Int) {
        // Stored before the early returns. A gain chosen before a session exists is then applied
        // later by onAudioSessionIdChanged.
        dialogBoostMb = gainMb
        if (!::player.isInitialized) return
        val sessionId = player.audioSessionId
        if (sessionId == C.AUDIO_SESSION_ID_UNSET) return
        try {
            // The previous enhancer is released before a new one is built, so at most one stays
            // attached.
            loudnessEnhancer?.release()
            loudnessEnhancer = LoudnessEnhancer(sessionId).apply {
                setTargetGain(gainMb)
                // A gain of 0 still builds an enhancer but leaves it disabled, for example after
                // the button wraps from 600 back to 0.
                enabled = gainMb > 0
            }
        } catch (_: RuntimeException) {
            // If creation or configuration fails, no enhancer is left, but the gain stays stored
            // in dialogBoostMb for the next attempt.
            loudnessEnhancer = null
        }
    }

    override fun onDestroy() {
        // The enhancer is released before the player whose audio session it is attached to.
        loudnessEnhancer?.release()
        loudnessEnhancer = null
        if (::player.isInitialized) {
            player.release()
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Intent extra keys, written by FenComposeVodModule and read in onCreate.
         */
        const val EXTRA_URL = "fen_vod_url"
        const val EXTRA_TITLE = "fen_vod_title"

        // Cache de leitura compartilhada, para um segundo play reaproveitar os
        // blocos já baixados em disco. 96 MB.
        private const val VOD_CACHE_BYTES = 96L * 1024 * 1024
        /**
         * Kept in the companion so it outlives each activity instance; it is read and written only
         * inside the synchronized block in onCreate.
         */
        private var sharedVodCache: SimpleCache? = null
    }
}

/**
 * Draws the video and its overlays and owns all on-screen state. Player changes go straight to the
 * player, except dialog boost, which goes through setDialogBoost.
 */
@Composable
private fun FenVodPlayerUi(
    player: Player,
    title: String,
    finishActivity: () -> Unit,
    setDialogBoost: (Int) -> Unit
) {
    var controlsVisible by remember { mutableStateOf(true) }
    // Playback position in ms, refreshed by the 500 ms poll and right after each seek button.
    var position by remember { mutableLongStateOf(0L) }
    var activeMenu by remember { mutableStateOf(PlayerMenu.NONE) }
    // The three track lists are snapshots taken when their menu button is pressed; they do not
    // follow later track changes.
    var subtitleTracks by remember { mutableStateOf<List<SubtitleTrackOption>>(emptyList()) }
    var audioTracks by remember { mutableStateOf<List<SubtitleTrackOption>>(emptyList()) }
    var videoTracks by remember { mutableStateOf<List<SubtitleTrackOption>>(emptyList()) }
    var resizeMode by remember { mutableStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT) }
    var playbackSpeed by remember { mutableStateOf(1f) }
    // Local copy of the boost gain, used for the button label and the next step; it starts at 0,
    // like the activity's field.
    var dialogBoostMb by remember { mutableStateOf(0) }
    // Seeded from the player's current state, then kept in step by the listener below.
    var isBuffering by remember { mutableStateOf(player.playbackState == Player.STATE_BUFFERING) }
    var isPlaying by remember { mutableStateOf(player.isPlaying) }
    // Non-null while an error is shown; it blocks auto-hide and tap toggling and hides the
    // buffering overlay.
    var playbackErrorMessage by remember { mutableStateOf<String?>(null) }
    val menuFocusRequester = remember { FocusRequester() }

    // Keyed on player, so the listener is added once per player and removed when the UI leaves
    // composition.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                isBuffering = playbackState == Player.STATE_BUFFERING
            }

            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
            }

            override fun onPlayerError(error: PlaybackException) {
                // An error clears buffering so the error panel replaces the spinner; errorCodeName
                // is used when the exception has no message.
                isBuffering = false
                playbackErrorMessage = error.message ?: error.errorCodeName
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }

    // Polls the position twice a second for the slider; the loop ends when the effect is
    // cancelled.
    LaunchedEffect(player) {
        while (isActive) {
            position = player.currentPosition
            delay(500)
        }
    }

    // Restarts whenever a key changes, which cancels any pending hide. For example, opening a menu
    // 2 s after the controls appear cancels the timer, and closing it starts a fresh 3 s wait.
    LaunchedEffect(controlsVisible, activeMenu, playbackErrorMessage) {
        if (!controlsVisible || activeMenu != PlayerMenu.NONE || playbackErrorMessage != null) return@LaunchedEffect
        delay(3_000)
        // The conditions are checked again after the wait; the controls hide only if they still
        // hold.
        if (activeMenu == PlayerMenu.NONE && playbackErrorMessage == null) controlsVisible = false
    }

    // Each helper below rewrites trackSelectionParameters and then closes the menu, which also
    // restarts the auto-hide timer.
    fun selectSubtitle(option: SubtitleTrackOption) {
        selectTrack(player, option, C.TRACK_TYPE_TEXT)
        activeMenu = PlayerMenu.NONE
    }

    fun disableSubtitles() {
        // Disables the whole text track type; selectTrack enables it again when a subtitle is
        // picked later.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
        activeMenu = PlayerMenu.NONE
    }

    fun selectAudio(option: SubtitleTrackOption) {
        selectTrack(player, option, C.TRACK_TYPE_AUDIO)
        activeMenu = PlayerMenu.NONE
    }

    fun selectQuality(option: SubtitleTrackOption) {
        selectTrack(player, option, C.TRACK_TYPE_VIDEO)
        activeMenu = PlayerMenu.NONE
    }

    fun resetQualityToAuto() {
        // Clearing the video overrides hands the choice back to the player's automatic selection.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            .build()
        activeMenu = PlayerMenu.NONE
    }

    MaterialTheme {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .focusable()
                .onPreviewKeyEvent { event ->
                    if (event.key == Key.Back && event.type == KeyEventType.KeyDown) {
                        // Back closes the innermost layer first: an open menu, then the visible
                        // controls, then the activity. With a menu open, three presses close the
                        // menu, hide the controls and finish.
                        when {
                            activeMenu != PlayerMenu.NONE -> activeMenu = PlayerMenu.NONE
                            controlsVisible -> controlsVisible = false
                            else -> finishActivity()
                        }
                        // Only KeyDown of Back is consumed here; key-up events pass on.
                        true
                    } else if (
                        activeMenu == PlayerMenu.NONE &&
                        !controlsVisible &&
                        event.type == KeyEventType.KeyDown
                    ) {
                        // The first key press only brings the hidden controls back.
                        controlsVisible = true
                        true
                    } else {
                        // Unconsumed keys reach the focused control, so D-pad navigation works
                        // while the controls are showing.
                        false
                    }
                }
        ) {
            // The view is created once; update sets resizeMode again on each recomposition that
            // reads it, which is how the display button takes effect.
            AndroidView(
                factory = { context ->
                    PlayerView(context).apply {
                        this.player = player
                        // PlayerView's built-in controls are turned off; the Compose overlays take
                        // their place.
                        useController = false
                        // Assigns the remembered state, which the update block applies to the view.
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        // PlayerView's own spinner shows only while buffering with playWhenReady
                        // set.
                        setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(activeMenu, playbackErrorMessage) {
                        // Taps toggle the controls only when no menu or error is up; pointerInput
                        // is keyed on those two values, so the detector restarts when they change.
                        detectTapGestures(onTap = {
                            if (activeMenu == PlayerMenu.NONE && playbackErrorMessage == null) {
                                controlsVisible = !controlsVisible
                            }
                        })
                    },
                update = { it.resizeMode = resizeMode }
            )

            // ── Buffering indicator ────────────────────────────────────────────────────────────
            if (isBuffering && playbackErrorMessage == null) {
                // Shown only while buffering with no error set.
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(Color(0xB9000000))
                        .padding(22.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(34.dp),
                        color = Color(0xFFFFD700)
                    )
                    Text("جار تحميل الفيديو…", color = Color.White, fontSize = 16.sp)
                }
            }

            // ── Playback error with retry ──────────────────────────────────────────────────────
            playbackErrorMessage?.let {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(Color(0xE8000000))
                        .padding(26.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("تعذر تشغيل الفيديو", color = Color.White, fontSize = 22.sp)
                    Text("تحقق من اتصال الخادم ثم أعد المحاولة", color = Color(0xFFB0B0B0), fontSize = 15.sp)
                    FenControlButton("إعادة المحاولة") {
                        // The error is cleared first, so the panel goes away and the buffering
                        // overlay shows. Then prepare loads the source again after the failure and
                        // play resumes.
                        playbackErrorMessage = null
                        isBuffering = true
                        player.prepare()
                        player.play()
                        controlsVisible = true
                    }
                }
            }

            // Bottom controls: title, time, seek bar, transport buttons and track/display options.
            if (controlsVisible) {
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .background(Color(0xD9000000))
                        .padding(horizontal = 36.dp, vertical = 22.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        title.ifBlank { "FEN TV" },
                        color = Color.White,
                        fontSize = 20.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Reads the player directly; the position updates recompose this block, so the
                    // text stays current. formatTime shows 00:00 while the duration is unknown.
                    Text(
                        "${formatTime(player.currentPosition)}  /  ${formatTime(player.duration)}",
                        color = Color(0xFFFFD700),
                        fontSize = 15.sp
                    )

                    // Zero stands for an unknown or non-positive duration; it disables the slider
                    // and avoids a division by zero.
                    val duration = player.duration.takeIf { it > 0 && it != C.TIME_UNSET } ?: 0L
                    // The slider works in fractions of the duration: at 7,200,000 ms, dragging to
                    // 0.25 seeks to 1,800,000 ms.
                    Slider(
                        value = if (duration > 0L) position.toFloat() / duration else 0f,
                        onValueChange = { fraction ->
                            if (duration > 0L) player.seekTo((duration * fraction).toLong())
                        },
                        enabled = duration > 0L,
                        colors = SliderDefaults.colors(
                            thumbColor = Color(0xFFFFD700),
                            activeTrackColor = Color(0xFFFFD700),
                            inactiveTrackColor = Color(0xFF50505A)
                        ),
                        modifier = Modifier.padding(horizontal = 12.dp)
                    )

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        FenControlButton("− 10 ث") {
                            // Seeks back 10 s, clamped to the range from 0 to the duration, with
                            // Long.MAX_VALUE as the upper bound while the duration is unknown;
                            // from 4,000 ms it lands on 0.
                            val max = player.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
                            player.seekTo((player.currentPosition - 10_000L).coerceIn(0L, max))
                            // Updating position at once moves the slider without waiting for the
                            // next poll.
                            position = player.currentPosition
                            controlsVisible = true
                        }
                        FenControlButton(if (isPlaying) "إيقاف" else "تشغيل") {
                            // Reads player.isPlaying at click time, not the isPlaying state that
                            // drives the label.
                            if (player.isPlaying) player.pause() else player.play()
                            controlsVisible = true
                        }
                        FenControlButton("+ 10 ث") {
                            // From 55,000 ms in a 60,000 ms item, this clamps to 60,000.
                            val max = player.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
                            player.seekTo((player.currentPosition + 10_000L).coerceIn(0L, max))
                            position = player.currentPosition
                            controlsVisible = true
                        }
                    }

                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Each menu button reloads its track list from the player's current tracks
                        // before opening the dialog.
                        FenControlButton("ترجمة") { subtitleTracks = getSubtitleTrackOptions(player); activeMenu = PlayerMenu.SUBTITLES; controlsVisible = true }
                        FenControlButton("الصوت") { audioTracks = getTrackOptions(player, C.TRACK_TYPE_AUDIO, "صوت"); activeMenu = PlayerMenu.AUDIO; controlsVisible = true }
                        FenControlButton("الجودة") { videoTracks = getTrackOptions(player, C.TRACK_TYPE_VIDEO, "جودة"); activeMenu = PlayerMenu.QUALITY; controlsVisible = true }
                        // Cycles FIT, FILL, ZOOM and back to FIT; any other mode returns to FIT.
                        FenControlButton("العرض") { resizeMode = when (resizeMode) { AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FILL; AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM; else -> AspectRatioFrameLayout.RESIZE_MODE_FIT } }
                        // Cycles 0.75, 1, 1.25, 1.5, 2 and back to 0.75; any other value resets to
                        // 0.75, and the new speed is sent to the player at once.
                        FenControlButton(formatSpeed(playbackSpeed)) { playbackSpeed = when (playbackSpeed) { 0.75f -> 1f; 1f -> 1.25f; 1.25f -> 1.5f; 1.5f -> 2f; else -> 0.75f }; player.playbackParameters = PlaybackParameters(playbackSpeed) }
                        // Steps 0, 100 and so on up to 600 mB, then wraps to 0. Each value goes to
                        // the activity, which rebuilds the enhancer, and the label shows it in dB.
                        FenControlButton(dialogBoostLabel(dialogBoostMb)) { dialogBoostMb = if (dialogBoostMb >= 600) 0 else dialogBoostMb + 100; setDialogBoost(dialogBoostMb) }
                    }
                }
            }

            // Shown for every menu except NONE; confirmButton is empty, so the dialog closes by
            // choosing an entry or by dismissal.
            if (activeMenu != PlayerMenu.NONE) {
                AlertDialog(
                    onDismissRequest = { activeMenu = PlayerMenu.NONE },
                    confirmButton = {},
                    title = { Text(playerMenuTitle(activeMenu), color = Color.Black) },
                    text = {
                        val tracks = when (activeMenu) {
                            // activeMenu picks both the list and the handler; any value other than
                            // AUDIO or QUALITY is treated as subtitles.
                            PlayerMenu.AUDIO -> audioTracks
                            PlayerMenu.QUALITY -> videoTracks
                            else -> subtitleTracks
                        }
                        val selectTrack: (SubtitleTrackOption) -> Unit = {
                            when (activeMenu) {
                                PlayerMenu.AUDIO -> selectAudio(it)
                                PlayerMenu.QUALITY -> selectQuality(it)
                                else -> selectSubtitle(it)
                            }
                        }
                        LazyColumn(modifier = Modifier.width(620.dp).heightIn(max = 440.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            item {
                                // Moves focus to the first button in the open dialog ("Auto" or "Off") so that
                                // D-pad input lands inside the dialog. Asked here, where the requester is attached.
                                LaunchedEffect(activeMenu) { menuFocusRequester.requestFocus() }
                                // In the quality menu, this first entry clears the video override
                                // to return to automatic quality.
                                FenControlButton(
                                    if (activeMenu == PlayerMenu.QUALITY) "تلقائي" else "إيقاف",
                                    modifier = Modifier.fillMaxWidth().focusRequester(menuFocusRequester)
                                ) { if (activeMenu == PlayerMenu.QUALITY) resetQualityToAuto() else disableSubtitles() }
                            }
                            // One full-width button per option; choosing one applies it and closes
                            // the menu.
                            items(tracks) { option ->
                                FenControlButton(option.label, modifier = Modifier.fillMaxWidth()) { selectTrack(option) }
                            }
                        }
                    }
                )
            }
        }
    }
}

@Composable
private fun FenControlButton(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The button has its own interaction source so it can read its focus state. Focus draws a 3 dp
    // gold border and a darker gold fill, which is how D-pad focus is shown.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Button(
        onClick = onClick,
        modifier = modifier.padding(2.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (focused) Color(0xFF5D4A00) else Color(0xFF252525),
            contentColor = Color.White
        ),
        border = BorderStroke(if (focused) 3.dp else 1.dp, if (focused) Color(0xFFFFD700) else Color(0xFF5A5A5A)),
        interactionSource = interaction
    ) {
        Text(label, fontSize = 16.sp)
    }
}

/**
 * Only NONE reaches the fallback, and the dialog is never composed for NONE.
 */
private fun playerMenuTitle(menu: PlayerMenu): String =
    when (menu) {
        PlayerMenu.SUBTITLES -> "الترجمة"
        PlayerMenu.AUDIO -> "مسار الصوت"
        PlayerMenu.QUALITY -> "جودة الفيديو"
        else -> "FEN TV"
    }

/**
 * setTrackTypeDisabled(false) undoes disableSubtitles. setOverrideForType replaces any earlier
 * override of the same type, so only the last chosen track of each type is forced.
 */
private fun selectTrack(player: Player, option: SubtitleTrackOption, trackType: Int) {
    player.trackSelectionParameters = player.trackSelectionParameters
        .buildUpon()
        .setTrackTypeDisabled(trackType, false)
        .setOverrideForType(TrackSelectionOverride(option.group.mediaTrackGroup, option.trackIndex))
        .build()
}

/**
 * Lists the supported tracks of one type across all current groups. trackIndex counts within its
 * group, so fallback labels can repeat when several groups exist.
 */
private fun getTrackOptions(player: Player, trackType: Int, fallbackLabel: String): List<SubtitleTrackOption> =
    player.currentTracks.groups.flatMap { group ->
        if (group.type != trackType) emptyList() else (0 until group.length).filter { group.isTrackSupported(it) }.map { trackIndex ->
            val format = group.getTrackFormat(trackIndex)
            // Label order: the format label, then the language in upper case, then for video a
            // height such as 1080p, else the fallback plus a 1-based index. For example, a second
            // track with no metadata gets the fallback followed by 2.
            val label = format.label ?: format.language?.uppercase() ?: if (trackType == C.TRACK_TYPE_VIDEO && format.height > 0) "${format.height}p" else "$fallbackLabel ${trackIndex + 1}"
            SubtitleTrackOption(group, trackIndex, label)
        }
    }

private fun getSubtitleTrackOptions(player: Player): List<SubtitleTrackOption> =
    getTrackOptions(player, C.TRACK_TYPE_TEXT, "ترجمة")

/**
 * Whole speeds drop the decimal: 2f gives 2× and 1.25f gives 1.25×.
 */
private fun formatSpeed(speed: Float): String =
    (if (speed % 1f == 0f) "${speed.toInt()}" else "$speed") + "×"

private fun dialogBoostLabel(gainMb: Int): String {
    // Zero or less shows the normal label; 300 mB shows +3dB, since 100 mB is 1 dB.
    if (gainMb <= 0) return "حوار عادي"
    return "حوار +${gainMb / 100}dB"
}

private fun formatTime(value: Long): String {
    // Zero, negative and unset times show as 00:00.
    if (value <= 0L || value == C.TIME_UNSET) return "00:00"
    // Milliseconds are truncated. 3,725,000 ms gives 01:02:05, and 65,000 ms gives 01:05, since
    // hours appear only when nonzero.
    val totalSeconds = value / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) "%02d:%02d:%02d".format(hours, minutes, seconds) else "%02d:%02d".format(minutes, seconds)
}
