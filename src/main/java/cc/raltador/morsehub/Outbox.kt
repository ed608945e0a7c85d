package cc.raltador.morsehub

import android.content.Context
import org.json.JSONObject

/** Seals an inner payload into an envelope and queues it; poke flushes
 *  the queue right away. */
object Outbox {
    fun emit(ctx: Context, k: String, inner: JSONObject,
             lazy: Boolean = false, poke: Boolean = !lazy,
             notify: String? = null) {
        val store = Store.get(ctx)
        if (!store.registered) return
        val kv = store.kv
        val key = store.key(kv) ?: return
        val id = Mh1.newId("p")
        val env = Mh1.seal(key, store.uid, id, k, kv, inner.toString())
        if (notify != null) env.put("_n", notify)
        store.enqueue(env, lazy)
        if (!poke) return
        MorseService.instance?.poke()
            ?: MorseService.start(ctx, MorseService.ACTION_FLUSH)
    }

    /** Fingerprint of an inbound text, with the date at whole seconds. */
    fun inFp(addr: String, body: String, scMillis: Long): String =
        Text.fp(addr, "$body${scMillis / 1000}")
}
