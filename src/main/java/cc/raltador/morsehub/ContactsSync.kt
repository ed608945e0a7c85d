package cc.raltador.morsehub

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.Handler
import android.provider.ContactsContract

import org.json.JSONArray
import org.json.JSONObject

// Forwards the contact list (names and numbers) when it changed since the last one sent.
class ContactsSync(private val ctx: Context, private val store: Store, private val onChange: () -> Unit) {
    private var observer: ContentObserver? = null

    fun start(handler: Handler) {
        val obs = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) { sync() }
        }
        try { ctx.contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, obs); observer = obs }
        catch (e: Exception) { Diag.log("ct_observe_err", "err" to e.javaClass.simpleName) }
        handler.post { sync() }
    }

    fun stop() {
        observer?.let { try { ctx.contentResolver.unregisterContentObserver(it) } catch (_: Exception) {} }
    }

    fun afterSync() = sync()

    private fun sync() {
        if (!store.registered ||
            ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return
        val people = sortedMapOf<String, MutableSet<String>>()
        try {
            ctx.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
                null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    val num = c.getString(1) ?: continue
                    people.getOrPut(c.getString(0) ?: "") { sortedSetOf() } += num
                }
            }
        } catch (e: Exception) { Diag.log("ct_scan_err", "err" to e.javaClass.simpleName); return }
        val items = JSONArray()
        for ((name, nums) in people) items.put(JSONObject().put("name", name).put("nums", JSONArray(nums.toList())))
        val hash = Mh1.b64u(Mh1.sha256(items.toString().toByteArray(Charsets.UTF_8)))
        if (hash == store.prefs.getString("ct_hash", null)) return
        Outbox.emit(ctx, "ct", JSONObject().put("v", 1).put("items", items), poke = false)
        store.prefs.edit().putString("ct_hash", hash).apply()
        Diag.log("ct_out", "n" to items.length())
        onChange()
    }
}
