/*
 * Talks to two kinds of server over HttpURLConnection: a sync server reached with device pairing
 * headers or an account bearer token, and the playlist provider whose catalog, series episodes,
 * movie details and short EPG it downloads. Each public network operation except fetchEpg runs on
 * a new Thread and reports through an onDone callback invoked on that background thread. Results
 * are written through the shared LocalState. Device sync pairs first, saving the device token,
 * before later calls send pairingHeaders. Catalog refresh wraps its inserts in a begin/commit
 * replace on LocalState and rolls back on failure after opening it.
 */
package nl.telrovik.tv

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent data goes through LocalState; only the EPG cache and the enrichment progress fields
 * live in this instance.
 */
class ProviderClient(private val state: LocalState) {

    /**
     * Keyed by provider stream id without the "live:" prefix. Entries with null data record failed
     * fetches so they are not retried until their longer TTL runs out.
     */
    private val epgCache = ConcurrentHashMap<String, EpgEntry>()

    // ---- Apparaat (niet-rekening) koppeling -------------------------------------

    private fun pairingHeaders(): Map<String, String> = mapOf(
        HEADER_DEVICE to state.deviceId(),
        HEADER_PAIRING to (state.deviceToken() ?: "")
    )

    /** Koppelt via koppelcode, bewaart het token en neemt de playlist over. */
    fun pairAndAdopt(server: String, code: String, onDone: (Boolean, String?) -> Unit) {
        // onDone is called from this worker thread, not the caller's thread, so a caller that
        // updates Android views must switch to the main thread itself.
        Thread {
            try {
                val req = JSONObject().put("code", code)
                // Headers are null because no pairing exists yet; the pairing code in the body is
                // the only credential sent.
                val pair = openJson(server, "/api/sync/pair", "POST", req, headers = null)
                val deviceId = pair.optString("deviceId")
                val token = pair.optString("token")
                // optString yields an empty string for a missing key, so this catches both absent
                // and blank values in the pairing response.
                if (deviceId.isNullOrBlank() || token.isNullOrBlank())
                    throw IllegalStateException("Geen apparaat-token ontvangen")
                // The token is stored before the adopt request, so later calls can use
                // pairingHeaders even when adopting the playlist fails below.
                state.saveDeviceToken(deviceId, token)

                // Passes the id and token just received explicitly rather than reading them back
                // from state through pairingHeaders.
                val resp = openJson(server, "/api/sync/adopt-playlist", "POST", JSONObject(),
                    headers = mapOf(HEADER_DEVICE to deviceId, HEADER_PAIRING to token))
                val playlist = resp.optJSONObject("playlist")
                    ?: throw IllegalStateException("Geen playlist ontvangen")
                // A playlist without a url is rejected before savePlaylist, so the stored playlist
                // stays as it was; refresh builds every stream URL from this field.
                if (playlist.optString("url").isBlank()) throw IllegalStateException("Playlist zonder adres")
                state.savePlaylist(playlist)
                onDone(true, null)
            } catch (e: Exception) {
                // Every failure lands here, including a SyncAuthException when the server rejects
                // the code, and the exception message goes to the caller.
                onDone(false, e.message ?: "Apparaat koppelen mislukt")
            }
        }.start()
    }

    /** Neemt de playlist over; zonder of bij een ongeldige koppeling wordt eerst (opnieuw) gekoppeld. */
    fun adoptPlaylist(server: String, code: String, onDone: (Boolean, String?) -> Unit) {
        // With no stored pairing the whole job, thread included, is handed to pairAndAdopt, which
        // needs the code.
        if (!state.hasPairing()) return pairAndAdopt(server, code, onDone)
        Thread {
            try {
                // pairingHeaders reads the device id and token from state at the moment of the
                // call.
                val resp = openJson(server, "/api/sync/adopt-playlist", "POST", JSONObject(), pairingHeaders())
                val playlist = resp.optJSONObject("playlist")
                    ?: throw IllegalStateException("Geen playlist ontvangen")
                state.savePlaylist(playlist)
                onDone(true, null)
            } catch (e: SyncAuthException) {
                // Koppeling ongeldig: opnieuw koppelen.
                state.clearPairing()
                // Re-pairing starts its own thread and calls onDone itself. pairAndAdopt does not
                // retry, so a rejected code ends with one failure callback instead of a loop.
                pairAndAdopt(server, code, onDone)
            } catch (e: Exception) {
                onDone(false, e.message ?: "Playlist overnemen mislukt")
            }
        }.start()
    }

