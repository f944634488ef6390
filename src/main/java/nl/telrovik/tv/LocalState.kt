package nl.telrovik.tv

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lokale opslag van de app.
 *
 *  - Playlist, apparaatkoppeling, accountsessie en instellingen staan in
 *    (zo mogelijk versleutelde) [SharedPreferences].
 *  - De catalogus staat in SQLite via [CatalogDb], de profielen via [ProfileDb].
 *  - Wijzigingen die nog gesynchroniseerd moeten worden staan als wachtrij in
 *    [SharedPreferences] (zie [offlineChanges]).
 */
class LocalState(context: Context) {

    /**
     * Built once per instance; the one-time migration in buildPrefs runs here.
     */
    private val prefs = buildPrefs(context)

    val catalogDb = CatalogDb(context)

    val profileDb = ProfileDb(context)

    /**
     * Marked volatile so a value written on one thread is visible when read on another.
     */
    @Volatile
    var lastSeriesError: String? = null

    // -- Playlist --------------------------------------------------

    /** true zodra er een playlist opgeslagen staat. */
    fun hasPlaylist(): Boolean = !prefs.getString(K_PLAYLIST, null).isNullOrBlank()

    /** true als de opgeslagen playlist van soort `xtream` of `m3u` is. */
    fun hasProvider(): Boolean = playlist()?.let { p ->
        val k = p.optString("kind"); k == "xtream" || k == "m3u"
    } ?: false

