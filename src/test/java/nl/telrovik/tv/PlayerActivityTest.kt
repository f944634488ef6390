/*
 * Starts PlayerActivity with intent extras naming a server, a profile and a content id. It checks
 * that the activity loads play info from that server, fills its controls and builds the player.
 * Against the app's own server at LOCAL, the catalogue is first filled from the Stub provider.
 * Against a Stub server, the activity gets a proxied stream URL, skip-intro markers and
 * side-loaded subtitles. Play info arrives asynchronously, so the checks wait with await, and
 * private members are reached through ReflectionHelpers.
 */
package nl.telrovik.tv

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** PlayerActivity with the play info of the app's own server, or of a remote server. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val state = LocalState(context)

    /**
     * Int extras stay Int and every other value is put in as a string, so "isLive" to "true"
     * arrives as the string "true". setup() takes the activity through create, start and resume.
     */
    private fun player(vararg extras: Pair<String, Any>): PlayerActivity {
        val intent = Intent(context, PlayerActivity::class.java)
        for ((k, v) in extras) when (v) { is Int -> intent.putExtra(k, v); else -> intent.putExtra(k, v.toString()) }
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
    }

    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Saves the xtream playlist, refreshes the catalogue, then loads series 301's episodes.
     * Episode play info needs both steps done first.
     */
    private fun catalogue(provider: Stub) {
        state.savePlaylist(JSONObject().put("kind", "xtream").put("url", provider.url).put("username", "demo").put("password", "demo"))
        val client = ProviderClient(state)
        done { client.refresh(null, it) }
        done { cb -> client.refreshSeries("301") { ok, e, _ -> cb(ok, e) } }
    }

    @Test
    fun episodePlaysWithItsNextEpisodeAndTheControlsShowTheirWords() = Stub.provider().use { provider ->
        catalogue(provider)
        withMain {
            val p = state.profiles().getJSONObject(0).getString("id")
            val a = player("server" to LOCAL, "profile" to p, "content" to "series:301", "season" to 1, "episode" to 2,
                "direct" to provider.url + "/series/demo/demo/3012.mp4")
            // The title is set only after the play info answer has arrived, hence the polling.
            await { a.text(R.id.titleText) == "Recherche Noord — S1A2 Sporen in de Sneeuw" }
            await { a.text(R.id.playPauseBtn) == "\u275a\u275a" }
            // A click toggles between playing and paused, and the button's label changes with it.
            a.findViewById<View>(R.id.playPauseBtn).performClick()
            await { a.text(R.id.playPauseBtn) == "\u25b6" }
            // Playback speed starts at 1.0.
            assertEquals("1.0", a.text(R.id.speedBtn))
            // showNextCard is private, so it is called by reflection. Afterwards nextTitle shows
            // the next episode, S2A1.
            ReflectionHelpers.callInstanceMethod<Unit>(a, "showNextCard", ClassParameter(Boolean::class.javaPrimitiveType, false))
            assertEquals("S2A1 Terugkeer", a.text(R.id.nextTitle))
            // 3725 seconds is 1 hour, 2 minutes and 5 seconds, giving "1:02:05". Under an hour the
            // hours are dropped, so 65 seconds gives "1:05".
            assertEquals("1:02:05", ReflectionHelpers.callInstanceMethod<String>(a, "formatTime", ClassParameter(Long::class.javaPrimitiveType, 3725L)))
            assertEquals("1:05", ReflectionHelpers.callInstanceMethod<String>(a, "formatTime", ClassParameter(Long::class.javaPrimitiveType, 65L)))
            // Advancing switches both the title and the direct stream URL to episode 3021, S2A1.
            a.advanceToNext()
            await { a.text(R.id.titleText) == "Recherche Noord — S2A1 Terugkeer" }
            assertEquals(provider.url + "/series/demo/demo/3021.mp4", ReflectionHelpers.getField<String>(a, "nativeDirectUrl"))
            // Back finishes the activity, and by then a watch entry for series:301 is stored for
            // the profile.
            a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            assertTrue(a.isFinishing)
            assertNotNull(state.profileWatch(p, "series:301"))
        }
    }

    @Test
    fun channelZapStepsThroughTheList() = Stub.provider().use { provider ->
        catalogue(provider)
        withMain {
            val zap = JSONArray().put(JSONObject().put("id", "live:101").put("title", "Nederland 1"))
                .put(JSONObject().put("id", "live:102").put("title", "Nederland 2"))
            // The zap list holds two channels and playback starts at index 0.
            val a = player("server" to LOCAL, "profile" to "p", "content" to "live:101", "isLive" to "true",
                "zapList" to zap.toString(), "zapIndex" to 0, "direct" to provider.url + "/live/demo/demo/101.ts")
            await { a.text(R.id.titleText) == "Nederland 1" }
            // With a zap list present, the zap bar is visible and shows a hint.
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.channelZapBar).visibility)
            assertTrue(a.text(R.id.channelZapHint).isNotEmpty())
            // Channel up steps to index 1, and the direct URL follows to channel 102.
            a.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
            await { a.text(R.id.titleText) == "Nederland 2" }
            assertEquals(provider.url + "/live/demo/demo/102.ts", ReflectionHelpers.getField<String>(a, "nativeDirectUrl"))
            // The previous-channel button steps back to index 0.
            a.findViewById<View>(R.id.prevChannelBtn).performClick()
            await { a.text(R.id.titleText) == "Nederland 1" }
        }
    }

    @Test
    fun remoteServerGivesTheStreamProxyAsFallback() = Stub.provider().use { provider ->
        Stub.server(provider).use { server ->
            val remote = server.url.replace("127.0.0.1", "localhost")
            val a = player("server" to remote, "profile" to "p", "content" to "movie:201")
            await { a.text(R.id.titleText) == "De Laatste Trein (2009)" }
            val direct = provider.url + "/movie/demo/demo/201.mp4"
            val proxy = ReflectionHelpers.getField<String>(a, "nativeProxyUrl")
            // The proxy is the server's /api/stream with the encoded direct URL as u, and fetching
            // it answers 200.
            assertEquals("$remote/api/stream?u=" + URLEncoder.encode(direct, "UTF-8"), proxy)
            assertEquals(200, http("GET", proxy).first)
            // Back while the play info is on its way: no player is built after it.
            val b = Robolectric.buildActivity(PlayerActivity::class.java, Intent(context, PlayerActivity::class.java)
                .putExtra("server", remote).putExtra("profile", "p").putExtra("content", "movie:202")).create().get()
            b.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            // Waits until the server has logged the request, with the colon encoded as %3A, then
            // 500 ms more so the late answer has been handled.
            await { server.log.any { "movie%3A202" in it } }
            val settled = System.currentTimeMillis() + 500
            await { System.currentTimeMillis() > settled }
            // The field stays null, so the answer that came in after Back built no player.
            assertNull(ReflectionHelpers.getField<ExoPlayer?>(b, "player"))
        }
    }

    @Test
    fun skipIntroJumpsToWhereTheServersSeekReportsLand() = Stub.provider().use { provider ->
        Stub.server(provider).use { server ->
            val report = JSONObject().put("contentId", "series:301").put("before", 1).put("after", 12).put("durationSecs", 30)
            assertEquals(200, http("POST", server.url + "/api/markers/seek", report.toString()).first)
            val a = player("server" to server.url, "profile" to "p", "content" to "series:301", "season" to 1, "episode" to 2)
            val intro = a.findViewById<View>(R.id.introBtn)
            await { intro.visibility == View.VISIBLE }
            intro.performClick()
            // The range 12..13 allows for up to a second of play after the jump.
            await { a.findViewById<SeekBar>(R.id.seekBar).progress in 12..13 }
            // The log ends up with two seek reports: the one posted above and one sent during the
            // activity's own skip.
            await { server.log.count { it.startsWith("server: seek report") } == 2 }
        }
    }

    @Test
    fun sideLoadedSubtitleIsChosenInThePicker() = Stub.provider().use { provider ->
        Stub.server(provider).use { server ->
            val a = player("server" to server.url, "profile" to "p", "content" to "series:301", "season" to 1, "episode" to 2)
            // These are the player's text track groups, where the side-loaded subtitles show up.
            fun text() = ReflectionHelpers.getField<ExoPlayer>(a, "player").currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
            await { text().isNotEmpty() }
            a.findViewById<View>(R.id.subBtn).performClick()
            // The picker lists "Uit" first, then one entry per subtitle track, both in nl here.
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            val items = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
            assertEquals(3, items.size)
            assertTrue(items[0] == "Uit" && items[1].endsWith("(nl)") && items[2].endsWith("(nl)"))
            // No subtitle is selected at the start.
            assertTrue(text().none { it.isSelected })
            // Two tracks in one language: the second one chosen is the one selected.
            list.performItemClick(null, 2, 2)
            await { !text()[0].isSelected && text()[1].isSelected }
        }
    }
}
