/*
 * Serves a local web app and its JSON API by turning each method-and-path pair into a
 * ServerResponse, backed by LocalState for stored data, ProviderClient for playlist refresh,
 * enrichment and EPG, and AssetManager for static files. handle is the only entry point: it walks
 * an ordered chain of route checks, pulls profile and content ids out of the path with anchored
 * regexes, and hands off to private builders. Those builders read catalog pages, profiles, watch
 * progress and favorites from state and assemble JSON replies. Playlist connect and refresh block
 * the calling thread on a latch until the provider callback fires or 120 seconds pass. Any
 * exception escaping a route becomes a 500 JSON error.
 */
package nl.telrovik.tv

import android.content.res.AssetManager
import org.json.JSONArray
import org.json.JSONObject

/** Verzorgt alle request/response-logica. */
class LocalApi(
    private val state: LocalState,
    private val providerClient: ProviderClient,
    private val assets: AssetManager,
) {
    /**
     * Branches are tested top to bottom and the first match wins. A known path with the wrong
     * method falls through to notFound. For example, DELETE /api/settings matches no branch and
     * gets notFound, not a method error. The try around the whole chain means a builder may throw
     * freely and the client still receives JSON.
     */
    fun handle(method: String, path: String, query: Map<String, String>, body: String): ServerResponse {
        try {
            when {
                // Both the root path and /index.html serve the same app.html asset.
                method == "GET" && (path == "/" || path == "/index.html") -> return serveAsset("app.html")
                method == "GET" && path == "/spatial-nav.js" -> return serveAsset("spatial-nav.js")
                method == "GET" && path == "/manifest.json" -> return serveAsset("manifest.json")
                method == "GET" && path == "/icon.svg" -> return serveAsset("icon.svg")

                // Basis
                method == "GET" && path == "/api/status" -> return json(200, status())
                // GET returns whatever state holds for settings. POST below answers with the same
                // call, so the client sees the stored result rather than its own input.
                method == "GET" && path == "/api/settings" -> return json(200, state.settings())
                method == "POST" && path == "/api/settings" -> {
                    // bodyJson turns unparsable input into an empty object, so saveSettings is
                    // still called, with {}.
                    state.saveSettings(bodyJson(body)); return json(200, state.settings())
                }

                // Playlist
                method == "GET" && path == "/api/playlist" -> return json(200, playlistStatus())
                // Connecting and refreshing both wait synchronously for the provider refresh, so
                // these requests can take up to two minutes.
                method == "POST" && path == "/api/playlist" -> return handleConnectPlaylist(body)
                method == "POST" && path == "/api/playlist/refresh" -> return handleRefreshPlaylist()
                method == "DELETE" && path == "/api/playlist" -> {
                    // Disconnecting stores a playlist with a blank kind rather than deleting it.
                    // playlistStatus treats a blank kind as not configured.
                    state.savePlaylist(JSONObject().put("kind", ""))
                    return json(200, JSONObject().put("ok", true))
                }

                // Profielen + discover-keuzehulp
                method == "GET" && path == "/api/profiles" -> return json(200, state.profiles())
                method == "POST" && path == "/api/profiles" -> return handleAddProfile(body)
                method == "POST" && path == "/api/discover" -> return handleDiscover(body)
                // profileIdMatch only accepts exactly one segment after /api/profiles/, so
                // /api/profiles/p1/home skips this branch and reaches homeMatch. The second call
                // repeats the same match and yields the same id.
                profileIdMatch(path) != null && method == "PATCH" -> return handleUpdateProfile(profileIdMatch(path)!!, body)
                profileIdMatch(path) != null && method == "DELETE" -> return handleRemoveProfile(profileIdMatch(path)!!)

                // Profiel-bewuste routes
                homeMatch(path) != null && method == "GET" -> return json(200, home(homeMatch(path)!!))
                // A missing q becomes an empty string, which search answers with empty lists.
                searchMatch(path) != null && method == "GET" ->
                    return json(200, search(searchMatch(path)!!, query["q"].orEmpty()))
                catalogMatch(path) != null && method == "GET" ->
                    return json(200, catalog(catalogMatch(path)!!, query))
                // The content id is captured with .+, so it may contain slashes. It is URL-decoded
                // later in contentDetail.
                contentMatch(path) != null && method == "GET" -> {
                    val (profileId, id) = contentMatch(path)!!
                    return contentDetail(profileId, id)
                }
                playMatch(path) != null && method == "GET" -> {
                    val (profileId, id) = playMatch(path)!!
                    return playInfo(profileId, id, query)
                }
                watchMatch(path) != null && method == "POST" -> return handleWatch(watchMatch(path)!!, body)
                favoritesMatch(path) != null && method == "POST" -> return handleFavorite(favoritesMatch(path)!!, body)

                // AI-indexering
                method == "GET" && path == "/api/enrich/status" -> return json(200, enrichStatus())
                // startEnrich reports failure as a message string and success as null. A message
                // becomes a 400 with that text.
                method == "POST" && path == "/api/enrich/start" -> {
                    val err = providerClient.startEnrich()
                    return if (err != null) json(400, JSONObject().put("error", err))
                    else json(200, JSONObject().put("ok", true))
                }
                method == "POST" && path == "/api/enrich/stop" -> {
                    providerClient.stopEnrich(); return json(200, JSONObject().put("ok", true))
                }

                // Conversie — alleen beschikbaar via een server
                method == "GET" && path == "/api/media/status" -> return json(200, JSONObject()
                    .put("available", false)
                    .put("hint", JSONObject()
                        .put("title", "Omzetten is alleen beschikbaar via een Ludi Gate-server")
                        .put("steps", JSONArray())))

                // Overig
                method == "GET" && path == "/api/logs" -> return json(200, JSONObject().put("entries", LocalLog.entries()))
                // Each log entry becomes one line of the form date [level] category: message. The
                // date comes from java.util.Date, so t is read as epoch milliseconds and printed
                // in the default Date format. Array slots that are not objects are skipped.
                method == "GET" && path == "/api/logs/download" -> {
                    val arr = LocalLog.entries()
                    val sb = StringBuilder()
                    for (i in 0 until arr.length()) {
                        val e = arr.optJSONObject(i) ?: continue
                        sb.append(java.util.Date(e.optLong("t"))).append(" [").append(e.optString("level"))
                            .append("] ").append(e.optString("category")).append(": ")
                            .append(e.optString("message")).append('\n')
                    }
                    // Served as plain text, not JSON, so a browser can save it directly.
                    return ServerResponse.of(200, "text/plain; charset=utf-8", sb.toString().toByteArray())
                }
                method == "POST" && path == "/api/logs/client" -> {
                    val b = bodyJson(body)
                    // Entries missing level or source default to info and web.
                    LocalLog.add(b.optString("level", "info"), b.optString("source", "web"), b.optString("message"))
                    return json(200, JSONObject().put("ok", true))
                }
                method == "GET" && path == "/api/epg" -> {
                    // ids is a comma-separated list; blank pieces are dropped. A missing parameter
                    // therefore asks fetchEpg for an empty list.
                    val ids = (query["ids"] ?: "").split(",").filter { it.isNotBlank() }
                    return json(200, JSONObject().put("epg", providerClient.fetchEpg(ids)))
                }
                method == "GET" && path == "/api/avatars" -> return json(200, avatars())
                // Standalone heeft geen eigen externe index
                method == "GET" && path == "/api/external/status" -> return json(200, JSONObject().put("local", false))
                // Builds a one-entry M3U from the query rather than from stored data.
                method == "GET" && path == "/api/external/m3u" -> return m3uDownload(query)

                else -> return ServerResponse.notFound()
            }
        } catch (e: Exception) {
            // Uses the exception message when present, else the fixed text serverfout.
            return json(500, JSONObject().put("error", e.message ?: "serverfout"))
        }
    }

    // ── helpers ──────────────────────────────────────────────────────────
    private fun profileIdMatch(p: String) = Regex("^/api/profiles/([^/]+)$").find(p)?.groupValues?.get(1)
    /**
     * Each helper anchors its pattern at both ends and returns the captured profile id, or null
     * when the path has a different shape. [^/]+ keeps profile ids free of slashes.
     */
    private fun homeMatch(p: String) = Regex("^/api/profiles/([^/]+)/home$").find(p)?.groupValues?.get(1)
    private fun searchMatch(p: String) = Regex("^/api/profiles/([^/]+)/search$").find(p)?.groupValues?.get(1)
    private fun catalogMatch(p: String) = Regex("^/api/profiles/([^/]+)/catalog$").find(p)?.groupValues?.get(1)
    private fun watchMatch(p: String) = Regex("^/api/profiles/([^/]+)/watch$").find(p)?.groupValues?.get(1)
    private fun favoritesMatch(p: String) = Regex("^/api/profiles/([^/]+)/favorites$").find(p)?.groupValues?.get(1)
    /**
     * Returns profile id and content id as a pair. For example, /api/profiles/p1/content/series:42
     * gives (p1, series:42), and a content part containing slashes is kept whole.
     */
    private fun contentMatch(p: String) =
        Regex("^/api/profiles/([^/]+)/content/(.+)$").find(p)?.let { it.groupValues[1] to it.groupValues[2] }
    private fun playMatch(p: String) =
        Regex("^/api/profiles/([^/]+)/play/(.+)$").find(p)?.let { it.groupValues[1] to it.groupValues[2] }

    /**
     * Two overloads let routes reply with either an object or an array. Both are serialised with
     * toString and passed to ServerResponse.json.
     */
    private fun json(status: Int, obj: JSONObject) =
        ServerResponse.json(status, obj.toString())

    private fun json(status: Int, arr: JSONArray) =
        ServerResponse.json(status, arr.toString())

    /**
     * Empty or malformed bodies become an empty object. Callers then get defaults from the opt
     * getters instead of a parse exception.
     */
    private fun bodyJson(body: String): JSONObject = try { JSONObject(body) } catch (_: Exception) { JSONObject() }

    /**
     * Only these four asset names have a known content type. Any other name would be sent as
     * application/octet-stream.
     */
    private val staticMime = mapOf(
        "app.html" to "text/html; charset=utf-8",
        "spatial-nav.js" to "text/javascript; charset=utf-8",
        "manifest.json" to "application/json; charset=utf-8",
        "icon.svg" to "image/svg+xml",
    )

    /**
     * Reads the whole asset into memory. A missing or unreadable file becomes a 500 JSON error
     * that names the file.
     */
    private fun serveAsset(name: String): ServerResponse = try {
        val bytes = assets.open(name).use { it.readBytes() }
        ServerResponse.of(200, staticMime[name] ?: "application/octet-stream", bytes)
    } catch (e: Exception) {
        ServerResponse.json(500, "{\"error\":\"Kon $name niet laden\"}")
    }

    // ── status & playlist ────────────────────────────────────────────────
    private fun status(): JSONObject {
        val o = JSONObject()
        // Product, version and storage are fixed values, not read from state.
        o.put("product", "Ludi Gate"); o.put("version", "local"); o.put("storage", "sqlite")
        // source is the playlist kind only when state reports a provider, otherwise the fixed word
        // geen.
        o.put("source", if (state.hasProvider()) state.playlist()?.optString("kind") else "geen")
        o.put("count", state.catalogCount()); o.put("catalogVersion", 1)
        o.put("addresses", JSONArray())
        return o
    }

    private fun playlistStatus(): JSONObject {
        val p = state.playlist()
        // Configured means a playlist object exists and its kind is not blank, which matches how
        // DELETE /api/playlist clears it.
        val has = p != null && !p.optString("kind").isBlank()
        val counts = JSONObject()
        // aantallen per soort via het totaal van de eerste catalogus-pagina
        fun total(type: String?) = state.catalogPage(type, null, null, null, null, null, false, emptySet(), false, 1).optInt("total")
        counts.put("movie", total("movie")); counts.put("series", total("series"))
        // adult is always reported as 0.
        counts.put("live", total("live")); counts.put("adult", 0)
        return JSONObject().apply {
            put("configured", has)
            put("kind", if (has) p!!.optString("kind") else JSONObject.NULL)
            put("url", if (has) p!!.optString("url") else JSONObject.NULL)
            put("source", if (has) p!!.optString("kind") else "geen")
            put("count", state.catalogCount())
            put("counts", counts)
        }
    }

    private fun enrichStatus(): JSONObject {
        val s = providerClient.enrichStatus()
        val movieTotal = state.catalogPage("movie", null, null, null, null, null, false, emptySet(), false, 1).optInt("total")
        // cached is the movie total minus the provider's pending count, floored at zero. For
        // example, 100 movies with 30 pending gives 70; 120 pending gives 0.
        s.put("cached", (movieTotal - s.optInt("pending", 0)).coerceAtLeast(0))
        return s
    }

    private fun avatars(): JSONArray {
        // Avatar choices are the posters on the first unfiltered movie page. Items without a
        // poster are left out.
        val movies = state.catalogPage("movie", null, null, null, null, null, false, emptySet(), false, 1)
        val out = JSONArray()
        val arr = movies.optJSONArray("items") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val it = arr.optJSONObject(i) ?: continue
            val poster = it.optString("poster")
            if (poster.isNotBlank()) out.put(JSONObject().put("url", poster).put("title", it.optString("title")))
        }
        return out
    }

    // ── profielen ────────────────────────────────────────────────────────
    private fun handleAddProfile(body: String): ServerResponse {
        val b = bodyJson(body)
        // The name is trimmed before the empty check, so whitespace-only names are rejected with
        // 400.
        val name = b.optString("name").trim()
        if (name.isEmpty()) return json(400, JSONObject().put("error", "Naam is verplicht"))
        // The name is cut to 40 characters and the icon to 400. Icon and color get defaults when
        // absent, and isKids defaults to false. Success replies with 201 and the object addProfile
        // returns.
        return json(201, state.addProfile(name.take(40), b.optString("icon", "gebruiker").take(400),
            b.optString("color", "blauw"), b.optBoolean("isKids")))
    }

    private fun handleUpdateProfile(id: String, body: String): ServerResponse {
        val b = bodyJson(body)
        // Blank or missing strings are passed as null. isKids is passed only when the key is
        // present, so an absent key and false are distinguished.
        val updated = state.updateProfile(id, b.optString("name").ifBlank { null }, b.optString("icon").ifBlank { null },
            b.optString("color").ifBlank { null }, if (b.has("isKids")) b.optBoolean("isKids") else null)
        // A null result from updateProfile is reported as 404.
        return updated?.let { json(200, it) } ?: json(404, JSONObject().put("error", "Niet gevonden"))
    }

    private fun handleRemoveProfile(id: String): ServerResponse {
        // The count is taken before removal, so a request leaving zero profiles is refused with
        // 400.
        if (state.profiles().length() <= 1)
            return json(400, JSONObject().put("error", "Het laatste profiel kan niet weg"))
        state.removeProfile(id); return json(200, JSONObject().put("ok", true))
    }

    // ── home ─────────────────────────────────────────────────────────────
    private fun profileById(id: String): JSONObject? {
        // Linear scan over all profiles; returns null when no id matches.
        val arr = state.profiles()
        for (i in 0 until arr.length()) {
            val p = arr.optJSONObject(i) ?: continue
            if (p.optString("id") == id) return p
        }
        return null
    }

    private fun home(profileId: String): JSONObject {
        // An unknown profile id yields an empty profile object, so kids is false and the page is
        // built without kids filtering.
        val profile = profileById(profileId) ?: JSONObject()
        val kids = profile.optBoolean("isKids")
        val empty = state.catalogIsEmpty(kids)
        // Up to 14 continue-watching rows with no type filter.
        val cw = continueWatchingRows(profileId, kids, null, 14)
        // The hero is the first continue-watching row when there is one, otherwise a random
        // catalog item, and an empty object when even that finds nothing.
        val hero = if (cw.length() > 0) cw.optJSONObject(0) else heroFallback(kids)
        return JSONObject().apply {
            put("profile", profile)
            put("hero", hero ?: JSONObject())
            put("continueWatching", cw)
            // trendingNow and popular are always empty arrays in this response.
            put("trendingNow", JSONArray())
            put("recommendationRows", recommendationRows(profileId, kids, null))
            put("popular", JSONArray())
            put("newest", state.newest(kids, 14))
            put("channels", state.channels(kids, 14))
            put("empty", empty)
        }
    }

    private fun heroFallback(kids: Boolean): JSONObject? {
        fun pickFrom(type: String): JSONObject? {
            val arr = state.catalogPage(type, null, null, null, null, null, false, emptySet(), kids, 1).optJSONArray("items") ?: return null
            // Picks a random index in the first page. For a page of 10 items, Math.random() * 10
            // truncates to 0 through 9.
            return if (arr.length() > 0) arr.optJSONObject((Math.random() * arr.length()).toInt()) else null
        }
        // Movies are tried first; series are used only when the movie page is empty or missing.
        return pickFrom("movie") ?: pickFrom("series")
    }

    /** Rijen om verder te kijken: per serie de laatst bekeken aflevering, anders het item zelf. */
    private fun continueWatchingRows(profileId: String, kids: Boolean, type: String?, limit: Int): JSONArray {
        val rows = JSONArray()
        val seen = HashSet<String>()
        // Fetches three times the limit because episodes of one series collapse into a single row
        // and type filters skip entries. For limit 14 that is 42 entries.
        val recent = state.recentlyWatchedFor(profileId, limit * 3)
        for (i in 0 until recent.length()) {
            // Stops adding rows as soon as the limit is reached, even when more recent entries
            // remain.
            if (rows.length() >= limit) break
            val w = recent.optJSONObject(i) ?: continue
            if (w.optString("type") == "episode") {
                val seriesId = w.optString("seriesId")
                // Only the first entry per series in the returned order becomes a row; later
                // episodes of that series are skipped.
                if (seriesId.isBlank() || seen.contains(seriesId)) continue
                seen.add(seriesId)
                // The series is looked up as series: plus its id. A missing series drops the row,
                // but the id is already marked seen.
                val series = state.catalogItem("series:$seriesId") ?: continue
                if (type != null && type != "series") continue
                // The series is copied through a string round trip, so adding upNext leaves the
                // object state returned untouched.
                val out = JSONObject(series.toString())
                // The episode position is progress times duration, with 2700 seconds assumed when
                // the entry has none. For example, progress 0.4 gives 1080 seconds.
                out.put("upNext", JSONObject().put("episode", JSONObject().put("season", w.optInt("season"))
                    .put("episode", w.optInt("episode")).put("title", w.optString("title")))
                    .put("watch", JSONObject().put("progress", w.optDouble("progress"))
                        .put("positionSecs", (w.optDouble("progress") * w.optInt("duration", 2700)).toInt())
                        .put("durationSecs", w.optInt("duration", 2700)))
                    .put("resume", true))
                rows.put(out)
            } else {
                // Non-episode entries are kept only when no type is requested or their type equals
                // it.
                if (type != null && type != w.optString("type")) continue
                val out = JSONObject(w.toString())
                out.put("watch", JSONObject().put("progress", w.optDouble("progress"))
                    .put("positionSecs", (w.optDouble("progress") * durationOf(w)).toInt())
                    .put("durationSecs", durationOf(w)))
                rows.put(out)
            }
        }
        return rows
    }

    /**
     * Fallback lengths apply only when the item has no duration field.
     */
    private fun durationOf(item: JSONObject): Int =
        item.optInt("duration", if (item.optString("type") == "live") 3600 else 5400)

    /** Rij "Omdat je X keek" op basis van het eerste genre van de laatst bekeken titel. */
    private fun recommendationRows(profileId: String, kids: Boolean, type: String?): JSONArray {
        val rows = JSONArray()
        // Only the last five watched entries are considered, both as anchor and as exclusions.
        val recent = state.recentlyWatchedFor(profileId, 5)
        if (recent.length() == 0) return rows
        // The ids of those entries are excluded from the recommendation page. A null slot adds an
        // empty string to the set.
        val seen = HashSet<String>(); for (i in 0 until recent.length()) seen.add(recent.optJSONObject(i)?.optString("id") ?: "")
        val anchor = recent.optJSONObject(0) ?: return rows
        val genres = anchor.optJSONArray("genres") ?: return rows
        if (genres.length() == 0) return rows
        // Only the anchor's first genre is used; an anchor with no genres produces no row.
        val genre = genres.optString(0)
        // An episode anchor searches series. An explicit type from the catalog route overrides the
        // anchor's type.
        val t = type ?: if (anchor.optString("type") == "episode") "series" else anchor.optString("type")
        // Requests the first page of that genre sorted by rating, minus the excluded ids,
        // honouring the kids flag.
        val items = state.catalogPage(t, null, genre, null, null, "rating", false, seen, kids, 1).optJSONArray("items") ?: JSONArray()
        // A row is added only when at least two items remain.
        if (items.length() >= 2) {
            rows.put(JSONObject().put("title", "Omdat je ${anchor.optString("title")} keek").put("because", genre).put("items", items))
        }
        return rows
    }

    // ── zoeken & catalogus ───────────────────────────────────────────────
    private fun search(profileId: String, q: String): JSONObject {
        val profile = profileById(profileId)
        // Unknown profiles search without kids filtering, unlike contentDetail, which answers 404.
        val kids = profile?.optBoolean("isKids") ?: false
        // Queries shorter than two characters after trimming return an empty result of the same
        // shape without touching state. Longer queries are passed on untrimmed.
        if (q.trim().length < 2) return JSONObject().put("movie", JSONArray()).put("series", JSONArray()).put("live", JSONArray()).put("total", 0)
        val movie = state.catalogPage("movie", q, null, null, null, null, false, emptySet(), kids, 1)
        val series = state.catalogPage("series", q, null, null, null, null, false, emptySet(), kids, 1)
        val live = state.catalogPage("live", q, null, null, null, null, false, emptySet(), kids, 1)
        return JSONObject().apply {
            // Each list is cut to 24 items. total adds up the full per-type totals, so it can
            // exceed the number of items returned.
            put("movie", trimTo(movie.optJSONArray("items"), 24))
            put("series", trimTo(series.optJSONArray("items"), 24))
            put("live", trimTo(live.optJSONArray("items"), 24))
            put("total", movie.optInt("total") + series.optInt("total") + live.optInt("total"))
        }
    }

    private fun trimTo(arr: JSONArray?, n: Int): JSONArray {
        // A null array yields an empty one. Otherwise the first n slots are copied, or fewer when
        // the array is shorter.
        val out = JSONArray(); if (arr == null) return out
        for (i in 0 until minOf(n, arr.length())) out.put(arr.optJSONObject(i))
        return out
    }

    private fun catalog(profileId: String, query: Map<String, String>): JSONObject {
        val profile = profileById(profileId)
        val kids = profile?.optBoolean("isKids") ?: false
        val type = query["type"]
        // A missing or non-numeric page becomes 1.
        val page = query["page"]?.toIntOrNull() ?: 1
        val FAVS = "__favorites"
        // The category value __favorites means favorites only, and only for live.
        val favoritesOnly = type == "live" && query["category"] == FAVS
        // A country filter applies only to live listings outside favorites mode; a blank value
        // counts as no country.
        val countryCode = if (type == "live" && !favoritesOnly) query["country"]?.ifBlank { null } else null
        // Each country triple is sent as code, label and count.
        val liveCountries = if (type == "live" && !favoritesOnly) JSONArray(state.liveCountries().map {
            JSONObject().put("code", it.first).put("label", it.second).put("count", it.third)
        }) else JSONArray()
        // With a country set, only that country's category names are allowed in the listing;
        // without one the set stays null.
        val allowedCats = countryCode?.let { c -> state.liveCategoriesForCountry(c).map { it.first }.toSet() }
        // In favorites mode the sentinel category is replaced by null, so it is not used as a real
        // category filter.
        val listing = state.catalogPage(type, query["q"], query["genre"], query["category"].takeUnless { favoritesOnly }, query["year"], query["sort"],
            favoritesOnly, emptySet(), kids, page, allowedCats)
        val genres = state.catalogGenres(type)
        // With a country, the category list and its counts come from that country only; otherwise
        // from the whole type.
        val categories = if (countryCode != null) JSONArray(state.liveCategoriesForCountry(countryCode).map {
            JSONObject().put("category", it.first).put("count", it.second)
        }) else state.catalogCategories(type)
        val years = state.catalogYears(type)
        val hasRatings = state.catalogHasRatings(type)
        // withoutGenre is computed only for movies and is 0 for every other type.
        val withoutGenre = if (type == "movie") state.catalogWithoutGenre("movie") else 0
        // The page counts as unfiltered when genre, category, year and q are blank and sort is
        // absent or default.
        val firstPageAll = query["genre"].isNullOrBlank() && query["category"].isNullOrBlank() &&
            query["year"].isNullOrBlank() && query["q"].isNullOrBlank() &&
            (query["sort"] == null || query["sort"] == "default")
        // Continue-watching and recommendation rows are only built for unfiltered first pages of
        // movies or series.
        val wantsExtras = (type == "movie" || type == "series") && page == 1 && firstPageAll
        return JSONObject().apply {
            put("items", listing.optJSONArray("items"))
            put("total", listing.optInt("total")); put("page", listing.optInt("page")); put("pages", listing.optInt("pages"))
            put("genres", genres); put("categories", categories); put("years", years); put("countries", liveCountries)
            put("hasRatings", hasRatings); put("withoutGenre", withoutGenre)
            put("continueWatching", if (wantsExtras) continueWatchingRows(profileId, kids, type, 14) else JSONArray())
            put("recommendationRows", if (wantsExtras) recommendationRows(profileId, kids, type) else JSONArray())
            // favoriteCount is filled only for live listings and is JSON null for other types.
            put("favoriteCount", if (type == "live") state.favoriteIds().size else JSONObject.NULL)
            put("recentChannels", JSONArray())
        }
    }

    // ── content ──────────────────────────────────────────────────────────
    private fun contentDetail(profileId: String, rawId: String): ServerResponse {
        // The id is URL-decoded first, so series%3A42 becomes series:42 before the lookup.
        val id = java.net.URLDecoder.decode(rawId, "UTF-8")
        // Unlike search and catalog, an unknown profile is rejected here with 404.
        profileById(profileId) ?: return json(404, JSONObject().put("error", "Profiel niet gevonden"))
        val item = state.catalogItem(id) ?: return json(404, JSONObject().put("error", "Niet gevonden"))
        // Series get a season breakdown instead of a single watch object.
        if (item.optString("type") == "series") return json(200, seriesDetail(profileId, item))
        return json(200, withWatchObject(watchedItem(profileId, item)))
    }

    /** Voeg per-profiel progress/watchedAt toe. */
    private fun watchedItem(profileId: String, item: JSONObject): JSONObject {
        // Works on a copy, so state's object is not modified.
        val obj = JSONObject(item.toString())
        val w = state.profileWatch(profileId, obj.optString("id"))
        // progress and watchedAt are added only when the profile has a watch record for this id.
        if (w != null) { obj.put("progress", w.first); obj.put("watchedAt", w.second) }
        // favorite is always present, holding whatever profileFavorite returns.
        obj.put("favorite", state.profileFavorite(profileId, obj.optString("id")))
        return obj
    }

    /** Breid het item uit met een `watch`-object. */
    private fun withWatchObject(item: JSONObject): JSONObject {
        val obj = JSONObject(item.toString())
        val progress = item.optDouble("progress", 0.0)
        // A watch object appears only when watchedAt is positive. Completed means progress of at
        // least 0.95; for example, 0.5 on a 5400-second item gives positionSecs 2700.
        if (item.optLong("watchedAt", 0) > 0) {
            obj.put("watch", JSONObject().put("progress", progress)
                .put("positionSecs", (durationOf(item) * progress).toInt())
                .put("durationSecs", durationOf(item)).put("completed", progress >= 0.95))
        } else obj.put("watch", JSONObject.NULL)
        return obj
    }

    private fun seriesDetail(profileId: String, series: JSONObject): JSONObject {
        // Falls back to the id without its series: prefix when seriesId is blank.
        val seriesId = series.optString("seriesId").ifBlank { series.optString("id").removePrefix("series:") }
        val episodes = state.episodesForSeries(seriesId)
        // TreeMap keeps seasons in ascending number order in the output.
        val bySeason = java.util.TreeMap<Int, JSONArray>()
        val watchedEpisodes = JSONArray()
        for (i in 0 until episodes.length()) {
            val ep = episodes.optJSONObject(i) ?: continue
            // Each episode carries its own progress, favorite and watch object, and also goes into
            // the flat list used for upNext.
            val withW = withWatchObject(watchedItem(profileId, ep))
            watchedEpisodes.put(withW)
            val list = bySeason.getOrPut(ep.optInt("season")) { JSONArray() }
            list.put(withW)
        }
        val seasons = JSONArray()
        for ((season, eps) in bySeason) {
            val sorted = ArrayList<JSONObject>(); for (i in 0 until eps.length()) eps.optJSONObject(i)?.let { sorted.add(it) }
            // Episodes inside a season are sorted by episode number, whatever order state returned
            // them in.
            sorted.sortBy { it.optInt("episode") }
            val arr = JSONArray(); for (s in sorted) arr.put(s)
            seasons.put(JSONObject().put("season", season).put("episodes", arr))
        }
        return JSONObject(series.toString()).apply {
            put("seasons", seasons)
            // upNextFor works on the enriched episodes, so it sees per-profile watchedAt and
            // progress.
            put("upNext", upNextFor(series.optString("id"), watchedEpisodes))
        }
    }

    /** Volgende/te hervatten aflevering op basis van per-profiel voortgang. */
    private fun upNextFor(seriesId: String, episodes: JSONArray): Any {
        // With no episodes at all there is nothing to resume or start.
        if (episodes.length() == 0) return JSONObject.NULL
        val list = ArrayList<JSONObject>(); for (i in 0 until episodes.length()) episodes.optJSONObject(i)?.let { list.add(it) }
        // Orders by season, then episode, so the episode after the last watched one can be found.
        val ordered = list.sortedWith(compareBy({ it.optInt("season") }, { it.optInt("episode") }))
        val watched = ordered.filter { it.optLong("watchedAt", 0) > 0L }
        // The last watched episode is the one with the highest watchedAt; with none watched the
        // result is JSON null.
        val last = watched.maxByOrNull { it.optLong("watchedAt", 0) } ?: return JSONObject.NULL
        val progress = last.optDouble("progress", 0.0)
        // An unfinished episode, below 0.95, is offered for resume with its progress.
        if (progress < 0.95) {
            return JSONObject().put("episode", JSONObject().put("season", last.optInt("season"))
                .put("episode", last.optInt("episode")).put("title", last.optString("title")))
                .put("watch", JSONObject().put("progress", progress)).put("resume", true)
        }
        val idx = ordered.indexOfFirst { it.optString("id") == last.optString("id") }
        // A finished episode points to the next one in order. After the final episode of the final
        // season there is none, and the result is JSON null.
        val next = ordered.getOrNull(idx + 1) ?: return JSONObject.NULL
        return JSONObject().put("episode", JSONObject().put("season", next.optInt("season"))
            .put("episode", next.optInt("episode")).put("title", next.optString("title")))
            .put("watch", JSONObject.NULL).put("resume", false)
    }

    // ── afspelen: gewoon de ruwe streamUrl ───────────────────────────────
    private fun playInfo(profileId: String, rawId: String, query: Map<String, String>): ServerResponse {
        // Decoded the same way as in contentDetail, so both routes accept the same encoded ids.
        val id = java.net.URLDecoder.decode(rawId, "UTF-8")
        val item = state.catalogItem(id) ?: return json(404, JSONObject().put("error", "Niet gevonden"))

        if (item.optString("type") == "series") {
            // Series playback needs season and episode query values; missing or invalid ones
            // become 0, which normally matches nothing.
            val season = query["season"]?.toIntOrNull() ?: 0
            val episode = query["episode"]?.toIntOrNull() ?: 0
            val seriesId = item.optString("seriesId").ifBlank { item.optString("id").removePrefix("series:") }
            val episodes = state.episodesForSeries(seriesId)
            val list = ArrayList<JSONObject>(); for (i in 0 until episodes.length()) episodes.optJSONObject(i)?.let { list.add(it) }
            val ordered = list.sortedWith(compareBy({ it.optInt("season") }, { it.optInt("episode") }))
            val idx = ordered.indexOfFirst { it.optInt("season") == season && it.optInt("episode") == episode }
            // No episode with that season and number gives 400, not 404.
            if (idx < 0) return json(400, JSONObject().put("error", "Aflevering niet gevonden"))
            val ep = ordered[idx]
            val nxt = ordered.getOrNull(idx + 1)
            // direct and nativeUrl both carry the raw stream URL. The title reads series — S1A3
            // episode title, and duration falls back to 2700 seconds.
            return json(200, JSONObject()
                .put("direct", ep.optString("streamUrl")).put("nativeUrl", ep.optString("streamUrl"))
                .put("title", "${item.optString("title")} — S${season}A$episode ${ep.optString("title")}")
                .put("duration", ep.optInt("duration", 2700)).put("isLive", false)
                .put("subtitles", JSONArray())
                .put("next", if (nxt != null) JSONObject().put("season", nxt.optInt("season"))
                    .put("episode", nxt.optInt("episode")).put("title", nxt.optString("title")) else JSONObject.NULL))
        }

        val streamUrl = item.optString("streamUrl")
        // Movies and channels without a stream URL are refused with 400.
        if (streamUrl.isBlank()) return json(400, JSONObject().put("error", "Geen stream beschikbaar voor deze titel"))
        return json(200, JSONObject()
            .put("direct", item.optString("streamUrl")).put("nativeUrl", item.optString("streamUrl"))
            .put("title", item.optString("title")).put("duration", durationOf(item))
            .put("isLive", item.optString("type") == "live").put("subtitles", JSONArray()).put("next", JSONObject.NULL))
    }

    private fun m3uDownload(query: Map<String, String>): ServerResponse {
        // The URL comes straight from the u parameter, and an empty string when absent. The title
        // defaults to a fixed product name.
        val url = query["u"] ?: ""; val title = query["title"]
        // The result is a single-entry extended M3U: a header line, one EXTINF line with duration
        // -1 and the title, then the URL.
        val body = "#EXTM3U\n#EXTINF:-1,${title ?: "Ludi Gate"}\n$url\n".toByteArray()
        return ServerResponse(200, "audio/x-mpegurl; charset=utf-8", body)
    }

    // ── progress & voorkeuren ────────────────────────────────────────────
    private fun handleWatch(profileId: String, body: String): ServerResponse {
        val b = bodyJson(body)
        val contentId = b.optString("contentId")
        // A request without contentId is refused before anything is stored.
        if (contentId.isBlank()) return json(400, JSONObject().put("error", "Geen content"))
        val durationSecs = b.optInt("durationSecs", 0)
        val positionSecs = b.optInt("positionSecs", 0)
        // Progress is position divided by duration, clamped to 0–1. For example, 600 of 2400 gives
        // 0.25, 3000 of 2400 gives 1.0, and a zero duration gives 0.
        val progress = if (durationSecs > 0) (positionSecs.toDouble() / durationSecs).coerceIn(0.0, 1.0) else 0.0
        state.setProfileWatch(profileId, contentId, progress)
        return json(200, JSONObject().put("ok", true))
    }

    private fun handleFavorite(profileId: String, body: String): ServerResponse {
        val b = bodyJson(body)
        val contentId = b.optString("contentId")
        if (contentId.isBlank()) return json(400, JSONObject().put("error", "Geen content"))
        // A missing favorite flag is read as false and stored as such.
        state.setProfileFavorite(profileId, contentId, b.optBoolean("favorite"))
        return json(200, JSONObject().put("ok", true).put("favorite", b.optBoolean("favorite")))
    }

    // ── playlist koppelen / verversen ────────────────────────────────────
    private fun handleConnectPlaylist(body: String): ServerResponse {
        val b = bodyJson(body)
        // Any kind other than xtream is treated as m3u.
        val kind = if (b.optString("kind") == "xtream") "xtream" else "m3u"
        val url = b.optString("url").trim()
        if (url.isBlank()) return json(400, JSONObject().put("error", "URL is verplicht"))
        // Username and password are trimmed and required only for xtream.
        val username = b.optString("username").trim(); val password = b.optString("password").trim()
        if (kind == "xtream" && (username.isBlank() || password.isBlank()))
            return json(400, JSONObject().put("error", "Gebruikersnaam en wachtwoord zijn verplicht"))
        // The playlist is stored before the refresh starts and stays stored whatever the refresh
        // outcome.
        state.savePlaylist(JSONObject().put("kind", kind).put("url", url).put("username", username).put("password", password))
        var ok = false; var count = 0; var err: String? = null
        val latch = java.util.concurrent.CountDownLatch(1)
        // The callback records the outcome and the catalog count, then releases the latch.
        providerClient.refresh(null) { a, e -> ok = a; err = e; count = state.catalogCount(); latch.countDown() }
        // Waits at most 120 seconds. If the callback has not run by then, ok is still false and
        // the reply is 400 with the default message.
        latch.await(120, java.util.concurrent.TimeUnit.SECONDS)
        return if (ok) json(200, JSONObject().put("ok", true).put("count", count))
        else json(400, JSONObject().put("error", err ?: "Koppelen mislukt"))
    }

    private fun handleRefreshPlaylist(): ServerResponse {
        // Refreshing needs a stored provider; otherwise 400 without contacting ProviderClient.
        if (!state.hasProvider()) return json(400, JSONObject().put("error", "Geen playlist gekoppeld"))
        var ok = false; var count = 0; var err: String? = null
        val latch = java.util.concurrent.CountDownLatch(1)
        providerClient.refresh(null) { a, e -> ok = a; err = e; count = state.catalogCount(); latch.countDown() }
        latch.await(120, java.util.concurrent.TimeUnit.SECONDS)
        return if (ok) json(200, JSONObject().put("ok", true).put("count", count))
        else json(400, JSONObject().put("error", err ?: "Verversen mislukt"))
    }

    /** Profiel-bewuste aanbevelingskeuze. */
    private fun handleDiscover(body: String): ServerResponse {
        val b = bodyJson(body)
        // The profile comes from the body, not the path, and an unknown one gives 404.
        val profile = profileById(b.optString("profileId")) ?: return json(404, JSONObject().put("error", "Profiel niet gevonden"))
        val kids = profile.optBoolean("isKids")
        // Anything other than series means movie.
        val mediaType = if (b.optString("mediaType") == "series") "series" else "movie"
        val genre = b.optString("genre").ifBlank { null }
        // era is passed only as new or old, otherwise null.
        val era = b.optString("era").takeIf { it == "new" || it == "old" }
        val candidates = state.discoverCandidates(mediaType, genre, era, kids)
        // No candidates gives empty picks and blurbs, and no aiUsed field.
        if (candidates.isEmpty()) return json(200, JSONObject().put("picks", JSONArray()).put("blurbs", JSONObject()))

        // Gewogen willekeurige steekproef (trekking zonder teruggave); geef de voorkeur
        // aan beter beoordeelde titels, maar hou ruimte voor andere.
        val cap = minOf(5, candidates.size)
        // Weight is half the candidate's score plus one, with a non-positive score treated as 5.
        // For example, 8.0 weighs 5.0 and 0 weighs 3.5, so low scores still get picked.
        val pool = candidates.map { it.first to ((if (it.second > 0) it.second else 5.0) / 2.0 + 1.0) }
        val picks = ArrayList<String>(); val taken = HashSet<String>()
        // Sum of all weights, used below to find the weight still untaken.
        val total = pool.sumOf { it.second }
        while (picks.size < cap) {
            // r is drawn from the weight of the remaining candidates only, so taken ones do not
            // dilute the draw.
            var r = Math.random() * (total - pool.filter { taken.contains(it.first) }.sumOf { it.second })
            var chosen: String? = null
            for ((id, w) in pool) {
                if (taken.contains(id)) continue
                r -= w
                // Walking the pool and subtracting each weight picks the candidate where r crosses
                // zero, so heavier entries cover more of the range.
                if (r <= 0) { chosen = id; break }
            }
            // When rounding leaves r just above zero after the loop, the first untaken candidate
            // is used; with none left the loop ends.
            if (chosen == null) chosen = pool.firstOrNull { !taken.contains(it.first) }?.first ?: break
            taken.add(chosen); picks.add(chosen)
        }
        // Ids are picked at most once, so up to five distinct ids are resolved to catalog objects.
        val rawPicks = state.catalogItems(picks)

        val aiBlurbs = fetchAiBlurbs(rawPicks, mediaType, genre, era)
        // aiUsed is true only when at least one blurb came back.
        return json(200, JSONObject().put("picks", JSONArray(rawPicks)).put("blurbs", aiBlurbs).put("aiUsed", aiBlurbs.length() > 0))
    }

    /** Korte "waarom we dit kozen"-zinnetjes via de AI-API; bij fouten blijven de blurbs leeg. */
    private fun fetchAiBlurbs(picks: List<JSONObject>, mediaType: String, genre: String?, era: String?): JSONObject {
        val blurbs = JSONObject()
        val key = state.aiApiKey()
        // Without a key or picks no request is made and the blurbs stay empty.
        if (key.isBlank() || picks.isEmpty()) return blurbs
        try {
            // Each pick becomes a numbered line with title, year when positive, and a synopsis cut
            // to 200 characters.
            val list = picks.mapIndexed { i, it ->
                val year = if (it.optInt("year", 0) > 0) " (${it.optInt("year")})" else ""
                val synopsis = it.optString("synopsis").ifBlank { "geen beschrijving beschikbaar" }
                "${i + 1}. \"${it.optString("title")}\"$year — ${synopsis.take(200)}"
            }.joinToString("\n")
            // Joins only the preferences that are set, for example: een film, in het genre drama.
            val prefs = listOfNotNull(
                if (mediaType == "movie") "een film" else "een serie",
                genre?.let { "in het genre $it" },
                when (era) { "new" -> "iets recents"; "old" -> "iets ouders"; else -> null },
            ).joinToString(", ")
            // The prompt asks for a JSON array of strings in pick order, which the parsing below
            // depends on.
            val prompt = "Iemand wil $prefs kijken. Hieronder staan ${picks.size} " +
                "titels uit hun eigen bibliotheek.\nSchrijf per titel EEN korte, wervende " +
                "zin (max 20 woorden) in het Nederlands die uitlegt waarom deze titel bij " +
                "hun wens past. Antwoord ALLEEN met geldige JSON: een array van strings, " +
                "in dezelfde volgorde, niets anders.\n\n$list"

            // One user message with a 500-token output cap.
            val payload = JSONObject().put("model", "claude-haiku-4-5-20251001").put("max_tokens", 500)
                .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", prompt)))
            val conn = (java.net.URL("https://api.anthropic.com/v1/messages").openConnection() as java.net.HttpURLConnection).apply {
                // Connect timeout 8 seconds and read timeout 15 seconds keep the discover request
                // from hanging on a slow AI service.
                requestMethod = "POST"; connectTimeout = 8000; readTimeout = 15000
                doOutput = true
                setRequestProperty("x-api-key", key); setRequestProperty("anthropic-version", "2023-06-01")
                setRequestProperty("content-type", "application/json")
            }
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            // Any non-2xx status ends with empty blurbs.
            if (conn.responseCode !in 200..299) { conn.disconnect(); return blurbs }
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            conn.disconnect()
            val content = JSONObject(text).optJSONArray("content") ?: JSONArray()
            // The reply's content blocks are joined by their text fields.
            val raw = buildString { for (i in 0 until content.length()) append(content.optJSONObject(i)?.optString("text") ?: "") }.trim()
            // Strips a surrounding markdown code fence, if any, before parsing.
            val cleaned = raw.removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
            // Text that is not a JSON array throws, and the catch leaves blurbs as built so far.
            val arr = JSONArray(cleaned)
            // Blurbs are keyed by pick id by position. Extra strings are ignored, picks beyond the
            // array get none, and each blurb is cut to 200 characters.
            for (i in 0 until picks.size) if (i < arr.length()) blurbs.put(picks[i].optString("id"), arr.optString(i).take(200))
        } catch (_: Exception) {}
        // Returned even after a failure, so callers get an object in every case.
        return blurbs
    }
}