    /** De opgeslagen playlist, of null als die ontbreekt of onleesbaar is. */
    fun playlist(): JSONObject? {
        // hasPlaylist only checks for a non-blank string, so it can be true while this returns
        // null for unreadable JSON.
        val raw = prefs.getString(K_PLAYLIST, null) ?: return null
        // Unparseable JSON gives null instead of an exception.
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /** Bewaar de playlist. */
    fun savePlaylist(value: JSONObject) {
        prefs.edit().putString(K_PLAYLIST, value.toString()).apply()
    }

    // -- Apparaat-id + koppeling -----------------------------------

    /**
     * Stabiele apparaat-id. Bij het eerste gebruik een willekeurige UUID met
     * `android-`-prefix, die daarna bewaard blijft.
     */
    fun deviceId(): String {
        // The id is created lazily on first use; saveDeviceToken later overwrites it with the id
        // from the pairing.
        val existing = prefs.getString(K_DEVICE_ID, null)
        if (existing != null) return existing
        val fresh = "android-" + UUID.randomUUID().toString()
        prefs.edit().putString(K_DEVICE_ID, fresh).apply()
        return fresh
    }

    /** Apparaattoken van de koppeling; null als niet gekoppeld. */
    fun deviceToken(): String? = prefs.getString(K_DEVICE_TOKEN, null)

    /** Bewaar apparaat-id en -token van een koppeling. */
    fun saveDeviceToken(id: String, token: String) {
        // Id and token are written in one edit so they change together.
        prefs.edit().putString(K_DEVICE_ID, id).putString(K_DEVICE_TOKEN, token).apply()
    }

    /** true zodra dit toestel een apparaattoken heeft. */
    fun hasPairing(): Boolean = !deviceToken().isNullOrBlank()

    /** Vergeet het apparaattoken. */
    fun clearPairing() {
        // Only the token is removed; the device id is kept for a later pairing.
        prefs.edit().remove(K_DEVICE_TOKEN).apply()
    }

    // -- Accountsessie ---------------------------------------------

    /** Sessietoken van het account; null als niet ingelogd. */
    fun accountToken(): String? = prefs.getString(K_ACCOUNT_TOKEN, null)

    /** Het e-mailadres van het ingelogde account. */
    fun accountEmail(): String? = prefs.getString(K_ACCOUNT_EMAIL, null)

    /** true zodra er een ingelogde account-sessie is. */
    fun hasAccountSession(): Boolean = !accountToken().isNullOrBlank()

    /** Bewaar een login-resultaat. */
    fun saveAccountSession(email: String, token: String) {
        prefs.edit().putString(K_ACCOUNT_EMAIL, email).putString(K_ACCOUNT_TOKEN, token).apply()
    }

    /** Wis de account-sessie (uitloggen). */
    fun clearAccountSession() {
        // Email and token are removed in one edit.
        prefs.edit().remove(K_ACCOUNT_EMAIL).remove(K_ACCOUNT_TOKEN).apply()
    }

    /**
     * Voeg een profiellijst uit de cloud samen met de lokale database. Lokale
     * profielen die niet in de lijst staan blijven bestaan.
     */
    fun mergeRemoteProfiles(profiles: JSONArray) {
        for (i in 0 until profiles.length()) {
            val p = profiles.optJSONObject(i) ?: continue
            // Entries without an id are skipped. Missing fields get the defaults below, and a
            // missing createdAt becomes the current time on each call.
            val id = p.optString("id"); if (id.isBlank()) continue
            profileDb.upsertRemote(
                id,
                p.optString("name", "Profiel"),
                p.optString("icon", "gebruiker"),
                p.optString("color", "blauw"),
                p.optBoolean("isKids", false),
                p.optInt("sortOrder", 0),
                p.optLong("createdAt", System.currentTimeMillis())
            )
        }
    }

    /**
     * Vervang de lokale profiellijst door die uit de cloud: profielen uit de
     * lijst worden bijgewerkt, lokale profielen die er niet in staan verwijderd.
     */
    fun replaceRemoteProfiles(profiles: JSONArray) {
        val remote = mutableSetOf<String>()
        for (i in 0 until profiles.length()) {
            val p = profiles.optJSONObject(i) ?: continue
            val id = p.optString("id"); if (id.isBlank()) continue
            remote.add(id)
            profileDb.upsertRemote(
                id,
                p.optString("name", "Profiel"),
                p.optString("icon", "gebruiker"),
                p.optString("color", "blauw"),
                p.optBoolean("isKids", false),
                p.optInt("sortOrder", 0),
                p.optLong("createdAt", System.currentTimeMillis())
            )
        }
        // Wat lokaal bestaat maar niet meer in de cloud-lijst staat, wordt verwijderd.
        val arr = profileDb.list()
        for (i in 0 until arr.length()) {
            val id = arr.optJSONObject(i)?.optString("id").orEmpty()
            // An empty cloud list, or one whose entries all lack an id, removes every local
            // profile.
            if (id.isNotBlank() && id !in remote) profileDb.remove(id)
        }
    }

    /** Alle profielen. */
    fun profiles(): JSONArray = profileDb.list()

    /** Maak een profiel aan en zet het in de sync-wachtrij. */
    fun addProfile(name: String, icon: String, color: String, isKids: Boolean): JSONObject =
        profileDb.add(name, icon, color, isKids).also { queueProfileUpsert(it) }

    /** Werk een profiel bij en zet het in de sync-wachtrij. Null als het niet bestaat. */
    fun updateProfile(
        id: String, name: String?, icon: String?, color: String?, isKids: Boolean?
    ): JSONObject? = profileDb.update(id, name, icon, color, isKids)?.also { queueProfileUpsert(it) }

    /** Verwijder een profiel en zet de verwijdering in de sync-wachtrij. */
    fun removeProfile(id: String) {
        profileDb.remove(id)
        val now = System.currentTimeMillis()
        // The change id includes the timestamp, so a newer change for the same entity gets a new
        // id. clearChanges removes by id, so clearing an already sent change keeps a newer
        // replacement queued after it.
        queueChange(JSONObject()
            .put("id", "profile.remove:$id:$now").put("type", "profile.remove")
            .put("entityId", "profile|$id").put("at", now)
            .put("payload", JSONObject().put("id", id)))
    }

    private fun queueProfileUpsert(profile: JSONObject) {
        // A profile without an id is not queued.
        val id = profile.optString("id"); if (id.isBlank()) return
        val now = System.currentTimeMillis()
        queueChange(JSONObject()
            .put("id", "profile.upsert:$id:$now").put("type", "profile.upsert")
            .put("entityId", "profile|$id").put("at", now).put("payload", profile))
    }

    /** Maak de standaardprofielen aan als er nog geen zijn. */
    fun seedProfilesIfEmpty() {
        profileDb.seedIfEmpty()
    }

    /** Wis alle profielen. */
    fun resetProfiles() {
        profileDb.clearAll()
    }

    // -- Instellingen ----------------------------------------------

    /** De instellingen; van de sleutels alleen of ze gezet zijn. */
    fun settings(): JSONObject = JSONObject().apply {
        put("hideAdult", prefs.getBoolean(K_HIDE_ADULT, true))
        put("language", prefs.getString(K_LANGUAGE, "nl"))
        // Only the presence of the keys is reported, never their values.
        put("hasOpenSubsKey", !prefs.getString(K_OPENSUBS_KEY, "").isNullOrBlank())
        put("hasAiApiKey", !prefs.getString(K_AI_API_KEY, "").isNullOrBlank())
    }

    fun opensubsKey(): String = prefs.getString(K_OPENSUBS_KEY, "") ?: ""
    fun aiApiKey(): String = prefs.getString(K_AI_API_KEY, "") ?: ""
    fun hideAdult(): Boolean = prefs.getBoolean(K_HIDE_ADULT, true)

    /** Past alleen de velden toe die in [patch] staan; taal alleen `nl` of `en`. */
    fun saveSettings(patch: JSONObject) {
        val e = prefs.edit()
        if (patch.has("hideAdult")) e.putBoolean(K_HIDE_ADULT, patch.optBoolean("hideAdult"))
        // A blank value is stored as is and then counts as not set in settings().
        if (patch.has("opensubsKey")) e.putString(K_OPENSUBS_KEY, patch.optString("opensubsKey"))
        if (patch.has("language")) {
            // Any language other than `nl` or `en` is ignored, while the other fields in the patch
            // are still applied.
            patch.optString("language").takeIf { it == "nl" || it == "en" }
                ?.let { e.putString(K_LANGUAGE, it) }
        }
        if (patch.has("aiApiKey")) e.putString(K_AI_API_KEY, patch.optString("aiApiKey"))
        // All fields go through one editor, so they are written together.
        e.apply()
    }

    // -- Catalogus -------------------------------------------------
    //
    // De catalogus staat in SQLite via [CatalogDb]; de sync-meta in
    // SharedPreferences.

    /** Aantal items in de catalogus. */
    fun catalogCount(): Int = catalogDb.count()

    /** Tijdstempel (ms) van de laatste catalogus-sync. */
    fun catalogSyncedAt(): Long = prefs.getLong(K_CATALOG_SYNCED_AT, 0L)

    fun markCatalogSynced() {
        prefs.edit().putLong(K_CATALOG_SYNCED_AT, System.currentTimeMillis()).apply()
    }

    /** Onthoud hoeveel items de laatste volledige catalogus-fetch opleverde. */
    fun setLastFullCatalogCount(n: Int) {
        prefs.edit().putInt(K_LAST_FULL_CATALOG_COUNT, n).apply()
    }

    fun lastFullCatalogCount(): Int = prefs.getInt(K_LAST_FULL_CATALOG_COUNT, 0)

    /**
     * true als er nog geen volledige fetch bekend is, of de catalogus minder dan
     * 70% bevat van wat de laatste volledige fetch opleverde.
     */
    fun catalogIncomplete(): Boolean {
        val full = lastFullCatalogCount()
        // 0 means no full fetch was recorded, which counts as incomplete. With full = 1000, fewer
        // than 700 items is incomplete. A negative stored count gives false.
        return full == 0 || (full > 0 && catalogCount() < full * 0.7)
    }

    /** true als de catalogus leeg is of ouder dan [maxAgeMs]. */
    fun catalogStale(maxAgeMs: Long): Boolean =
        catalogCount() == 0 || (System.currentTimeMillis() - catalogSyncedAt()) > maxAgeMs

    /**
     * Eén pagina uit de catalogus als `{ items, total, pages, page }`.
     * Adult-items vallen weg als [hideAdult] aan staat of bij [onlyKids].
     */
    fun catalogPage(
        type: String?,
        q: String?,
        genre: String?,
        category: String?,
        year: String?,
        sort: String?,
        onlyFavorites: Boolean,
        excludeIds: Set<String>,
        onlyKids: Boolean,
        page: Int,
        categoryIn: Set<String>? = null,
    ): JSONObject {
        // Kids mode hides adult items regardless of the setting.
        val hideAdult = onlyKids || hideAdult()
        val (items, total) = catalogDb.query(
            type, q, genre, category, year, sort, onlyFavorites, excludeIds, hideAdult,
            page, CATALOG_PAGE_SIZE, categoryIn)
        // Ceiling division, e.g. total 121 with 60 per page gives 3. An empty result still reports
        // 1 page.
        val pages = if (total == 0) 1 else (total + CATALOG_PAGE_SIZE - 1) / CATALOG_PAGE_SIZE
        return JSONObject()
            .put("items", items).put("total", total).put("pages", pages)
            .put("page", if (page < 1) 1 else page)
    }

    /** Genres met aantal voor het type. */
    fun catalogGenres(type: String?): JSONArray = JSONArray(
        catalogDb.distinctGenres(type).map {
            JSONObject().put("genre", it.first).put("count", it.second)
        })

    /** Categorieën met aantal voor het type. */
    fun catalogCategories(type: String?): JSONArray = JSONArray(
        catalogDb.distinctCategories(type).map {
            JSONObject().put("category", it.first).put("count", it.second)
        })

    /**
     * Landen die in de live-categorieën herkend worden, als (land, label, aantal),
     * aflopend gesorteerd op aantal. Niet herkende categorieën komen samen in
     * "Overig" (`__other`).
     */
    fun liveCountries(): List<Triple<String, String, Int>> {
        val byId = linkedMapOf<String, Triple<String, String, Int>>()
        var other = 0
        for ((cat, n) in catalogDb.distinctCategories("live")) {
            val c = Genres.detectCountry(cat)
            // Counts of all categories mapped to the same country are added together. The linked
            // map keeps first-seen order, and the stable sort keeps that order for equal counts.
            if (c != null) byId[c.first] = Triple(c.first, c.second, (byId[c.first]?.third ?: 0) + n)
            else other += n
        }
        val list = byId.values.sortedByDescending { it.third }.toMutableList()
        // "Overig" is always last and is left out when no category went unrecognised.
        if (other > 0) list.add(Triple("__other", "Overig", other))
        return list
    }

    /**
     * Live-categorieën van het gegeven land, of bij `__other` de niet herkende.
     * Zelfde detectie als [liveCountries].
     */
    fun liveCategoriesForCountry(country: String): List<Pair<String, Int>> =
        catalogDb.distinctCategories("live").filter { (cat, _) ->
            val c = Genres.detectCountry(cat)
            // Uses the same detectCountry as liveCountries, so the categories listed here add up
            // to that country's count.
            if (country == "__other") c == null else c?.first == country
        }

    /** Jaren in de catalogus voor het type. */
    fun catalogYears(type: String?): JSONArray = JSONArray(catalogDb.distinctYears(type))

    /** true als de catalogus ratings heeft voor het type. */
    fun catalogHasRatings(type: String?): Boolean = catalogDb.hasAnyRating(type)

    /** Aantal items van het type zonder genre. */
    fun catalogWithoutGenre(type: String): Int = catalogDb.countWithoutGenre(type)

    /** Films zonder genre. */
    fun moviesWithoutGenre(): List<String> = catalogDb.moviesWithoutGenre()

    /** (id, rating)-kandidaten voor type, genre en tijdperk; adult-items weg bij [onlyKids] of [hideAdult]. */
    fun discoverCandidates(type: String, genre: String?, era: String?, onlyKids: Boolean): List<Pair<String, Double>> =
        catalogDb.idsAndRatingsFor(type, genre, era, onlyKids || hideAdult())

    /** Sla genres, jaar en rating van een item op. */
    fun updateMovieGenre(id: String, genres: JSONArray, year: Int, rating: Double) {
        catalogDb.updateGenre(id, genres, year, rating)
    }

    /** Eén item op id. */
    fun catalogItem(id: String): JSONObject? = catalogDb.byId(id)

    /** Alle items van de catalogus. */
    fun catalogItemsAll(): JSONArray = catalogDb.allItems()

    /** De items met de gegeven ids. */
    fun catalogItems(ids: List<String>): List<JSONObject> = catalogDb.byIds(ids)

    /** Een willekeurig item met poster van het type. */
    fun catalogRandomWithPoster(type: String): JSONObject? = catalogDb.randomWithPoster(type, hideAdult())

    // -- Favorieten ------------------------------------------------

    /** Ids van de favorieten. */
    fun favoriteIds(): List<String> = catalogDb.favoriteIds()

    // -- Series-afleveringen ---------------------------------------

    /** Afleveringen van een serie. */
    fun episodesForSeries(seriesId: String): JSONArray = catalogDb.episodesForSeries(seriesId)

    /** Vervang alle afleveringen van een serie. */
    fun replaceSeriesEpisodes(seriesId: String, episodes: JSONArray) {
        catalogDb.replaceSeriesEpisodes(seriesId, episodes)
    }

    /** Begin a staged repopulation of the catalog mirror (see [CatalogDb]). */
    fun beginCatalogReplace() {
        catalogDb.beginReplace()
    }

    /** Stage one batch of catalog rows. */
    fun insertCatalogBatch(items: JSONArray) {
        catalogDb.insertBatch(items)
    }

    /** Commit the staged repopulated mirror. */
    fun commitCatalogReplace() {
        catalogDb.commitReplace()
    }

    /** Discard a staged repopulation. */
    fun rollbackCatalogReplace() {
        catalogDb.rollbackReplace()
    }

    // -- Overzichten -----------------------------------------------

    /** Recent bekeken items. */
    fun recentlyWatched(limit: Int): JSONArray = catalogDb.recentlyWatched(hideAdult(), limit)

    /** Nieuwste items. */
    fun newest(onlyKids: Boolean, limit: Int): JSONArray = catalogDb.newest(hideAdult(), onlyKids, limit)

    /** Zenders. */
    fun channels(onlyKids: Boolean, limit: Int): JSONArray = catalogDb.channels(hideAdult(), onlyKids, limit)

    /** true als er geen zichtbare items zijn. */
    fun catalogIsEmpty(onlyKids: Boolean): Boolean = catalogDb.isEmpty(hideAdult(), onlyKids)

    // -- Offline-wachtrij (wijzigingen die nog moeten syncen) ------

    /** De wachtrij; leeg als die ontbreekt of onleesbaar is. */
    fun offlineChanges(): JSONArray =
        runCatching { JSONArray(prefs.getString(K_PENDING, "[]")) }.getOrDefault(JSONArray())

    /** Verwijder de wijzigingen met de gegeven ids uit de wachtrij. */
    fun clearChanges(ids: Set<String>) = synchronized(LocalState) {
        // Entries that are not JSON objects are dropped when the queue is written back. Order of
        // the kept entries is unchanged.
        val kept = JSONArray()
        offlineChanges().let { arr ->
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                if (c.optString("id") !in ids) kept.put(c)
            }
        }
        prefs.edit().putString(K_PENDING, kept.toString()).apply()
    }

