package cc.raltador.morsehub

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import org.json.JSONObject

// The app's persistent state: identity, keyring and devices in prefs; outbox and sends in SQLite.
class Store private constructor(private val app: Context) {

    companion object {
        @Volatile private var one: Store? = null

        // One store per process, on the application context.
        fun get(ctx: Context): Store = synchronized(this) {
            val app = ctx.applicationContext
            one?.takeIf { it.app === app } ?: Store(app).also { one = it }
        }
    }

    val prefs: SharedPreferences = app.getSharedPreferences("morsehub", Context.MODE_PRIVATE)

    private val db = object : SQLiteOpenHelper(app, "morsehub.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE outbox (seq INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT UNIQUE, rec TEXT, lazy INTEGER)")
            db.execSQL("CREATE TABLE sends (id TEXT PRIMARY KEY, fp TEXT, ts INTEGER)")
        }
        override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {}
    }.writableDatabase

    // === Identity ===
    var relay: String
        get() = prefs.getString("relay", null) ?: Onboard.DEFAULT_RELAY
        set(v) { prefs.edit().putString("relay", v).apply() }
    var uid: String
        get() = prefs.getString("uid", "") ?: ""
        set(v) { prefs.edit().putString("uid", v).apply() }
    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(v) { prefs.edit().putString("token", v).apply() }
    var kv: Int
        get() = prefs.getInt("kv", 0)
        set(v) { prefs.edit().putInt("kv", v).apply() }
    val registered get() = uid.isNotEmpty() && token.isNotEmpty()

    // === Keyring: one raw key per version ===
    fun key(kv: Int): ByteArray? = prefs.getString("key_$kv", null)?.let { Mh1.unb64u(it) }
    fun putKey(kv: Int, raw: ByteArray) { prefs.edit().putString("key_$kv", Mh1.b64u(raw)).apply() }
    fun allKeys(): List<Pair<Int, ByteArray>> = prefs.all.keys
        .mapNotNull { it.removePrefix("key_").takeIf { k -> k != it }?.toIntOrNull() }
        .sorted().map { it to key(it)!! }

    // === Devices: each computer's public key ===
    fun putDevice(bid: String, pub: ByteArray) { prefs.edit().putString("dev_$bid", Mh1.b64u(pub)).apply() }
    fun devicePub(bid: String): ByteArray? = prefs.getString("dev_$bid", null)?.let { Mh1.unb64u(it) }
    fun forgetDevicesExcept(bids: Collection<String>) {
        val e = prefs.edit()
        for (k in prefs.all.keys) if (k.startsWith("dev_") && k.removePrefix("dev_") !in bids) e.remove(k)
        e.apply()
    }

    // === Outbox: sealed records waiting for the relay's ok ===
    fun enqueue(rec: JSONObject, lazy: Boolean) {
        db.insertWithOnConflict("outbox", null, ContentValues().apply {
            put("id", rec.getString("id")); put("rec", rec.toString()); put("lazy", if (lazy) 1 else 0)
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    // Oldest first; lazy records only when asked.
    fun pending(includeLazy: Boolean, limit: Int): List<JSONObject> =
        db.query("outbox", arrayOf("rec"), if (includeLazy) null else "lazy = 0", null, null, null, "seq", "$limit").use { c ->
            val out = ArrayList<JSONObject>()
            while (c.moveToNext()) out += JSONObject(c.getString(0))
            out
        }

    fun confirmed(ids: Collection<String>) {
        for (id in ids) db.delete("outbox", "id = ?", arrayOf(id))
    }

    fun pendingCount(lazy: Boolean = false): Int =
        db.rawQuery("SELECT COUNT(*) FROM outbox WHERE lazy = ?", arrayOf(if (lazy) "1" else "0")).use { c ->
            c.moveToFirst(); c.getInt(0)
        }

    // === Commanded sends ===
    // True the first time an id is seen; the fingerprint lets SmsSource tell the sent copy.
    fun takeSend(id: String, fp: String): Boolean =
        db.insertWithOnConflict("sends", null, ContentValues().apply {
            put("id", id); put("fp", fp); put("ts", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_IGNORE) != -1L

    // The newest send with this fingerprint, matched once.
    fun sendRef(fp: String): String? {
        val id = db.query("sends", arrayOf("id"), "fp = ?", arrayOf(fp), null, null, "ts DESC", "1").use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        } ?: return null
        db.update("sends", ContentValues().apply { putNull("fp") }, "id = ?", arrayOf(id))
        return id
    }
}
