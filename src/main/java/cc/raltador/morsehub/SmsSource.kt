package cc.raltador.morsehub

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler

import org.json.JSONObject

// Forwards the phone's texts, inbound and sent, each once as a sealed tx record.
class SmsSource(private val ctx: Context, private val store: Store, private val onChange: () -> Unit) {
    private val uri = Uri.parse("content://sms")
    private var observer: ContentObserver? = null

    fun start(handler: Handler) {
        val obs = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) { scan() }
        }
        try { ctx.contentResolver.registerContentObserver(uri, true, obs); observer = obs }
        catch (e: Exception) { Diag.log("sms_observe_err", "err" to e.javaClass.simpleName) }
        handler.post { scan() }
    }

    fun stop() {
        observer?.let { try { ctx.contentResolver.unregisterContentObserver(it) } catch (_: Exception) {} }
    }

    fun afterSync() = scan()

    // Rows past the last forwarded _id; the very first scan imports the last 30 days as lazy records.
    private fun scan() {
        if (!store.registered) return
        val first = !store.prefs.getBoolean("imported", false)
        var last = store.prefs.getLong("sms_last", 0)
        val sel = if (first) "type IN (1, 2) AND date > ?" else "type IN (1, 2) AND _id > ?"
        val arg = if (first) System.currentTimeMillis() - 30 * ReadPlan.DAY else last
        var n = 0
        try {
            ctx.contentResolver.query(uri, arrayOf("_id", "address", "body", "date", "type"),
                sel, arrayOf(arg.toString()), "_id")?.use { c ->
                while (c.moveToNext()) {
                    last = maxOf(last, c.getLong(0))
                    val addr = c.getString(1) ?: continue
                    val body = c.getString(2) ?: ""
                    val inbound = c.getInt(4) == 1
                    val inner = JSONObject().put("v", 1).put("addr", addr).put("body", body)
                        .put("ts", c.getLong(3)).put("dir", if (inbound) "in" else "out")
                    if (!inbound) store.sendRef(Text.fp(addr, body))?.let { inner.put("ref", it) }
                    Outbox.emit(ctx, "tx", inner, lazy = first, poke = false,
                        notify = if (inbound && !first) "tx" else null)
                    n++
                }
            }
        } catch (e: Exception) { Diag.log("sms_scan_err", "err" to e.javaClass.simpleName); return }
        if (first) last = maxOf(last, maxId())
        store.prefs.edit().putLong("sms_last", last).putBoolean("imported", true).apply()
        if (n > 0) { Diag.log("sms_out", "n" to n, "lazy" to first); onChange() }
    }

    private fun maxId(): Long =
        ctx.contentResolver.query(uri, arrayOf("_id"), null, null, "_id DESC")?.use { c ->
            if (c.moveToFirst()) c.getLong(0) else 0L
        } ?: 0L
}
