// Stand-in for a computer running MorseHub: pairs with the code the phone shows, posts its device
// key, asks the phone to send texts and mark them read, and opens what the phone forwarded.
package cc.raltador.morsehub.stubs

import cc.raltador.morsehub.Mh1
import java.security.interfaces.ECPublicKey
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import org.json.JSONArray
import org.json.JSONObject

class Computer(private val relay: Relay) {
    private val ec = Mh1.newEcKeyPair()
    val keys = HashMap<Int, ByteArray>()
    var uid = ""
    var bid = ""

    // "M1" + 13-symbol secret + 26-symbol key + kv symbol, as typed (dashes, spaces, any case).
    fun pair(code: String): Boolean {
        val c = Mh1.b32clean(code)
        if (!c.startsWith("M1") || c.length != 42) return false
        val secret = c.substring(2, 15)
        val kv = B32.indexOf(c[41])
        val (u, b) = relay.join(secret) ?: return false
        uid = u; bid = b
        keys[kv] = Mh1.unb32(c.substring(15, 41), 16)
        val pub = Mh1.b64u(Mh1.rawFromPub(ec.public as ECPublicKey))
        post("dk", JSONObject().put("bid", bid).put("pub", pub))
        return true
    }

    val kv get() = keys.keys.maxOrNull() ?: 0

    private fun seal(k: String, inner: JSONObject, id: String = Mh1.newId("c")) =
        Mh1.seal(keys.getValue(kv), uid, id, k, kv, inner.toString())

    fun post(k: String, inner: JSONObject) = relay.post(uid, bid, seal(k, inner))

    // Asks the phone to send a text; returns the command's id.
    fun send(addr: String, body: String, id: String = Mh1.newId("s")): String {
        relay.pass(uid, bid, JSONObject().put("t", "send").put("rec", seal("send", JSONObject().put("addr", addr).put("body", body), id)))
        return id
    }

    fun cancel(id: String) = relay.pass(uid, bid, JSONObject().put("t", "cancelled").put("id", id))
    fun read(addr: String, upTo: Long) = post("rd", JSONObject().put("v", 1).put("addr", addr).put("upTo", upTo))
    fun rotate() = relay.pass(uid, bid, JSONObject().put("t", "rotate"))
    fun wrapreq() = relay.pass(uid, bid, JSONObject().put("t", "wrapreq").put("bids", JSONArray().put(bid)))

    // What the phone put, opened with the keys this computer knows: (kind, inner) pairs.
    fun inbox(): List<Pair<String, JSONObject>> = relay.putBy(uid).mapNotNull { rec ->
        val key = keys[rec.getInt("kv")] ?: return@mapNotNull null
        rec.getString("k") to Mh1.open(key, uid, rec)
    }

    // Learns the keys wrapped for this computer: ECDH with the wrap's ephemeral key, the inverse of Mh1.wrapFor.
    fun unwrap(): Int {
        var n = 0
        for (w in relay.wrapsFor(uid, bid)) {
            val kv = w.getInt("kv")
            val ka = KeyAgreement.getInstance("ECDH"); ka.init(ec.private); ka.doPhase(Mh1.pubFromRaw(Mh1.unb64u(w.getString("epk"))), true)
            val info = "mh1|$uid|$bid|$kv".toByteArray(Charsets.UTF_8)
            val wrapKey = Mh1.hkdf16(ka.generateSecret(), "mh1-wrap".toByteArray(Charsets.UTF_8), info)
            keys[kv] = Mh1.gcm(Cipher.DECRYPT_MODE, wrapKey, Mh1.unb64u(w.getString("iv")), info, Mh1.unb64u(w.getString("ct")))
            n++
        }
        return n
    }

    companion object {
        private const val B32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    }
}
