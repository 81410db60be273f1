package com.app.iptvpro

import android.media.audiofx.LoudnessEnhancer
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.File

/**
 * Reprodutor de VOD nativo (Kotlin + Media3/ExoPlayer) em tela cheia.
 *
 * Usa uma cache de leitura em disco (SimpleCache) compartilhada entre
 * instâncias, para que os blocos já descarregados sejam reaproveitados.
 */
class FenComposeVodActivity : ComponentActivity() {

    /**
     * Checked with isInitialized in applyDialogBoost and onDestroy, since either may run before
     * onCreate assigns it.
     */
    private lateinit var player: ExoPlayer
    private var loudnessEnhancer: LoudnessEnhancer? = null
    /**
     * Last requested gain in millibels, kept so the listener can reapply it when the audio session
     * changes.
     */
    private var dialogBoostMb = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Mantém a tela acesa durante a reprodução.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Missing extras become empty strings, never null.
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()

        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Linux; Android 11; TV) AppleWebKit/537.36 Chrome/120 Safari/537.36")
            .setDefaultRequestProperties(mapOf("Accept" to "*/*"))

        // Cache de leitura compartilhada (singleton): os blocos já baixados são
        // servidos do disco em vez de ir à rede novamente.
        val cache = synchronized(FenComposeVodActivity::class.java) {
            // One SimpleCache per process: SimpleCache locks its folder, so a second instance over
            // the same directory would throw.
            sharedVodCache ?: SimpleCache(
                File(applicationContext.cacheDir, "fen_vod_media"),
                LeastRecentlyUsedCacheEvictor(VOD_CACHE_BYTES),
                StandaloneDatabaseProvider(applicationContext),
            ).also { sharedVodCache = it }
        }

        // FLAG_IGNORE_CACHE_ON_ERROR makes a failing cache read fall back to the network instead
        // of failing playback.
        val dataSourceFactory = CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(httpFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true

        player.addListener(
            object : Player.Listener {
                // A LoudnessEnhancer is bound to one session ID, so a new session needs a new
                // effect with the saved gain.
                override fun onAudioSessionIdChanged(audioSessionId: Int) {
                    applyDialogBoost(dialogBoostMb)
                }
            }
        )

        setContent {
            FenVodPlayerUi(
                player = player,
                title = title,
                onClose = { finish() },
                onDialogBoostChange = { applyDialogBoost(it) },
            )
        }
    }

    // Aplica o reforço de diálogo (LoudnessEnhancer) à sessão de áudio atual.
    private fun applyDialogBoost(gainMb: Int) {
        // Stored before the early returns so a session that appears later still gets this gain.
        dialogBoostMb = gainMb
        if (!::player.isInitialized) return
        val sessionId = player.audioSessionId
        // No session yet; onAudioSessionIdChanged applies the stored gain once one exists.
        if (sessionId == C.AUDIO_SESSION_ID_UNSET) return
        try {
            loudnessEnhancer?.release()
            loudnessEnhancer = LoudnessEnhancer(sessionId).apply {
                setTargetGain(gainMb)
                // Zero or negative gain leaves the effect disabled; 600 mB means +6 dB.
                enabled = gainMb > 0
            }
        } catch (_: RuntimeException) {
            // Creating the effect can fail; the boost is then dropped and playback goes on.
            loudnessEnhancer = null
        }
    }

    override fun onDestroy() {
        loudnessEnhancer?.release()
        loudnessEnhancer = null
        if (::player.isInitialized) {
            player.release()
        }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_URL = "fen_vod_url"
        const val EXTRA_TITLE = "fen_vod_title"

        // Cache de leitura compartilhada, para um segundo play reaproveitar os
        // blocos já baixados em disco. 96 MB.
        private const val VOD_CACHE_BYTES = 96L * 1024 * 1024
        /**
         * Guarded by the class lock taken in onCreate.
         */
        private var sharedVodCache: SimpleCache? = null
    }
}
