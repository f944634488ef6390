/*
 * Keeps a local SQLite catalog in which each item is stored as its full JSON text in the json
 * column, plus copied columns used for filtering and sorting. A full refresh is a sequence:
 * beginReplace, then any number of insertBatch calls, then commitReplace or rollbackReplace. The
 * steps share replaceDb and replaceStmt and must run in that order, on the thread that opened the
 * transaction. Reads rebuild each item with rowToJson, which overlays the favorite, progress and
 * watchedAt columns onto the stored JSON. Per-profile progress and favorites are kept in
 * profile_watch, which a full replace never deletes.
 */
package nl.telrovik.tv

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.LinkedHashMap

/**
 * Lokale SQLite-catalogus:
 *  - bij een volledige vervanging wordt de hele catalogus opnieuw ingelezen;
 *  - laden/bladeren/zoeken gebeurt lokaal;
 *  - voortgang en favorieten per profiel staan in de tabel profile_watch.
 */
class CatalogDb(context: Context) : SQLiteOpenHelper(context, "telrovik-catalog.db", null, 3) {

    /**
     * Creates the schema for version 3 directly. Every column except json is an extracted copy of
     * a field in the item JSON, kept so that WHERE and ORDER BY can work without parsing JSON.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE catalog (
                id TEXT PRIMARY KEY, type TEXT NOT NULL, title TEXT, seriesId TEXT,
                category TEXT, genres TEXT NOT NULL DEFAULT '[]', year INTEGER NOT NULL DEFAULT 0,
                rating REAL NOT NULL DEFAULT 0, kids INTEGER NOT NULL DEFAULT 0,
                adult INTEGER NOT NULL DEFAULT 0, favorite INTEGER NOT NULL DEFAULT 0,
                progress REAL NOT NULL DEFAULT 0, watchedAt INTEGER NOT NULL DEFAULT 0,
                json TEXT NOT NULL)"""
        )
        // These indexes support the type filters and the seriesId lookups used for episodes.
        db.execSQL("CREATE INDEX idx_catalog_type ON catalog(type)")
        db.execSQL("CREATE INDEX idx_catalog_series ON catalog(seriesId)")
        createProfileWatch(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Databases older than version 3 only lack profile_watch, so the catalog table is left as
        // it is. IF NOT EXISTS makes a repeated call harmless.
        if (oldVersion < 3) createProfileWatch(db)
    }

    private fun createProfileWatch(db: SQLiteDatabase) {
        // The composite primary key allows one row per (profileId, id), which the ON CONFLICT
        // upserts in setProfileWatch and setProfileFavorite depend on.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS profile_watch (
                profileId TEXT NOT NULL, id TEXT NOT NULL,
                progress REAL NOT NULL DEFAULT 0, watchedAt INTEGER NOT NULL DEFAULT 0,
                favorite INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(profileId, id))"""
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pw_profile ON profile_watch(profileId)")
    }

    /**
     * COUNT(*) always returns exactly one row, so the 0 fallback is only defensive.
     */
    fun count(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM catalog", null)
        .use { if (it.moveToFirst()) it.getInt(0) else 0 }

    private fun insertStatementSql() =
        "INSERT OR REPLACE INTO catalog (id, type, title, seriesId, category, genres, year, rating, kids, adult, favorite, progress, watchedAt, json) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"

    /**
     * Missing string keys are bound as "" by optString, so the text columns are never NULL. This
     * is why distinctCategories can filter on category <> ''.
     */
    private fun bindItem(stmt: SQLiteStatement, item: JSONObject) {
        // The same compiled statement is reused for every item, so values bound for the previous
        // item are cleared first.
        stmt.clearBindings()
        stmt.bindString(1, item.optString("id"))
        stmt.bindString(2, item.optString("type"))
        stmt.bindString(3, item.optString("title"))
        stmt.bindString(4, item.optString("seriesId"))
        stmt.bindString(5, item.optString("category"))
        // Stores genres as JSON text, for example ["Drama","Comedy"]. This lets query match the
        // quoted element "Drama", and it makes an absent or empty list exactly "[]", which is what
        // countWithoutGenre looks for.
        stmt.bindString(6, (item.optJSONArray("genres") ?: JSONArray()).toString())
        stmt.bindLong(7, item.optLong("year", 0))
        stmt.bindDouble(8, item.optDouble("rating", 0.0).takeUnless { it.isNaN() } ?: 0.0)
        stmt.bindLong(9, if (item.optBoolean("kids")) 1 else 0)
        stmt.bindLong(10, if (item.optBoolean("adult")) 1 else 0)
        stmt.bindLong(11, if (item.optBoolean("favorite")) 1 else 0)
        stmt.bindDouble(12, item.optDouble("progress", 0.0).takeUnless { it.isNaN() } ?: 0.0)
        stmt.bindLong(13, item.optLong("watchedAt", 0))
        // The whole object is kept so that reads can return every field, including ones that have
        // no column.
        stmt.bindString(14, item.toString())
    }

    // ===== schrijven =====

    private var replaceDb: SQLiteDatabase? = null
    /**
     * Non-null only between beginReplace and commitReplace or rollbackReplace. insertBatch uses it
     * to find out whether a replace is in progress.
     */
    private var replaceStmt: SQLiteStatement? = null

    fun beginReplace() {
        // The DELETE and all later inserts share one transaction, so a rollback brings back the
        // previous catalog rows. The catalog's own favorite, progress and watchedAt values are
        // replaced by whatever the incoming items carry.
        val db = writableDatabase
        db.beginTransaction()
        db.execSQL("DELETE FROM catalog")
        replaceDb = db
        replaceStmt = db.compileStatement(insertStatementSql())
    }

    fun insertBatch(items: JSONArray) {
        // Without a preceding beginReplace this returns without writing anything. Elements that
        // are not objects, or that have a blank id, are skipped.
        val stmt = replaceStmt ?: return
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            if (item.optString("id").isBlank()) continue
            bindItem(stmt, item)
            stmt.executeInsert()
        }
    }

