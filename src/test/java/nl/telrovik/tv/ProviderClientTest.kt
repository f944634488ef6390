/*
 * Exercises ProviderClient against Stub HTTP servers. It covers xtream and m3u refreshes, series
 * episodes, EPG, genre enrichment, device pairing with sync, and account register, login, sync and
 * logout. Callbacks are turned into an (ok, error) pair through done, and results are checked in
 * the LocalState the client writes into. A failed refresh must leave the stored catalogue as it
 * was. The sync checks send queued offline changes up and apply a server snapshot back down,
 * including re-pairing when the server no longer knows the device token.
 */
package nl.telrovik.tv

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** ProviderClient against the provider and server stand-ins, as MainActivity joins it. */
@RunWith(RobolectricTestRunner::class)
class ProviderClientTest {
    private val state = LocalState(RuntimeEnvironment.getApplication())
    private val client = ProviderClient(state)

    /**
     * Saves an xtream playlist on the Stub's URL. Passing another password makes the provider
     * refuse.
     */
    private fun xtream(provider: Stub, password: String = "demo") = state.savePlaylist(JSONObject().put("kind", "xtream")
        .put("url", provider.url).put("username", "demo").put("password", password))

    @Test
    fun xtreamRefreshFillsTheCatalogue() = Stub.provider().use { provider ->
        xtream(provider)
        // Success gives true with a null error.
        assertEquals(true to null, done { client.refresh(null, it) })
        assertEquals(15, state.catalogCount())
        val live = state.catalogItem("live:101")!!
        assertEquals("live", live.getString("type"))
        assertEquals("NL · Algemeen", live.getString("category"))
        // Poster and stream URLs are built on the provider's URL, with username, password and
        // stream id in the path of the stream.
        assertEquals(provider.url + "/art/live-101.svg", live.getString("poster"))
        assertEquals(provider.url + "/live/demo/demo/101.ts", live.getString("streamUrl"))
        val film = state.catalogItem("movie:201")!!
        // The year is split off the provider's name into its own field.
        assertEquals("De Laatste Trein" to 2009, film.getString("title") to film.getInt("year"))
        assertEquals(provider.url + "/movie/demo/demo/201.mp4", film.getString("streamUrl"))
        assertEquals("series", state.catalogItem("series:301")!!.getString("type"))
        // The count of the last full refresh is recorded too, 15 here.
        assertEquals(15, state.lastFullCatalogCount())
    }

    @Test
    fun m3uRefreshFillsTheCatalogue() = Stub.provider().use { provider ->
        state.savePlaylist(JSONObject().put("kind", "m3u").put("url", provider.url + "/get.php?username=demo&password=demo"))
        assertEquals(true to null, done { client.refresh(null, it) })
        // The m3u list yields 21 items, against 15 through the xtream API, with ids of the form
        // m3u:index.
        assertEquals(21, state.catalogCount())
        val first = state.catalogItem("m3u:0")!!
        assertEquals("Nederland 1" to "live", first.getString("title") to first.getString("type"))
        assertEquals(provider.url + "/art/live-101.svg", first.getString("poster"))
        assertEquals(provider.url + "/live/demo/demo/101.ts", first.getString("streamUrl"))
        // The type is derived for each entry: index 6 is a film and index 13 a series.
        assertEquals("movie", state.catalogItem("m3u:6")!!.getString("type"))
        assertEquals("series", state.catalogItem("m3u:13")!!.getString("type"))
    }

    @Test
    fun providerErrorKeepsTheOldCatalogue() = Stub.provider().use { provider ->
        xtream(provider)
        done { client.refresh(null, it) }
        // With the wrong password the same provider answers 401.
        xtream(provider, password = "wrong")
        val (ok, error) = done { client.refresh(null, it) }
        assertFalse(ok)
        assertEquals("Provider HTTP 401", error)
        // The failed refresh leaves the 15 titles of the first refresh in place.
        assertEquals(15, state.catalogCount())
    }

    @Test
    fun seriesInfoAndEpgComeFromTheProvider() = Stub.provider().use { provider ->
        xtream(provider)
        done { client.refresh(null, it) }
        // The third callback argument of refreshSeries is ignored here.
        done { cb -> client.refreshSeries("301") { ok, error, _ -> cb(ok, error) } }
        val episodes = state.episodesForSeries("301")
        assertEquals(4, episodes.length())
        // Episode ids join the series id and the stream id, and 3011 is season 1, episode 1.
        val first = (0 until 4).map { episodes.getJSONObject(it) }.single { it.getString("id") == "episode:301:3011" }
        assertEquals(1 to 1, first.getInt("season") to first.getInt("episode"))
        assertEquals(provider.url + "/series/demo/demo/3011.mp4", first.getString("streamUrl"))

        val epg = client.fetchEpg(listOf("live:101")).getJSONObject("live:101")
        val titles = setOf("Journaal", "Weerbericht", "Dokter Bakker", "Quizavond")
        // The EPG gives now and next from the provider's schedule, so only membership in the set
        // is checked, with the EPG JSON as the failure message.
        assertTrue(epg.toString(), epg.getJSONObject("now").getString("title") in titles)
        assertTrue(epg.getJSONObject("next").getString("title") in titles)
        // Plain text comes back from decodeEpgText unchanged.
        assertEquals("Journaal", ReflectionHelpers.callInstanceMethod<String>(client, "decodeEpgText", ClassParameter(String::class.java, "Journaal")))
        // With the provider closed, the same EPG still comes back, so the earlier answer is kept
        // and reused.
        provider.close()
        assertEquals(epg.toString(), client.fetchEpg(listOf("live:101")).getJSONObject("live:101").toString())
    }

