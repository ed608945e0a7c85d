// Stand-in for the MorseHub relay server: HTTPS + WebSocket on localhost (okhttp3 MockWebServer).
// It registers invites, keeps each account's devices, records and pairing slot, and passes
// the computers' frames (see Computer) to the phone. Everything it answers comes from its input.
package cc.raltador.morsehub.stubs

import cc.raltador.morsehub.Mh1
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class Relay(vararg invites: String) : Dispatcher() {
    class Account(val uid: String, val token: String) {
        var kv = 1
        var seq = 0
        val devices = LinkedHashSet<String>()
        val recs = ArrayList<JSONObject>()              // what the computers posted, with seq and by
        val put = ArrayList<JSONObject>()               // what the phone put
        val acked = ArrayList<String>()
        val wraps = HashMap<String, MutableList<JSONObject>>()   // by bid
        var slot: Pair<String, Long>? = null            // pairing secret hash and expiry
        var socket: WebSocket? = null
        val frames = ArrayList<String>()                // every frame the phone sent, in order
        var silenced: WebSocket? = null                 // a connection that died silently: what the phone sends on it is lost
    }

    private val server = MockWebServer()
    private val invites = invites.toMutableSet()
    val accounts = HashMap<String, Account>()
    var apkVersion = ""
    var apk = ByteArray(0)
    var download: ByteArray? = null                     // what the download serves, when not apk (a corrupted download)

    val url get() = "https://localhost:${server.port}"

    fun start(port: Int = 0): Relay {
        Tls.trustHeldCertificate()
        server.useHttps(Tls.server.sslSocketFactory(), false)
        server.dispatcher = this
        server.start(port)
        return this
    }

    fun stop() {
        synchronized(this) { accounts.values.forEach { it.socket?.close(1001, "bye") } }
        server.shutdown()
    }

    private fun json(code: Int, o: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("content-type", "application/json").setBody(o.toString())

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val path = request.path ?: ""
        when {
            path == "/api/register" && request.method == "POST" -> {
                val code = try { JSONObject(request.body.readUtf8()).optString("invite") } catch (_: Exception) { "" }
                if (!invites.remove(code)) return json(403, JSONObject().put("error", "invite"))
                val a = Account(Mh1.newId("u"), Mh1.b64u(Mh1.random(24)))
                accounts[a.uid] = a
                json(200, JSONObject().put("uid", a.uid).put("token", a.token))
            }
            path == "/api/config" -> json(200, JSONObject().put("apkVersion", apkVersion)
                .put("apkSha256", Mh1.sha256(apk).joinToString("") { "%02x".format(it) })
                .put("downloadUrl", "/download/morsehub.apk"))
            path == "/download/morsehub.apk" -> MockResponse().setBody(Buffer().write(download ?: apk))
            path.startsWith("/ws/") -> {
                val a = accounts[path.removePrefix("/ws/")] ?: return MockResponse().setResponseCode(404)
                MockResponse().withWebSocketUpgrade(Conn(a))
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun devices(a: Account) = JSONArray().apply { a.devices.forEach { put(JSONObject().put("bid", it)) } }

    private fun toPhone(a: Account, m: JSONObject) { a.socket?.send(m.toString()) }

    private inner class Conn(val a: Account) : WebSocketListener() {
        var authed = false

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@Relay) {
            a.frames += text
            if (webSocket === a.silenced) return
            if (text == "p") { webSocket.send("P"); return }
            val m = try { JSONObject(text) } catch (_: Exception) { return }
            val t = m.optString("t")
            if (t == "auth") {
                if (m.optString("token") != a.token) { webSocket.close(4401, "auth"); return }
                authed = true; a.socket = webSocket
                webSocket.send(JSONObject().put("t", "welcome").put("kv", a.kv).put("devices", devices(a)).toString())
                return
            }
            if (!authed) return
            when (t) {
                "hello" -> {
                    val since = m.optInt("since")
                    val items = JSONArray(); a.recs.filter { it.getInt("seq") > since }.forEach { items.put(it) }
                    if (items.length() > 0) toPhone(a, JSONObject().put("t", "recs").put("items", items))
                    toPhone(a, JSONObject().put("t", "synced"))
                }
                "put" -> {
                    val items = m.getJSONArray("items"); val ok = JSONArray()
                    for (i in 0 until items.length()) {
                        a.put += items.getJSONObject(i); ok.put(JSONObject().put("id", items.getJSONObject(i).getString("id")))
                    }
                    toPhone(a, JSONObject().put("t", "ok").put("items", ok))
                }
                "ack" -> a.acked += m.optString("id")
                "pair_open" -> {
                    val exp = System.currentTimeMillis() + 10 * 60_000L
                    a.slot = m.getString("h") to exp
                    toPhone(a, JSONObject().put("t", "pair_opened").put("exp", exp))
                }
                "wraps" -> {
                    val kv = m.getInt("kv")
                    if (kv != a.kv && kv != a.kv + 1) { toPhone(a, JSONObject().put("t", "err").put("code", "wraps")); return }
                    val items = m.getJSONArray("items")
                    for (i in 0 until items.length()) {
                        val w = items.getJSONObject(i)
                        if (w.getString("bid") in a.devices) a.wraps.getOrPut(w.getString("bid")) { ArrayList() } += w
                    }
                    if (kv == a.kv + 1) { a.kv = kv; toPhone(a, JSONObject().put("t", "rotated").put("kv", kv)) }
                }
                "revoke" -> {
                    a.devices.remove(m.optString("bid"))
                    toPhone(a, JSONObject().put("t", "devices").put("items", devices(a)))
                }
            }
        }
    }

    // === For the computers ===
    // Joins the account whose open slot matches the secret: once, before expiry. Returns (uid, bid).
    @Synchronized fun join(secret: String): Pair<String, String>? {
        val h = Mh1.hashSecret(secret)
        val a = accounts.values.firstOrNull { it.slot?.first == h && it.slot!!.second > System.currentTimeMillis() } ?: return null
        a.slot = null
        val bid = Mh1.newId("b")
        a.devices += bid
        toPhone(a, JSONObject().put("t", "devices").put("items", devices(a)))
        return a.uid to bid
    }

    // A device's record, stamped with seq and by, stored and sent on to the phone.
    @Synchronized fun post(uid: String, bid: String, rec: JSONObject): Boolean {
        val a = accounts[uid] ?: return false
        if (bid !in a.devices) return false
        rec.put("seq", ++a.seq).put("by", bid)
        a.recs += rec
        toPhone(a, JSONObject().put("t", "recs").put("items", JSONArray().put(rec)))
        return true
    }

    // A computer's send, cancelled, wrapreq or rotate frame, passed to the phone; force passes
    // a revoked computer's frame too, as a relay that failed to drop it would.
    @Synchronized fun pass(uid: String, bid: String, frame: JSONObject, force: Boolean = false): Boolean {
        val a = accounts[uid] ?: return false
        if (bid !in a.devices && !force) return false
        toPhone(a, frame)
        return true
    }

    @Synchronized fun putBy(uid: String): List<JSONObject> = accounts[uid]?.put?.toList() ?: emptyList()
    @Synchronized fun wrapsFor(uid: String, bid: String): List<JSONObject> = accounts[uid]?.wraps?.get(bid)?.toList() ?: emptyList()
}
