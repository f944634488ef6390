/*
 * Keeps the newest log entries in memory as JSON objects and writes each one to Android's log as
 * well. Both methods are synchronized on the object, so adds and reads from different threads
 * don't interleave.
 */
package nl.telrovik.tv

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/** Logboek van de app in het geheugen (de laatste [MAX] regels), voor /api/logs. */
object LocalLog {
    private const val MAX = 500
    private val entries = ArrayDeque<JSONObject>()

    @Synchronized
    fun add(level: String, category: String, message: String) {
        entries.addLast(JSONObject().put("t", System.currentTimeMillis()).put("level", level)
            .put("category", category).put("message", message))
        while (entries.size > MAX) entries.removeFirst()
        // Any level other than error or warn is logged as INFO.
        val priority = when (level) { "error" -> Log.ERROR; "warn" -> Log.WARN; else -> Log.INFO }
        Log.println(priority, "TelroVik", "$category: $message")
    }

    @Synchronized
    fun entries(): JSONArray = JSONArray(entries.toList())
}