    @Test
    fun enrichmentFillsTheGenresOfFilmsWithoutOne() = Stub.provider().use { provider ->
        xtream(provider)
        done { client.refresh(null, it) }
        // The three films the refresh left without genres.
        assertEquals(listOf("movie:204", "movie:205", "movie:207"), state.moviesWithoutGenre().sorted())
        // Here startEnrich returns null and runs in the background until enrichStatus reports
        // running as false.
        assertEquals(null, client.startEnrich())
        await { !client.enrichStatus().getBoolean("running") }
        // Film 204 gets the genres Drama and Mysterie.
        assertEquals(JSONArray().put("Drama").put("Mysterie").toString(), state.catalogItem("movie:204")!!.getJSONArray("genres").toString())
        // The adult film's genre names no genre of the list.
        assertEquals(listOf("movie:207"), state.moviesWithoutGenre())
    }

    @Test
    fun pairingAdoptsThePlaylistAndSyncSendsAndAppliesChanges() = Stub.provider().use { provider ->
        Stub.server(provider).use { server ->
            assertFalse(done { client.adoptPlaylist(server.url, "0000", it) }.first)
            assertFalse(state.hasPairing())
            // The right code pairs the device with an id starting "device-" and adopts the
            // server's playlist, which has the provider's URL.
            assertEquals(true to null, done { client.adoptPlaylist(server.url, "1234", it) })
            assertTrue(state.deviceId().startsWith("device-"))
            assertEquals(provider.url, state.playlist()!!.getString("url"))

            // A watch position and a new profile each queue one offline change.
            state.setProfileWatch("p1", "movie:201", 0.5)
            val added = state.addProfile("Oma", "ster", "rood", false)
            assertEquals(2, state.offlineChanges().length())
            // Uploading sends both changes and empties the queue.
            assertEquals(true to null, done { client.uploadPending(server.url, "1234", it) })
            assertEquals(0, state.offlineChanges().length())
            // After the local profiles are cleared, the snapshot brings back Oma with the id she
            // had locally.
            state.resetProfiles()
            assertEquals(true to null, done { client.pullSnapshot(server.url, it) })
            assertEquals("Oma", state.profiles().getJSONObject(0).getString("name"))
            assertEquals(added.getString("id"), state.profiles().getJSONObject(0).getString("id"))

            // A token the server no longer knows: the pairing is cleared and made again.
            state.saveDeviceToken("device-old", "expired")
            state.queueFavorite("movie:201", true)
            assertFalse(done { client.uploadPending(server.url, "1234", it) }.first)
            assertTrue(state.hasPairing())
            assertNotEquals("expired", state.deviceToken())
        }
    }

    @Test
    fun accountRegistersLogsInSyncsAndLogsOut() = Stub.provider().use { provider ->
        Stub.server(provider).use { server ->
            assertEquals(true to null, done { client.registerAccount(server.url, "kim@example.nl", "geheim", it) })
            // Registering the same address twice is refused with a message.
            assertEquals(false to "Dit e-mailadres is al geregistreerd", done { client.registerAccount(server.url, "kim@example.nl", "x", it) })
            assertEquals(false to "Onjuist e-mailadres of wachtwoord", done { client.loginAccount(server.url, "kim@example.nl", "x", it) })
            assertEquals(true to null, done { client.loginAccount(server.url, "kim@example.nl", "geheim", it) })
            // A fresh account has no playlist until one is pushed.
            assertEquals(false to "Geen playlist gekoppeld aan dit account", done { client.pullAccountPlaylist(server.url, it) })
            xtream(provider)
            assertEquals(true to null, done { client.pushAccountPlaylist(server.url, it) })
            // An empty playlist object wipes the local settings, and the pull restores the pushed
            // URL.
            state.savePlaylist(JSONObject())
            assertEquals(true to null, done { client.pullAccountPlaylist(server.url, it) })
            assertEquals(provider.url, state.playlist()!!.getString("url"))

            state.seedProfilesIfEmpty()
            state.addProfile("Kids", "ster", "geel", true)
            // The upload sends the Kids profile and empties the queue.
            assertEquals(true to null, done { client.uploadAccountChanges(server.url, it) })
            assertEquals(0, state.offlineChanges().length())
            state.addProfile("Alleen lokaal", "ster", "blauw", false)
            // Dropping the local profile's change from the queue means the server never learns of
            // it. The snapshot pulled next lists only Kids.
            state.clearChanges(state.offlineChanges().let { q -> (0 until q.length()).map { q.getJSONObject(it).getString("id") }.toSet() })
            assertEquals(true to null, done { client.pullAccountSnapshot(server.url, it) })
            assertEquals(listOf("Kids"), (0 until state.profiles().length()).map { state.profiles().getJSONObject(it).getString("name") })

            val token = state.accountToken()
            // Logout clears the session locally at once. The server side is awaited until a
            // request without a token and one with the old bearer token are both refused.
            client.logoutAccount(server.url)
            assertFalse(state.hasAccountSession())
            await { http("GET", server.url + "/api/account/playlist/full").first == 401 &&
                runCatching { java.net.URL(server.url + "/api/account/playlist/full").openConnection().apply {
                    setRequestProperty("Authorization", "Bearer $token") }.getInputStream() }.isFailure }
        }
    }
}
