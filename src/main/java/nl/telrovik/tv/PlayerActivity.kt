/*
 * Plays one stream in a full-screen ExoPlayer and keeps the server informed of progress and seeks.
 * onCreate reads the launch extras and wires the views. loadAndPlay then either builds play info
 * from the caller's direct URL or fetches it on a worker thread, and onInfoLoaded gets the result
 * back on the main thread. onInfoLoaded resets all per-stream state, replaces any previous player,
 * and starts a 500 ms tick loop and a 15 s save loop on the shared main-looper Handler. tick
 * drives the seek bar, the skip-intro button and the next-episode card. Every reload must go
 * through releasePlayer so that stale callbacks never touch a discarded player.
 */
package nl.telrovik.tv

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder

/**
 * Full-screen player for one stream. Receives either a direct URL or server + profile + id +
 * season + episode, and:
 *  - plays the device URL on-device, falling back once to the server /api/stream proxy if that fails;
 *  - periodically saves progress (positionSecs/durationSecs/season/episode) to the server's /watch;
 *  - shows the next episode (if the server provides one) near the end and autoplays it after playback ends.
 *
 * Controls overlay: play/pause, ±30s, seek bar, subtitle/audio track picker, playback speed (0.5–2×),
 * and a close/back action — auto-hidden so the video stays unobstructed. Back finishes the player.
 */
class PlayerActivity : AppCompatActivity() {

    /**
     * Keys under which callers put the launch values. The zap list is a JSON array string whose
     * objects are read for "id" and "title".
     */
    companion object {
        const val EXTRA_SERVER = "server"
        const val EXTRA_PROFILE = "profile"
        const val EXTRA_CONTENT = "content"
        const val EXTRA_SEASON = "season"
        const val EXTRA_EPISODE = "episode"
        const val EXTRA_START = "start"
        const val EXTRA_TITLE = "title"
        const val EXTRA_DIRECT = "direct"
        const val EXTRA_IS_LIVE = "isLive"
        // Live channel-zap: ordered channel list (JSON array) + current index.
        const val EXTRA_ZAP_LIST = "zapList"
        const val EXTRA_ZAP_INDEX = "zapIndex"
    }

    // Intent inputs
    private var server: String = ""
    private var profileId: String = ""
    private var contentId: String = ""
    /**
     * Season and episode 0 mean "no episode query" in loadAndPlay. zapChannel and advanceToNext
     * overwrite both.
     */
    private var season: Int = 0
    private var episode: Int = 0
    private var titleHint: String = ""
    /**
     * When non-blank, this URL replaces the server-resolved one. It is cleared on zap and
     * next-episode so the server resolves the new item.
     */
    private var directOverride: String = ""
    private var isLiveOverride: Boolean = false

    /** Ordered channel list for live channel-zap. */
    private val zapItems = mutableListOf<JSONObject>()
    /**
     * -1 when no index was passed. With the wrap formula in zapChannel, a first +1 from -1 lands
     * on index 0.
     */
    private var zapIndex: Int = -1

    // State
    private lateinit var localState: LocalState
    private lateinit var videoLayout: PlayerView
    private lateinit var titleText: TextView
    private lateinit var playPauseBtn: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var timeNow: TextView
    private lateinit var timeEnd: TextView
    private lateinit var subBtn: TextView
    private lateinit var audioBtn: TextView
    private lateinit var speedBtn: TextView
    private lateinit var prevChannelBtn: TextView
    private lateinit var nextChannelBtn: TextView
    private lateinit var channelZapBar: View
    private lateinit var prevChannelOverlayBtn: TextView
    private lateinit var nextChannelOverlayBtn: TextView
    private lateinit var channelZapHint: TextView
    private lateinit var introBtn: TextView
    private lateinit var controls: View
    private lateinit var topBar: View
    private lateinit var errorBox: View
    private lateinit var errorText: TextView
    private lateinit var busySpinner: View

    private lateinit var nextBox: View
    private lateinit var nextTitle: TextView
    private lateinit var nextLive: View
    lateinit var nextCountdown: TextView
    /**
     * nextShown stops checkNextEpisode from reshowing the card on every tick. nextCancelled
     * suppresses both the card and the autoplay at STATE_ENDED. onInfoLoaded resets both for each
     * stream.
     */
    private var nextInfo: JSONObject? = null
    private var nextShown = false
    private var nextCancelled = false
    private var countdownRunnable: Runnable? = null
    /** Segment markers for this stream (intro/credits). */
    private var markers: JSONObject? = null
    /** Seconds where the intro ends (skip-intro button shows in [1.5, introEnd]). -1 = none. */
    private var introEnd: Double = -1.0
    private var didReportIntro = false