    fun commitReplace() {
        // The transaction is marked successful before it ends, so the delete and the inserts are
        // committed. With no replace in progress, every step here is a no-op.
        replaceDb?.setTransactionSuccessful()
        replaceDb?.endTransaction()
        replaceDb = null
        replaceStmt?.close()
        replaceStmt = null
    }

    fun rollbackReplace() {
        // Ending without setTransactionSuccessful rolls back the delete and the inserts. Any
        // exception is swallowed so that the fields below are still reset.
        try { replaceDb?.endTransaction() } catch (_: Exception) {}
        replaceDb = null
        replaceStmt?.close()
        replaceStmt = null
    }

    /** Vervang de afleveringen van één serie. */
    fun replaceSeriesEpisodes(seriesId: String, episodes: JSONArray) {
        // Only rows with type 'episode' for this seriesId are deleted. If anything throws, finally
        // ends the transaction without marking it successful, so the old episodes are kept.
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM catalog WHERE seriesId = ? AND type = 'episode'", arrayOf(seriesId))
            val stmt = db.compileStatement(insertStatementSql())
            for (i in 0 until episodes.length()) {
                val item = episodes.optJSONObject(i) ?: continue
                if (item.optString("id").isBlank()) continue
                bindItem(stmt, item)
                stmt.executeInsert()
            }
            stmt.close()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // ===== lezen =====

    private val rowColumns = "id, json, favorite, progress, watchedAt"

    /**
     * Expects the column order of rowColumns. If the json text does not parse, only the id is
     * returned. The three columns override the JSON values, because setFavorite and setProgress
     * update only the columns.
     */
    private fun rowToJson(c: Cursor): JSONObject {
        val obj = try {
            JSONObject(c.getString(1))
        } catch (_: Exception) {
            JSONObject().put("id", c.getString(0))
        }
        obj.put("favorite", c.getInt(2) == 1)
        obj.put("progress", c.getDouble(3))
        obj.put("watchedAt", c.getLong(4))
        return obj
    }

    /** Bibliotheek-query met filters, sortering en paging. */
    fun query(
        type: String?, q: String?, genre: String?, category: String?, year: String?,
        sort: String?, onlyFavorites: Boolean, excludeIds: Set<String>, hideAdult: Boolean,
        page: Int, perPage: Int,
        categoryIn: Set<String>? = null
    ): Pair<JSONArray, Int> {
        // Starting with "1=1" lets every filter be appended as " AND ...". The result is one page
        // of items together with the total number of matching rows.
        val where = StringBuilder("1=1")
        val args = arrayListOf<String>()
        if (!type.isNullOrBlank()) {
            where.append(" AND type = ?"); args.add(type)
        }
        if (!q.isNullOrBlank()) {
            // Literal matching: escape SQL LIKE-wildcards (% en _) met '\'.
            val escaped = q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
            where.append(" AND title LIKE ? ESCAPE '\\'")
            args.add("%$escaped%")
        }
        // Matches the genre as a quoted element inside the stored JSON text. For example,
        // %"Drama"% matches ["Drama","Comedy"].
        if (!genre.isNullOrBlank()) { where.append(" AND genres LIKE ?"); args.add("%\"$genre\"%") }
        if (!category.isNullOrBlank()) { where.append(" AND category = ?"); args.add(category) }
        // Adds one placeholder per category. An empty set adds no condition.
        if (categoryIn != null && categoryIn.isNotEmpty()) {
            where.append(" AND category IN (")
            where.append(categoryIn.joinToString(",") { "?" })
            where.append(")")
            args.addAll(categoryIn)
        }
        if (!year.isNullOrBlank()) {
            // "1990-1999" becomes BETWEEN 1990 AND 1999. A range where either part is not a
            // number, such as "1990-", adds no year condition. A plain value is compared for
            // equality.
            if (year.contains("-")) {
                val parts = year.split("-")
                val y1 = parts.getOrNull(0)?.toIntOrNull()
                val y2 = parts.getOrNull(1)?.toIntOrNull()
                if (y1 != null && y2 != null) {
                    where.append(" AND year BETWEEN ? AND ?")
                    args.add(y1.toString()); args.add(y2.toString())
                }
            } else {
                where.append(" AND year = ?"); args.add(year)
            }
        }
        if (onlyFavorites) where.append(" AND favorite = 1")
        if (hideAdult) where.append(" AND adult = 0")
        // Adds one NOT IN placeholder per excluded id. excludeIds is appended to args after all
        // the earlier filters, so the placeholder order stays aligned.
        if (excludeIds.isNotEmpty()) {
            where.append(" AND id NOT IN (").append(excludeIds.joinToString(",") { "?" }).append(")")
            args.addAll(excludeIds)
        }

        // The total uses the same WHERE and args as the page query, so it counts all matches, not
        // just one page.
        val total = readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM catalog WHERE $where", args.toTypedArray()
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

        val page0 = if (page < 1) 1 else page
        // A page below 1 is treated as 1. For example, page 3 with perPage 20 gives offset 40,
        // which returns rows 41 to 60.
        val offset = (page0 - 1) * perPage
        // Any unknown or null sort falls back to title. Title is the second key that orders items
        // with equal rating or year.
        val order = when (sort) {
            "rating" -> "rating DESC, title COLLATE NOCASE ASC"
            "year" -> "year DESC, title COLLATE NOCASE ASC"
            else -> "title COLLATE NOCASE ASC"
        }
        val out = JSONArray()
        readableDatabase.rawQuery(
            "SELECT $rowColumns FROM catalog WHERE $where ORDER BY $order LIMIT ? OFFSET ?",
            (args + listOf(perPage.toString(), offset.toString())).toTypedArray()
        ).use { c -> while (c.moveToNext()) out.put(rowToJson(c)) }
        return out to total
    }

    /**
     * Returns null when no row has this id.
     */
    fun byId(id: String): JSONObject? =
        readableDatabase.rawQuery("SELECT $rowColumns FROM catalog WHERE id = ? LIMIT 1", arrayOf(id))
            .use { if (it.moveToFirst()) rowToJson(it) else null }

    fun byIds(ids: List<String>): List<JSONObject> {
        if (ids.isEmpty()) return emptyList()
        val out = ArrayList<JSONObject>()
        // There is no ORDER BY, so the result order is not tied to the order of ids. Unknown ids
        // produce no entry.
        readableDatabase.rawQuery(
            "SELECT $rowColumns FROM catalog WHERE id IN (${ids.joinToString(",") { "?" }})",
            ids.toTypedArray()
        ).use { c -> while (c.moveToNext()) out.add(rowToJson(c)) }
        return out
    }

    fun allItems(): JSONArray {
        val out = JSONArray()
        // Loads the whole table into memory as one array.
        readableDatabase.rawQuery("SELECT $rowColumns FROM catalog", null).use { c ->
            while (c.moveToNext()) out.put(rowToJson(c))
        }
        return out
    }

    fun episodesForSeries(seriesId: String): JSONArray {
        val out = JSONArray()
        // Episodes are sorted by title without regard to case.
        readableDatabase.rawQuery(
            "SELECT $rowColumns FROM catalog WHERE seriesId = ? AND type = 'episode' ORDER BY title COLLATE NOCASE",
            arrayOf(seriesId)
        ).use { c -> while (c.moveToNext()) out.put(rowToJson(c)) }
        return out
    }

    // ===== gebruikersdata =====

    fun setFavorite(id: String, favorite: Boolean) {
        // Updates only the column. The stored json keeps its old favorite, and rowToJson shows the
        // column value. The next full replace overwrites the column with the incoming item's
        // favorite.
        writableDatabase.execSQL("UPDATE catalog SET favorite = ? WHERE id = ?", arrayOf(if (favorite) 1 else 0, id))
    }

    fun setProgress(id: String, progress: Double, watchedAt: Long) {
        // If no catalog row has this id, nothing is updated.
        writableDatabase.execSQL(
            "UPDATE catalog SET progress = ?, watchedAt = ? WHERE id = ?", arrayOf(progress, watchedAt, id)
        )
    }

    // ===== per-profiel voortgang/favorieten (gedeelde katalogus) =====

    /** Vastleggen per profiel. Bewaart favorietstatus voor dezelfde (profiel,id). */
    fun setProfileWatch(profileId: String, id: String, progress: Double, watchedAt: Long) {
        // A new row copies any existing favorite for the pair, or uses 0. On conflict only
        // progress and watchedAt are updated, so an existing favorite is kept. The six arguments
        // match the placeholders in order.
        writableDatabase.execSQL(
            "INSERT INTO profile_watch (profileId,id,progress,watchedAt,favorite) " +
            "VALUES (?,?,?,?,COALESCE((SELECT favorite FROM profile_watch WHERE profileId=? AND id=?),0)) " +
            "ON CONFLICT(profileId,id) DO UPDATE SET progress=excluded.progress, watchedAt=excluded.watchedAt",
            arrayOf(profileId, id, progress, watchedAt, profileId, id)
        )
    }

    fun setProfileFavorite(profileId: String, id: String, favorite: Boolean) {
        // This is the mirror of setProfileWatch. A new row starts with progress and watchedAt at
        // 0, and on conflict only favorite changes.
        writableDatabase.execSQL(
            "INSERT INTO profile_watch (profileId,id,progress,watchedAt,favorite) " +
            "VALUES (?,?,COALESCE((SELECT progress FROM profile_watch WHERE profileId=? AND id=?),0)," +
            "COALESCE((SELECT watchedAt FROM profile_watch WHERE profileId=? AND id=?),0),?) " +
            "ON CONFLICT(profileId,id) DO UPDATE SET favorite=excluded.favorite",
            arrayOf(profileId, id, profileId, id, profileId, id, if (favorite) 1 else 0)
        )
    }

    /** Per-profiel voortgang en kijkdatum, of null als er nog niets is vastgelegd. */
    fun profileWatch(profileId: String, id: String): Pair<Double, Long>? =
        readableDatabase.rawQuery(
            "SELECT progress, watchedAt FROM profile_watch WHERE profileId=? AND id=?",
            arrayOf(profileId, id)
        ).use { if (it.moveToFirst()) it.getDouble(0) to it.getLong(1) else null }

    /**
     * Returns false when the pair has no row.
     */
    fun profileFavorite(profileId: String, id: String): Boolean =
        readableDatabase.rawQuery(
            "SELECT favorite FROM profile_watch WHERE profileId=? AND id=?",
            arrayOf(profileId, id)
        ).use { it.moveToFirst() && it.getInt(0) == 1 }

    fun recentlyWatchedFor(profileId: String, hideAdult: Boolean, limit: Int): JSONArray {
        // "In progress" means started and not finished: for example, 0.5 is included, while 0.01
        // (barely started) and 0.97 are left out. The inner join drops profile rows whose id is no
        // longer in the catalog.
        val where = StringBuilder("w.profileId = ? AND w.watchedAt > 0 AND w.progress >= 0.02 AND w.progress < 0.95")
        if (hideAdult) where.append(" AND c.adult = 0")
        val out = JSONArray()
        readableDatabase.rawQuery(
            "SELECT c.json, w.progress, w.watchedAt FROM profile_watch w " +
            "JOIN catalog c ON c.id = w.id WHERE $where ORDER BY w.watchedAt DESC LIMIT ?",
            arrayOf(profileId, limit.toString())
        ).use { c ->
            while (c.moveToNext()) {
                // Rows whose JSON does not parse are skipped, so fewer than limit items can come
                // back. Favorite is not overlaid here, so it is whatever the stored JSON holds.
                val obj = try { JSONObject(c.getString(0)) } catch (_: Exception) { continue }
                obj.put("progress", c.getDouble(1))
                obj.put("watchedAt", c.getLong(2))
                out.put(obj)
            }
        }
        return out
    }

    /**
     * Reads the catalog's favorite column, not profile_watch.
     */
    fun favoriteIds(): List<String> {
        val out = ArrayList<String>()
        readableDatabase.rawQuery("SELECT id FROM catalog WHERE favorite = 1", null)
            .use { c -> while (c.moveToNext()) out.add(c.getString(0)) }
        return out
    }

    // ===== overzichten =====

    fun randomWithPoster(type: String, hideAdult: Boolean): JSONObject? {
        // Picks one row of the given type at random using ORDER BY RANDOM(). Only the type and,
        // optionally, the adult flag restrict the choice, and the result is null when nothing
        // matches.
        val adult = if (hideAdult) "AND adult = 0" else ""
        readableDatabase.rawQuery(
            "SELECT $rowColumns FROM catalog WHERE type = ? $adult ORDER BY RANDOM() LIMIT 1",
            arrayOf(type)
        ).use { if (it.moveToFirst()) return rowToJson(it) }
        return null
    }

    /**
     * Genres are JSON text, so they are counted in Kotlin. Rows with invalid JSON are skipped. For
     * example, ["Drama"] and ["Drama","Comedy"] give (Drama,2), (Comedy,1), and ties keep the
     * order in which they were first seen.
     */
    fun distinctGenres(type: String?): List<Pair<String, Int>> {
        val counts = LinkedHashMap<String, Int>()
        val where = if (!type.isNullOrBlank()) "WHERE type = ?" else ""
        val args = if (!type.isNullOrBlank()) arrayOf(type) else emptyArray()
        readableDatabase.rawQuery("SELECT genres FROM catalog $where", args).use { c ->
            while (c.moveToNext()) {
                val raw = c.getString(0) ?: continue
                try {
                    val arr = JSONArray(raw)
                    for (i in 0 until arr.length()) {
                        val g = arr.optString(i)
                        if (g.isNotBlank()) counts[g] = (counts[g] ?: 0) + 1
                    }
                } catch (_: Exception) {}
            }
        }
        return counts.entries.sortedByDescending { it.value }.map { it.key to it.value }
    }

    fun distinctCategories(type: String?): List<Pair<String, Int>> {
        val out = ArrayList<Pair<String, Int>>()
        // Empty categories, which bindItem stores for a missing key, are excluded. Only the 80
        // largest categories are returned.
        val where = if (!type.isNullOrBlank()) "WHERE type = ? AND category <> ''" else "WHERE category <> ''"
        val args = if (!type.isNullOrBlank()) arrayOf(type) else emptyArray()
        readableDatabase.rawQuery(
            "SELECT category, COUNT(*) c FROM catalog $where GROUP BY category ORDER BY c DESC LIMIT 80",
            args
        ).use { c -> while (c.moveToNext()) out.add(c.getString(0) to c.getInt(1)) }
        return out
    }

    fun distinctYears(type: String?): List<Int> {
        val out = ArrayList<Int>()
        // Year 0 means unknown and is left out.
        val where = if (!type.isNullOrBlank()) "WHERE type = ? AND year > 0" else "WHERE year > 0"
        val args = if (!type.isNullOrBlank()) arrayOf(type) else emptyArray()
        readableDatabase.rawQuery("SELECT DISTINCT year FROM catalog $where ORDER BY year DESC", args)
            .use { c -> while (c.moveToNext()) out.add(c.getInt(0)) }
        return out
    }

    fun idsAndRatingsFor(type: String, genre: String?, era: String?, hideAdult: Boolean): List<Pair<String, Double>> {
        val where = StringBuilder("type = ?")
        val args = mutableListOf<String>(type)
        if (!genre.isNullOrBlank()) {
            where.append(" AND genres LIKE ?")
            args.add("%\"$genre\"%")
        }
        if (hideAdult) where.append(" AND adult = 0")
        // If the current year is Y, "new" means year ≥ Y−5, so year Y−5 itself counts as new.
        // "old" covers year 0 and any year before Y−5. Any other era adds no year filter.
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        if (era == "new") {
            where.append(" AND year >= ?")
            args.add((currentYear - 5).toString())
        } else if (era == "old") {
            where.append(" AND (year = 0 OR year < ?)")
            args.add((currentYear - 5).toString())
        }
        val out = ArrayList<Pair<String, Double>>()
        readableDatabase.rawQuery("SELECT id, rating FROM catalog WHERE $where", args.toTypedArray()).use { c ->
            while (c.moveToNext()) {
                out.add(c.getString(0) to c.getDouble(1))
            }
        }
        return out
    }

    fun hasAnyRating(type: String?): Boolean {
        // Returns true as soon as one row has a positive rating.
        val where = if (!type.isNullOrBlank()) "WHERE type = ? AND rating > 0" else "WHERE rating > 0"
        val args = if (!type.isNullOrBlank()) arrayOf(type) else emptyArray()
        readableDatabase.rawQuery("SELECT 1 FROM catalog $where LIMIT 1", args).use {
            return it.moveToFirst()
        }
    }

    /**
     * Matches the exact text '[]', which bindItem writes for absent or empty genres.
     */
    fun countWithoutGenre(type: String): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM catalog WHERE type = ? AND genres = '[]'", arrayOf(type))
            .use { if (it.moveToFirst()) it.getInt(0) else 0 }

    fun moviesWithoutGenre(): List<String> {
        val ids = ArrayList<String>()
        // Same test as countWithoutGenre, limited to movies and returning their ids.
        readableDatabase.rawQuery("SELECT id FROM catalog WHERE type = 'movie' AND genres = '[]'", null).use { c ->
            while (c.moveToNext()) ids.add(c.getString(0))
        }
        return ids
    }

    fun updateGenre(id: String, genres: JSONArray, year: Int, rating: Double) {
        // Does nothing for an unknown id. The object comes from byId, so the rewritten json also
        // takes on the current favorite, progress and watchedAt columns.
        val item = byId(id) ?: return
        // Genres are replaced only by a non-empty list. Year and rating only fill in missing
        // values: for example, a stored year 0 takes the new year, while a stored 1999 is kept.
        if (genres.length() > 0) item.put("genres", genres)
        if (year > 0 && item.optInt("year", 0) <= 0) item.put("year", year)
        if (rating > 0.0 && item.optDouble("rating", 0.0) <= 0.0) item.put("rating", rating)
        
        writableDatabase.execSQL(
            "UPDATE catalog SET genres = ?, year = ?, rating = ?, json = ? WHERE id = ?",
            arrayOf((item.optJSONArray("genres") ?: JSONArray()).toString(), item.optInt("year", 0), item.optDouble("rating", 0.0).takeUnless { it.isNaN() } ?: 0.0, item.toString(), id)
        )
    }

    // Recent bekeken (begonnen maar nog niet afgekeken) uit de voortgangs-kolommen.
    fun recentlyWatched(hideAdult: Boolean, limit: Int): JSONArray {
        // Uses the same thresholds as recentlyWatchedFor, but reads the catalog columns, so it is
        // not specific to a profile.
        val adult = if (hideAdult) "AND adult = 0" else ""
        val out = JSONArray()
        readableDatabase.rawQuery(
            "SELECT $rowColumns FROM catalog WHERE watchedAt > 0 AND progress >= 0.02 AND progress < 0.95 $adult ORDER BY watchedAt DESC LIMIT ?",
            arrayOf(limit.toString())
        ).use { c -> while (c.moveToNext()) out.put(rowToJson(c)) }
        return out
    }

    // Nieuw toegevoegd (nieuwste jaar van uitgave als benadering van "recent").
    fun newest(hideAdult: Boolean, onlyKids: Boolean, limit: Int): JSONArray {
        // Live channels and episodes are excluded. Sorting by year descending puts items with year
        // 0 last.
        val where = StringBuilder("type <> 'live' AND type <> 'episode'")
        if (hideAdult) where.append(" AND adult = 0")
        if (onlyKids) where.append(" AND kids = 1")
        val out = JSONArray()
        readableDatabase.rawQuery(
            "SELECT $rowColumns FROM catalog WHERE $where ORDER BY year DESC, title COLLATE NOCASE LIMIT ?",
            arrayOf(limit.toString())
        ).use { c -> while (c.moveToNext()) out.put(rowToJson(c)) }
        return out
    }

    fun channels(hideAdult: Boolean, onlyKids: Boolean, limit: Int): JSONArray {
        // Only rows with type 'live' are returned, sorted by title without regard to case.
        val where = StringBuilder("type = 'live'")
        if (hideAdult) where.append(" AND adult = 0")
        if (onlyKids) where.append(" AND kids = 1")
        val out = JSONArray()
        readableDatabase.rawQuery(
            "SELECT $rowColumns FROM catalog WHERE $where ORDER BY title COLLATE NOCASE LIMIT ?",
            arrayOf(limit.toString())
        ).use { c -> while (c.moveToNext()) out.put(rowToJson(c)) }
        return out
    }

    fun isEmpty(hideAdult: Boolean, onlyKids: Boolean): Boolean {
        val where = StringBuilder("1=1")
        if (hideAdult) where.append(" AND adult = 0")
        if (onlyKids) where.append(" AND kids = 1")
        // Returns true when no row passes the adult and kids filters.
        readableDatabase.rawQuery("SELECT 1 FROM catalog WHERE $where LIMIT 1", null).use { return !it.moveToFirst() }
    }
}
