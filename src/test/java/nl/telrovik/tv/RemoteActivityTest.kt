/*
 * Drives the remote-control screen end to end against a live server process started with its
 * provider. The player address is saved in preferences and the main screen is built. Its
 * open-remote button yields an intent, and the remote screen is built from that intent. The test
 * runs the looper until status arrives, then checks play/pause, seek and channel change by the
 * text they leave. Last, it saves the address field blank, without scheme, and after the server is
 * closed. `use` closes both processes when the test ends.
 */
package nl.telrovik.tv

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The remote-control screen, opened from the setup screen, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class RemoteActivityTest {
    @Test
    fun remoteShowsTheStatusAndSendsCommands() = Stub.provider().use { provider -> Stub.server(provider).use { server ->
        val context = RuntimeEnvironment.getApplication()
        // Stored before the main screen is built, so the address is in place before any screen
        // reads preferences.
        context.getSharedPreferences("telrovik", Context.MODE_PRIVATE).edit().putString("server", server.url).commit()
        withMain { main ->
            main.get().findViewById<View>(R.id.openRemote).performClick()
            // Robolectric records started activities without launching them, so the intent from
            // the click is taken here and the remote screen is built from it, extras included.
            val started = shadowOf(main.get()).nextStartedActivity
            val a = Robolectric.buildActivity(RemoteActivity::class.java, started).setup().get()
            fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
            // Status comes in asynchronously, so the looper keeps running until the title shows
            // the first channel.
            await { text(R.id.remoteStatusTitle) == "Nederland 1" }
            assertEquals("Speelt af" to "Pauze", text(R.id.remoteStatusPlaying) to text(R.id.remoteToggle))
            a.findViewById<View>(R.id.remoteToggle).performClick()
            await { text(R.id.remoteToggle) == "Afspelen" }
            a.findViewById<View>(R.id.remoteFwd10).performClick()
            await { text(R.id.remotePosition) == "0:10" }
            assertEquals("1:00:00", text(R.id.remoteDuration))
            a.findViewById<View>(R.id.remoteZapNext).performClick()
            await { text(R.id.remoteStatusTitle) == "Nederland 2" }

            a.findViewById<EditText>(R.id.remoteUrl).setText(" ")
            a.findViewById<View>(R.id.remoteSave).performClick()
            assertEquals("Vul het adres van de speler in.", text(R.id.remoteMessage))
            a.findViewById<EditText>(R.id.remoteUrl).setText(server.url.removePrefix("http://"))
            a.findViewById<View>(R.id.remoteSave).performClick()
            await { text(R.id.remoteMessage).isEmpty() }
            a.findViewById<EditText>(R.id.remoteUrl).setText(server.url + "/")
            server.close()
            // The server is already closed, so this save cannot reach it.
            a.findViewById<View>(R.id.remoteSave).performClick()
            await { text(R.id.remoteMessage).startsWith("Speler niet bereikbaar") }
            // The status from before the failed save stays on screen, and the unreachable address
            // is still stored under "remoteUrl".
            assertEquals("Nederland 2", text(R.id.remoteStatusTitle))
            assertEquals(server.url + "/", context.getSharedPreferences("telrovik", Context.MODE_PRIVATE).getString("remoteUrl", null))
            a.findViewById<View>(R.id.remoteClose).performClick()
            assertTrue(a.isFinishing)
        }
    } }
}