    fun queueChange(change: JSONObject) = synchronized(LocalState) {
        // Per entityId blijft alleen de laatste wijziging in de wachtrij.
        val updated = JSONArray()
        val key = change.optString("entityId")
        offlineChanges().let { arr ->
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                // Every earlier change with the same entityId is dropped and the new one goes to
                // the end. Changes without entityId all share the key "" and replace each other.
                if (c.optString("entityId") != key) updated.put(c)
            }
        }
        updated.put(change)
        prefs.edit().putString(K_PENDING, updated.toString()).apply()
    }

    /**
     * Kijkpositie voor het lokale profiel: werkt de catalogus bij en zet de
     * wijziging in de wachtrij.
     */
    fun queueWatch(contentId: String, progress: Double = 0.0) {
        val clock = System.currentTimeMillis()
        catalogDb.setProgress(contentId, progress, clock)
        queueChange(JSONObject()
            .put("id", "watch:local:$contentId:$clock").put("type", "watch.upsert")
            .put("entityId", "local|$contentId||0|0").put("at", clock)
            .put("payload", JSONObject().put("profileId", "local").put("contentId", contentId)
                .put("progress", progress).put("watchedAt", clock)))
    }

    /** Favoriet toevoegen of verwijderen voor het lokale profiel, en in de wachtrij zetten. */
    fun queueFavorite(contentId: String, added: Boolean) {
        val clock = System.currentTimeMillis()
        catalogDb.setFavorite(contentId, added)
        queueChange(JSONObject()
            .put("id", "favorite:local:$contentId:$added:$clock")
            .put("type", if (added) "favorite.add" else "favorite.remove")
            .put("entityId", "local|$contentId").put("at", clock)
            .also { if (added) it.put("payload",
                JSONObject().put("profileId", "local").put("contentId", contentId)) })
    }

    // -- Kijkpositie/favorieten per profiel ------------------------

    /** Recent bekeken voor een profiel. */
    fun recentlyWatchedFor(profileId: String, limit: Int): JSONArray =
        catalogDb.recentlyWatchedFor(profileId, hideAdult(), limit)

    /** (voortgang, tijdstip) van een profiel voor één item. */
    fun profileWatch(profileId: String, contentId: String): Pair<Double, Long>? =
        catalogDb.profileWatch(profileId, contentId)

    /** true als het item een favoriet van het profiel is. */
    fun profileFavorite(profileId: String, contentId: String): Boolean =
        catalogDb.profileFavorite(profileId, contentId)

    /** Sla een kijkpositie voor een profiel op; bij een niet-leeg profiel ook in de wachtrij. */
    fun setProfileWatch(profileId: String, contentId: String, progress: Double) {
        val clock = System.currentTimeMillis()
        catalogDb.setProfileWatch(profileId, contentId, progress, clock)
        // The local write always happens; only queueing is skipped for a blank profile.
        if (profileId.isBlank()) return
        queueChange(JSONObject()
            .put("id", "watch:$profileId:$contentId:$clock").put("type", "watch.upsert")
            .put("entityId", "$profileId|$contentId||0|0").put("at", clock)
            .put("payload", JSONObject().put("profileId", profileId).put("contentId", contentId)
                .put("progress", progress).put("watchedAt", clock)))
    }

    /** Sla een favoriet voor een profiel op; bij een niet-leeg profiel ook in de wachtrij. */
    fun setProfileFavorite(profileId: String, contentId: String, added: Boolean) {
        val clock = System.currentTimeMillis()
        catalogDb.setProfileFavorite(profileId, contentId, added)
        if (profileId.isBlank()) return
        queueChange(JSONObject()
            .put("id", "favorite:$profileId:$contentId:$added:$clock")
            .put("type", if (added) "favorite.add" else "favorite.remove")
            .put("entityId", "$profileId|$contentId").put("at", clock)
            .put("payload", JSONObject().put("profileId", profileId).put("contentId", contentId)
                .put("added", added)))
    }

    /** Pas wijzigingen uit de sync toe op kijkposities, favorieten en profielen. */
    fun applyRemoteChanges(changes: JSONArray) {
        for (i in 0 until changes.length()) {
            val change = changes.optJSONObject(i) ?: continue
            when (change.optString("type")) {
                "watch.upsert" -> {
                    val payload = change.optJSONObject("payload") ?: continue
                    val contentId = payload.optString("contentId"); if (contentId.isBlank()) continue
                    // A missing or negative progress is derived from position and duration, e.g.
                    // positionSecs 1200 and durationSecs 4800 give 0.25. The result is clamped to
                    // 0..1, and a duration of 0 or less gives 0.
                    val progress = payload.optDouble("progress", -1.0)
                        .let { if (it < 0) {
                            val len = payload.optDouble("durationSecs", 0.0)
                            if (len > 0) (payload.optDouble("positionSecs", 0.0) / len).coerceIn(0.0, 1.0) else 0.0
                        } else it }
                    // Eerste tijdstempel > 0 van updatedAt, watchedAt en at; anders nu.
                    val clock = listOf(payload.optLong("updatedAt", 0),
                        payload.optLong("watchedAt", 0), change.optLong("at", 0))
                        .firstOrNull { it > 0 } ?: System.currentTimeMillis()
                    // A blank or missing profileId is stored under "local".
                    val profileId = payload.optString("profileId").ifBlank { "local" }
                    catalogDb.setProfileWatch(profileId, contentId, progress, clock)
                }
                "favorite.add" -> {
                    val payload = change.optJSONObject("payload")
                    // When a payload is present but has no contentId, optString gives "" and the
                    // entityId is not consulted, so the change is skipped. The profile falls back
                    // to "local" only when there is no payload at all.
                    val contentId = payload?.optString("contentId")
                        ?: change.optString("entityId").substringAfter('|', "")
                    if (contentId.isNotBlank())
                        catalogDb.setProfileFavorite(payload?.optString("profileId") ?: "local",
                            contentId, true)
                }
                "favorite.remove" -> {
                    // The content id comes from the part of entityId after the first '|', e.g.
                    // "local|abc" gives "abc"; the payload is not used for it.
                    val id = change.optString("entityId").substringAfter('|', "")
                    if (id.isBlank()) continue
                    val profileId = change.optJSONObject("payload")
                        ?.optString("profileId") ?: "local"
                    catalogDb.setProfileFavorite(profileId, id, false)
                }
                "profile.upsert" -> {
                    val p = change.optJSONObject("payload") ?: continue
                    val id = p.optString("id"); if (id.isBlank()) continue
                    profileDb.upsertRemote(
                        id,
                        p.optString("name", "Profiel"),
                        p.optString("icon", "gebruiker"),
                        p.optString("color", "blauw"),
                        p.optBoolean("isKids", false),
                        p.optInt("sortOrder", 0),
                        p.optLong("createdAt", System.currentTimeMillis())
                    )
                }
                "profile.remove" -> {
                    val payload = change.optJSONObject("payload")
                    val id = payload?.optString("id")
                        ?: change.optString("entityId").substringAfter('|', "")
                    // The last remaining profile is never removed by a remote change. The id comes
                    // from the payload, or else from the entityId after the first '|'.
                    if (id.isNotBlank() && profileDb.count() > 1) profileDb.remove(id)
                }
            }
        }
    }

    companion object {
        /** Aantal items per catalogus-pagina. */
        const val CATALOG_PAGE_SIZE = 60

        private const val LEGACY_FILE = "telrovik-local"
        private const val ENCRYPTED_FILE = "telrovik-local-enc"

        /**
         * Versleutelde opslag, met eenmalige migratie van het oude onversleutelde
         * bestand. Lukt het versleutelen niet, dan wordt het onversleutelde bestand
         * gebruikt.
         */
        private fun buildPrefs(context: Context): SharedPreferences {
            val secure = runCatching {
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    context, ENCRYPTED_FILE, masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            }
            val backend = secure.getOrElse {
                // If the encrypted store cannot be created, the legacy file is the backend itself
                // and no migration takes place, so its data stays readable in that mode.
                return context.getSharedPreferences(LEGACY_FILE, Context.MODE_PRIVATE)
            }
            // Eenmalige migratie van het oude onversleutelde bestand, alleen als het
            // nieuwe bestand nog leeg is. De sleutel `catalog` gaat niet mee.
            if (backend.all.isEmpty()) {
                val legacy = context.getSharedPreferences(LEGACY_FILE, Context.MODE_PRIVATE)
                if (legacy.all.isNotEmpty()) {
                    backend.edit().apply {
                        // Only String, Boolean, Int, Long and Float values are copied; any other
                        // stored type, and the `catalog` key, does not reach the encrypted file
                        // before the legacy file is cleared below.
                        for ((k, v) in legacy.all) if (k != "catalog") when (v) {
                            is String -> putString(k, v)
                            is Boolean -> putBoolean(k, v)
                            is Int -> putInt(k, v)
                            is Long -> putLong(k, v)
                            is Float -> putFloat(k, v)
                        }
                    }.apply()
                    // The legacy file is cleared only after the copy has been queued with apply(),
                    // so the values exist in the encrypted file first.
                    legacy.edit().clear().apply()
                }
            }
            return backend
        }

        // Instellingen
        private const val K_AI_API_KEY = "set.aiApiKey"
        private const val K_HIDE_ADULT = "set.hideAdult"
        private const val K_LANGUAGE = "set.language"
        private const val K_OPENSUBS_KEY = "set.opensubsKey"

        private const val K_PENDING = "pending"
        private const val K_PLAYLIST = "playlist"
        private const val K_CATALOG_SYNCED_AT = "catalogSyncedAt"

        // Apparaat-id + apparaattoken.
        private const val K_DEVICE_ID = "deviceId"
        private const val K_DEVICE_TOKEN = "deviceToken"

        // Accountsessie.
        private const val K_ACCOUNT_EMAIL = "accountEmail"
        private const val K_ACCOUNT_TOKEN = "accountToken"

        // Omvang van de laatste volledige catalogus-fetch.
        private const val K_LAST_FULL_CATALOG_COUNT = "lastFullCatalogCount"
    }
}
