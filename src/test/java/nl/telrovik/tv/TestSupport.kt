package nl.telrovik.tv

import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** A stand-in from stubs/, started on a free port of this machine for one test. */
class Stub(script: String, vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder(listOf("python3", "stubs/$script", "--port", "0") + args)
        .redirectErrorStream(true).start()
    val url: String
    /** What the stand-in has printed. */
    val log = java.util.concurrent.CopyOnWriteArrayList<String>()

    init {
        val reader = process.inputStream.bufferedReader()
        url = reader.readLine().substringAfter(" on ")
        Thread { reader.forEachLine { log.add(it) } }.apply { isDaemon = true }.start()
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        fun provider() = Stub("provider.py", "--data", "stubs/catalog.json", "--user", "demo", "--password", "demo")
        fun server(provider: Stub, vararg args: String) =
            Stub("server.py", "--pair-code", "1234", "--playlist-url", provider.url, *args)
    }
}

/** Runs the main looper, its clock moving with real time, until [condition] holds. */
fun await(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** Calls [block] with a (ok, error) callback and waits for it. */
fun done(block: ((Boolean, String?) -> Unit) -> Unit): Pair<Boolean, String?> {
    val latch = CountDownLatch(1)
    var result: Pair<Boolean, String?> = false to "no answer"
    block { ok, error -> result = ok to error; latch.countDown() }
    assertTrue("no callback", latch.await(30, TimeUnit.SECONDS))
    return result
}

/**
 * MainActivity created as the launcher creates it; destroyed afterwards so that its server stops.
 * Frames run only when the clock is moved, as on a device, so that the splash's endless loading
 * animation does not keep the looper busy.
 */
fun <T> withMain(block: (ActivityController<MainActivity>) -> T): T {
    ShadowChoreographer.setPaused(true)
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    try {
        return block(controller)
    } finally {
        controller.pause().stop().destroy()
    }
}

/** An HTTP call to the local server or a stand-in: (status, body). */
fun http(method: String, url: String, body: String? = null): Pair<Int, String> {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        if (body != null) { doOutput = true; setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write(body.toByteArray()) } }
    }
    val code = conn.responseCode
    val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
    return code to text
}

const val LOCAL = "http://127.0.0.1:58943"
