package nl.telrovik.tv

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Lokale SQLite-opslag van de `profile`-tabel.
 *
 * Schema:
 *   id        TEXT PRIMARY KEY   -- UUID
 *   name      TEXT NOT NULL
 *   icon      TEXT
 *   color     TEXT
 *   isKids    INTEGER NOT NULL DEFAULT 0
 *   sortOrder INTEGER NOT NULL DEFAULT 0
 *   createdAt INTEGER NOT NULL
 */
class ProfileDb(context: Context) :
    SQLiteOpenHelper(context, "telrovik-profiles.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE profile (
                id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                icon TEXT,
                color TEXT,
                isKids INTEGER NOT NULL DEFAULT 0,
                sortOrder INTEGER NOT NULL DEFAULT 0,
                createdAt INTEGER NOT NULL
            )"""
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version bump drops the table, so every stored profile is lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS profile")
        onCreate(db)
    }

    /**
     * Column indexes follow the order in cols; change both together. A null icon reads as "" and a
     * null color as "blauw".
     */
    private fun Cursor.rowToJson(): JSONObject = JSONObject().apply {
        put("id", getString(0))
        put("name", getString(1))
        put("icon", getString(2) ?: "")
        put("color", getString(3) ?: "blauw")
        put("isKids", getInt(4) == 1)
        put("sortOrder", getInt(5))
        put("createdAt", getLong(6))
    }

    private val cols = "id, name, icon, color, isKids, sortOrder, createdAt"

    /** Alle profielen, gesorteerd op sortOrder en daarna createdAt. */
    fun list(): JSONArray {
        val arr = JSONArray()
        readableDatabase.rawQuery(
            "SELECT $cols FROM profile ORDER BY sortOrder ASC, createdAt ASC", null
        ).use { c -> while (c.moveToNext()) arr.put(c.rowToJson()) }
        return arr
    }

    fun count(): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM profile", null).use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        }

    fun byId(id: String): JSONObject? =
        readableDatabase.rawQuery(
            "SELECT $cols FROM profile WHERE id = ? LIMIT 1", arrayOf(id)
        ).use { c -> if (c.moveToFirst()) c.rowToJson() else null }

    /**
     * Nieuw profiel toevoegen; id = UUID, sortOrder = huidig aantal profielen.
     */
    fun add(name: String, icon: String, color: String, isKids: Boolean): JSONObject {
        val id = UUID.randomUUID().toString()
        // The new profile goes last: with 3 profiles it gets sortOrder 3. After a remove, counts
        // can repeat a sortOrder; list() then orders ties by createdAt.
        val sortOrder = count()
        val createdAt = System.currentTimeMillis()
        writableDatabase.execSQL(
            "INSERT INTO profile (id, name, icon, color, isKids, sortOrder, createdAt) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?)",
            arrayOf(id, name, icon, color, if (isKids) 1 else 0, sortOrder, createdAt)
        )
        // Falls back to an empty object if the row cannot be read back.
        return byId(id) ?: JSONObject()
    }

    /** Wijzig alleen de meegegeven velden (niet-null); null laat de huidige waarde staan. */
    fun update(id: String, name: String?, icon: String?, color: String?, isKids: Boolean?): JSONObject? {
        // An unknown id returns null without writing.
        val cur = byId(id) ?: return null
        writableDatabase.execSQL(
            "UPDATE profile SET name = ?, icon = ?, color = ?, isKids = ? WHERE id = ?",
            arrayOf(
                (name ?: cur.optString("name")).let { if (it.isBlank()) cur.optString("name") else it },
                icon ?: cur.optString("icon"),
                color ?: cur.optString("color"),
                if (isKids ?: cur.optBoolean("isKids")) 1 else 0,
                id
            )
        )
        return byId(id)
    }

    fun remove(id: String) {
        writableDatabase.execSQL("DELETE FROM profile WHERE id = ?", arrayOf(id))
    }

    /** Verwijder alle profielen. */
    fun clearAll() {
        writableDatabase.execSQL("DELETE FROM profile")
    }

    /**
     * Voeg een rij met de opgegeven id in; bestaat die id al, dan worden alleen
     * naam, icoon, kleur en isKids bijgewerkt.
     */
    fun upsertRemote(
        id: String, name: String, icon: String, color: String,
        isKids: Boolean, sortOrder: Int, createdAt: Long
    ) {
        val w = writableDatabase
        // An existing row keeps its local sortOrder and createdAt; the passed values are used only
        // when inserting.
        if (byId(id) != null) {
            w.execSQL(
                "UPDATE profile SET name = ?, icon = ?, color = ?, isKids = ? WHERE id = ?",
                arrayOf(name, icon, color, if (isKids) 1 else 0, id)
            )
        } else {
            w.execSQL(
                "INSERT INTO profile (id, name, icon, color, isKids, sortOrder, createdAt) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?)",
                arrayOf(id, name, icon, color, if (isKids) 1 else 0, sortOrder, createdAt)
            )
        }
    }

    /**
     * Als er nog geen profielen zijn, maak één standaardprofiel aan:
     * "Ik", ster, rood, geen kids.
     */
    fun seedIfEmpty() {
        // Only an empty table gets the default profile, so calling this again adds nothing.
        if (count() > 0) return
        add("Ik", "ster", "rood", false)
    }
}
