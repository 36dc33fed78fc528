/*
 * Stores journal entries as text rows in a SQLite table and hands them out in batches of at most
 * 100, ordered by timestamp and then by row id. The caller deletes a batch's keys once the batch
 * has been sent.
 */
package app.journal

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zenmebex.liveness.sdk.core.internal.CoreInternal

/**
 * Keeps the encrypted journal entries until the sender has delivered them, oldest first.
 */
internal object JournalStorage {
    private const val BATCH_SIZE = 100

    class Batch(val entries: List<String>, val keys: List<Long>, val hasMore: Boolean)

    /**
     * The database opens on first use, so CoreInternal.context must already be set when the first
     * call arrives.
     */
    private val database: SQLiteDatabase by lazy {
        object : SQLiteOpenHelper(CoreInternal.context, "liveness_journal.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE entries (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, data TEXT)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }.writableDatabase
    }

    fun save(timestamp: Long, data: String) {
        database.insert("entries", null, ContentValues().apply {
            put("timestamp", timestamp)
            put("data", data)
        })
    }

    fun readBatch(): Batch {
        val entries = mutableListOf<String>()
        val keys = mutableListOf<Long>()
        // The query asks for one row more than a batch holds: if 101 rows come back, only 100 are
        // taken and hasMore is true.
        database.query("entries", arrayOf("id", "data"), null, null, null, null, "timestamp, id", "${BATCH_SIZE + 1}").use {
            while (it.moveToNext() && keys.size < BATCH_SIZE) {
                keys += it.getLong(0)
                entries += it.getString(1)
            }
            return Batch(entries, keys, it.count > BATCH_SIZE)
        }
    }

    fun delete(keys: List<Long>) {
        // Deletes row by row, and an id that is already gone deletes nothing.
        keys.forEach { database.delete("entries", "id = ?", arrayOf(it.toString())) }
    }
}
