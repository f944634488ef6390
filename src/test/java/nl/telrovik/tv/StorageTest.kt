/*
 * Exercises LocalState and the CatalogDb and ProfileDb it exposes on a real SQLite store. Each
 * test starts from an empty store, which the first catalogue assertions rely on. The helpers fill
 * the catalogue through the same staged begin, insert and commit sequence the app uses, and read
 * query results back as ordered id lists. The tests cover the offline change queue, including
 * concurrent writers, remote changes and profiles, settings, catalogue freshness and paging, query
 * filters and sorts, staged replacement, per-profile watch and favourite rows, and profile seeding
 * and updates.
 */
package nl.telrovik.tv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules of LocalState, CatalogDb and ProfileDb on the real SQLite. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    /**
     * Fields are made per test instance, and catalogDb belongs to the same LocalState, so writes
     * through state show up in db queries.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val state = LocalState(context)
    private val db = state.catalogDb

    /**
     * Builds a movie whose title equals its id; extra pairs are put afterwards and override those
     * defaults, e.g. "type" to "series".
     */
    private fun item(id: String, vararg fields: Pair<String, Any>) =
        JSONObject().put("id", id).put("type", "movie").put("title", id).apply { for ((k, v) in fields) put(k, v) }

    /**
     * Replaces the whole catalogue in one staged pass; without commitCatalogReplace the inserted
     * rows would not become visible.
     */
    private fun catalogue(vararg items: JSONObject) {
        state.beginCatalogReplace(); state.insertCatalogBatch(JSONArray(items.toList())); state.commitCatalogReplace()
    }

    /**
     * Defaults mirror an unfiltered movie query, first page of 60. Only the items half of the
     * query's pair is kept, in result order.
     */
    private fun ids(type: String? = "movie", q: String? = null, genre: String? = null, category: String? = null, year: String? = null,
                    sort: String? = null, favorites: Boolean = false, exclude: Set<String> = emptySet(), hideAdult: Boolean = false,
                    page: Int = 1, perPage: Int = 60, categoryIn: Set<String>? = null): List<String> {
        val items = db.query(type, q, genre, category, year, sort, favorites, exclude, hideAdult, page, perPage, categoryIn).first
        return (0 until items.length()).map { items.getJSONObject(it).getString("id") }
    }

    @Test
    fun changeQueueKeepsOneChangePerEntityAndClearsById() {
        state.setProfileWatch("p", "movie:1", 0.2)
        val first = state.offlineChanges().getJSONObject(0).getString("id")
        // Lets the clock move before the same entity is changed again; clearing the first change's
        // id below must leave the replacement queued.
        Thread.sleep(2)
        state.setProfileWatch("p", "movie:1", 0.4)
        state.setProfileWatch("p", "movie:2", 0.1)
        // The second change to movie:1 replaced the first rather than adding to it, so two
        // entities give two entries.
        assertEquals(2, state.offlineChanges().length())
        // The replacement keeps the entity's place at index 0 and carries the newer progress.
        assertEquals(0.4, state.offlineChanges().getJSONObject(0).getJSONObject("payload").getDouble("progress"), 0.0)
        state.clearChanges(setOf(first))
        assertEquals(2, state.offlineChanges().length())
        // Index 1 is movie:2's entry, so clearing its id leaves only movie:1.
        state.clearChanges(setOf(state.offlineChanges().getJSONObject(1).getString("id")))
        assertEquals(1, state.offlineChanges().length())
        // A blank profile id queues nothing.
        state.setProfileWatch("", "movie:3", 0.5)
        assertEquals(1, state.offlineChanges().length())
        // Unparsable JSON under "pending" reads as an empty queue instead of throwing.
        context.getSharedPreferences("telrovik-local", Context.MODE_PRIVATE).edit().putString("pending", "{kapot").commit()
        assertEquals(0, state.offlineChanges().length())
        // The player's LocalState queues while the sync's one clears: no change is lost.
        val player = LocalState(context)
        val queuing = Thread { for (i in 0 until 200) player.queueChange(JSONObject().put("id", "c$i").put("entityId", "e$i")) }
        queuing.start()
        // Clearing an id that matches nothing still rewrites the queue, racing the other
        // instance's 200 appends; all of them must survive.
        while (queuing.isAlive) state.clearChanges(setOf("none"))
        assertEquals(200, state.offlineChanges().length())
    }

    @Test
    fun remoteChangesApplyEachType() {
        state.seedProfilesIfEmpty()
        val only = state.profiles().getJSONObject(0).getString("id")
        // Changes cover both forms: profile and content given in the payload, or only an entityId.
        state.applyRemoteChanges(JSONArray()
            .put(JSONObject().put("type", "watch.upsert").put("at", 1234)
                .put("payload", JSONObject().put("profileId", "p").put("contentId", "movie:1").put("positionSecs", 1200).put("durationSecs", 4800)))
            .put(JSONObject().put("type", "watch.upsert").put("payload", JSONObject().put("contentId", "movie:2").put("progress", 0.5).put("watchedAt", 99)))
            .put(JSONObject().put("type", "favorite.add").put("entityId", "p|movie:3"))
            .put(JSONObject().put("type", "favorite.add").put("payload", JSONObject().put("profileId", "p").put("contentId", "movie:4")))
            .put(JSONObject().put("type", "favorite.remove").put("entityId", "p|movie:4").put("payload", JSONObject().put("profileId", "p")))
            .put(JSONObject().put("type", "profile.upsert").put("payload", JSONObject().put("id", "r1").put("name", "Oma")))
            .put(JSONObject().put("type", "profile.remove").put("entityId", "profile|$only"))
            .put(JSONObject().put("type", "profile.remove").put("payload", JSONObject().put("id", "r1"))))
        // Progress comes from 1200 / 4800 = 0.25, and the change's "at" becomes the watch time.
        assertEquals(0.25 to 1234L, db.profileWatch("p", "movie:1"))
        // No profileId falls back to "local", and a given progress and watchedAt are used as they
        // are.
        assertEquals(0.5 to 99L, db.profileWatch("local", "movie:2"))
        // Only an entityId was given, and the favourite still lands on "local", not on p.
        assertTrue(db.profileFavorite("local", "movie:3"))
        // The remove that follows the add for p and movie:4 wins.
        assertFalse(db.profileFavorite("p", "movie:4"))
        // The last profile stays: the remote removal of r1 came when it was the only one.
        assertEquals(listOf("r1"), (0 until state.profiles().length()).map { state.profiles().getJSONObject(it).getString("id") })
    }

    @Test
    fun remoteProfilesReplaceOrMerge() {
        // Added locally before the merge, so the merge must keep it alongside the remote one.
        state.addProfile("A", "ster", "rood", false)
        val cloud = JSONArray().put(JSONObject().put("id", "c1").put("name", "Cloud").put("isKids", true))
        state.mergeRemoteProfiles(cloud)
        assertEquals(2, state.profiles().length())
        state.replaceRemoteProfiles(cloud)
        assertEquals(1, state.profiles().length())
        // Name and kids flag are taken from the remote entry.
        assertEquals("Cloud" to true, state.profiles().getJSONObject(0).let { it.getString("name") to it.getBoolean("isKids") })
    }

    @Test
    fun settingsTakeOnlyKnownLanguagesAndReportKeysAsSet() {
        state.saveSettings(JSONObject().put("language", "de").put("hideAdult", false).put("aiApiKey", "geheim"))
        val s = state.settings()
        // "de" is not taken; the language stays "nl".
        assertEquals("nl", s.getString("language"))
        assertFalse(s.getBoolean("hideAdult"))
        assertTrue(s.getBoolean("hasAiApiKey"))
        assertFalse(s.getBoolean("hasOpenSubsKey"))
        assertFalse(s.toString().contains("geheim"))
        // An empty key clears it, and "en" is a taken language.
        state.saveSettings(JSONObject().put("language", "en").put("aiApiKey", ""))
        assertEquals("en" to false, state.settings().let { it.getString("language") to it.getBoolean("hasAiApiKey") })
    }

    @Test
    fun catalogueCountsAsIncompleteOrStaleAndPages() {
        // An empty, never synced store counts as both incomplete and stale.
        assertTrue(state.catalogIncomplete())
        assertTrue(state.catalogStale(3_600_000))
        catalogue(*(1..61).map { item("movie:$it") }.toTypedArray())
        state.markCatalogSynced()
        // 61 of 87 counts as complete while 61 of 88 does not, so the bound lies between those
        // ratios, about 0.70 and 0.69.
        state.setLastFullCatalogCount(87)
        assertFalse(state.catalogIncomplete())
        state.setLastFullCatalogCount(88)
        assertTrue(state.catalogIncomplete())
        assertFalse(state.catalogStale(3_600_000))
        // A negative maximum age makes even a fresh sync stale.
        assertTrue(state.catalogStale(-1))
        // Page 0 is answered as page 1, and 61 items at 60 per page give 2 pages.
        val page = state.catalogPage("movie", null, null, null, null, null, false, emptySet(), false, 0)
        assertEquals(listOf(61, 2, 1, 60), listOf(page.getInt("total"), page.getInt("pages"), page.getInt("page"), page.getJSONArray("items").length()))
        // A type with no items still reports one page.
        assertEquals(1, state.catalogPage("live", null, null, null, null, null, false, emptySet(), false, 1).getInt("pages"))
    }

    @Test
    fun queryFiltersSortsAndPages() {
        catalogue(
            item("a", "title" to "100% Echt", "genres" to JSONArray().put("Drama"), "year" to 1995, "rating" to 6.0, "category" to "NL · Film"),
            item("b", "title" to "100 Echt", "genres" to JSONArray().put("Drama Series"), "year" to 2001, "rating" to 8.0, "category" to "Film"),
            item("c", "title" to "a_b", "year" to 1999, "adult" to true, "category" to "Film"),
            item("d", "title" to "axb", "favorite" to true, "year" to 2001),
            item("e", "type" to "series", "title" to "Serie"))
        // % is matched literally, so "100 Echt" is not found.
        assertEquals(listOf("a"), ids(q = "100%"))
        // _ is matched literally, so "axb" is not found.
        assertEquals(listOf("c"), ids(q = "a_b"))
        // Genres match whole values; "Drama Series" does not count as "Drama".
        assertEquals(listOf("a"), ids(genre = "Drama"))
        assertEquals(listOf("b", "d"), ids(year = "2001"))
        assertEquals(listOf("a", "c"), ids(year = "1990-1999"))
        // An unparsable year is ignored, leaving all four movies (e is a series).
        assertEquals(4, ids(year = "19x-2000").size)
        // Category matches whole values, so "NL · Film" is left out.
        assertEquals(listOf("b", "c"), ids(category = "Film").sorted())
        assertEquals(listOf("b", "a"), ids(categoryIn = setOf("NL · Film", "Film"), hideAdult = true))
        assertEquals(listOf("d"), ids(favorites = true))
        // Default order is by title: "100 Echt" before "100% Echt" (space sorts before %), then
        // "a_b" before "axb".
        assertEquals(listOf("b", "a", "d"), ids(hideAdult = true))
        assertEquals(listOf("b", "d"), ids(exclude = setOf("a", "c")))
        // Highest rating first; c and d have none and fall back to title order.
        assertEquals(listOf("b", "a", "c", "d"), ids(sort = "rating"))
        // Newest year first; b and d share 2001 and keep title order.
        assertEquals(listOf("b", "d", "c", "a"), ids(sort = "year"))
        assertEquals(listOf("c", "d"), ids(page = 2, perPage = 2))
        // The second value is the total over all pages: four movies, not the two on this page.
        assertEquals(4, db.query("movie", null, null, null, null, null, false, emptySet(), false, 2, 2).second)
    }

    @Test
    fun stagedReplaceCommitsOrRollsBackWhole() {
        catalogue(item("old"))
        // Rolled back, so the earlier catalogue stays whole.
        state.beginCatalogReplace(); state.insertCatalogBatch(JSONArray().put(item("new")).put(item(" "))); state.rollbackCatalogReplace()
        assertEquals(listOf("old"), ids())
        // The entry with a blank id is dropped while the rest commits.
        catalogue(item("new"), item(" "))
        assertEquals(listOf("new"), ids())
        state.replaceSeriesEpisodes("s1", JSONArray().put(item("e1", "type" to "episode", "seriesId" to "s1")))
        state.replaceSeriesEpisodes("s2", JSONArray().put(item("e2", "type" to "episode", "seriesId" to "s2")))
        // Replacing s1's episodes removes e1 and leaves s2's e2 alone.
        state.replaceSeriesEpisodes("s1", JSONArray().put(item("e3", "type" to "episode", "seriesId" to "s1")))
        assertEquals(listOf("e2", "e3"), ids(type = "episode"))
        // The count includes episodes: one movie and two episodes.
        assertEquals(3, state.catalogCount())
    }

    @Test
    fun profileWatchAndFavouriteKeepEachOthersColumnAndRecentHasAWindow() {
        catalogue(item("m1"), item("m2"), item("m3"))
        db.setProfileWatch("p", "m1", 0.5, 10)
        db.setProfileFavorite("p", "m1", true)
        assertEquals(0.5 to 10L, db.profileWatch("p", "m1"))
        db.setProfileWatch("p", "m1", 0.6, 20)
        // Watch and favourite share one row per profile and item; writing one keeps the other.
        assertTrue(db.profileFavorite("p", "m1"))
        db.setProfileFavorite("p", "m2", true)
        // A favourite-only row reads as zero progress at time 0, and no row at all reads as null.
        assertEquals(0.0 to 0L, db.profileWatch("p", "m2"))
        assertNull(db.profileWatch("q", "m1"))
        db.setProfileWatch("p", "m2", 0.01, 30)
        db.setProfileWatch("p", "m3", 0.95, 40)
        val recent = db.recentlyWatchedFor("p", false, 10)
        // Both m2 at 0.01 and m3 at 0.95 fall outside the progress window of recently watched,
        // leaving m1.
        assertEquals(listOf("m1"), (0 until recent.length()).map { recent.getJSONObject(it).getString("id") })
    }

    @Test
    fun profilesUpdateGivenFieldsKeepLocalOrderAndSeedOnce() {
        val profiles = state.profileDb
        // The second seed finds a profile and adds none.
        profiles.seedIfEmpty(); profiles.seedIfEmpty()
        assertEquals(1, profiles.count())
        val me = profiles.list().getJSONObject(0)
        assertEquals("Ik", me.getString("name"))
        // A blank name and a null icon keep the stored values; only the colour changes.
        val updated = profiles.update(me.getString("id"), " ", null, "groen", null)!!
        assertEquals(listOf("Ik", "ster", "groen"), listOf(updated.getString("name"), updated.getString("icon"), updated.getString("color")))
        // An unknown id gives null.
        assertNull(profiles.update("nobody", "X", null, null, null))
        profiles.upsertRemote(me.getString("id"), "Ik!", "maan", "blauw", true, 7, 1)
        val again = profiles.byId(me.getString("id"))!!
        // An existing profile takes the remote name and kids flag but keeps its local sort order
        // 0, not 7.
        assertEquals(listOf("Ik!", 0, true), listOf(again.getString("name"), again.getInt("sortOrder"), again.getBoolean("isKids")))
        profiles.upsertRemote("r", "Remote", "ster", "rood", false, 5, 2)
        // A new remote profile takes the sort order it was given.
        assertEquals(5, profiles.byId("r")!!.getInt("sortOrder"))
    }
}
