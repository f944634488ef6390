/*
 * Hosts a WebView UI that is served either from a server address saved in preferences or from an
 * in-process HTTP server on the loopback address backed by locally stored catalogue data. It
 * switches between native setup, choice, cloud-login, sync-progress and reconnect screens by
 * toggling view visibility. onCreate builds the local state objects and starts the local server,
 * then picks the first screen from what is stored: a catalogue, a provider playlist, a server
 * address, an account session, or nothing. The public methods serve the JavaScript bridge and move
 * onto the main thread before touching views, while background threads do the network probes and
 * post their results back through the main-thread handler. Flags such as hadError,
 * offlineCatalogVisible and providerRefreshInProgress carry state between the WebView callbacks
 * and the screen switches, and a repeating runnable flushes queued changes until onDestroy removes
 * it.
 */
package nl.telrovik.tv

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var splash: View
    private lateinit var splashProgress: ProgressBar
    private lateinit var splashSpinner: ImageView
    private lateinit var splashLogotype: ImageView
    private lateinit var setup: ScrollView
    private lateinit var choice: View
    private lateinit var cloudSetup: ScrollView
    private lateinit var fullscreen: FrameLayout
    private lateinit var errorView: TextView
    private lateinit var reconnect: View
    private lateinit var reconnectSettingsBtn: Button
    private lateinit var syncProgress: View
    private lateinit var syncProgressTitle: TextView
    private lateinit var accountStatus: TextView
    private lateinit var accountError: TextView
    /**
     * Main-thread handler. The probe, update and local-server wait threads post their results
     * through it, and the reconnect and periodic sync runnables are scheduled on it so onDestroy
     * can remove them.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * The view the page asked to show full screen. A non-null value means a custom view is active,
     * and both onShowCustomView and the back key check for that.
     */
    private var customView: View? = null
    private var customCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Set when a main-frame load fails. onPageFinished ignores the finish of that failed page
     * while it is set, and only load, loadOfflineCatalog and loadOfflineFallback clear it.
     */
    private var hadError = false
    /**
     * Unlike hadError, this is cleared only in saveAndLoad. After a failed load, the back key
     * therefore does not leave the setup screen for the saved address again.
     */
    private var loadFailed = false
    /**
     * True while the local catalogue page is the shown screen. showReconnecting reads it so
     * repeated failed probes do not reload that page each time.
     */
    private var offlineCatalogVisible = false
    /**
     * Set once the bundled offline page is loaded, so a further main-frame error from the loopback
     * server does not trigger the fallback again.
     */
    private var usingLocalServerFallback = false
    /**
     * Makes the update check run at most once per activity instance, although onPageFinished fires
     * for every page that finishes.
     */
    private var updateCheckDone = false
    /**
     * Guards runInitialSync and refreshLocalProvider so only one provider refresh runs at a time.
     * Their completion callbacks clear it on the main thread.
     */
    private var providerRefreshInProgress = false
    /**
     * Set by onNewIntent and consumed by onResume to reload the local catalogue when the activity
     * is brought back with a new intent.
     */
    private var pendingReopenReload = false
    private var localMode = false
    /**
     * Counts failed reconnect probes since the last page that finished. Once it reaches 5, the
     * button for entering a new address is shown.
     */
    private var reconnectAttempts = 0
    /**
     * The single pending reconnect probe. It is kept so that scheduling a new probe, or switching
     * to a native screen, can cancel it first.
     */
    private var reconnectRunnable: Runnable? = null
    /**
     * The player is started for a result only to learn when it closes. The result itself is
     * ignored, and the page's refresh function is called only if the page defines one.
     */
    private val playerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Na terugkeer uit de player de webUI laten verversen.
        web.evaluateJavascript("if(typeof refreshAfterNativePlayback==='function'){refreshAfterNativePlayback();}", null)
    }

    /**
     * Lazy because a property initializer runs before the activity has a usable context. The
     * server address and pairing code are read from and written to this one preferences file.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("telrovik", MODE_PRIVATE) }
    /**
     * These lateinit helpers are created in onCreate, and any access before that throws.
     */
    private lateinit var localState: LocalState
    private lateinit var providerClient: ProviderClient
    private lateinit var offlineCache: OfflineCache

    private lateinit var localApi: LocalApi
    private lateinit var localHttpServer: LocalHttpServer

    /** Expose lokale catalogus-query's via de webUI bridge (offline-first). */
    fun localCatalogPage(type: String, q: String, genre: String, category: String, onlyFavorites: Boolean, page: Int): String =
        localState.catalogPage(type.ifBlank { null }, q.ifBlank { null }, genre.ifBlank { null }, category.ifBlank { null }, null, null, onlyFavorites, emptySet(), false, page).toString()
    /**
     * Each blank argument from the bridge is passed on as null. Results go back to the page as
     * text, because the bridge exchanges strings.
     */
    fun localGenres(type: String): String = localState.catalogGenres(type.ifBlank { null }).toString()
    fun localCategories(type: String): String = localState.catalogCategories(type.ifBlank { null }).toString()
    /**
     * An unknown id yields the text "null", which the page can parse as a null value.
     */
    fun localItem(id: String): String = localState.catalogItem(id)?.toString() ?: "null"
    fun localSeriesEpisodesJson(seriesId: String): String = localState.episodesForSeries(seriesId).toString()
    /**
     * Ready simply means at least one catalogue entry is stored.
     */
    fun localCatalogReady(): Boolean = localState.catalogCount() > 0

    /** Kijkvoortgang en favorieten zonder server: alleen lokaal in de wachtrij zetten. */
    fun queueLocalWatch(contentId: String, progress: Double) { localState.queueWatch(contentId, progress) }
    fun queueLocalFavorite(contentId: String, added: Boolean) { localState.queueFavorite(contentId, added) }

    /** Ververst de afleveringen van een serie bij de provider. */
    fun refreshLocalSeries(seriesId: String, callback: (Boolean, String?) -> Unit) {
        // The third value from refreshSeries is dropped; only the success flag and the error text
        // reach the caller.
        providerClient.refreshSeries(seriesId) { ok, error, _ -> callback(ok, error) }
    }

    /** Status van de lokale provider en de wachtrij als JSON. */
    fun localStatusJson(): String = JSONObject().apply {
        // Each field reads the current state at call time. pendingChanges is the length of the
        // queued change list.
        put("hasProvider", localState.hasProvider())
        put("hasPlaylist", localState.hasPlaylist())
        put("catalogCount", localState.catalogCount())
        put("pendingChanges", localState.offlineChanges().length())
        // False both when no address was ever saved and when the stored address is blank.
        put("serverConfigured", !serverAddress().isNullOrBlank())
    }.toString()

    /**
     * Both calls are wrapped in runOnUiThread because they change views and can be reached through
     * the bridge from a non-UI thread.
     */
    fun refreshLocalProviderNow() = runOnUiThread { refreshLocalProvider() }
    fun openNativeSettings() = runOnUiThread { showSetup(null) }

    /** Cloud-accountstatus voor de webUI. */
    fun accountStatusJson(): String = JSONObject().apply {
        // email is written as JSON null rather than left out when no address is stored, so the key
        // is always present.
        put("loggedIn", localState.hasAccountSession())
        put("email", localState.accountEmail() ?: JSONObject.NULL)
    }.toString()

    // Meldt de webUI of inloggen/registreren geslaagd of mislukt is.
    fun bridgeAccountAction(register: Boolean, email: String, password: String) {
        // Uses the saved server address, whereas submitAccountForm reads the address field of the
        // cloud form.
        val server = serverAddress()
        if (server.isNullOrBlank()) {
            // The failure goes through the same page callback as a real result, so the page sees
            // ok=false with a message.
            runOnUiThread { notifyBridgeAccountResult(false, "Nog geen serveradres bekend op dit toestel.") }
            return
        }
        // Every outcome is moved onto the main thread. On success, the status line is refreshed
        // and the change queue is flushed under the new session.
        val callback: (Boolean, String?) -> Unit = { ok, error ->
            runOnUiThread {
                notifyBridgeAccountResult(ok, error)
                if (ok) {
                    updateAccountStatusView()
                    syncPendingChanges()
                }
            }
        }
        // register chooses between the two account calls, and both share the same callback.
        if (register) providerClient.registerAccount(server, email, password, callback)
        else providerClient.loginAccount(server, email, password, callback)
    }

    fun bridgeLogoutAccount() = runOnUiThread {
        // An empty string is passed when no server address is saved.
        providerClient.logoutAccount(serverAddress().orEmpty())
        updateAccountStatusView()
    }

    private fun notifyBridgeAccountResult(ok: Boolean, error: String?) {
        // JSONObject.quote turns the error into a JavaScript string literal, so quotes or newlines
        // cannot break the evaluated script. For example, He said "no" becomes "He said \"no\"",
        // and a null error becomes the literal null.
        val errorJson = if (error == null) "null" else JSONObject.quote(error)
        // The typeof guard makes this a no-op on a page that does not define the result handler.
        web.evaluateJavascript("if(typeof window.telroVikAccountResult==='function'){window.telroVikAccountResult($ok,$errorJson);}", null)
    }

    /**
     * Copies bridge JSON fields into player extras. A missing season, episode or startAt becomes
     * 0, a missing zapIndex becomes -1, a missing zapList becomes "[]", and missing strings become
     * empty.
     */
    fun launchPlayer(args: JSONObject) = runOnUiThread {
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra(PlayerActivity.EXTRA_SERVER, args.optString("apiBase"))
            putExtra(PlayerActivity.EXTRA_PROFILE, args.optString("profileId"))
            putExtra(PlayerActivity.EXTRA_CONTENT, args.optString("contentId"))
            putExtra(PlayerActivity.EXTRA_SEASON, args.optInt("season", 0))
            putExtra(PlayerActivity.EXTRA_EPISODE, args.optInt("episode", 0))
            putExtra(PlayerActivity.EXTRA_START, args.optLong("startAt", 0))
            putExtra(PlayerActivity.EXTRA_TITLE, args.optString("title"))
            // Valt terug op nativeUrl als er geen direct meegegeven is.
            putExtra(PlayerActivity.EXTRA_DIRECT, args.optString("direct", args.optString("nativeUrl", "")))
            putExtra(PlayerActivity.EXTRA_IS_LIVE, args.optBoolean("isLive", false))
            // The zap list is passed on as raw JSON text; it is not parsed here.
            putExtra(PlayerActivity.EXTRA_ZAP_LIST, args.optString("zapList", "[]"))
            putExtra(PlayerActivity.EXTRA_ZAP_INDEX, args.optInt("zapIndex", -1))
        }
        // Starting the player through the result launcher is what makes the page refresh callback
        // above run on return.
        playerLauncher.launch(intent)
    }

    /**
     * Syncs, then re-posts itself, so it repeats every SYNC_RETRY_INTERVAL_MS (300000 ms, 5
     * minutes) until onDestroy removes it. onCreate posts the first run.
     */
    private val periodicSyncRunnable = object : Runnable {
        override fun run() {
            syncPendingChanges()
            ui.postDelayed(this, SYNC_RETRY_INTERVAL_MS)
        }
    }

    /**
     * The order matters: views are looked up first, then the local state objects, and the local
     * server is started before any startup branch can call loadOfflineCatalog, which waits for
     * that server.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Volledig scherm en het scherm aan houden.
        applyImmersiveFullscreen()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        web = findViewById(R.id.web)
        splash = findViewById(R.id.splash)
        splashProgress = findViewById(R.id.splashProgress)
        splashSpinner = findViewById(R.id.splashSpinner)
        splashLogotype = findViewById(R.id.splashLogotype)
        setup = findViewById(R.id.setup)
        choice = findViewById(R.id.choice)
        cloudSetup = findViewById(R.id.cloudSetup)
        fullscreen = findViewById(R.id.fullscreen)
        errorView = findViewById(R.id.error)
        reconnect = findViewById(R.id.reconnect)
        reconnectSettingsBtn = findViewById(R.id.reconnectSettings)
        syncProgress = findViewById(R.id.syncProgress)
        syncProgressTitle = findViewById(R.id.syncProgressTitle)
        accountStatus = findViewById(R.id.accountStatus)
        accountError = findViewById(R.id.accountError)
        // LocalState is built first because ProviderClient and LocalApi both take it.
        localState = LocalState(this)
        providerClient = ProviderClient(localState)
        offlineCache = OfflineCache(this)
        localApi = LocalApi(localState, providerClient, assets)
        // Every request to the loopback server is handed to localApi.handle with its method, path,
        // query and body. start is called right away so waitForLocalServerThenLoad has something
        // to reach.
        localHttpServer = LocalHttpServer(LOCAL_SERVER_PORT) { method, path, query, body ->
            localApi.handle(method, path, query, body)
        }.also { it.start() }
        localState.seedProfilesIfEmpty()
        // Fills the setup form from the stored pairing code and playlist, so the form already
        // shows saved values.
        loadLocalProviderFields()

        reconnectSettingsBtn.setOnClickListener {
            // Cancels a pending probe first, so a probe that succeeds later cannot replace the
            // setup screen with a loaded page.
            reconnectRunnable?.let { ui.removeCallbacks(it) }
            showSetup(null)
        }

        // The web UI needs JavaScript and DOM storage. Turning off the user-gesture requirement
        // lets the page start media without a tap.
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        web.isVerticalScrollBarEnabled = false
        web.isHorizontalScrollBarEnabled = false
        web.overScrollMode = WebView.OVER_SCROLL_NEVER
        web.setBackgroundColor(0xFF08090C.toInt())
        // The page reaches the native methods through the object registered under JS_BRIDGE_NAME.
        web.addJavascriptInterface(NativeBridge(this), JS_BRIDGE_NAME)
        // The spinner keeps looping only while the splash is visible.
        startSplashSpinner()

        web.webChromeClient = object : WebChromeClient() {
            // Any progress event shows the bar. Reaching 100 hides the splash, which can therefore
            // fade before onPageFinished runs.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                splashProgress.visibility = View.VISIBLE
                splashProgress.progress = newProgress.coerceIn(0, 100)
                if (newProgress >= 100) hideSplash()
            }
            override fun onShowCustomView(view: View?, cb: WebChromeClient.CustomViewCallback?) {
                // Only one custom view is allowed at a time. A second request is declined by
                // telling its callback that the view is already hidden.
                if (customView != null) { cb?.onCustomViewHidden(); return }
                customView = view; customCallback = cb
                // Fills the full-screen container and hides the WebView until onHideCustomView
                // swaps them back.
                fullscreen.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                fullscreen.visibility = View.VISIBLE
                web.visibility = View.GONE
            }
            override fun onHideCustomView() {
                // Reverses onShowCustomView and notifies the page through the stored callback.
                // Clearing both fields lets the next full-screen request be accepted.
                fullscreen.removeAllViews()
                fullscreen.visibility = View.GONE
                web.visibility = View.VISIBLE
                customCallback?.onCustomViewHidden()
                customView = null; customCallback = null
            }
        }

        web.webViewClient = object : WebViewClient() {
            // Intercepts only GET requests for app-shell paths on the saved server's host. It
            // fetches them directly, stores a copy in the offline cache and serves the bytes; on a
            // network error it serves the cached copy. Returning null lets the WebView load the
            // request normally.
            override fun shouldInterceptRequest(v: WebView, request: WebResourceRequest): WebResourceResponse? {
                if (request.method != "GET") return null
                val uri = request.url
                // Without a saved address, or when it has no parsable host, nothing is
                // intercepted.
                val host = serverAddress()?.let(Uri::parse)?.host ?: return null
                // Other hosts and non-shell paths pass through untouched; for example, /api/status
                // is never cached.
                if (uri.host != host || !isCacheableShellPath(uri.path ?: "/")) return null
                val url = uri.toString()
                return try {
                    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                        // Blocking I/O is acceptable here because the WebView calls
                        // shouldInterceptRequest off the main thread. The connect and read
                        // timeouts are 4 s and 6 s.
                        connectTimeout = 4000
                        readTimeout = 6000
                        requestMethod = "GET"
                    }
                    val code = conn.responseCode
                    // On a non-2xx status such as 404, returning null makes the WebView fetch the
                    // resource itself. The reply is neither cached nor replaced by an older copy.
                    if (code !in 200..299) {
                        conn.disconnect()
                        return null
                    }
                    val body = conn.inputStream.use { it.readBytes() }
                    // A response without a content type is treated as text/html.
                    val contentType = conn.contentType ?: "text/html"
                    conn.disconnect()
                    offlineCache.put(url, body, contentType)
                    // The MIME type is the content type without its parameters, so "text/html;
                    // charset=utf-8" becomes "text/html". The encoding is always given as UTF-8.
                    WebResourceResponse(contentType.substringBefore(';').trim(), "UTF-8", ByteArrayInputStream(body))
                } catch (_: Exception) {
                    // Any exception, such as a timeout or an unreachable host, falls back to the
                    // cache. If nothing is cached, null is returned.
                    val cached = offlineCache.get(url) ?: return null
                    WebResourceResponse(
                        cached.second.substringBefore(';').trim(),
                        "UTF-8",
                        ByteArrayInputStream(cached.first)
                    )
                }
            }

            // Open alleen externe domeinen in een externe app.
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                // URLs without a host, and pages whose current URL has none, stay inside the
                // WebView.
                val dest = r.url.host ?: return false
                val current = v.url?.let(Uri::parse)?.host ?: return false
                // Same-host links stay in the WebView. Links to another host open through
                // ACTION_VIEW, and if no app can handle them, the caught exception returns false
                // so the WebView loads them itself.
                if (dest == current) return false
                return try { startActivity(Intent(Intent.ACTION_VIEW, r.url)); true } catch (_: Exception) { false }
            }

            override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
                // Only main-frame errors switch screens; failed subresources are ignored.
                if (r.isForMainFrame) {
                    hadError = true
                    loadFailed = true
                    // The first main-frame failure from the loopback server loads the bundled
                    // offline page. Once usingLocalServerFallback is set, a later failure falls
                    // through to the branches below.
                    if (!usingLocalServerFallback && r.url.host == "127.0.0.1" && r.url.port == LOCAL_SERVER_PORT) {
                        loadOfflineFallback()
                        return
                    }
                    val addr = serverAddress()
                    // With a saved address, the reconnect loop starts; otherwise the setup screen
                    // shows the offline message.
                    if (!addr.isNullOrBlank()) showReconnecting() else showSetup(getString(R.string.offline))
                }
            }

            override fun onPageFinished(v: WebView, url: String) {
                // onPageFinished also fires for a page that failed, and this check keeps that page
                // from hiding the reconnect screen.
                if (hadError) return
                // A page that really finished stops the reconnect loop, resets the attempt count
                // and swaps the reconnect screen back to the WebView.
                reconnectRunnable?.let { ui.removeCallbacks(it) }
                reconnectAttempts = 0
                if (reconnect.visibility == View.VISIBLE) { reconnect.visibility = View.GONE; web.visibility = View.VISIBLE }
                hideSplash()
                // Eenmalig controleren of er een nieuwere app-versie is.
                checkForAppUpdate()
            }
        }

        findViewById<Button>(R.id.connect).setOnClickListener { saveAndLoad() }
        // The editor action on the address field submits just like the connect button, and
        // returning true consumes the key.
        findViewById<EditText>(R.id.address).setOnEditorActionListener { _, _, _ -> saveAndLoad(); true }
        findViewById<Button>(R.id.accountLogin).setOnClickListener { submitAccountForm(register = false) }
        findViewById<Button>(R.id.accountRegister).setOnClickListener { submitAccountForm(register = true) }
        findViewById<Button>(R.id.accountLogout).setOnClickListener {
            providerClient.logoutAccount(serverAddress().orEmpty())
            updateAccountStatusView()
        }
        findViewById<Button>(R.id.chooseCloud).setOnClickListener { showCloudSetup(null) }
        findViewById<Button>(R.id.chooseLocal).setOnClickListener { showSetup(null) }
        findViewById<Button>(R.id.localToCloud).setOnClickListener { showCloudSetup(null) }
        // Uses the same priority as the back key on the cloud screen: catalogue, then first sync,
        // then the choice screen.
        findViewById<Button>(R.id.cloudBack).setOnClickListener {
            when {
                localState.catalogCount() > 0 -> loadOfflineCatalog()
                localState.hasProvider() -> runInitialSync()
                else -> showChoice()
            }
        }
        findViewById<Button>(R.id.openRemote).setOnClickListener {
            startActivity(Intent(this, RemoteActivity::class.java))
        }
        // Sets the logged-in line from the stored session before any screen is shown.
        updateAccountStatusView()

        // The first screen follows this priority: a stored catalogue, then a provider playlist
        // (first sync), then a saved address (probe), then an account session (cloud login),
        // otherwise the choice screen. For example, a device with only a saved address shows the
        // reconnect screen until /api/status answers with a 2xx.
        val saved = serverAddress()
        if (localState.catalogCount() > 0) {
            loadOfflineCatalog()
            // The catalogue is shown immediately and refreshed in the background only when
            // catalogIncomplete reports true.
            if (localState.catalogIncomplete()) refreshLocalProvider()
        } else if (localState.hasProvider()) {
            runInitialSync()
        } else if (!saved.isNullOrBlank()) {
            // The reconnect screen is shown while the first probe runs, so the WebView and setup
            // stay hidden in the meantime.
            offlineCatalogVisible = false
            web.visibility = View.GONE
            setup.visibility = View.GONE
            reconnect.visibility = View.VISIBLE
            probeServer(saved) { reachable -> if (reachable) load(saved) else showReconnecting() }
            refreshLocalProvider()  // Haal ook in de achtergrond provider-data op
        } else if (localState.hasAccountSession()) {
            showCloudSetup(null)
        } else {
            showChoice()
            refreshLocalProvider()  // Lokale provider-data ophalen in achtergrond
        }
        // Flushes the queue once at start; the periodic runnable takes over after five minutes.
        syncPendingChanges()
        ui.postDelayed(periodicSyncRunnable, SYNC_RETRY_INTERVAL_MS)
    }

    /** Laadindicator: draaiende ring en een ademend logo. */
    private fun startSplashSpinner() {
        // Rotates the ring by -360 degrees over 1 s and pulses the logo to 0.55 alpha and back
        // over 1.3 s. Each chain restarts the whole function while the splash is visible, so the
        // loop ends by itself once hideSplash sets it to GONE.
        splashSpinner.visibility = View.VISIBLE
        splashSpinner.animate().rotationBy(-360f).setDuration(1000)
            .withEndAction { if (splash.visibility == View.VISIBLE) startSplashSpinner() }.start()
        splashLogotype.animate().alpha(0.55f).setDuration(650)
            .withEndAction { splashLogotype.animate().alpha(1f).setDuration(650)
                .withEndAction { if (splash.visibility == View.VISIBLE) startSplashSpinner() }.start() }.start()
    }

    private fun hideSplash() {
        // Returning when the splash is already hidden avoids starting a second fade.
        if (splash.visibility != View.VISIBLE) return
        splash.animate().alpha(0f).setDuration(220).withEndAction {
            splash.visibility = View.GONE
            // Alpha is reset after the splash is gone, so it is opaque if it is made visible
            // again.
            splash.alpha = 1f
        }.start()
    }

    /** Volschermmodus: verbergt statusbalk en navigatiebalk. */
    @Suppress("DEPRECATION")
    private fun applyImmersiveFullscreen() {
        // The flags are combined with bitwise or. With IMMERSIVE_STICKY, the bars reappear briefly
        // on an edge swipe and hide again without a focus change.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus returns after dialogs or other activities, at which point the system bars may be
        // showing again.
        if (hasFocus) applyImmersiveFullscreen()
    }

    /**
     * Returns null if no address was ever saved. Several callers also treat a blank value as
     * unset.
     */
    private fun serverAddress(): String? = prefs.getString("server", null)

    /**
     * Only these app-shell files are cached for offline start; every other path always goes to the
     * network.
     */
    private fun isCacheableShellPath(path: String): Boolean = path == "/" ||
        path == "/index.html" ||
        path == "/spatial-nav.js" ||
        path == "/manifest.json" ||
        path == "/icon.svg"

    /**
     * A non-blank normalised address is saved together with the pairing code. A blank address
     * leaves both stored values unchanged.
     */
    private fun saveAndLoad() {
        val value = findViewById<EditText>(R.id.address)
        val url = normalise(value.text.toString())
        if (url.isNotBlank()) {
            prefs.edit()
                .putString("server", url)
                .putString("pairingCode", findViewById<EditText>(R.id.pairingCode).text.toString().trim())
                .apply()
        }

        // True when the form holds complete provider credentials or a playlist was already stored.
        val hasProvider = saveLocalProviderFields()
        if (hasProvider && localState.hasAccountSession()) {
            // De playlist ook aan het cloud-account koppelen.
            serverAddress()?.let { providerClient.pushAccountPlaylist(it) { _, _ -> } }
        }
        // Clearing loadFailed lets the back key leave the setup screen again.
        loadFailed = false
        // The branches run in this order: a provider with a catalogue shows it and refreshes in
        // the background; a provider without one runs the first sync; only an address loads the
        // remote UI; otherwise the setup screen asks for provider details.
        when {
            hasProvider && localState.catalogCount() > 0 -> {
                loadOfflineCatalog()
                refreshLocalProvider()
            }
            hasProvider -> runInitialSync()
            url.isNotBlank() -> load(url)
            else -> showSetup("Vul minimaal je Xtream-gegevens in.")
        }
    }

    private fun load(url: String) {
        // hadError is reset before loadUrl so onPageFinished of the new page is not skipped. Every
        // native screen is hidden here.
        hadError = false; offlineCatalogVisible = false; hideSyncProgress(); setup.visibility = View.GONE
        choice.visibility = View.GONE
        cloudSetup.visibility = View.GONE
        reconnect.visibility = View.GONE
        web.visibility = View.VISIBLE
        web.loadUrl(url)
    }

    /** Laadt de webUI vanaf de lokale server met de lokale catalogus. */
    private fun loadOfflineCatalog() {
        localMode = true
        offlineCatalogVisible = true
        // Clearing the fallback flag lets a later failure of the loopback page fall back to the
        // offline page again.
        usingLocalServerFallback = false
        hadError = false
        hideSyncProgress()
        setup.visibility = View.GONE
        choice.visibility = View.GONE
        cloudSetup.visibility = View.GONE
        reconnect.visibility = View.GONE
        web.visibility = View.VISIBLE
        // Does not load straight away; it polls the local server first and loads when that server
        // answers.
        waitForLocalServerThenLoad(0)
    }

    /** Toont een dialoog als een nieuwere APK beschikbaar is. */
    private fun checkForAppUpdate() {
        if (updateCheckDone) return
        // The flag is set before the thread starts, so a second onPageFinished cannot start
        // another check.
        updateCheckDone = true
        Thread {
            try {
                val updateUrl = "$EXTERNAL_CLOUD_URL/app-version.json"
                val conn = URL(updateUrl).openConnection().apply {
                    setRequestProperty("Accept", "application/json")
                    connectTimeout = 12000; readTimeout = 12000
                }
                val body = conn.getInputStream().bufferedReader().use { it.readText() }
                val obj = JSONObject(body)
                val latest = obj.optString("version", "").trim()
                // A missing url falls back to an APK path under the same cloud address.
                val url = obj.optString("url", "$EXTERNAL_CLOUD_URL/ludi.apk")
                // Only equality with the installed version name is checked. An empty or missing
                // version shows no dialog.
                if (latest.isEmpty() || latest == BuildConfig.VERSION_NAME) return@Thread
                ui.post {
                    // runCatching swallows a failure to show the dialog, for example when the
                    // activity no longer has a window.
                    runCatching {
                        AlertDialog.Builder(this)
                            .setTitle("Update beschikbaar")
                            .setMessage("Versie $latest is beschikbaar (geïnstalleerd: ${BuildConfig.VERSION_NAME}). Wil je de nieuwste app downloaden?")
                            .setPositiveButton("Download") { _, _ ->
                                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                            }
                            .setNegativeButton("Later", null)
                            .show()
                    }
                }
            } catch (_: Exception) {
                // Stil falen: offline of geen updateinfo is geen probleem.
            }
        }.start()
    }

    /**
     * De lokale server start asynchroon. Wachten op een echte /api/status-reactie
     * voorkomt dat de webUI te vroeg een verbindingsfout toont.
     */
    private fun waitForLocalServerThenLoad(attempt: Int) {
        // Up to 15 probes run, each with 200 ms timeouts and 150 ms between tries, so giving up
        // takes at least about 2.25 s. After that the page is loaded anyway, and onReceivedError's
        // offline fallback handles a real failure.
        if (attempt >= 15) {
            web.loadUrl(LOCAL_SERVER_URL)
            return
        }
        Thread {
            val ok = try {
                // LOCAL_SERVER_URL ends in a slash, so appending "api/status" gives the status
                // path on the loopback port.
                val conn = URL("${LOCAL_SERVER_URL}api/status").openConnection() as HttpURLConnection
                conn.connectTimeout = 200
                conn.readTimeout = 200
                conn.requestMethod = "GET"
                val code = conn.responseCode
                conn.disconnect()
                code in 200..299
            } catch (_: Exception) {
                false
            }
            ui.post {
                // Both the load and the retry scheduling go through the handler, so loadUrl always
                // runs on the main thread.
                if (ok) web.loadUrl(LOCAL_SERVER_URL) else ui.postDelayed({ waitForLocalServerThenLoad(attempt + 1) }, 150)
            }
        }.start()
    }

    private fun loadOfflineFallback() {
        localMode = true
        offlineCatalogVisible = true
        // Marks the fallback as used, so a later main-frame error from the loopback server takes
        // the reconnect or setup path instead.
        usingLocalServerFallback = true
        hadError = false
        hideSyncProgress()
        setup.visibility = View.GONE
        choice.visibility = View.GONE
        cloudSetup.visibility = View.GONE
        reconnect.visibility = View.GONE
        web.visibility = View.VISIBLE
        web.loadUrl("file:///android_asset/offline.html")
    }

    /** Haalt eerste provider-data op en opent daarna automatisch het overzicht. */
    private fun runInitialSync() {
        // Returns quietly if a refresh is already running; that refresh's own completion decides
        // the screen.
        if (providerRefreshInProgress) return
        providerRefreshInProgress = true
        showSyncProgress()
        // The first lambda receives stage text for the progress title, and the second runs on
        // completion. Both post to the handler before touching views.
        providerClient.refresh(
            { stage ->
                ui.post { syncProgressTitle.text = stage }
            },
            { ok, error ->
                ui.post {
                    providerRefreshInProgress = false
                    // A failure with no stored catalogue returns to setup with the error. A
                    // failure while older catalogue data is still present shows that catalogue
                    // anyway.
                    if (!ok && localState.catalogCount() <= 0) {
                        hideSyncProgress()
                        showSetup(error ?: "Kon geen gegevens ophalen bij je provider.")
                    } else {
                        loadOfflineCatalog()
                    }
                }
            },
        )
    }

    private fun showSyncProgress() {
        hideSplash()
        offlineCatalogVisible = false
        setup.visibility = View.GONE
        choice.visibility = View.GONE
        cloudSetup.visibility = View.GONE
        reconnect.visibility = View.GONE
        web.visibility = View.GONE
        // The title is reset to the default text before the stage updates arrive.
        syncProgressTitle.text = "Gegevens ophalen bij je provider…"
        syncProgress.visibility = View.VISIBLE
    }

    private fun hideSyncProgress() {
        syncProgress.visibility = View.GONE
    }

    private fun loadLocalProviderFields() {
        // The pairing code always comes from preferences. The provider fields are filled only when
        // a playlist is stored; otherwise they keep their current text.
        findViewById<EditText>(R.id.pairingCode).setText(prefs.getString("pairingCode", ""))
        val playlist = localState.playlist() ?: return
        findViewById<EditText>(R.id.providerUrl).setText(playlist.optString("url"))
        findViewById<EditText>(R.id.providerUser).setText(playlist.optString("username"))
        findViewById<EditText>(R.id.providerPassword).setText(playlist.optString("password"))
    }

    private fun saveLocalProviderFields(): Boolean {
        val url = findViewById<EditText>(R.id.providerUrl).text.toString().trim().trimEnd('/')
        val username = findViewById<EditText>(R.id.providerUser).text.toString().trim()
        val password = findViewById<EditText>(R.id.providerPassword).text.toString()
        // An incomplete form overwrites nothing and reports whether a provider was already stored.
        if (url.isBlank() || username.isBlank() || password.isBlank()) {
            return localState.hasProvider()
        }
        localState.savePlaylist(JSONObject().apply {
            put("kind", "xtream")
            put("url", url)
            put("username", username)
            put("password", password)
        })
        return true
    }

    private fun refreshLocalProvider() {
        if (!localState.hasProvider()) {
            // Without a provider, it tries to take over the paired server's playlist instead; on
            // success that path calls back into this method.
            adoptPlaylistFromServer()
            return
        }
        if (providerRefreshInProgress) return
        providerRefreshInProgress = true
        // Unlike runInitialSync, this shows no progress screen and switches screens only in the
        // recovery case below.
        providerClient.refresh { ok, error ->
            ui.post {
                providerRefreshInProgress = false
                if (ok) {
                    localMode = true
                    // Na een eerdere laadfout de catalogus alsnog tonen zodra er data is.
                    if (localState.catalogCount() > 0 && hadError) loadOfflineCatalog()
                    syncPendingChanges()
                } else if (error != null) {
                    // A failed refresh is only logged, and the current screen stays.
                    android.util.Log.w("TelroVik", "Local provider refresh: $error")
                    LocalLog.add("warn", "provider", "Verversen mislukt: $error")
                }
            }
        }
    }

    /** Neem provider-playlist over van de gekoppelde server wanneer Android er zelf nog geen heeft. */
    private fun adoptPlaylistFromServer() {
        // Nothing happens without a saved address. The pairing code defaults to empty.
        val addr = serverAddress() ?: return
        val code = prefs.getString("pairingCode", "") ?: ""
        providerClient.adoptPlaylist(addr, code) { ok, error ->
            if (ok) refreshLocalProvider()
            else if (error != null) {
                android.util.Log.w("TelroVik", "Playlist adopt: $error")
                LocalLog.add("warn", "sync", "Playlist overnemen mislukt: $error")
            }
        }
    }

    /** Stuur opgeslagen wijzigingen naar de server zodra er verbinding is. */
    private fun syncPendingChanges() {
        // An account session takes precedence over the pairing-code sync.
        if (localState.hasAccountSession()) {
            syncAccountChanges()
            return
        }
        val addr = serverAddress() ?: return
        val code = prefs.getString("pairingCode", "") ?: ""
        // The snapshot pull runs after the upload whether or not the upload succeeded. Errors from
        // either step are only logged.
        providerClient.uploadPending(addr, code) { uploaded, error ->
            if (!uploaded && error != null) {
                android.util.Log.w("TelroVik", "Sync queue: $error")
                LocalLog.add("warn", "sync", "Wachtrij versturen mislukt: $error")
            }
            providerClient.pullSnapshot(addr) { pulled, pullError ->
                if (!pulled && pullError != null) {
                    android.util.Log.w("TelroVik", "Sync snapshot: $pullError")
                    LocalLog.add("warn", "sync", "Snapshot ophalen mislukt: $pullError")
                }
            }
        }
    }

    /** Zelfde wachtrij-flush als hierboven, maar voor een inlogaccount (geen koppelcode). */
    private fun syncAccountChanges() {
        val addr = serverAddress()
        // A blank address skips syncing entirely.
        if (addr.isNullOrBlank()) return
        // Follows the same upload-then-pull order as the pairing-code sync.
        providerClient.uploadAccountChanges(addr) { uploaded, error ->
            if (!uploaded && error != null) {
                android.util.Log.w("TelroVik", "Account sync queue: $error")
                LocalLog.add("warn", "account", "Wachtrij versturen mislukt: $error")
            }
            providerClient.pullAccountSnapshot(addr) { pulled, pullError ->
                if (!pulled && pullError != null) {
                    android.util.Log.w("TelroVik", "Account snapshot: $pullError")
                    LocalLog.add("warn", "account", "Snapshot ophalen mislukt: $pullError")
                }
            }
        }
    }

    /** Inloggen of een nieuw account aanmaken op de cloud. */
    private fun submitAccountForm(register: Boolean) {
        // The address is normalised the same way as the setup address field.
        val addr = normalise(findViewById<EditText>(R.id.cloudAddress).text.toString())
        val email = findViewById<EditText>(R.id.accountEmail).text.toString().trim()
        val password = findViewById<EditText>(R.id.accountPassword).text.toString()
        // Checks run in order, and the first failure is shown with nothing sent. For example, an
        // empty address is reported even when the email is also missing.
        if (addr.isBlank()) { showAccountError("Vul eerst het serveradres hierboven in."); return }
        if (email.isBlank() || password.isBlank()) { showAccountError("Vul e-mailadres en wachtwoord in."); return }
        // The previous error is hidden while the request runs.
        accountError.visibility = View.GONE
        val callback: (Boolean, String?) -> Unit = { ok, error ->
            ui.post {
                // Is het cloudscherm inmiddels niet meer zichtbaar, dan alleen loggen.
                if (cloudSetup.visibility != View.VISIBLE) {
                    LocalLog.add(
                        if (ok) "info" else "warn",
                        "account",
                        (if (ok) "Account-actie geslaagd" else "Account-actie mislukt: $error") +
                            " (scherm was al niet meer zichtbaar)"
                    )
                    return@post
                }
                if (ok) {
                    // The address is saved only after a successful login or registration.
                    prefs.edit().putString("server", addr).apply()
                    updateAccountStatusView()
                    fetchAccountPlaylistThenSync(addr)
                } else {
                    val message = error ?: "Actie mislukt"
                    // Bij verbindingsfouten het gebruikte cloud-adres noemen.
                    val text = if (message.contains("connect", true) || message.contains("timeout", true) ||
                        message.contains("resolve", true) || message.contains("unreachable", true) ||
                        message.contains("failed", true)
                    ) {
                        "Kan de cloud niet bereiken ($message).\n\nTip: dit toestel verbindt via de externe tunnel $EXTERNAL_CLOUD_URL (binnen je thuisnetwerk kon je ook http://203.0.113.8:4500 gebruiken)."
                    } else {
                        message
                    }
                    showAccountError(text)
                }
            }
        }
        if (register) providerClient.registerAccount(addr, email, password, callback)
        else providerClient.loginAccount(addr, email, password, callback)
    }

    private fun fetchAccountPlaylistThenSync(addr: String) {
        providerClient.pullAccountPlaylist(addr) { ok, error ->
            ui.post {
                if (ok) {
                    // Na overnemen ook de contentdata ophalen, niet alleen de playlist.
                    runInitialSync()
                    syncPendingChanges()
                } else {
                    // Heeft dit toestel al een provider, dan die naar het account sturen
                    // en de lokale catalogus tonen; anders om een playlist vragen.
                    if (localState.hasProvider()) {
                        // The push result is ignored; the local catalogue is shown regardless.
                        providerClient.pushAccountPlaylist(addr) { _, _ -> }
                        loadOfflineCatalog()
                        // Refreshes only when catalogStale reports the catalogue older than
                        // CATALOG_REFRESH_INTERVAL_MS (21600000 ms, 6 hours).
                        if (localState.catalogStale(CATALOG_REFRESH_INTERVAL_MS)) refreshLocalProvider()
                    } else {
                        syncPendingChanges()
                        showSetup(getString(R.string.account_needs_playlist))
                    }
                }
                // Any error text is logged at info level, whichever branch ran.
                if (error != null) LocalLog.add("info", "account", "Playlist overnemen: $error")
            }
        }
    }

    private fun showAccountError(message: String) {
        accountError.text = message
        accountError.visibility = View.VISIBLE
    }

    /** Werk de 'ingelogd als … + uitloggen'-regel bij volgens de opgeslagen sessie. */
    private fun updateAccountStatusView() {
        val email = localState.accountEmail()
        // Counts as logged in only with a session and a non-blank email; a session without an
        // email hides the line and the logout button.
        val logged = localState.hasAccountSession() && !email.isNullOrBlank()
        accountStatus.text = if (logged) "Ingelogd als $email" else ""
        accountStatus.visibility = if (logged) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.accountLogout).visibility = if (logged) View.VISIBLE else View.GONE
    }

    private fun showReconnecting() {
        // With stored catalogue data, the catalogue is shown and probing continues behind it. With
        // a provider but no data, the first sync starts. Only otherwise does the reconnect screen
        // appear.
        if (localState.catalogCount() > 0) {
            // The flag keeps repeated failed probes from reloading the catalogue each time.
            if (!offlineCatalogVisible) loadOfflineCatalog()
            reconnectAttempts++
            scheduleReconnect()
            return
        }
        if (localState.hasProvider()) {
            // runInitialSync returns early while a sync is running, so repeated probes do not
            // start parallel syncs.
            runInitialSync()
            reconnectAttempts++
            scheduleReconnect()
            return
        }
        offlineCatalogVisible = false
        web.visibility = View.GONE; setup.visibility = View.GONE; choice.visibility = View.GONE; cloudSetup.visibility = View.GONE
        // The reconnect screen replaces every other screen while probing.
        reconnect.visibility = View.VISIBLE
        hideSplash()
        reconnectAttempts++
        // Toon 'Nieuw serveradres ingeven' pas na 5 mislukte pogingen
        reconnectSettingsBtn.visibility = if (reconnectAttempts >= 5) View.VISIBLE else View.GONE
        scheduleReconnect()
    }

    private fun scheduleReconnect() {
        // Cancelling first keeps at most one probe pending. Each failed probe calls
        // showReconnecting, which schedules the next, giving a loop every 5 s until the server
        // answers or a screen switch cancels it.
        reconnectRunnable?.let { ui.removeCallbacks(it) }
        reconnectRunnable = Runnable {
            // Without a saved address, the loop stops.
            val addr = serverAddress() ?: return@Runnable
            probeServer(addr) { reachable -> if (reachable) load(addr) else showReconnecting() }
        }
        ui.postDelayed(reconnectRunnable!!, RECONNECT_PROBE_INTERVAL_MS)
    }

    /** Pingt de API van de server om te zien of die echt bereikbaar is. */
    private fun probeServer(server: String, onResult: (Boolean) -> Unit) {
        // Each probe runs on its own thread with 3 s timeouts, so one probe takes about 6 s at
        // worst. Any exception counts as unreachable, and the result is delivered on the main
        // thread.
        Thread {
            val ok = try {
                val conn = URL("$server/api/status").openConnection() as HttpURLConnection
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                conn.requestMethod = "GET"
                val code = conn.responseCode
                conn.disconnect()
                // Only a 2xx status counts as reachable; for example, a 503 returns false.
                code in 200..299
            } catch (_: Exception) {
                false
            }
            ui.post { onResult(ok) }
        }.start()
    }

    private fun showSetup(message: String?) {
        // Cancelling the probe keeps a later success from replacing the setup screen with a loaded
        // page.
        reconnectRunnable?.let { ui.removeCallbacks(it) }
        offlineCatalogVisible = false
        hideSyncProgress()
        hideSplash()
        reconnect.visibility = View.GONE
        choice.visibility = View.GONE
        cloudSetup.visibility = View.GONE
        web.visibility = View.GONE
        setup.visibility = View.VISIBLE
        // The address field is refilled from the saved value each time the setup screen opens.
        findViewById<EditText>(R.id.address).setText(serverAddress().orEmpty())
        if (message == null) errorView.visibility = View.GONE
        else { errorView.text = message; errorView.visibility = View.VISIBLE }
        // Focus goes to the provider URL field so a remote-control user lands in the form.
        findViewById<EditText>(R.id.providerUrl).requestFocus()
    }

    private fun showChoice() {
        // Follows the same pattern as showSetup, but shows the choice screen.
        reconnectRunnable?.let { ui.removeCallbacks(it) }
        offlineCatalogVisible = false
        hideSyncProgress()
        hideSplash()
        reconnect.visibility = View.GONE
        setup.visibility = View.GONE
        cloudSetup.visibility = View.GONE
        web.visibility = View.GONE
        choice.visibility = View.VISIBLE
    }

    /** Opent het inlog-/registratiescherm voor de cloud. */
    private fun showCloudSetup(message: String?) {
        reconnectRunnable?.let { ui.removeCallbacks(it) }
        offlineCatalogVisible = false
        hideSyncProgress()
        hideSplash()
        reconnect.visibility = View.GONE
        setup.visibility = View.GONE
        choice.visibility = View.GONE
        web.visibility = View.GONE
        cloudSetup.visibility = View.VISIBLE
        // The cloud address field defaults to the external cloud address when none is saved.
        findViewById<EditText>(R.id.cloudAddress).setText(serverAddress() ?: EXTERNAL_CLOUD_URL)
        if (message == null) accountError.visibility = View.GONE else showAccountError(message)
    }

    /** Terugnavigatie voor de native schermen en de webUI. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is handled in this order: a full-screen video closes; the cloud screen
        // returns by the same priority as its back button; the setup screen goes to the catalogue,
        // first sync or saved address unless a load failed; the visible web UI gets a Backspace.
        // Anything else goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (customView != null) { web.webChromeClient?.onHideCustomView(); return true }
            if (cloudSetup.visibility == View.VISIBLE) {
                when {
                    localState.catalogCount() > 0 -> loadOfflineCatalog()
                    localState.hasProvider() -> runInitialSync()
                    else -> showChoice()
                }
                return true
            }
            // After a load failure this branch is skipped, so back does not return to the failing
            // address.
            if (setup.visibility == View.VISIBLE && !loadFailed) {
                when {
                    localState.catalogCount() > 0 -> { loadOfflineCatalog(); return true }
                    localState.hasProvider() -> { runInitialSync(); return true }
                }
                val addr = serverAddress()
                if (addr != null) { load(addr); return true }
            }
            // When the web UI is visible, back is always consumed. The page handles the synthetic
            // Backspace itself, and the script's result is ignored.
            if (web.visibility == View.VISIBLE) {
                // Stuur een Backspace-toets naar de webUI zodat die zelf terug navigeert.
                web.evaluateJavascript(
                    "(function(){var e=new KeyboardEvent('keydown',{key:'Backspace',bubbles:true});" +
                        "document.dispatchEvent(e);" +
                        "return document.querySelector('.overlay,.player')?1:0})();"
                ) { }
                return true
            }
        }
        // The menu key opens the setup screen from any screen.
        if (keyCode == KeyEvent.KEYCODE_MENU) { showSetup(null); return true }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // WebView pauzeren zodat de renderer niet onnodig draait op de achtergrond.
        web.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)   // actuele intent op de Activity markeren
        // A reload is marked only in local mode with stored catalogue data; onResume performs it.
        if (localMode && localState.catalogCount() > 0) pendingReopenReload = true
    }

    override fun onResume() {
        super.onResume()
        web.onResume()   // WebView hervatten zodra de app weer voorgrond heeft
        // The conditions are checked again, because the catalogue or mode may change between the
        // new intent and the resume.
        if (pendingReopenReload && localMode && localState.catalogCount() > 0) {
            pendingReopenReload = false
            loadOfflineCatalog()
        }
    }

    override fun onDestroy() {
        // Handler callbacks are removed first, so no probe or sync runs against a destroyed
        // WebView. The local server is stopped before the WebView is destroyed.
        reconnectRunnable?.let { ui.removeCallbacks(it) }
        ui.removeCallbacks(periodicSyncRunnable)
        localHttpServer.stop()
        web.destroy()
        super.onDestroy()
    }

    companion object {
        /** 6 uur. */
        private const val CATALOG_REFRESH_INTERVAL_MS = 21_600_000L
        /** Elke 5 minuten de wachtrij synchroniseren. */
        private const val SYNC_RETRY_INTERVAL_MS = 300_000L
        /** Elke 5 s opnieuw proberen te verbinden. */
        private const val RECONNECT_PROBE_INTERVAL_MS = 5_000L

        /**
         * The same port is used to start the server, to build LOCAL_SERVER_URL and to recognise
         * loopback errors in onReceivedError, so these must match.
         */
        private const val LOCAL_SERVER_PORT = 58943
        /**
         * The trailing slash is needed because "api/status" is appended directly.
         */
        private const val LOCAL_SERVER_URL = "http://127.0.0.1:58943/"

        /** JavaScript-interfacenaam van de native bridge in de webUI. */
        const val JS_BRIDGE_NAME = "TelroVikNative"

        fun normalise(input: String): String {
            var v = input.trim()
            if (v.isEmpty()) return v
            if (!v.startsWith("http://") && !v.startsWith("https://")) v = "http://$v"
            // Bare IP/host krijgt de standaard TelroVik-poort; URL's met HTTPS,
            // een pad of een poort blijven ongemoeid.
            if (v.startsWith("http://") && !v.substringAfter("://").contains(":") && !v.substringAfter("://").contains("/")) {
                v += ":4400"
            }
            return v.trimEnd('/')
        }

        /** Extern cloud-adres. */
        val EXTERNAL_CLOUD_URL: String =
            BuildConfig.EXTERNAL_CLOUD_URL.ifBlank { "https://cloud.example" }
    }
}
