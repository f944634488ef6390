/*
 * Robolectric tests that drive MainActivity through its jobs. These are the start screen picked
 * from saved state, local and cloud setup, reconnecting when the server disappears, resending
 * pending changes, the update dialog, keys, and the JavaScript bridge. Each test first arranges
 * preferences and LocalState, then opens the activity with withMain. It acts through views, keys,
 * the WebView's client or the bridge object, and uses await for results that come later. Remote
 * endpoints come from Stub objects, closed by use when the test ends.
 */
package nl.telrovik.tv

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import java.time.Duration
import nl.telrovik.tv.host.mainFrameRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** The jobs of MainActivity: start, setup, cloud screen, server page and reconnect, bridge, keys. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file MainActivity and RemoteActivity read, so values committed here
     * decide the screen at the next start.
     */
    private val prefs = context.getSharedPreferences("telrovik", Context.MODE_PRIVATE)
    private val state = LocalState(context)

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.web() = findViewById<WebView>(R.id.web)
    private fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Replaces the catalogue with a single movie through begin, insert and commit, in that order.
     * Its stream url is never fetched by these tests.
     */
    private fun oneItemCatalogue() {
        state.beginCatalogReplace()
        state.insertCatalogBatch(JSONArray().put(JSONObject().put("id", "movie:1").put("type", "movie")
            .put("title", "Film").put("streamUrl", "http://127.0.0.1:9/movie/1.mp4")))
        state.commitCatalogReplace()
    }

    @Test
    fun startOpensTheScreenThatWhatIsSavedCallsFor() {
        // Each withMain starts a fresh activity, so every step checks the screen chosen from what
        // is saved at that moment: nothing saved gives the choice screen.
        withMain { assertTrue(it.get().shown(R.id.choice)) }
        state.saveAccountSession("kim@example.nl", "token")
        // An account session alone leads to the cloud setup screen.
        withMain { assertTrue(it.get().shown(R.id.cloudSetup)) }
        state.clearAccountSession()
        prefs.edit().putString("server", "http://127.0.0.1:9").commit()
        // A saved server address gives the reconnect screen, which await sees once the address on
        // port 9 fails to answer.
        withMain { c -> await { c.get().shown(R.id.reconnect) } }
        prefs.edit().remove("server").commit()
        // A provider that takes its time: the initial sync shows its progress meanwhile.
        ServerSocket(0).use { slow ->
            state.savePlaylist(JSONObject().put("kind", "xtream").put("url", "http://127.0.0.1:${slow.localPort}")
                .put("username", "u").put("password", "p"))
            withMain { assertTrue(it.get().shown(R.id.syncProgress)) }
        }
        // A catalogue on the device makes the start load the local page, LOCAL/.
        oneItemCatalogue()
        withMain { c -> await { shadowOf(c.get().web()).lastLoadedUrl == "$LOCAL/" } }
    }

    @Test
    fun localSetupConnectsSyncsAndOpensTheCatalogue() = Stub.provider().use { provider ->
        withMain { c ->
            val a = c.get()
            a.click(R.id.chooseLocal)
            assertTrue(a.shown(R.id.setup))
            a.click(R.id.connect)
            // Connecting with an empty form only shows this error and stays on setup.
            assertEquals("Vul minimaal je Xtream-gegevens in.", a.findViewById<TextView>(R.id.error).text.toString())
            a.type(R.id.providerUrl, provider.url + "/")
            a.type(R.id.providerUser, "demo")
            a.type(R.id.providerPassword, "demo")
            a.click(R.id.connect)
            assertTrue(a.shown(R.id.syncProgress))
            await { shadowOf(a.web()).lastLoadedUrl == "$LOCAL/" }
            assertEquals(15, state.catalogCount())
            // The url was entered with a trailing slash, yet the stream url has a single slash:
            // url, then /live/user/password/id.ts.
            assertEquals(provider.url + "/live/demo/demo/101.ts", state.catalogItem("live:101")!!.getString("streamUrl"))
        }
    }

    @Test
    fun incompleteCatalogueIsRefreshedAtStart() = Stub.provider().use { provider ->
        state.savePlaylist(JSONObject().put("kind", "xtream").put("url", provider.url).put("username", "demo").put("password", "demo"))
        oneItemCatalogue()
        // One item against a last full count of 15 counts as incomplete, so the start refreshes
        // until all 15 are present.
        state.setLastFullCatalogCount(15)
        withMain { await { state.catalogCount() == 15 } }
    }

    @Test
    fun cloudScreenRegistersLogsInAndLogsOut() = Stub.provider().use { provider -> Stub.server(provider).use { server ->
        withMain { c ->
            val a = c.get()
            a.click(R.id.chooseCloud)
            a.type(R.id.cloudAddress, server.url)
            a.type(R.id.accountEmail, "kim@example.nl")
            a.type(R.id.accountPassword, "geheim")
            a.click(R.id.accountRegister)
            // The account has no playlist and the device none either: the setup screen asks for one.
            await { a.shown(R.id.setup) }
            assertEquals(context.getString(R.string.account_needs_playlist), a.findViewById<TextView>(R.id.error).text.toString())
            // Registering also keeps the cloud address as the server preference.
            assertEquals(server.url, prefs.getString("server", null))
            assertEquals("kim@example.nl", state.accountEmail())
            a.click(R.id.localToCloud)
            a.click(R.id.accountLogout)
            // Logout clears the session, and the wrong password below then shows the login error.
            assertFalse(state.hasAccountSession())
            a.type(R.id.accountPassword, "fout")
            a.click(R.id.accountLogin)
            await { a.shown(R.id.accountError) }
            assertEquals("Onjuist e-mailadres of wachtwoord", a.findViewById<TextView>(R.id.accountError).text.toString())
            // With a provider on the device, a login sends the device's playlist to the account.
            state.savePlaylist(JSONObject().put("kind", "xtream").put("url", provider.url).put("username", "demo").put("password", "demo"))
            a.type(R.id.accountPassword, "geheim")
            a.click(R.id.accountLogin)
            await { shadowOf(a.web()).lastLoadedUrl == "$LOCAL/" }
            // The local API's status reports the 15 items once the sync after login is done.
            await { http("GET", "$LOCAL/api/status").second.contains("\"count\":15") }
        }
    } }

    @Test
    fun pendingChangesAreSentAgainEveryFiveMinutes() = Stub.provider().use { provider -> Stub.server(provider).use { server ->
        assertTrue(done { ProviderClient(state).adoptPlaylist(server.url, "1234", it) }.first)
        prefs.edit().putString("server", server.url).putString("pairingCode", "1234").commit()
        state.setLastFullCatalogCount(1)
        oneItemCatalogue()
        withMain { c ->
            val web = c.get().web()
            await { shadowOf(web).lastLoadedUrl == "$LOCAL/" }
            // Called by hand, because the shadow WebView only records loads and runs no client
            // callbacks.
            shadowOf(web).webViewClient.onPageFinished(web, "$LOCAL/")
            state.queueFavorite("movie:1", true)
            // Four minutes of looper time must not send the change. The sleep gives any background
            // send the time to happen before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
            Thread.sleep(300)
            assertEquals(1, state.offlineChanges().length())
            // The fifth minute brings the resend, after which the queue empties.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
            await { state.offlineChanges().length() == 0 }
        }
    } }

    @Test
    fun serverPageIsCachedAndAnUnreachableServerGetsTheReconnectScreen() = Stub.provider().use { provider ->
        val server = Stub.server(provider)
        prefs.edit().putString("server", server.url).commit()
        withMain { c ->
            val web = c.get().web()
            await { shadowOf(web).lastLoadedUrl == server.url }
            val client = shadowOf(web).webViewClient
            // While the server is up, the client serves its page through shouldInterceptRequest.
            val live = client.shouldInterceptRequest(web, mainFrameRequest(server.url + "/"))!!.data.readBytes()
            assertTrue(String(live).contains("stand-in"))
            server.close()
            // After the server is closed, the same request gets the bytes kept earlier, unchanged.
            assertEquals(String(live), String(client.shouldInterceptRequest(web, mainFrameRequest(server.url + "/"))!!.data.readBytes()))
        }
        withMain { c ->
            val a = c.get()
            await { a.shown(R.id.reconnect) }
            // reconnectAttempts is read through reflection. Each 5 s of looper time must add an
            // attempt, and the settings button stays hidden until there have been 5 attempts.
            while (ReflectionHelpers.getField<Int>(a, "reconnectAttempts") < 5) {
                assertFalse(a.shown(R.id.reconnectSettings))
                val before = ReflectionHelpers.getField<Int>(a, "reconnectAttempts")
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
                await { ReflectionHelpers.getField<Int>(a, "reconnectAttempts") > before }
            }
            assertTrue(a.shown(R.id.reconnectSettings))
        }
    }

    @Test
    fun updateNoticeNamesTheNewAndTheInstalledVersion() =
        Stub("server.py", "--port", "58950", "--app-version", "9.9.9").use {
            oneItemCatalogue()
            withMain { c ->
                val web = c.get().web()
                await { shadowOf(web).lastLoadedUrl == "$LOCAL/" }
                shadowOf(web).webViewClient.onPageFinished(web, "$LOCAL/")
                await { ShadowDialog.getLatestDialog()?.isShowing == true }
                val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
                assertTrue(message, message.contains("9.9.9") && message.contains(BuildConfig.VERSION_NAME))
            }
        }

    @Test
    fun backAndMenuKeysMoveBetweenTheNativeScreens() {
        oneItemCatalogue()
        withMain { c ->
            val a = c.get()
            await { shadowOf(a.web()).lastLoadedUrl == "$LOCAL/" }
            // On the web page, back is handed to the page as a Backspace key in JavaScript.
            a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            assertTrue(shadowOf(a.web()).lastEvaluatedJavascript.contains("Backspace"))
            // Menu opens the setup screen, and from the cloud screen, back returns to the web
            // page.
            a.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
            assertTrue(a.shown(R.id.setup))
            a.click(R.id.localToCloud)
            assertTrue(a.shown(R.id.cloudSetup))
            a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            assertTrue(a.shown(R.id.web))
        }
    }

    @Test
    fun webUiIsServedAndTheBridgeLaunchesThePlayerAndReportsBack() = Stub.provider().use { provider ->
        state.savePlaylist(JSONObject().put("kind", "xtream").put("url", provider.url).put("username", "demo").put("password", "demo"))
        // The catalogue is filled before the activity starts, so the bridge has items to work
        // with.
        assertTrue(done { ProviderClient(state).refresh(null, it) }.first)
        withMain { c ->
            val a = c.get()
            // The local server's page mentions the bridge name.
            assertTrue(http("GET", "$LOCAL/").second.contains("TelroVikNative"))
            val bridge = shadowOf(a.web()).getJavascriptInterface(MainActivity.JS_BRIDGE_NAME) as NativeBridge
            val zap = JSONArray().put(JSONObject().put("id", "live:101")).put(JSONObject().put("id", "live:102"))
            bridge.launchPlayer(JSONObject().put("apiBase", LOCAL).put("profileId", "p").put("contentId", "live:102")
                .put("isLive", true).put("zapList", zap.toString()).put("zapIndex", 1).toString())
            val started = shadowOf(a).nextStartedActivityForResult
            assertEquals(PlayerActivity::class.java.name, started.intent.component!!.className)
            // The zap list travels to PlayerActivity as the same JSON text.
            assertEquals(zap.toString(), started.intent.getStringExtra(PlayerActivity.EXTRA_ZAP_LIST))
            // A cancelled player result is enough to make the page refresh.
            shadowOf(a).receiveResult(started.intent, android.app.Activity.RESULT_CANCELED, null)
            assertTrue(shadowOf(a.web()).lastEvaluatedJavascript.contains("refreshAfterNativePlayback()"))
            bridge.refreshLocalSeries("301")
            await { shadowOf(a.web()).lastEvaluatedJavascript.contains("telroVikSeriesResult(\"301\",true,null)") }
            // The series refresh gives four episodes for series 301.
            assertEquals(4, JSONArray(bridge.localSeriesEpisodesJson("301")).length())
            bridge.bridgeAccountAction(false, "kim@example.nl", "geheim")
            // With no server address saved, the account action reports an error to the page
            // instead of calling out.
            assertTrue(shadowOf(a.web()).lastEvaluatedJavascript.contains("telroVikAccountResult(false,\"Nog geen serveradres"))
        }
    }

    @Test
    fun offlinePageReplacesAFailedLocalPageAndWorksOverTheBridge() {
        oneItemCatalogue()
        withMain { c ->
            val a = c.get()
            val web = a.web()
            await { shadowOf(web).lastLoadedUrl == "$LOCAL/" }
            // A failed load of the local page makes the client load the offline asset page
            // instead.
            shadowOf(web).webViewClient.onReceivedError(web, mainFrameRequest("$LOCAL/"), object : WebResourceError() {
                override fun getErrorCode() = -2
                override fun getDescription() = "refused"
            })
            assertEquals("file:///android_asset/offline.html", shadowOf(web).lastLoadedUrl)
            assertNotNull(a.assets.open("offline.html"))
            val bridge = shadowOf(web).getJavascriptInterface(MainActivity.JS_BRIDGE_NAME) as NativeBridge
            assertTrue(bridge.localCatalogReady())
            // The query "fi" finds the movie titled "Film" on page 1.
            assertEquals("movie:1", JSONObject(bridge.localCatalogPage("movie", "fi", "", "", false, 1)).getJSONArray("items").getJSONObject(0).getString("id"))
            bridge.queueLocalFavorite("movie:1", true)
            assertTrue(JSONObject(bridge.localItem("movie:1")).getBoolean("favorite"))
            // A favourite made over the bridge shows on the item at once and is counted as one
            // pending change.
            assertEquals(1, JSONObject(bridge.localStatusJson()).getInt("pendingChanges"))
            bridge.openNativeSettings()
            assertTrue(a.shown(R.id.setup))
        }
    }
}
