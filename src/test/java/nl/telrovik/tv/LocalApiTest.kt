/*
 * Drives the app's local HTTP API end to end. Each test starts MainActivity with its server
 * through withMain and connects the Stub provider's xtream catalogue by posting to /api/playlist.
 * It then calls endpoints under LOCAL and checks status codes and JSON bodies. A LocalState on the
 * same application sits beside the API, both to seed data the server then serves and to read back
 * what it stored. The checks cover catalogue counts and filters, profiles, search, play info,
 * watch progress, favourites, EPG, settings, logs, enrichment, discover and the 400 and 404 error
 * answers.
 */
package nl.telrovik.tv

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** LocalApi through the app's own server on 127.0.0.1:58943, the catalogue from the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class LocalApiTest {
    /**
     * This opens the same store the server reads. Writes made here, such as a queued favourite or
     * injected episodes, show up in later API answers.
     */
    private val state = LocalState(RuntimeEnvironment.getApplication())

    private fun get(path: String) = http("GET", LOCAL + path)
    /**
     * Asserts status 200 before parsing, with the body as the failure message, so an error answer
     * is shown when the check fails.
     */
    private fun json(path: String) = get(path).let { assertEquals(it.second, 200, it.first); JSONObject(it.second) }
    private fun post(path: String, body: JSONObject) = http("POST", LOCAL + path, body.toString())
    /**
     * Content ids contain a colon, as in "movie:201", so they are URL-encoded before going into a
     * path segment.
     */
    private fun enc(id: String) = URLEncoder.encode(id, "UTF-8")

    /** MainActivity with its server, and the provider stand-in's catalogue connected through the API. */
    private fun <T> withCatalogue(block: (profile: String, provider: Stub) -> T): T = Stub.provider().use { provider ->
        withMain {
            // Connecting answers 200 with the number of titles read, which is 15 for the Stub
            // catalogue.
            val connect = post("/api/playlist", JSONObject().put("kind", "xtream").put("url", provider.url)
                .put("username", "demo").put("password", "demo"))
            assertEquals(200 to 15, connect.first to JSONObject(connect.second).getInt("count"))
            // The block gets the id of the first profile in the list and uses it as its profile
            // throughout.
            block(JSONArray(get("/api/profiles").second).getJSONObject(0).getString("id"), provider)
        }
    }

    @Test
    fun apiServesTheCatalogueToTheWebUi() = withCatalogue { p, provider ->
        assertEquals("xtream" to 15, json("/api/status").let { it.getString("source") to it.getInt("count") })
        // The counts are compared as JSON text, so the key order movie, series, live, adult must
        // match as well as the values.
        assertEquals(JSONObject().put("movie", 6).put("series", 2).put("live", 5).put("adult", 0).toString(),
            json("/api/playlist").getJSONObject("counts").toString())
        // Creating a profile answers 201, after which the list holds the first profile plus Kim.
        assertEquals(201, post("/api/profiles", JSONObject().put("name", "Kim").put("isKids", true)).first)
        assertEquals(2, JSONArray(get("/api/profiles").second).length())
        val home = json("/api/profiles/$p/home")
        assertFalse(home.getBoolean("empty"))
        assertEquals(5, home.getJSONArray("channels").length())
        assertEquals("Stormnacht", json("/api/profiles/$p/search?q=storm").getJSONArray("movie").getJSONObject(0).getString("title"))
        assertEquals(2, json("/api/profiles/$p/catalog?type=movie&genre=Actie").getInt("total"))
        assertEquals(provider.url + "/movie/demo/demo/201.mp4", json("/api/profiles/$p/play/${enc("movie:201")}").getString("direct"))
        // Watching 1470 of 5880 seconds gives the progress 1470 / 5880 = 0.25 that the content
        // detail reports below.
        assertEquals(200, post("/api/profiles/$p/watch", JSONObject().put("contentId", "movie:201").put("positionSecs", 1470).put("durationSecs", 5880)).first)
        assertEquals(0.25, json("/api/profiles/$p/content/${enc("movie:201")}").getJSONObject("watch").getDouble("progress"), 1e-9)
        assertTrue(json("/api/epg?ids=live:101").getJSONObject("epg").getJSONObject("live:101").has("now"))
        // The settings answer reports the stored key as the flag hasAiApiKey.
        assertEquals(true, JSONObject(post("/api/settings", JSONObject().put("aiApiKey", "k")).second).getBoolean("hasAiApiKey"))
        assertEquals(6, JSONArray(get("/api/avatars").second).length())
        // The refresh triggered by connecting is logged with its title count, and the log download
        // contains that line.
        assertTrue(get("/api/logs/download").second.contains("Catalogus ververst: 15 titels"))
        // Three films come out of the refresh without a genre: movie:204, movie:205 and movie:207,
        // as ProviderClientTest lists them.
        assertEquals(3, json("/api/enrich/status").getInt("pending"))
        // The external m3u wraps the given URL and title in one #EXTINF entry with duration -1.
        assertTrue(get("/api/external/m3u?u=${enc("http://x/1.ts")}&title=Een").second.contains("#EXTINF:-1,Een\nhttp://x/1.ts"))
        // Deleting the playlist answers 200, after which the playlist reads as not configured.
        assertEquals(200, http("DELETE", "$LOCAL/api/playlist").first)
        assertFalse(json("/api/playlist").getBoolean("configured"))
    }

    @Test
    fun errorsAnswer400And404() = withCatalogue { p, _ ->
        fun error(r: Pair<Int, String>) = r.first to JSONObject(r.second).getString("error")
        assertEquals(400 to "Naam is verplicht", error(post("/api/profiles", JSONObject().put("name", " "))))
        // The only profile cannot be removed, so the delete answers 400.
        assertEquals(400 to "Het laatste profiel kan niet weg", error(http("DELETE", "$LOCAL/api/profiles/$p")))
        assertEquals(404 to "Niet gevonden", error(get("/api/profiles/$p/content/${enc("movie:999")}")))
        assertEquals(404 to "Profiel niet gevonden", error(get("/api/profiles/nobody/content/${enc("movie:201")}")))
        // Series 301 has no season 9, so play info for season 9, episode 1 answers 400.
        assertEquals(400 to "Aflevering niet gevonden", error(get("/api/profiles/$p/play/${enc("series:301")}?season=9&episode=1")))
        // Puts an episode into the store with no stream URL. Play info for it then has nothing to
        // play and answers 400.
        state.replaceSeriesEpisodes("none", JSONArray().put(JSONObject().put("id", "episode:x").put("type", "episode").put("seriesId", "none")))
        assertEquals(400 to "Geen stream beschikbaar voor deze titel", error(get("/api/profiles/$p/play/${enc("episode:x")}")))
        // A watch post and a favourite post without contentId are both refused with the same
        // message.
        assertEquals(400 to "Geen content", error(post("/api/profiles/$p/watch", JSONObject().put("positionSecs", 5))))
        assertEquals(400 to "Geen content", error(post("/api/profiles/$p/favorites", JSONObject().put("favorite", true))))
        assertEquals(400 to "Gebruikersnaam en wachtwoord zijn verplicht",
            error(post("/api/playlist", JSONObject().put("kind", "xtream").put("url", "http://x"))))
        assertEquals(400 to "URL is verplicht", error(post("/api/playlist", JSONObject().put("kind", "m3u"))))
        assertEquals(404, get("/api/nothing").first)
    }

    @Test
    fun liveCatalogueFiltersByCountryAndFavourites() = withCatalogue { p, _ ->
        val nl = json("/api/profiles/$p/catalog?type=live&country=NL")
        assertEquals(listOf("Kindernet", "Nederland 1", "Nederland 2"),
            (0 until nl.getInt("total")).map { nl.getJSONArray("items").getJSONObject(it).getString("title") })
        // The categories are those of the NL channels, in their tidied "NL · …" form.
        assertEquals(listOf("NL · Algemeen", "NL · Kids"), (0 until 2).map { nl.getJSONArray("categories").getJSONObject(it).getString("category") })
        val countries = nl.getJSONArray("countries")
        // The country list comes in the order NL, DE, then the "__other" entry last.
        assertEquals(listOf("NL", "DE", "__other"), (0 until countries.length()).map { countries.getJSONObject(it).getString("code") })
        // The favourite is queued through the store directly. The __favorites category then lists
        // just this channel, and favoriteCount is 1.
        state.queueFavorite("live:103", true)
        val favs = json("/api/profiles/$p/catalog?type=live&category=__favorites&country=NL")
        assertEquals(1 to "live:103", favs.getInt("total") to favs.getJSONArray("items").getJSONObject(0).getString("id"))
        assertEquals(1, favs.getInt("favoriteCount"))
    }

    @Test
    fun discoverPicksFromTheCandidates() = withCatalogue { p, _ ->
        val action = JSONObject(post("/api/discover", JSONObject().put("profileId", p).put("mediaType", "movie").put("genre", "Actie")).second)
        // The picks for Actie are the two action films, and the blurbs object is empty.
        assertEquals(setOf("movie:201", "movie:202"), (0 until action.getJSONArray("picks").length()).map { action.getJSONArray("picks").getJSONObject(it).getString("id") }.toSet())
        assertEquals(0, action.getJSONObject("blurbs").length())
        val recent = JSONObject(post("/api/discover", JSONObject().put("profileId", p).put("mediaType", "movie").put("genre", "Actie").put("era", "new")).second)
        // Adding era "new" leaves at most one of those two films.
        assertTrue(recent.getJSONArray("picks").length() <= 1)
        // No series has genre Western, so the answer is an empty picks array rather than an error.
        assertEquals(0, JSONObject(post("/api/discover", JSONObject().put("profileId", p).put("mediaType", "series").put("genre", "Western")).second).getJSONArray("picks").length())
        // An unknown profile id answers 404.
        assertEquals(404, post("/api/discover", JSONObject().put("profileId", "nobody")).first)
    }

    @Test
    fun seriesPlayInfoContinueWatchingAndFavouritesFollowTheProfile() = withCatalogue { p, _ ->
        done { cb -> ProviderClient(state).refreshSeries("301") { ok, e, _ -> cb(ok, e) } }
        val play = json("/api/profiles/$p/play/${enc("series:301")}?season=1&episode=2")
        // The title joins the series name, "S1A2" and the episode title.
        assertEquals("Recherche Noord — S1A2 Sporen in de Sneeuw", play.getString("title"))
        // S1A2 is the last episode of season 1, so next points at season 2, episode 1.
        assertEquals(JSONObject().put("season", 2).put("episode", 1).put("title", "Terugkeer").toString(), play.getJSONObject("next").toString())
        // An episode in progress brings its series into continue watching.
        post("/api/profiles/$p/watch", JSONObject().put("contentId", "episode:301:3012").put("positionSecs", 1320).put("durationSecs", 2640))
        val row = json("/api/profiles/$p/home").getJSONArray("continueWatching")
        assertEquals("series:301", row.getJSONObject(0).getString("id"))
        // The series row offers episode 2 again, and resume is true, rather than the next episode
        // being offered.
        assertEquals(2, row.getJSONObject(0).getJSONObject("upNext").getJSONObject("episode").getInt("episode"))
        val upNext = json("/api/profiles/$p/content/${enc("series:301")}").getJSONObject("upNext")
        assertEquals(2 to true, upNext.getJSONObject("episode").getInt("episode") to upNext.getBoolean("resume"))
        // The profile's favourite shows in the content detail.
        post("/api/profiles/$p/favorites", JSONObject().put("contentId", "movie:201").put("favorite", true))
        assertTrue(json("/api/profiles/$p/content/${enc("movie:201")}").getBoolean("favorite"))
    }
}