    /**
     * Request helper for the device-sync endpoints, with an 8 s connect and 15 s read timeout.
     * Only POST writes the body; for GET the body argument is ignored. 401 and 403 become
     * SyncAuthException so callers can tell an invalid pairing from other failures; any other
     * non-2xx status becomes IllegalStateException. A 2xx body that is not a JSON object makes the
     * JSONObject constructor throw.
     */
    private fun openJson(server: String, path: String, method: String,
                         body: JSONObject, headers: Map<String, String>?): JSONObject {
        val conn = (URL(server.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 15000
            requestMethod = method
            headers?.forEach { (k, v) -> setRequestProperty(k, v) }
            if (method == "POST") { doOutput = true; setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) } }
        }
        // Reading responseCode sends the request if it has not gone out yet and blocks until the
        // status line arrives.
        if (conn.responseCode == 401 || conn.responseCode == 403) throw SyncAuthException(conn.responseCode)
        if (conn.responseCode !in 200..299) throw IllegalStateException("Sync HTTP ${conn.responseCode}")
        return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
    }

    /** Stuur de offline wijzigingswachtrij door naar de server. */
    fun uploadPending(server: String, code: String, onDone: (Boolean, String?) -> Unit) {
        // The queue is read on the calling thread before the worker starts, and the ids cleared
        // later come only from this snapshot.
        val changes = state.offlineChanges()
        // An empty queue reports success synchronously on the caller's thread without contacting
        // the server.
        if (changes.length() == 0) return onDone(true, null)
        Thread {
            try {
                val req = JSONObject().put("changes", changes)
                val resp = openJson(server, "/api/sync/changes", "POST", req, pairingHeaders())
                // When accepted is missing or zero nothing is removed from the queue. When it is
                // above zero, the ids of every entry in the sent batch are passed to clearChanges.
                if (resp.optInt("accepted", 0) > 0) {
                    val ids = mutableSetOf<String>()
                    for (i in 0 until changes.length()) changes.optJSONObject(i)?.optString("id")?.let { ids.add(it) }
                    state.clearChanges(ids)
                }
                onDone(true, null)
            } catch (e: SyncAuthException) {
                // Koppeling verlopen: opnieuw koppelen.
                state.clearPairing()
                // The result is always a failure here, because the queued changes were not sent.
                // Re-pairing that succeeded gives msg null, so the caller sees "Koppeling
                // verlopen, opnieuw gekoppeld"; a failed re-pair passes its own message through.
                pairAndAdopt(server, code) { ok, msg -> onDone(false, msg ?: "Koppeling verlopen, opnieuw gekoppeld") }
            } catch (e: Exception) {
                onDone(false, e.message ?: "Sync upload mislukt")
            }
        }.start()
    }

    /** Haalt de snapshot van de server op en past wijzigingen en profielen lokaal toe. */
    fun pullSnapshot(server: String, onDone: (Boolean, String?) -> Unit) {
        // Without a pairing this fails synchronously with no request.
        if (!state.hasPairing()) return onDone(false, "Nog niet gekoppeld")
        Thread {
            try {
                val snap = openJson(server, "/api/sync/snapshot", "GET", JSONObject(), pairingHeaders())
                // Changes are applied before profiles. Missing arrays become empty arrays, so both
                // LocalState calls still run.
                state.applyRemoteChanges(snap.optJSONArray("changes") ?: JSONArray())
                // Device sync merges remote profiles; the account snapshot below replaces them
                // instead.
                state.mergeRemoteProfiles(snap.optJSONArray("profiles") ?: JSONArray())
                onDone(true, null)
            } catch (e: SyncAuthException) {
                // No re-pair is attempted because this method has no pairing code. After
                // clearPairing, hasPairing turns false and the next pull fails early until pairing
                // is done again.
                state.clearPairing(); onDone(false, "Koppeling verlopen")
            } catch (e: Exception) {
                onDone(false, e.message ?: "Snapshot ophalen mislukt")
            }
        } .start()
    }

    // ---- Account-sync (e-mail + wachtwoord, Authorization: Bearer) -----

    private fun accountHeaders(): Map<String, String> =
        mapOf("Authorization" to "Bearer " + (state.accountToken() ?: ""))

    /**
     * Same connection setup as openJson, but on a non-2xx status it reads the error body and
     * throws IllegalStateException carrying the server's "error" text. For example, a 401 with
     * {"error":"x"} gives "x", and a 500 with a non-JSON body gives "Serverfout (500)". Auth
     * failures get no distinct exception type.
     */
    private fun accountJson(server: String, path: String, method: String,
                            body: JSONObject, headers: Map<String, String>?): JSONObject {
        val conn = (URL(server.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 15000
            requestMethod = method
            headers?.forEach { (k, v) -> setRequestProperty(k, v) }
            if (method == "POST") { doOutput = true; setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) } }
        }
        // errorStream can be null when the error response has no body, in which case the text
        // falls back to "{}".
        val text = (if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: "{}"
        // Unparseable text becomes an empty object, so a non-JSON success body is returned as {}.
        val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
        if (conn.responseCode !in 200..299) {
            val msg = json.optString("error").ifBlank { "Serverfout (${conn.responseCode})" }
            throw IllegalStateException(msg)
        }
        return json
    }

    /**
     * On success, stores the session under the email from the response's account object, or under
     * the typed email when that object is absent.
     */
    fun registerAccount(server: String, email: String, password: String, onDone: (Boolean, String?) -> Unit) {
        Thread {
            try {
                // No headers: registration happens before any bearer token exists.
                val resp = accountJson(server, "/api/account/register", "POST",
                    JSONObject().put("email", email).put("password", password), null)
                val token = resp.optString("token")
                // A response without a token saves nothing and reports failure.
                if (token.isBlank()) throw IllegalStateException("Geen sessie ontvangen")
                state.saveAccountSession(resp.optJSONObject("account")?.optString("email") ?: email, token)
                onDone(true, null)
            } catch (e: Exception) { onDone(false, e.message ?: "Registreren mislukt") }
        }.start()
    }

    /**
     * Same flow as registerAccount against the login endpoint, with its own failure text.
     */
    fun loginAccount(server: String, email: String, password: String, onDone: (Boolean, String?) -> Unit) {
        Thread {
            try {
                val resp = accountJson(server, "/api/account/login", "POST",
                    JSONObject().put("email", email).put("password", password), null)
                val token = resp.optString("token")
                if (token.isBlank()) throw IllegalStateException("Geen sessie ontvangen")
                state.saveAccountSession(resp.optJSONObject("account")?.optString("email") ?: email, token)
                onDone(true, null)
            } catch (e: Exception) { onDone(false, e.message ?: "Inloggen mislukt") }
        }.start()
    }

    /**
     * The local session is cleared first and synchronously, so the app is logged out even when
     * offline. The server logout is fire-and-forget.
     */
    fun logoutAccount(server: String) {
        val token = state.accountToken()
        state.clearAccountSession()
        // With no stored token there is nothing to revoke on the server, so no request is made.
        if (token.isNullOrBlank()) return
        Thread {
            // The captured token is used explicitly because accountHeaders would now read the
            // already-cleared session.
            try { accountJson(server, "/api/account/logout", "POST", JSONObject(), mapOf("Authorization" to "Bearer $token")) }
            catch (e: Exception) { /* token lokaal al gewist */ }
        }.start()
    }

    /**
     * Stuur lokale, nog niet gesyncte wijzigingen door naar de account-server;
     * na acceptatie worden ze uit de wachtrij verwijderd.
     */
    fun uploadAccountChanges(server: String, onDone: (Boolean, String?) -> Unit) {
        // Reads the same offline queue as uploadPending, so whichever path uploads first clears
        // the entries.
        val changes = state.offlineChanges()
        if (changes.length() == 0) return onDone(true, null)
        Thread {
            try {
                val resp = accountJson(server, "/api/account/sync/changes", "POST",
                    JSONObject().put("changes", changes), accountHeaders())
                // Same clearing rule as the device upload: any positive accepted count clears the
                // ids of the whole sent batch.
                if (resp.optInt("accepted", 0) > 0) {
                    val ids = mutableSetOf<String>()
                    for (i in 0 until changes.length()) changes.optJSONObject(i)?.optString("id")?.let { ids.add(it) }
                    state.clearChanges(ids)
                }
                onDone(true, null)
            } catch (e: Exception) { onDone(false, e.message ?: "Sync upload mislukt") }
        }.start()
    }

    /**
     * Haal wijzigingen en profielen uit de account-cloud; de lokale profielen
     * worden door die van de server vervangen.
     */
    fun pullAccountSnapshot(server: String, onDone: (Boolean, String?) -> Unit) {
        Thread {
            try {
                // GET request, so the empty body object is not sent.
                val snap = accountJson(server, "/api/account/sync/snapshot", "GET", JSONObject(), accountHeaders())
                state.applyRemoteChanges(snap.optJSONArray("changes") ?: JSONArray())
                // Unlike pullSnapshot, local profiles are replaced wholesale by the server's list.
                state.replaceRemoteProfiles(snap.optJSONArray("profiles") ?: JSONArray())
                onDone(true, null)
            } catch (e: Exception) { onDone(false, e.message ?: "Snapshot ophalen mislukt") }
        }.start()
    }

    /** Playlist overnemen (Xtream/M3U-provider) vanuit de account-cloud. */
    fun pullAccountPlaylist(server: String, onDone: (Boolean, String?) -> Unit) {
        Thread {
            try {
                // A response without a playlist object fails with a message instead of leaving the
                // local playlist empty.
                val resp = accountJson(server, "/api/account/playlist/full", "GET", JSONObject(), accountHeaders())
                val playlist = resp.optJSONObject("playlist")
                    ?: throw IllegalStateException("Geen playlist gekoppeld aan dit account")
                // Same url requirement as pairAndAdopt, checked before savePlaylist.
                if (playlist.optString("url").isBlank()) throw IllegalStateException("Playlist zonder adres")
                state.savePlaylist(playlist)
                onDone(true, null)
            } catch (e: Exception) { onDone(false, e.message ?: "Playlist overnemen mislukt") }
        }.start()
    }

    /**
     * Stuur de lokale playlist-instellingen door naar de account-cloud
     * (koppel playlist aan dit account). Vereist een lokale playlist.
     */
    fun pushAccountPlaylist(server: String, onDone: (Boolean, String?) -> Unit) {
        // Without a local playlist this fails synchronously; otherwise the stored playlist object
        // is posted unchanged as the request body.
        val playlist = state.playlist() ?: return onDone(false, "Geen lokale playlist ingesteld")
        Thread {
            try {
                accountJson(server, "/api/account/playlist", "POST", playlist, accountHeaders())
                onDone(true, null)
            } catch (e: Exception) { onDone(false, e.message ?: "Playlist koppelen mislukt") }
        }.start()
    }

    // ---- Catalogus verversen -----------------

    fun refresh(onProgress: ((String) -> Unit)? = null, onDone: (Boolean, String?) -> Unit) {
        // Dispatches on the playlist kind: "m3u" goes to refreshM3u, "xtream" continues here, and
        // anything else fails synchronously.
        val cfg = state.playlist() ?: return onDone(false, "Geen lokale playlist ingesteld")
        val kind = cfg.optString("kind")
        if (kind == "m3u") return refreshM3u(cfg, onProgress, onDone)
        if (kind != "xtream") return onDone(false, "Onbekend playlisttype")
        // Volledige cache-vervanging in één transactie; bij storing wordt deze teruggedraaid.
        Thread {
            // Tracks whether a replace transaction is open, so a failure before
            // beginCatalogReplace or after the commit never triggers a rollback.
            var open = false
            try {
                // Credentials are URL-encoded as query parameters; for example username "a b"
                // becomes "username=a+b", because URLEncoder encodes spaces as plus signs.
                val base = cfg.optString("url").trimEnd('/') + "/player_api.php?username=" +
                    URLEncoder.encode(cfg.optString("username"), "UTF-8") +
                    "&password=" + URLEncoder.encode(cfg.optString("password"), "UTF-8")
                // Opened only after the base URL is built, and open is set on the same line so the
                // catch knows a rollback is owed.
                state.beginCatalogReplace(); open = true
                onProgress?.invoke("Live kanalen ophalen…")
                // categoryMap swallows its own errors, so a failed category request only leaves
                // names as "Overig". A failing stream request throws and rolls back the whole
                // refresh.
                val liveCats = categoryMap("$base&action=get_live_categories")
                // Live, movie and series items go in as three separate batches inside the one open
                // replace.
                state.insertCatalogBatch(buildLive(getJson("$base&action=get_live_streams"), cfg, liveCats))
                onProgress?.invoke("Films ophalen…")
                val vodCats = categoryMap("$base&action=get_vod_categories")
                state.insertCatalogBatch(buildVod(getJson("$base&action=get_vod_streams"), cfg, vodCats))
                onProgress?.invoke("Series ophalen…")
                val serCats = categoryMap("$base&action=get_series_categories")
                state.insertCatalogBatch(buildSeries(getJson("$base&action=get_series"), serCats))
                // Commits only after all three kinds are inserted. Clearing open right away keeps
                // a later exception from rolling back a committed catalog.
                state.commitCatalogReplace(); open = false
                state.markCatalogSynced()
                // The recorded full-catalog count is taken after the commit, so it reflects the
                // new catalog.
                state.setLastFullCatalogCount(state.catalogCount())
                LocalLog.add("info", "provider", "Catalogus ververst: ${state.catalogCount()} titels")
                onDone(true, null)
            } catch (e: Exception) {
                // Rolls back only when the transaction is still open, then logs a warning and
                // reports failure.
                if (open) state.rollbackCatalogReplace()
                LocalLog.add("warn", "provider", "Verversen mislukt: ${e.message}")
                onDone(false, e.message ?: "Provider refresh mislukt")
            }
        }.start()
    }

    /**
     * Builds a category_id to category_name map. Entries without an object or with a blank id are
     * skipped, and a repeated id keeps the later name. Any network or parse error returns what was
     * collected so far, possibly nothing, instead of throwing.
     */
    private fun categoryMap(url: String): Map<String, String> {
        val map = HashMap<String, String>()
        try {
            val arr = getJson(url)
            for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("category_id"); if (!id.isNullOrBlank()) map[id] = o.optString("category_name") }
        } catch (e: Exception) { }
        return map
    }

    /** M3U-verversing: parseert de playlist tot catalogusitems. Bij een fout
     * wordt de vervanging van de catalogus teruggedraaid. */
    private fun refreshM3u(cfg: JSONObject, onProgress: ((String) -> Unit)?, onDone: (Boolean, String?) -> Unit) {
        // Downloads the whole playlist into memory, then pairs each #EXTINF line with the next
        // non-empty line that is not a comment. Other lines starting with "#" are ignored. The
        // catalog is only touched after parsing finishes.
        Thread {
            var open = false
            try {
                onProgress?.invoke("Playlist ophalen…")
                // Uses longer timeouts than the sync helpers (10 s connect, 30 s read), since a
                // playlist can be large.
                val conn = (URL(cfg.optString("url")).openConnection() as HttpURLConnection)
                    .apply { connectTimeout = 10000; readTimeout = 30000 }
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                val arr = JSONArray()
                var pending: JSONObject? = null
                var i = 0
                // Splits on LF or CRLF line endings.
                for (raw in Regex("\r?\n").split(text)) {
                    val line = raw.trim()
                    when {
                        line.startsWith("#EXTINF:") -> {
                            val o = JSONObject()
                            // The title is everything after the first comma. For example,
                            // #EXTINF:-1 tvg-logo="a" group-title="Films",Up (2009) gives the
                            // title "Up (2009)" and the group "Films"; a line without a comma gets
                            // "Onbekend".
                            o.put("title", if (line.indexOf(',') >= 0) line.substring(line.indexOf(',') + 1).trim() else "Onbekend")
                            // Attribute names match case-insensitively; a missing attribute gives
                            // an empty string.
                            o.put("group", Regex("""group-title="([^"]*)"""", RegexOption.IGNORE_CASE).find(line)?.groupValues?.getOrNull(1).orEmpty())
                            o.put("poster", Regex("""tvg-logo="([^"]*)"""", RegexOption.IGNORE_CASE).find(line)?.groupValues?.getOrNull(1).orEmpty())
                            pending = o
                        }
                        // A URL line with no pending #EXTINF is skipped through continue on the
                        // outer loop.
                        line.isNotEmpty() && !line.startsWith("#") -> { val p = pending ?: continue
                            val gr = p.optString("group").lowercase(); val ln = line.lowercase()
                            // Checks run in order, so series wins. For example, ".../movie/5.mkv"
                            // in group "Series NL" is typed series because the group contains
                            // "serie". Direct .mp4, .mkv or .avi links, with an optional query
                            // string, count as movies.
                            val type = when {
                                ln.contains("/series/") || gr.contains("serie") -> "series"
                                ln.contains("/movie/") || gr.contains("film") || Regex(""".*\.(mp4|mkv|avi)(\?.*)?$""").matches(ln) -> "movie"
                                else -> "live"
                            }
                            val (cleanTitle, yearFromTitle) = Genres.splitYear(p.optString("title"))
                            // Ids come from the count of emitted items, so "m3u:3" is the fourth
                            // entry with a URL; reordering the playlist changes the ids.
                            val item = JSONObject()
                                .put("id", "m3u:" + i).put("type", type).put("title", cleanTitle).put("year", yearFromTitle)
                                .put("poster", p.optString("poster")).put("streamUrl", line)
                                .put("category", Genres.tidyCategory(p.optString("group")))
                                .put("genres", Genres.extract(p.optString("group")))
                                .put("kids", Genres.isKidsText(p.optString("group")))
                                .put("adult", Genres.isAdult(p.optString("group")))
                            // Clearing pending makes each #EXTINF apply to one URL only.
                            arr.put(item); i++; pending = null
                        }
                    }
                }
                // The replace opens only after a complete parse, so download or parse errors leave
                // the current catalog untouched.
                state.beginCatalogReplace(); open = true
                state.insertCatalogBatch(arr)
                state.commitCatalogReplace(); open = false
                // Same post-commit steps as the other refresh path, with the count taken after the
                // commit.
                state.markCatalogSynced(); state.setLastFullCatalogCount(state.catalogCount()); onDone(true, null)
            } catch (e: Exception) { if (open) state.rollbackCatalogReplace(); onDone(false, e.message ?: "M3U refresh mislukt") }
        }.start()
    }

    /**
     * GET helper for provider calls that return an array. Non-2xx statuses throw; the finally
     * block disconnects on both success and failure.
     */
    private fun getJson(url: String): JSONArray {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 30000; requestMethod = "GET"
        }
        return try {
            if (conn.responseCode !in 200..299)
                throw IllegalStateException("Provider HTTP ${conn.responseCode}")
            JSONArray(conn.inputStream.bufferedReader().use { it.readText() })
        } finally { conn.disconnect() }
    }

    private fun buildLive(items: JSONArray, cfg: JSONObject, categories: Map<String, String>): JSONArray {
        val out = JSONArray()
        for (i in 0 until items.length()) {
            val o = items.optJSONObject(i) ?: continue
            val streamId = o.optString("stream_id").takeIf { it.isNotBlank() } ?: continue
            val catName = categories[o.optString("category_id")] ?: "Overig"
            out.put(JSONObject()
                .put("id", "live:$streamId").put("type", "live")
                .put("title", o.optString("name"))
                .put("streamUrl", cfg.optString("url").trimEnd('/') +
                    "/live/${cfg.optString("username")}/${cfg.optString("password")}/$streamId.ts")
                .put("poster", o.optString("stream_icon"))
                .put("category", Genres.tidyCategory(catName))
                .put("genres", Genres.extract(catName))
                .put("kids", Genres.isKidsText(catName))
                .put("adult", Genres.isAdult(catName)))
        }
        return out
    }

    /**
     * Same skipping and category rules as buildLive. The file extension comes from
     * container_extension, and an empty one leaves the URL ending in a dot.
     */
    private fun buildVod(items: JSONArray, cfg: JSONObject, categories: Map<String, String>): JSONArray {
        val out = JSONArray()
        for (i in 0 until items.length()) {
            val o = items.optJSONObject(i) ?: continue
            val streamId = o.optString("stream_id").takeIf { it.isNotBlank() } ?: continue
            val ext = o.optString("container_extension", "")
            val catName = categories[o.optString("category_id")] ?: "Overig"
            // Titel opschonen + jaar gebruiken als fallback
            val (cleanTitle, yearFromTitle) = Genres.splitYear(o.optString("name"))
            // A numeric year field wins; otherwise the year parsed out of the title by splitYear
            // is used.
            val yearField = o.optString("year").toIntOrNull() ?: yearFromTitle
            out.put(JSONObject()
                .put("id", "movie:$streamId").put("type", "movie")
                .put("title", cleanTitle).put("year", yearField)
                .put("streamUrl", cfg.optString("url").trimEnd('/') +
                    "/movie/${cfg.optString("username")}/${cfg.optString("password")}/$streamId.$ext")
                .put("poster", o.optString("stream_icon"))
                .put("category", Genres.tidyCategory(catName))
                .put("genres", Genres.extract(catName))
                .put("kids", Genres.isKidsText(catName))
                .put("adult", Genres.isAdult(catName))
                .put("rating", o.optDouble("rating", 0.0).let { if (it.isNaN()) 0.0 else it })
                .put("duration", ((o.optDouble("episode_run_time", 0.0) * 60).toInt())
                    .let { if (it > 0) it else 5400 }))
        }
        return out
    }

    /** Haal de aflevering-lijst voor één serie op en bewaar die lokaal. */
    fun refreshSeries(seriesId: String, onDone: (Boolean, String?, JSONArray?) -> Unit) {
        // Only "xtream" playlists support series details; other cases fail synchronously with a
        // null episode list.
        val cfg = state.playlist() ?: return onDone(false, "Geen lokale playlist ingesteld", null)
        if (cfg.optString("kind") != "xtream")
            return onDone(false, "Series-details zijn voor Xtream beschikbaar", null)
        Thread {
            try {
                val base = cfg.optString("url").trimEnd('/')
                val info = getJsonObject("$base/player_api.php?username=" +
                    URLEncoder.encode(cfg.optString("username"), "UTF-8") +
                    "&password=" + URLEncoder.encode(cfg.optString("password"), "UTF-8") +
                    "&action=get_series_info&series_id=" +
                    URLEncoder.encode(seriesId, "UTF-8"))
                val episodes = JSONArray()
                val seasons = info.optJSONObject("episodes") ?: JSONObject()
                // Each key of the episodes object is a season; a key that is not a number is
                // stored as season 0.
                for (seasonKey in seasons.keys()) {
                    val eps = seasons.optJSONArray(seasonKey) ?: continue
                    for (i in 0 until eps.length()) {
                        val ep = eps.optJSONObject(i) ?: continue
                        // Uses id, or episode_id when id is absent; episodes with neither are
                        // skipped.
                        val epId = ep.optString("id", ep.optString("episode_id"))
                            .takeIf { it.isNotBlank() } ?: continue
                        val ext = ep.optString("container_extension", "")
                        episodes.put(JSONObject()
                            .put("id", "episode:$seriesId:$epId")
                            .put("type", "episode")
                            .put("seriesId", seriesId)
                            .put("season", seasonKey.toIntOrNull() ?: 0)
                            .put("episode", ep.optInt("episode_num", i + 1))
                            .put("title", ep.optString("title", "Aflevering ${i + 1}"))
                            .put("streamUrl", "$base/series/${cfg.optString("username")}/" +
                                "${cfg.optString("password")}/$epId.$ext")
                            .put("poster", ep.optString("info", "")
                                .takeIf { it.startsWith("http") }.orEmpty())
                            .put("duration", ep.optDouble("duration_secs", 0.0).toInt()
                                .let { if (it > 0) it else 2700 }))
                    }
                }
                // Episodes are saved for this series before the same array is handed to the
                // callback.
                state.replaceSeriesEpisodes(seriesId, episodes)
                onDone(true, null, episodes)
            } catch (e: Exception) {
                onDone(false, e.message ?: "Series-details ophalen mislukt", null)
            }
        }.start()
    }

    /**
     * Object counterpart of getJson, with the same timeouts, status check and disconnect.
     */
    private fun getJsonObject(url: String): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 30000; requestMethod = "GET"
        }
        return try {
            if (conn.responseCode !in 200..299)
                throw IllegalStateException("Provider HTTP ${conn.responseCode}")
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally { conn.disconnect() }
    }

    // ---- Film-genres verrijken (genre, jaar, rating per film) -----

    @Volatile private var enrichRunning = false
    /**
     * The counters are reset by startEnrich on the caller's thread before the worker starts, and
     * only the worker increments them afterwards; volatile lets enrichStatus read progress without
     * locks.
     */
    @Volatile private var enrichDone = 0
    @Volatile private var enrichTotal = 0
    @Volatile private var enrichFound = 0
    @Volatile private var enrichStop = false

    /**
     * possible is true only for an "xtream" playlist, and pending is queried from state on every
     * call, so it drops as movies get genres.
     */
    fun enrichStatus(): JSONObject {
        return JSONObject()
            .put("possible", state.playlist()?.optString("kind") == "xtream")
            .put("running", enrichRunning)
            .put("done", enrichDone).put("total", enrichTotal).put("found", enrichFound)
            .put("pending", state.moviesWithoutGenre().size)
    }

    /**
     * The worker checks this flag before each movie, so the request in flight finishes first.
     * Setting it while idle has no effect, since startEnrich clears it.
     */
    fun stopEnrich() { enrichStop = true }

    /** Haalt voor elke film zonder genre de VOD-info op en slaat genre, jaar en
     *  rating op. Geeft een foutmelding terug, of null. */
    fun startEnrich(): String? {
        // A second start while one is running returns null with no error and starts no second
        // worker.
        if (enrichRunning) return null
        val cfg = state.playlist() ?: return "Geen lokale playlist ingesteld"
        if (cfg.optString("kind") != "xtream") return "Alleen beschikbaar voor Xtream-providers"
        val pending = state.moviesWithoutGenre()
        // With no movies lacking a genre, nothing starts and null means no error.
        if (pending.isEmpty()) return null
        // Flags are set before the thread starts, so an enrichStatus call made immediately
        // afterwards already reports running.
        enrichRunning = true; enrichStop = false; enrichDone = 0
        enrichTotal = pending.size; enrichFound = 0
        LocalLog.add("info", "genres", "Genres ophalen gestart voor ${pending.size} films")
        Thread {
            try {
                val base = cfg.optString("url").trimEnd('/') + "/player_api.php?username=" +
                    URLEncoder.encode(cfg.optString("username"), "UTF-8") +
                    "&password=" + URLEncoder.encode(cfg.optString("password"), "UTF-8")
                // Walks the list taken at start; movies that lose their genre later are not picked
                // up until the next run.
                for (storageId in pending) {
                    if (enrichStop) break
                    // For example, storage id "movie:123" gives vod_id "123".
                    val rawId = storageId.removePrefix("movie:")
                    try {
                        // A failure for one movie is swallowed and still counted in enrichDone;
                        // enrichFound counts only movies whose genre text yielded tags.
                        val info = getJsonObject("$base&action=get_vod_info&vod_id=" +
                            URLEncoder.encode(rawId, "UTF-8")).optJSONObject("info")
                        val genre = info?.optString("genre").orEmpty()
                        val tags = Genres.extract(genre)
                        if (tags.length() > 0) enrichFound++
                        val year = info?.optString("releasedate", "")
                            ?.take(4)?.toIntOrNull() ?: 0
                        val rating = info?.optDouble("rating", 0.0)
                            ?.let { if (it.isNaN()) 0.0 else it } ?: 0.0
                        // Called even when no tags were found, so year and rating are still
                        // stored.
                        state.updateMovieGenre(storageId, tags, year, rating)
                    } catch (e: Exception) {
                        /* overslaan */
                    }
                    enrichDone++
                }
                LocalLog.add("info", "genres", "Genres ophalen klaar: $enrichDone/$enrichTotal verwerkt, $enrichFound gevonden")
            } finally {
                // Resets running even if something outside the per-movie try throws, so a later
                // start is not blocked.
                enrichRunning = false
            }
        }.start()
        return null
    }

    /**
     * data is null when the fetch failed; at is the store time in milliseconds.
     */
    private data class EpgEntry(val data: JSONObject?, val at: Long)

    /**
     * Runs on the caller's thread and does network I/O for uncached ids, so it must not be called
     * on Android's main thread. Only the first 20 ids are handled, and a non-"xtream" playlist
     * returns an empty object.
     */
    fun fetchEpg(ids: List<String>): JSONObject {
        val out = JSONObject()
        val cfg = state.playlist() ?: return out
        if (cfg.optString("kind") != "xtream") return out
        val base = cfg.optString("url").trimEnd('/')
        val user = URLEncoder.encode(cfg.optString("username"), "UTF-8")
        val pass = URLEncoder.encode(cfg.optString("password"), "UTF-8")
        for (sid in ids.take(20)) {
            val streamId = sid.removePrefix("live:")
            val cached = epgCache[streamId]
            // Successful entries expire after EPG_TTL_MS, failed ones after EPG_EMPTY_TTL_MS. For
            // example, a failed fetch keeps that channel out of the result without any request for
            // the next 30 minutes.
            val ttl = if (cached?.data != null) EPG_TTL_MS else EPG_EMPTY_TTL_MS
            val data = if (cached != null && System.currentTimeMillis() - cached.at < ttl) {
                cached.data
            } else {
                val fresh = try {
                    val listings = getJsonObject(
                        "$base/player_api.php?username=$user&password=$pass&action=get_short_epg&stream_id=" +
                        URLEncoder.encode(streamId, "UTF-8") + "&limit=2").optJSONArray("epg_listings") ?: JSONArray()
                    JSONObject().apply {
                        // Both keys are always present; a missing listing is stored as JSON null.
                        put("now", epgItem(listings.optJSONObject(0)) ?: JSONObject.NULL)
                        put("next", epgItem(listings.optJSONObject(1)) ?: JSONObject.NULL)
                    }
                } catch (e: Exception) { null }
                // Failures are cached too, with null data, so they pick up the longer TTL.
                epgCache[streamId] = EpgEntry(fresh, System.currentTimeMillis())
                fresh
            }
            // Output keys are the original ids including their prefix; channels with no data are
            // left out.
            if (data != null) out.put(sid, data)
        }
        return out
    }

    /**
     * Converts second timestamps to milliseconds; for example "1000" becomes 1000000. A missing or
     * non-numeric value becomes JSON null.
     */
    private fun epgItem(e: JSONObject?): JSONObject? {
        if (e == null) return null
        return JSONObject().apply {
            put("title", decodeEpgText(e.optString("title")))
            put("start", e.optString("start_timestamp").toLongOrNull()?.times(1000) ?: JSONObject.NULL)
            put("end", e.optString("stop_timestamp").toLongOrNull()?.times(1000) ?: JSONObject.NULL)
        }
    }

    /** EPG-titels kunnen base64 zijn; decodeer alleen als het zinvolle tekst oplevert, anders ruwe waarde. */
    private fun decodeEpgText(raw: String?): String {
        // Tries base64, then strict UTF-8 decoding. newDecoder reports malformed input as an
        // exception, so invalid base64 or invalid UTF-8 falls back to the raw text.
        val r = (raw ?: "").trim()
        if (r.isEmpty()) return ""
        return try {
            val bytes = Base64.decode(r, Base64.DEFAULT)
            val dec = Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString()
            // Drops control characters other than newline, tab and carriage return.
            val cleaned = buildString { for (c in dec) if (c >= ' ' || c == '\n' || c == '\t' || c == '\r') append(c) }
            // Keeps the decoded text only if more than 85% of its characters survive. For example,
            // 18 of 20 kept passes the 17 threshold, while 17 of 20 returns the raw value. An
            // empty decode also returns raw, because 0 is not above 0.
            if (cleaned.length > dec.length * 0.85) cleaned.trim() else r
        } catch (e: Exception) { r }
    }

    /**
     * The provider genre, when present, drives the category, with the category name as the
     * fallback. Kids detection checks both texts, while adult detection checks only the category
     * name.
     */
    private fun buildSeries(items: JSONArray, categories: Map<String, String>): JSONArray {
        val out = JSONArray()
        for (i in 0 until items.length()) {
            val o = items.optJSONObject(i) ?: continue
            val seriesId = o.optString("series_id").takeIf { it.isNotBlank() } ?: continue
            val catName = categories[o.optString("category_id")] ?: "Overig"
            val providerGenre = o.optString("genre")
            val categoryForStrip = providerGenre.ifBlank { catName }
            // Reads releaseDate, falling back to release_date when that key is absent; the first
            // four characters become the year, or 0.
            val rawReleaseDate = o.optString("releaseDate", o.optString("release_date"))
            out.put(JSONObject()
                .put("id", "series:$seriesId").put("type", "series")
                .put("title", o.optString("name"))
                .put("seriesId", seriesId)
                .put("poster", o.optString("cover"))
                .put("category", Genres.tidyCategory(categoryForStrip))
                .put("genres", Genres.extract(providerGenre, catName))
                .put("kids", Genres.isKidsText("$providerGenre $catName"))
                .put("adult", Genres.isAdult(catName))
                .put("year", rawReleaseDate.take(4).toIntOrNull() ?: 0)
                .put("rating", o.optDouble("rating", 0.0).let { if (it.isNaN()) 0.0 else it })
                .put("synopsis", o.optString("plot")))
        }
        return out
    }

    companion object {
        /**
         * Cache lifetime for EPG entries that hold data: 5 minutes.
         */
        private const val EPG_TTL_MS = 5 * 60 * 1000L
        /**
         * Cache lifetime for failed EPG fetches: 30 minutes.
         */
        private const val EPG_EMPTY_TTL_MS = 30 * 60 * 1000L
        /**
         * Header names that carry the device id and pairing token for pairingHeaders and
         * pairAndAdopt.
         */
        private const val HEADER_DEVICE = "X-TelroVik-Device"
        private const val HEADER_PAIRING = "X-TelroVik-Pairing"
    }
}