    /**
     * Last saved position in seconds. An unforced saveProgress is skipped while the position is
     * within 10 s of it.
     */
    private var lastSaved = -1L
    /**
     * Milliseconds. It starts from the play info's "duration" (given in seconds) and is replaced
     * by the player's own duration once the player knows it.
     */
    private var duration: Long = 0L
    /**
     * True while the user drags the seek bar, so tick does not pull the thumb back to the playing
     * position.
     */
    private var userSeeking = false

    private var player: ExoPlayer? = null
    /**
     * All posted runnables and the results of the worker threads run here, so view state is only
     * touched on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Reset per stream in onInfoLoaded. It limits the switch to the proxy URL to one attempt.
     */
    private var proxyFallbackTried = false

    // Auto-hide the controls a few seconds after the last interaction so video stays unobstructed.
    private var hideRunnable: Runnable? = null
    /**
     * Reposts itself every 500 ms until it is removed in releasePlayer.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            tick()
            ui.postDelayed(this, 500)
        }
    }
    /**
     * Unforced save every 15 s. It is skipped while paused, because the position has not moved 10
     * s since the last save.
     */
    private val saveRunnable = object : Runnable {
        override fun run() {
            saveProgress(false)
            ui.postDelayed(this, 15_000)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen stays on for the whole time the activity is shown. The flags hide the status
        // and navigation bars, and the bars only reappear transiently.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        setContentView(R.layout.activity_player)

        localState = LocalState(this)

        // Missing extras fall back to empty strings and zeros. An empty server selects the
        // direct-URL path in loadAndPlay.
        server = intent.getStringExtra(EXTRA_SERVER) ?: ""
        profileId = intent.getStringExtra(EXTRA_PROFILE) ?: ""
        contentId = intent.getStringExtra(EXTRA_CONTENT) ?: ""
        season = intent.getIntExtra(EXTRA_SEASON, 0)
        episode = intent.getIntExtra(EXTRA_EPISODE, 0)
        val startSecs = intent.getLongExtra(EXTRA_START, 0L)
        titleHint = intent.getStringExtra(EXTRA_TITLE) ?: ""
        directOverride = intent.getStringExtra(EXTRA_DIRECT) ?: ""
        isLiveOverride = intent.getBooleanExtra(EXTRA_IS_LIVE, false)

        // Live channel-zap list.
        zapIndex = intent.getIntExtra(EXTRA_ZAP_INDEX, -1)
        // A malformed or missing list leaves zapItems empty. Entries that are not JSON objects are
        // skipped.
        try {
            val arr = JSONArray(intent.getStringExtra(EXTRA_ZAP_LIST) ?: "[]")
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { zapItems.add(it) }
        } catch (_: Exception) {
        }

        videoLayout = findViewById(R.id.videoLayout)
        titleText = findViewById(R.id.titleText)
        playPauseBtn = findViewById(R.id.playPauseBtn)
        seekBar = findViewById(R.id.seekBar)
        timeNow = findViewById(R.id.timeNow)
        timeEnd = findViewById(R.id.timeEnd)
        subBtn = findViewById(R.id.subBtn)
        audioBtn = findViewById(R.id.audioBtn)
        speedBtn = findViewById(R.id.speedBtn)
        prevChannelBtn = findViewById(R.id.prevChannelBtn)
        nextChannelBtn = findViewById(R.id.nextChannelBtn)
        channelZapBar = findViewById(R.id.channelZapBar)
        prevChannelOverlayBtn = findViewById(R.id.prevChannelOverlayBtn)
        nextChannelOverlayBtn = findViewById(R.id.nextChannelOverlayBtn)
        channelZapHint = findViewById(R.id.channelZapHint)
        introBtn = findViewById(R.id.introBtn)
        // Channel-zap controls only when the launch list has more than one channel.
        val zappable = zapItems.size > 1
        prevChannelBtn.visibility = if (zappable) View.VISIBLE else View.GONE
        nextChannelBtn.visibility = if (zappable) View.VISIBLE else View.GONE
        channelZapBar.visibility = if (zappable) View.VISIBLE else View.GONE
        channelZapHint.text = if (zappable) "CH+/CH− of Page Up/Down: zender wisselen" else ""
        prevChannelBtn.setOnClickListener { zapChannel(-1) }
        nextChannelBtn.setOnClickListener { zapChannel(1) }
        prevChannelOverlayBtn.setOnClickListener { zapChannel(-1) }
        nextChannelOverlayBtn.setOnClickListener { zapChannel(1) }
        controls = findViewById(R.id.controls)
        topBar = findViewById(R.id.topBar)
        errorBox = findViewById(R.id.errorBox)
        errorText = findViewById(R.id.errorText)
        busySpinner = findViewById(R.id.busySpinner)
        nextBox = findViewById(R.id.nextBox)
        nextTitle = findViewById(R.id.nextTitle)
        nextLive = findViewById(R.id.nextLive)
        nextCountdown = findViewById(R.id.nextCountdown)
        titleText.text = titleHint

        // Keep the SeekBar out of the D-pad focus chain; ±30s seeking goes through the buttons.
        seekBar.isFocusable = false
        seekBar.isFocusableInTouchMode = false

        findViewById<View>(R.id.closeBtn).setOnClickListener { finishPlayer() }
        findViewById<View>(R.id.errorCloseBtn).setOnClickListener { finishPlayer() }
        playPauseBtn.setOnClickListener { togglePlayPause() }
        findViewById<View>(R.id.back30).setOnClickListener { seekBy(-30) }
        findViewById<View>(R.id.fwd30).setOnClickListener { seekBy(30) }
        subBtn.setOnClickListener { showTrackPicker(C.TRACK_TYPE_TEXT) }
        audioBtn.setOnClickListener { showTrackPicker(C.TRACK_TYPE_AUDIO) }
        speedBtn.setOnClickListener { showSpeedPicker() }
        introBtn.setOnClickListener { skipIntro() }
        findViewById<View>(R.id.nextNowBtn).setOnClickListener { advanceToNext() }
        findViewById<View>(R.id.nextCancelBtn).setOnClickListener { cancelNext() }

        // Tapping the video toggles the control overlay.
        videoLayout.isClickable = true
        // Toggles based on the current visibility. Showing the overlay also arms the 3 s
        // auto-hide.
        videoLayout.setOnClickListener { setControlsVisible(controls.visibility != View.VISIBLE) }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
                // While dragging, only the time label follows the thumb. The actual seek waits for
                // release.
                if (fromUser) timeNow.text = formatTime(progress.toLong())
            }
            override fun onStartTrackingTouch(sb: SeekBar?) { userSeeking = true }
            override fun onStopTrackingTouch(sb: SeekBar?) {
                userSeeking = false
                // Progress is in seconds because tick sets max to duration/1000. For example,
                // progress 95 gives seekTo(95000).
                player?.seekTo((sb?.progress ?: 0) * 1000L)
            }
        })

        // The first load uses the launch season, episode and start offset. Focus is requested in a
        // post so it lands after layout, and the D-pad starts on play/pause.
        loadAndPlay(season, episode, startSecs)
        playPauseBtn.post { playPauseBtn.requestFocus() }
    }

    /**
     * Starts loading one stream. The busy spinner stays up until STATE_READY or an error.
     * didResume is cleared so that this load's start offset is applied once.
     */
    private fun loadAndPlay(s: Int, e: Int, startSecs: Long) {
        showBusy(true)
        errorBox.visibility = View.GONE
        controls.visibility = View.VISIBLE
        // didResume is declared further down as a property, so the assignment is valid here.
        didResume = false

        // Without a server, play the caller's direct URL as is.
        if (directOverride.isNotBlank() && server.isBlank()) {
            onInfoLoaded(JSONObject().apply { put("direct", directOverride); put("nativeUrl", directOverride); put("title", titleHint); put("isLive", isLiveOverride) }, startSecs)
            return
        }

        Thread {
            try {
                // For example, s=2 and e=5 give "?season=2&episode=5". s=0 sends no query at all.
                val query = if (s > 0) "?season=$s&episode=$e" else ""
                // Only contentId is URL-encoded as a path segment. server and profileId are
                // inserted as given.
                val enc = URLEncoder.encode(contentId, "UTF-8")
                val info = httpGetJson("$server/api/profiles/$profileId/play/$enc$query")
                // A URL handed in by the caller overrides the one the server resolved.
                if (directOverride.isNotBlank()) { info.put("direct", directOverride); info.put("nativeUrl", directOverride) }
                // Sent back to the main thread because onInfoLoaded touches views. onInfoLoaded
                // checks again whether the activity is finishing.
                ui.post { onInfoLoaded(info, startSecs) }
            } catch (ex: Exception) {
                // Network, HTTP and JSON parse failures all end in the error box with the
                // exception message appended.
                ui.post { showError("Kan de speelinformatie niet ophalen.\n${ex.message ?: ""}") }
            }
        }.start()
    }

    private fun onInfoLoaded(info: JSONObject, startSecs: Long) {
        // A worker-thread fetch can finish after the user has left, so the result is dropped in
        // that case.
        if (isFinishing || isDestroyed) return
        // httpGetJson also parses error-status bodies, so a server "error" field is shown as is.
        if (info.has("error")) {
            showError(info.optString("error"))
            return
        }
        // Play the device URL directly; the server's /api/stream proxy is a one-shot fallback if
        // on-device playback fails (onPlayerError).
        val deviceUrl = info.optString("nativeUrl", info.optString("direct"))
        if (deviceUrl.isEmpty()) {
            showError("Geen stream beschikbaar voor deze titel.")
            return
        }
        val fallbackUrl = if (server.isNotBlank() && !isLoopbackServer(server))
            "${server.trimEnd('/')}/api/stream?u=${URLEncoder.encode(deviceUrl, "UTF-8")}" else ""
        nativeDirectUrl = deviceUrl
        nativeProxyUrl = fallbackUrl
        proxyFallbackTried = false
        titleText.text = info.optString("title", titleHint)
        // Seconds to milliseconds. For example, 2700.5 becomes 2700500. A missing value gives 0
        // until the player reports a duration.
        duration = (info.optDouble("duration", 0.0) * 1000).toLong()

        // Next-episode target, if any.
        nextInfo = if (info.has("next") && !info.isNull("next")) info.optJSONObject("next") else null
        nextShown = false
        nextCancelled = false
        nextBox.visibility = View.GONE
        // Drops a countdown still pending from the previous episode, so it cannot fire into the
        // new stream.
        countdownRunnable?.let { ui.removeCallbacks(it) }

        // Segment markers drive the skip-intro button and the credits lead for the next-episode card.
        markers = if (info.has("markers") && !info.isNull("markers")) info.optJSONObject("markers") else null
        // A missing marker gives -1, which keeps tick from ever showing the skip-intro button.
        introEnd = markers?.optDouble("introEnd", -1.0) ?: -1.0
        didReportIntro = false
        introBtn.visibility = View.GONE

        lastSaved = -1L

        // Removes the old player and its pending callbacks before the new player is built, so only
        // one player plays at a time.
        releasePlayer()
        val p = ExoPlayer.Builder(this).build()
        player = p
        videoLayout.player = p

        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> ui.post { showBusy(true) }
                    Player.STATE_READY -> ui.post {
                        showBusy(false)
                        setControlsVisible(true)
                        // STATE_READY also fires after later seeks and rebuffering, so didResume
                        // makes the start offset apply once. For example, a start of 125 s becomes
                        // seekTo(125000).
                        if (!didResume && startSecs > 0) {
                            didResume = true
                            player?.seekTo(startSecs * 1000)
                        }
                    }
                    Player.STATE_ENDED -> {
                        // A forced save records the final position. The card then starts its
                        // countdown if a next episode exists and was not cancelled; otherwise the
                        // player closes.
                        saveProgress(true)
                        ui.post {
                            if (nextInfo != null && !nextCancelled) showNextCard(true) else finishPlayer()
                        }
                    }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                ui.post { playPauseBtn.text = if (isPlaying) "\u275a\u275a" else "\u25b6" }
            }

            override fun onPlayerError(error: PlaybackException) {
                ui.post {
                    // On-device playback failed once: retry through the server proxy before erroring.
                    if (!proxyFallbackTried && nativeProxyUrl.isNotEmpty()) {
                        proxyFallbackTried = true
                        // Reuses the same player and listener. proxyFallbackTried is already true,
                        // so a second error shows the message.
                        retryWithUrl(nativeProxyUrl)
                    } else {
                        showError("Afspelen mislukt. Controleer de verbinding, of probeer een andere titel.")
                    }
                }
            }
        })

        // Stream URL plus the side-loaded subtitle tracks from the play info.
        val mediaItem = MediaItem.Builder().setUri(deviceUrl).apply {
            // Each entry is read for "url" and an optional "language". Entries without a URL are
            // skipped.
            val subs = info.optJSONArray("subtitles")
            if (subs != null && subs.length() > 0) {
                val list = mutableListOf<MediaItem.SubtitleConfiguration>()
                for (i in 0 until subs.length()) {
                    val s = subs.optJSONObject(i) ?: continue
                    val u = s.optString("url")
                    if (u.isEmpty()) continue
                    val full = if (u.startsWith("http")) u else "${server.trimEnd('/')}$u"
                    try {
                        // The MIME type is chosen by substring, in this order. For example,
                        // ".../a.ass" gives text/x-ssa, and any unmatched URL is treated as
                        // SubRip.
                        val mime = when {
                            full.contains(".vtt") -> "text/vtt"
                            full.contains(".ssa") || full.contains(".ass") -> "text/x-ssa"
                            full.contains(".ttml") || full.contains(".dfxp") -> "application/ttml+xml"
                            else -> "application/x-subrip"
                        }
                        list.add(MediaItem.SubtitleConfiguration.Builder(Uri.parse(full))
                            .setMimeType(mime).setLanguage(s.optString("language").ifEmpty { null }).build())
                    } catch (_: Exception) {
                    }
                }
                // Only set when at least one entry was in the array. Entries that failed to build
                // are silently left out.
                setSubtitleConfigurations(list)
            }
        }.build()

        p.setMediaItem(mediaItem)
        p.prepare()
        p.playWhenReady = true
        // A fresh player starts at its default speed, so the label is refreshed on every load.
        speedBtn.text = p.playbackParameters.speed.toString()

        // Each loop is removed before it is posted, so repeated loads never stack duplicate loops.
        ui.removeCallbacks(tickRunnable); ui.postDelayed(tickRunnable, 500)
        ui.removeCallbacks(saveRunnable); ui.postDelayed(saveRunnable, 15_000)
    }

    private var didResume = false

    /** Direct device URL (preferred) + server-proxy fallback for one-step failover. */
    private var nativeDirectUrl: String = ""
    private var nativeProxyUrl: String = ""

    /** Swap in the fallback URL (server proxy) after the on-device direct failed, without re-resolving. */
    private fun retryWithUrl(url: String) {
        // Does nothing when the player has already been released.
        val p = player ?: return
        try {
            p.setMediaItem(MediaItem.fromUri(url))
            p.prepare()
            p.playWhenReady = true
        } catch (_: Exception) {
            showError("Afspelen mislukt. Controleer de verbinding, of probeer een andere titel.")
        }
    }

    /** Live channel-zap: step through the zap list (±1, wrapping) and load that channel's stream
     *  by swapping the in-memory contentId and title and reloading. */
    private fun zapChannel(direction: Int) {
        if (zapItems.size < 2) return
        // Wraps in both directions. With 5 channels, index 0 and -1 give (0-1+5)%5 = 4, and index
        // 4 and +1 give 0.
        zapIndex = (zapIndex + direction + zapItems.size) % zapItems.size
        val item = zapItems[zapIndex]
        val cid = item.optString("id")
        // An entry without an id returns here without loading, after zapIndex has already moved.
        if (cid.isEmpty()) return
        contentId = cid
        season = 0; episode = 0   // live has no episodes
        directOverride = ""       // the launch URL was the first channel's
        titleHint = item.optString("title", titleHint)
        loadAndPlay(0, 0, 0)      // fetch the stream for the new channel
    }

    private fun tick() {
        val p = player ?: return
        val d = p.duration
        // Until the player knows its duration, the value from the play info stays in use.
        if (d > 0 && d != C.TIME_UNSET) duration = d
        val pos = p.currentPosition

        playPauseBtn.text = if (p.isPlaying) "\u275a\u275a" else "\u25b6"

        // Skip-intro button: visible while in the detected intro window.
        if (introEnd > 1.5) {
            val nowS = pos / 1000.0
            introBtn.visibility = if (nowS in 1.5..introEnd) View.VISIBLE else View.GONE
        }

        if (duration > 0) {
            // The bar works in whole seconds. For example, 2700500 ms gives max 2700.
            seekBar.max = (duration / 1000).toInt()
            if (!userSeeking) seekBar.progress = (pos / 1000).toInt()
            timeNow.text = formatTime(pos / 1000)
            timeEnd.text = formatTime(duration / 1000)
            // The next-episode check only runs once a duration is known.
            checkNextEpisode(pos, duration)
        }
    }

    private fun skipIntro() {
        if (introEnd <= 0) return
        val p = player ?: return
        val fromS = p.currentPosition / 1000.0
        // introEnd is in seconds and is converted to milliseconds. The seek is reported with its
        // start and end times in seconds.
        p.seekTo((introEnd * 1000.0).toLong())
        reportSeek(fromS, introEnd)
        introBtn.visibility = View.GONE
    }

    /** Report a seek/skip to the backend's marker endpoint.
     *  Ignored when there's no duration or the jump is under 4 seconds. */
    private fun reportSeek(beforeS: Double, afterS: Double) {
        val dur = duration / 1000.0
        // For example, a 30 s jump is reported and a 3 s jump is not. Nothing is sent before a
        // duration is known.
        if (dur <= 0 || kotlin.math.abs(afterS - beforeS) < 4.0) return
        if (server.isBlank()) return
        val body = JSONObject().apply {
            put("contentId", markerContentId())
            put("before", beforeS); put("after", afterS); put("durationSecs", dur)
        }
        val url = "$server/api/markers/seek"
        // Fire-and-forget. The success flag is ignored and nothing is retried.
        Thread { httpPostJson(url, body) }.start()
    }

    /** Content id used for marker reports. */
    private fun markerContentId(): String = contentId

    /** Save progress locally and, when a server is set, to the profile's watch endpoint. */
    private fun saveProgress(force: Boolean) {
        val p = player ?: return
        val dur = duration / 1000
        if (dur <= 0 || contentId.isBlank()) return
        // Whole seconds, clamped into [0, dur], so a position past the end is saved as dur.
        val posS = (p.currentPosition / 1000).coerceIn(0, dur)
        // For example, with lastSaved 120, position 128 is skipped unless forced, and 131 is
        // saved.
        if (!force && kotlin.math.abs(posS - lastSaved) < 10) return
        lastSaved = posS
        // For example, 1350 s of 2700 s gives 0.5.
        val frac = (posS.toDouble() / dur).coerceIn(0.0, 1.0)
        // The local fraction is kept even without a server. It needs a profile id.
        if (profileId.isNotBlank()) localState.setProfileWatch(profileId, contentId, frac)
        if (server.isBlank() || profileId.isBlank()) return
        val body = JSONObject().apply {
            put("contentId", contentId); put("seasonNumber", season); put("episodeNumber", episode)
            put("positionSecs", posS); put("durationSecs", dur)
        }
        val url = "$server/api/profiles/$profileId/watch"
        Thread { httpPostJson(url, body) }.start()
    }

    private fun checkNextEpisode(posMs: Long, durMs: Long) {
        if (nextInfo == null || nextCancelled || nextShown || durMs <= 0) return
        // Show the next-episode card at the credits lead from the markers, else at a fixed tail
        // (3 min for >15 min, 1 min for >5 min, otherwise 15 s) before the end.
        val creditsLeadMs = markers?.optInt("creditsLead", -1)?.takeIf { it > 0 }?.let { it * 1000L }
        // A 45-minute episode (2,700,000 ms) without a marker shows the card from 2,520,000 ms. An
        // 8-minute one shows it 60 s before the end, a 4-minute one 15 s before, and creditsLead
        // 90 shows it 90,000 ms before.
        val leadMs = creditsLeadMs
            ?: if (durMs > 15 * 60_000) 180_000L
            else if (durMs > 5 * 60_000) 60_000L
            else 15_000L
        if (posMs >= durMs - leadMs) {
            // Set before the card is shown, so the card appears once per stream even though tick
            // runs every 500 ms.
            nextShown = true
            showNextCard(false)
        }
    }

    /**
     * During playback (countdown=false) the card shows the live marker view. At the end it hides
     * that view and starts the countdown, unless one is already running.
     */
    private fun showNextCard(countdown: Boolean) {
        val n = nextInfo ?: return
        nextBox.visibility = View.VISIBLE
        val s = n.optInt("season"); val e = n.optInt("episode"); val t = n.optString("title")
        nextTitle.text = "S" + s + "A" + e + " " + t
        nextLive.visibility = if (countdown) View.GONE else View.VISIBLE
        nextCountdown.text = ""
        if (countdown && countdownRunnable == null) startCountdown()
    }

    private fun startCountdown() {
        // The first tick after 1 s shows 5. The label reaches 0 six seconds after the start, and
        // then advanceToNext runs.
        var n = 6
        nextCountdown.text = " ($n)"
        countdownRunnable = object : Runnable {
            override fun run() {
                n--
                nextCountdown.text = " ($n)"
                if (n <= 0) advanceToNext() else ui.postDelayed(this, 1000)
            }
        }
        ui.postDelayed(countdownRunnable!!, 1000)
    }

    /**
     * The cancellation holds until onInfoLoaded resets it for the next stream. At STATE_ENDED it
     * makes the player close instead of advancing.
     */
    private fun cancelNext() {
        nextCancelled = true
        countdownRunnable?.let { ui.removeCallbacks(it) }
        countdownRunnable = null
        nextBox.visibility = View.GONE
    }

    /**
     * Keeps contentId and takes season and episode from the next-episode info. The current
     * progress is force-saved first, because loadAndPlay replaces the player.
     */
    fun advanceToNext() {
        val n = nextInfo ?: return
        countdownRunnable?.let { ui.removeCallbacks(it) }
        countdownRunnable = null
        nextBox.visibility = View.GONE
        saveProgress(true)
        season = n.optInt("season"); episode = n.optInt("episode")
        // Cleared so the server resolves the URL of the next episode.
        directOverride = ""
        loadAndPlay(season, episode, 0)
    }

    @OptIn(UnstableApi::class)
    private fun showTrackPicker(trackType: Int) {
        val p = player ?: return
        // Label each track by its format label, else its id, else its position. Index −1 is off/default.
        val groups = p.currentTracks.groups.filter { it.type == trackType }
        if (groups.isEmpty()) return
        val labels = mutableListOf<String>(); val langs = mutableListOf<String?>(); val groupIdx = mutableListOf<Int>()
        // These are parallel lists in which index 0 is the off/default entry with group and track
        // -1. For example, one group with two tracks gives groupIdx [-1,0,0] and trackIdx
        // [-1,0,1].
        val trackIdx = mutableListOf(-1)
        if (trackType == C.TRACK_TYPE_TEXT) { labels.add("Uit") ; langs.add(null); groupIdx.add(-1) }
        else { labels.add("Standaard"); langs.add(null); groupIdx.add(-1) }
        var selected = 0
        groups.forEachIndexed { gi, group ->
            for (ti in 0 until group.length) {
                val f = group.getTrackFormat(ti)
                val lang = f.language
                val name = f.label ?: f.id ?: "Spoor ${gi + 1}.${ti + 1}"
                labels += if (lang.isNullOrBlank()) name else "$name ($lang)"
                langs += lang; groupIdx += gi; trackIdx += ti
                // Preselects the last selected track found. If none is selected, entry 0 stays
                // preselected.
                if (group.isTrackSelected(ti)) selected = labels.size - 1
            }
        }
        AlertDialog.Builder(this)
            .setTitle(if (trackType == C.TRACK_TYPE_TEXT) "Ondertiteling" else "Audiospoor")
            .setSingleChoiceItems(labels.toTypedArray(), selected) { di, which ->
                val gi = groupIdx[which]; val lang = langs[which]
                val params = p.trackSelectionParameters.buildUpon()
                if (trackType == C.TRACK_TYPE_TEXT) {
                    // "Off" disables the whole text track type. Picking any subtitle re-enables
                    // it.
                    if (gi < 0) { params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true) }
                    else { params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        if (!lang.isNullOrBlank()) params.setPreferredTextLanguage(lang) }
                } else {
                    // "Default" clears the audio overrides, so the selector's own choice applies
                    // again.
                    if (gi < 0) params.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    else if (!lang.isNullOrBlank()) params.setPreferredAudioLanguage(lang)
                }
                // The chosen track itself, so that tracks without or with the same language are told apart.
                if (gi >= 0) params.setOverrideForType(TrackSelectionOverride(groups[gi].mediaTrackGroup, trackIdx[which]))
                // Assigning the rebuilt parameters is what applies the selection to the player.
                p.trackSelectionParameters = params.build()
                di.dismiss()
            }.show()
    }

    private fun togglePlayPause() {
        val p = player ?: return
        if (p.isPlaying) p.pause() else p.play()
    }

    private fun seekBy(deltaSecs: Int) {
        val p = player ?: return
        val before = p.currentPosition / 1000.0
        // Clamped to the range [0, duration]. For example, at 20 s, -30 gives 0. With a duration
        // of 3,600,000 ms, a position of 3,590,000 plus 30 s gives 3,600,000.
        val target = (p.currentPosition + deltaSecs * 1000L).coerceAtLeast(0)
        val clamped = if (duration > 0) target.coerceAtMost(duration) else target
        p.seekTo(clamped)
        // The position before the seek is passed, so the server sees both ends of the jump.
        reportSeek(before, clamped / 1000.0)
    }

    private fun showSpeedPicker() {
        val p = player ?: return
        val speeds = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
        val labels = speeds.map { it.toString() }.toTypedArray()
        // A speed not in the list falls back to entry 2, which is 1×.
        val current = speeds.indexOfFirst { kotlin.math.abs(it - p.playbackParameters.speed) < 0.01f }.let { if (it < 0) 2 else it }
        AlertDialog.Builder(this).setTitle("Afspeelsnelheid")
            .setSingleChoiceItems(labels, current) { di, which ->
                p.setPlaybackSpeed(speeds[which])
                speedBtn.text = speeds[which].toString()
                di.dismiss()
            }.show()
    }

    /**
     * For example, 3725 gives "1:02:05" and 65 gives "1:05". Negative input shows as "0:00".
     */
    private fun formatTime(totalSecs: Long): String {
        val s = totalSecs.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, sec) else String.format("%d:%02d", m, sec)
    }

    private fun showBusy(b: Boolean) { busySpinner.visibility = if (b) View.VISIBLE else View.GONE }

    /** Show/hide the whole overlay and (re)arm the auto-hide timer while visible. */
    private fun setControlsVisible(visible: Boolean) {
        controls.visibility = if (visible) View.VISIBLE else View.GONE
        topBar.visibility = if (visible) View.VISIBLE else View.GONE
        // The zap bar is toggled only when zapping is possible, so it stays hidden for a single
        // channel.
        if (zapItems.size > 1) channelZapBar.visibility = if (visible) View.VISIBLE else View.GONE
        hideRunnable?.let { ui.removeCallbacks(it) }
        if (visible) {
            // Each call replaces the pending hide, so the overlay hides 3 s after the last call
            // that showed it.
            hideRunnable = Runnable { setControlsVisible(false) }
            ui.postDelayed(hideRunnable!!, 3_000)
        }
    }

    /** Any remote key brings the overlay back (but lets the key still drive playback/focus). */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Skipped while the error box is up, so the controls do not reappear over the error.
        if (event.action == KeyEvent.ACTION_DOWN && errorBox.visibility != View.VISIBLE) {
            setControlsVisible(true)
        }
        // The key is still passed on, so it keeps driving focus, clicks and onKeyDown.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Leaves the player as it is. Hides the controls, stops the auto-hide, and keeps the top bar
     * so close stays reachable.
     */
    private fun showError(msg: String) {
        showBusy(false)
        errorText.text = msg
        errorBox.visibility = View.VISIBLE
        controls.visibility = View.GONE
        hideRunnable?.let { ui.removeCallbacks(it) }
        topBar.visibility = View.VISIBLE
    }

    private fun isLoopbackServer(server: String): Boolean = try {
        URI(server).host == "127.0.0.1"
    } catch (_: Exception) { false }

    private fun httpGetJson(urlStr: String): JSONObject {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 15_000; requestMethod = "GET"
        }
        val code = conn.responseCode
        // Non-2xx bodies are read from the error stream and parsed too. Invalid JSON throws to the
        // caller's catch.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream.bufferedReader().use { it.readText() }
        conn.disconnect()
        return JSONObject(text)
    }

    private fun httpPostJson(urlStr: String, body: JSONObject): Boolean =
        try {
            val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000; readTimeout = 8_000; requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            // Kotlin's toByteArray defaults to UTF-8, which matches the declared charset.
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode; conn.disconnect()
            code in 200..299
        } catch (_: Exception) { false }

    /**
     * Callbacks are removed first, so no tick, save, countdown or hide runs against a released
     * player. The view is then detached, and stop and release swallow their own exceptions.
     */
    private fun releasePlayer() {
        ui.removeCallbacks(tickRunnable)
        ui.removeCallbacks(saveRunnable)
        countdownRunnable?.let { ui.removeCallbacks(it) }
        countdownRunnable = null
        hideRunnable?.let { ui.removeCallbacks(it) }
        hideRunnable = null
        videoLayout.player = null
        player?.run { try { stop() } catch (_: Exception) {}; try { release() } catch (_: Exception) {} }
        player = null
    }

    private fun finishPlayer() {
        // Saved before release because saveProgress needs the player's position.
        saveProgress(true)
        releasePlayer()
        finish()
    }

    /** Back finishes the player; with more than one channel, Page/Channel Up and Down zap channels. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Back is handled before the zap keys and always finishes the player.
            KeyEvent.KEYCODE_BACK -> { finishPlayer(); return true }
        }
        if (zapItems.size > 1) {
            when (keyCode) {
                KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> { zapChannel(1); return true }
                KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> { zapChannel(-1); return true }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Pausing only. The player is kept until onDestroy releases it.
     */
    override fun onPause() { super.onPause(); player?.let { if (it.isPlaying) it.pause() } }
    override fun onDestroy() { releasePlayer(); super.onDestroy() }
}
