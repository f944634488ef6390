/*
 * Runs the app's MainActivity inside Robolectric as a live session steered by commands on standard
 * input. run() queues stdin lines from a daemon thread and loops, running at most one command per
 * pass and then pump(). pump() advances the main looper by the wall time passed, serves the
 * WebView's latest load on a background thread, pushes activities the top screen starts onto
 * screens, and pops the top one when it finishes. Commands act on the last entry of screens. The
 * app's data directories are copied in from target/app-data before MainActivity is built and back
 * out after quit.
 */
package nl.telrovik.tv.host

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import nl.telrovik.tv.MainActivity
import nl.telrovik.tv.R
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/** The request a WebView hands its client for loading [url] as its page. */
fun mainFrameRequest(url: String): WebResourceRequest = object : WebResourceRequest {
    // The url string is parsed on each call. The other answers describe a top-level GET with no
    // redirect, no user gesture and no headers, which is what load() and the tests pass to the
    // client.
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * The host of the app: Android's part, played by Robolectric. It starts MainActivity from the
 * launcher intent, runs the main looper in real time, loads what the app loads into its WebView,
 * starts the activities the app starts, and takes commands on standard input (see README).
 * Run by build/start.sh; not a test.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    /**
     * One entry of the screen stack: the controller that drives the activity's lifecycle, the
     * request code it was started with (-1 for the launcher start, so no result is handed back),
     * and its intent, which goes back with the result.
     */
    private class Screen(val controller: ActivityController<out Activity>, val requestCode: Int, val intent: Intent)

    /**
     * The reader thread puts lines here and run() polls them. When stdin ends, "quit" is added so
     * the loop stops.
     */
    private val input = LinkedBlockingQueue<String>()
    /**
     * Screens from the bottom up. pump() pops only while more than one entry is present, so the
     * launcher screen stays until run() tears everything down.
     */
    private val screens = ArrayList<Screen>()
    /**
     * load()'s background thread posts the page callbacks here. They run on the main thread the
     * next time pump() idles the looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * pump() idles the looper by the time since this mark. A 20 ms poll therefore advances looper
     * time by about 20 ms, and delays the app posts elapse at wall-clock pace.
     */
    private var lastTick = System.nanoTime()
    /**
     * Shown by show() as the WebView's value.
     */
    private var webUrl: String? = null

    /**
     * Throws NoSuchElementException once screens is empty, which happens only after the shutdown
     * loop in run().
     */
    private val top get() = screens.last().controller.get()

    @Test
    fun run() {
        // The app's Log output lands on stdout between the host's own lines.
        ShadowLog.stream = System.out
        // Frames run as the clock moves in real time, not each as soon as it is posted.
        ShadowChoreographer.setPaused(true)
        // Reading stdin blocks, so it runs off the main thread. As a daemon thread it does not
        // keep the JVM alive after run() returns.
        Thread {
            System.`in`.bufferedReader().forEachLine { input.put(it) }
            input.put("quit")
        }.apply { isDaemon = true }.start()
        // Done before the activity is built, so MainActivity's setup already reads the kept
        // preferences and databases.
        restoreData()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        screens.add(Screen(Robolectric.buildActivity(MainActivity::class.java, launcher).setup(), -1, launcher))
        println("host: MainActivity started; commands: show, type ID TEXT, click ID, key NAME, dialog TEXT, bridge METHOD ARGS…, wait SECONDS, quit")
        while (true) {
            // The timeout keeps pump() running while no command arrives, so timers and page loads
            // go on.
            val line = input.poll(20, TimeUnit.MILLISECONDS)
            if (line != null && line.isNotBlank()) {
                if (line.trim() == "quit") break
                // A failing command is printed and the session goes on. Examples are an unknown
                // view id, a view of the wrong type, or a bad number for wait.
                try { command(line.trim()) } catch (e: Exception) { println("host: $e") }
            }
            pump()
        }
        // The top screen is removed first, each through pause, stop and destroy, so every activity
        // ends its lifecycle before keepData() copies the data.
        while (screens.isNotEmpty()) screens.removeAt(screens.size - 1).controller.pause().stop().destroy()
        // Copying after destroy keeps what the app writes during its pause, stop and destroy.
        keepData()
        println("host: stopped")
    }

    /** The app's own data, kept in target/app-data between starts as a device keeps it. */
    private val kept = File("target/app-data")

    /**
     * Names under target/app-data, each paired with the app directory it mirrors. The database
     * directory is taken as the parent of the path for a database called "any".
     */
    private fun appData(): Map<String, File> {
        val app = RuntimeEnvironment.getApplication()
        return mapOf("shared_prefs" to File(app.dataDir, "shared_prefs"),
            "databases" to app.getDatabasePath("any").parentFile!!, "cache" to app.cacheDir)
    }

    private fun restoreData() {
        // A kept directory overwrites files of the same name. Files present only in the app's
        // directory stay.
        for ((name, dir) in appData()) File(kept, name).takeIf { it.isDirectory }?.copyRecursively(dir, overwrite = true)
        if (kept.isDirectory) println("host: the app's data of the last start is back (remove $kept to start fresh)")
    }

    private fun keepData() {
        // The old copy is removed whole first, so files the app deleted during this run do not
        // return at the next start. App directories that don't exist are not copied.
        kept.deleteRecursively()
        for ((name, dir) in appData()) if (dir.isDirectory) dir.copyRecursively(File(kept, name))
    }

    /** Runs what is due on the main looper and plays the parts of the WebView and the system. */
    private fun pump() {
        val now = System.nanoTime()
        // Runs all that is due up to now in looper time. For example, a retry posted 5 s ahead
        // runs after about 5 s of wall time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastTick))
        lastTick = now
        (top as? MainActivity)?.findViewById<WebView>(R.id.web)?.let { web ->
            val shadow = shadowOf(web)
            // The shadow keeps its last url after it is read. Clearing the backing field makes
            // each loadUrl be served once, while a new loadUrl of the same url is served again.
            shadow.lastLoadedUrl?.let { url ->
                ReflectionHelpers.setField(shadow, "lastUrl", null)
                webUrl = url
                load(web, url)
            }
            // Cleared the same way, so each evaluation is printed once. Only the latest since the
            // previous pump is seen.
            shadow.lastEvaluatedJavascript?.let {
                println("host: page runs JavaScript: $it")
                ReflectionHelpers.setField(shadow, "lastEvaluatedJavascript", null)
            }
        }
        // At most one started activity is taken per pump, from the top activity's shadow.
        val started = shadowOf(top).nextStartedActivityForResult
        if (started != null) start(started.intent, started.requestCode)
        // A finishing bottom screen is not popped, so top stays defined.
        if (top.isFinishing && screens.size > 1) {
            val done = screens.removeAt(screens.size - 1)
            // The shadow keeps the code and intent the activity set as its result. They are read
            // from it while the activity is torn down.
            val result = shadowOf(done.controller.get())
            done.controller.pause().stop().destroy()
            @Suppress("UNCHECKED_CAST")
            val below = screens.last().controller as ActivityController<Activity>
            // The result goes back only to screens started for a result (requestCode of 0 or
            // more). After that the screen below is brought to the front again.
            if (done.requestCode >= 0) shadowOf(below.get()).receiveResult(done.intent, result.resultCode, result.resultIntent)
            below.restart().resume()
            println("host: back in ${below.get().javaClass.simpleName}")
        }
    }

    private fun start(intent: Intent, requestCode: Int) {
        val cls = intent.component?.className
        // Only intents naming a class in the app's own package are run here. Implicit intents,
        // such as a VIEW intent with a uri, are only printed.
        if (cls == null || !cls.startsWith("nl.telrovik.tv.")) {
            println("host: intent ${intent.action} ${intent.data ?: ""} (opened outside the app)")
            return
        }
        // The screen below is paused and stopped but not destroyed, so it can be resumed with its
        // state when the new one finishes.
        screens.last().controller.pause().stop()
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(cls) as Class<Activity>
        screens.add(Screen(Robolectric.buildActivity(activityClass, intent).setup(), requestCode, intent))
        // Extras are printed as a key to value map, or nothing when the intent has none.
        println("host: started ${activityClass.simpleName} ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) } ?: ""}")
    }

    /**
     * The WebView's part: shouldInterceptRequest first, else a fetch of its own, then the callbacks.
     * As a WebView does, it requests http://host:port/ for http://host:port.
     */
    private fun load(web: WebView, address: String) {
        val url = Uri.parse(address).let {
            if (it.scheme?.startsWith("http") == true && it.path.isNullOrEmpty()) it.buildUpon().path("/").build().toString() else address
        }
        val client = web.webViewClient
        val request = mainFrameRequest(url)
        // A new thread per load, so a slow or unreachable server cannot stall the command loop.
        // The outcome returns to the main thread through main.
        Thread {
            val error: String? = try {
                // The client gets the first say, as in a WebView. Its body is read in full, and a
                // null error means the page loaded.
                val intercepted = client.shouldInterceptRequest(web, request)
                when {
                    intercepted != null -> intercepted.data.use { it.readBytes() }.let { null }
                    url.startsWith("file:///android_asset/") ->
                        web.context.assets.open(url.removePrefix("file:///android_asset/")).use { it.readBytes() }.let { null }
                    else -> (URL(url).openConnection() as HttpURLConnection).run {
                        connectTimeout = 4000; readTimeout = 10000
                        val code = responseCode
                        disconnect()
                        if (code in 200..399) null else "HTTP $code"
                    }
                }
            } catch (e: Exception) {
                e.toString()
            }
            // Posted back, so the client's callbacks run on the main thread at the next pump.
            main.post {
                if (error == null) {
                    println("host: page loaded: $url (open it in a browser)")
                    client.onPageFinished(web, url)
                } else {
                    println("host: page failed: $url ($error)")
                    client.onReceivedError(web, request, object : WebResourceError() {
                        override fun getErrorCode() = -2
                        override fun getDescription() = error
                    })
                }
            }
        }.start()
    }

    private fun command(line: String) {
        // For example, "type query hello world" gives the word "type" and the rest "query hello
        // world". type then fills view query with "hello world". A line without a space gets an
        // empty rest.
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "")
        when (word) {
            "show" -> show()
            "type" -> (find(rest.substringBefore(' ')) as EditText).setText(rest.substringAfter(' ', ""))
            "click" -> find(rest).performClick()
            "key" -> {
                // The name is upper-cased after KEYCODE_, so "back" gives KEYCODE_BACK. Down and
                // up go to the top activity, as one key press.
                val code = KeyEvent.keyCodeFromString("KEYCODE_" + rest.uppercase())
                top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            "dialog" -> dialogPress(rest)
            "bridge" -> bridge(rest.substringBefore(' '), rest.substringAfter(' ', ""))
            "wait" -> {
                // For example, "wait 1.5" pumps for 1.5e9 ns every 20 ms. Input lines that arrive
                // meanwhile are only queued.
                val until = System.nanoTime() + (rest.toDouble() * 1e9).toLong()
                while (System.nanoTime() < until) { pump(); Thread.sleep(20) }
            }
            else -> println("host: unknown command $word")
        }
    }

    private fun find(name: String): View {
        // The name is looked up as an id resource of the top activity's package. An unknown name
        // finds no view, and the exception below follows.
        val id = top.resources.getIdentifier(name, "id", top.packageName)
        return top.findViewById(id) ?: throw IllegalArgumentException("no view $name on ${top.javaClass.simpleName}")
    }

    private fun show() {
        println("screen: ${top.javaClass.simpleName}")
        // The top screen's visible views come first, then those of a dialog open on that activity.
        views(top.window.decorView)
        openDialog()?.let { dialog ->
            println("dialog:")
            views(dialog.window!!.decorView)
        }
    }

    private fun views(view: View) {
        // Hidden views are skipped together with their whole subtree.
        if (!view.isShown) return
        // Ids without a resource entry give null rather than an exception.
        val name = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        // EditText must be tested before TextView, because an EditText is also a TextView.
        val value = when (view) {
            is WebView -> "url=$webUrl"
            is EditText -> "\"${view.text}\"" + (if (view.text.isEmpty() && view.hint != null) " (hint: ${view.hint})" else "")
            is TextView -> view.text.takeIf { it.isNotEmpty() }?.let { "\"$it\"" }
            is ProgressBar -> if (view.isIndeterminate) "busy" else "${view.progress}/${view.max}"
            is ListView -> (0 until (view.adapter?.count ?: 0)).joinToString(", ", "items: ") {
                "\"${view.adapter.getItem(it)}\"" + if (view.isItemChecked(it)) " (chosen)" else ""
            }
            else -> null
        }
        // A view is printed when it has a value or is a named leaf. A named layout without a value
        // is skipped, though its children are still walked.
        if (value != null || (name != null && view !is ViewGroup)) println("  ${name ?: "-"} ${view.javaClass.simpleName} ${value ?: ""}")
        // The children of WebView and ListView are not walked; their content is already in value.
        if (view is ViewGroup && view !is WebView && view !is ListView) for (i in 0 until view.childCount) views(view.getChildAt(i))
    }

    /** The open dialog of the current activity. */
    private fun openDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { dialog ->
        var context = dialog.context
        // Unwraps wrappers until an Activity, so a dialog built on a themed wrapper of the
        // activity still counts as its own. Only the latest dialog is checked.
        while (context is ContextWrapper && context !is Activity) context = context.baseContext
        dialog.isShowing && context === top
    }

    private fun dialogPress(text: String) {
        val dialog = openDialog() ?: return println("host: no dialog open")
        fun search(view: View): Boolean {
            // The search is depth-first and stops at the first match: a shown Button with exactly
            // this text, or a list item whose toString is this text.
            if (view is Button && view.isShown && view.text.toString() == text) { view.performClick(); return true }
            if (view is ListView) {
                for (i in 0 until (view.adapter?.count ?: 0)) if (view.adapter.getItem(i).toString() == text) {
                    // The click goes through performItemClick with the item's position and id, so
                    // the list's item click listener runs.
                    view.performItemClick(view.getChildAt(i), i, view.adapter.getItemId(i)); return true
                }
            }
            return view is ViewGroup && (0 until view.childCount).any { search(view.getChildAt(it)) }
        }
        if (!search(dialog.window!!.decorView)) println("host: no \"$text\" in the dialog")
    }

    /** Calls a TelroVikNative method as the page would, with JSON values as its arguments. */
    private fun bridge(method: String, args: String) {
        // Only MainActivity carries the WebView with the bridge object.
        val web = (top as? MainActivity)?.findViewById<WebView>(R.id.web) ?: return println("host: no WebView")
        val target = shadowOf(web).getJavascriptInterface(MainActivity.JS_BRIDGE_NAME)
        val values = ArrayList<Any?>()
        val tokens = JSONTokener(args.trim())
        // Whitespace-separated JSON values become the arguments. For example, "movie" "fi" "" ""
        // false 1 gives six values.
        while (tokens.more()) values.add(tokens.nextValue())
        // The first public method with this name and this number of arguments is chosen.
        val m = target.javaClass.methods.firstOrNull { it.name == method && it.parameterCount == values.size }
            ?: return println("host: no bridge method $method with ${values.size} arguments")
        // A String parameter gets JSON text for objects and arrays and toString for other values.
        // Numbers become Int (2.7 gives 2) or Double, and booleans are cast.
        val converted = m.parameterTypes.mapIndexed { i, type ->
            val v = values[i]
            when (type) {
                String::class.java -> if (v is JSONObject || v is JSONArray) v.toString() else v?.toString()
                Int::class.javaPrimitiveType -> (v as Number).toInt()
                Double::class.javaPrimitiveType -> (v as Number).toDouble()
                Boolean::class.javaPrimitiveType -> v as Boolean
                else -> v
            }
        }
        // A method returning nothing prints "bridge: null".
        println("bridge: ${m.invoke(target, *converted.toTypedArray())}")
    }
}
