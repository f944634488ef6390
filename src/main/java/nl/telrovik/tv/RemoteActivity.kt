/*
 * A remote-control screen for a player reached over HTTP. It asks GET /api/remote/status when
 * opened and after an address is saved, and each button sends POST /api/remote/command with a JSON
 * body holding its command name. call() runs every request on a new thread. The JSON status from
 * any successful answer is shown by showStatus on the main thread, and a failure shows a message
 * instead.
 */
package nl.telrovik.tv

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Afstandsbediening: toont de status van de speler op een server en stuurt hem commando's. */
class RemoteActivity : AppCompatActivity() {

    private val ui = Handler(Looper.getMainLooper())
    private val prefs by lazy { getSharedPreferences("telrovik", MODE_PRIVATE) }
    private lateinit var remoteUrl: EditText
    private lateinit var remoteMessage: TextView
    private lateinit var remoteToggle: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remote)
        remoteUrl = findViewById(R.id.remoteUrl)
        remoteMessage = findViewById(R.id.remoteMessage)
        remoteToggle = findViewById(R.id.remoteToggle)
        // remoteUrl is preferred, then the saved server address, then an empty field.
        remoteUrl.setText(prefs.getString("remoteUrl", null) ?: prefs.getString("server", ""))

        findViewById<Button>(R.id.remoteSave).setOnClickListener { save() }
        findViewById<Button>(R.id.remoteClose).setOnClickListener { finish() }
        // Each button sends a command name, all in the same way.
        mapOf(
            R.id.remoteToggle to "toggle", R.id.remoteStop to "stop",
            R.id.remoteBack10 to "back10", R.id.remoteFwd10 to "fwd10",
            R.id.remoteMute to "mute", R.id.remoteVolUp to "volUp", R.id.remoteVolDown to "volDown",
            R.id.remoteZapPrev to "zapPrev", R.id.remoteZapNext to "zapNext",
            R.id.remoteNavUp to "up", R.id.remoteNavDown to "down", R.id.remoteNavLeft to "left",
            R.id.remoteNavRight to "right", R.id.remoteNavEnter to "enter", R.id.remoteBack to "back",
        ).forEach { (id, command) ->
            findViewById<Button>(id).setOnClickListener { call("POST", "/api/remote/command", JSONObject().put("command", command)) }
        }
        call("GET", "/api/remote/status", null)
    }

    private fun save() {
        val address = remoteUrl.text.toString().trim()
        // An empty address is not saved.
        if (address.isEmpty()) { remoteMessage.text = "Vul het adres van de speler in."; return }
        prefs.edit().putString("remoteUrl", address).apply()
        call("GET", "/api/remote/status", null)
    }

    /** Voert het verzoek buiten de UI-thread uit en toont de status uit het antwoord. */
    private fun call(method: String, path: String, body: JSONObject?) {
        // The field's current text is used even when not saved, so commands go to whatever address
        // is typed.
        val base = MainActivity.normalise(remoteUrl.text.toString())
        if (base.isEmpty()) { remoteMessage.text = "Vul het adres van de speler in."; return }
        Thread {
            try {
                val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5000; readTimeout = 8000; requestMethod = method
                    // Only requests with a body write one; the status GET sends none.
                    if (body != null) { doOutput = true; setRequestProperty("Content-Type", "application/json")
                        outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) } }
                }
                val code = conn.responseCode
                // A non-2xx code becomes an exception, so the message below shows it as "HTTP
                // code".
                if (code !in 200..299) { conn.disconnect(); throw IllegalStateException("HTTP $code") }
                val status = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                conn.disconnect()
                // Views may only be touched on the main thread, hence the post.
                ui.post { showStatus(status) }
            } catch (e: Exception) {
                ui.post { remoteMessage.text = "Speler niet bereikbaar: ${e.message ?: e.javaClass.simpleName}" }
            }
        }.start()
    }

    private fun showStatus(status: JSONObject) {
        val playing = status.optBoolean("playing")
        val position = status.optLong("positionSecs")
        val duration = status.optLong("durationSecs")
        remoteMessage.text = ""
        findViewById<TextView>(R.id.remoteStatusTitle).text = status.optString("title")
        findViewById<TextView>(R.id.remoteStatusPlaying).text = if (playing) "Speelt af" else "Gepauzeerd"
        findViewById<TextView>(R.id.remotePosition).text = formatTime(position)
        findViewById<TextView>(R.id.remoteDuration).text = formatTime(duration)
        findViewById<ProgressBar>(R.id.remoteProgress).apply {
            // The max is at least 1, so a zero duration still gives a valid bar: 0 of 1.
            max = duration.toInt().coerceAtLeast(1)
            progress = position.toInt()
        }
        remoteToggle.setText(if (playing) R.string.remote_pause else R.string.remote_play)
    }

    private fun formatTime(totalSecs: Long): String {
        val s = totalSecs.coerceAtLeast(0)
        // For example, 3725 gives "1:02:05", 125 gives "2:05", and a negative value gives "0:00".
        return if (s >= 3600) String.format("%d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60) else String.format("%d:%02d", s / 60, s % 60)
    }
}
