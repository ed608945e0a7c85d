package cc.raltador.morsehub

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.telephony.SmsManager

import java.util.concurrent.TimeUnit

import kotlin.math.pow
import kotlin.random.Random

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

// The relay connection: owns the socket, the outbox flush and key rotation.
class MorseService : Service() {

    companion object {
        const val ACTION_RECONNECT = "com.example.morsehub.RECONNECT"
        const val ACTION_KEEPALIVE = "com.example.morsehub.KEEPALIVE"
        const val ACTION_FLUSH = "com.example.morsehub.FLUSH"

        fun start(ctx: Context, action: String? = null) {
            val i = Intent(ctx, MorseService::class.java)
            if (action != null) i.action = action
            ctx.startForegroundService(i)
        }

        @Volatile var instance: MorseService? = null
    }

    private lateinit var store: Store
    private lateinit var handler: Handler
    private lateinit var thread: HandlerThread
    private lateinit var wake: PowerManager.WakeLock
    private var sources: SmsSource? = null
    private var contacts: ContactsSync? = null

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        // OkHttp's own pings are off; the service runs its own heartbeat below.
        .pingInterval(0, TimeUnit.MILLISECONDS)
        .build()

    @Volatile private var connected = false
    @Volatile private var synced = false
    @Volatile private var devicesKnown = -1
    private var socket: WebSocket? = null
    private var connecting = false
    private var failures = 0
    private var gen = 0
    private var lastNet: Network? = null

    private val liveDevices = LinkedHashSet<String>()   // bids this account still trusts
    private val inflight = LinkedHashSet<String>()      // put ids awaiting their ok
    private val pairWaiters = mutableListOf<(Long) -> Unit>()
    private val sendTimes = ArrayDeque<Long>() // local cap on commanded sends
    private var pongTimeout: Runnable? = null
    private var pendingRotate: Pair<Int, ByteArray>? = null  // wraps sent, awaiting the relay's rotated
    private var lastRelayPing = 0L               // last ping heard from the relay
    private var lastTraffic = 0L             // last frame sent or received
    private var pingSentAt = 0L              // for measuring pong round trips

    private val appVersion: String by lazy {
        try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
        } catch (_: Exception) {
            "?"
        }
    }

    private val netCb = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // The same network while connected is ignored. A different network while connected
            // forces a reconnect; otherwise the backoff restarts after 1.5 s.
            if (network == lastNet && connected) return
            val changed = lastNet != null && lastNet != network
            lastNet = network
            handler.postDelayed({
                if (changed && connected) reconnect()
                else if (!connected) { failures = 0; connect("network") }
            }, 1500)
        }

        override fun onLost(network: Network) {
            if (network == lastNet) Diag.log("net_lost")
        }
    }

    private val powerRx = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            handler.post {
                Diag.log("power", "plugged" to plugged())
                if (connected) scheduleKeepAlive()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Diag.init(this)
        store = Store.get(this)
        thread = HandlerThread("morsehub").apply { start() }
        handler = Handler(thread.looper)
        wake = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "morsehub:net")

        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("relay", "MorseHub connection", NotificationManager.IMPORTANCE_MIN))
        startForeground(1, Notification.Builder(this, "relay")
            .setContentTitle("MorseHub").setContentText("Connected to your computers")
            .setSmallIcon(android.R.drawable.stat_notify_chat).build())

        // Follow the default network; a change of network reconnects.
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.registerDefaultNetworkCallback(netCb, handler)

        registerReceiver(powerRx, IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED); addAction(Intent.ACTION_POWER_DISCONNECTED)
        })

        sources = SmsSource(this, store) { poke() }.also { it.start(handler) }
        contacts = ContactsSync(this, store) { poke() }.also { it.start(handler) }
        Diag.log("service_start", "registered" to store.registered, "exempt" to exempt())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // All state changes run on the morsehub handler thread; only the volatile flags are
            // read from other threads.
            ACTION_RECONNECT -> handler.post { connect("alarm") }
            ACTION_KEEPALIVE -> handler.post { keepAliveTick() }
            ACTION_FLUSH -> handler.post { flush(false) }
            else -> handler.post { if (socket == null) connect("start") }
        }
        // START_STICKY restarts with a null intent, which takes the else branch and connects when
        // no socket exists.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() {
        Diag.log("service_stop")
        instance = null
        try { unregisterReceiver(powerRx) } catch (_: Exception) {}
        try { (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(netCb) } catch (_: Exception) {}
        sources?.stop(); contacts?.stop(); socket?.close(1000, "stop"); thread.quitSafely(); super.onDestroy()
    }

    // Something changed locally: flush if synced, otherwise make sure a connection is under way.
    fun poke(): Boolean = handler.post {
        if (synced) flush(false) else if (socket == null) connect("poke")
    }

    private fun connect(why: String) {
        if (!store.registered || connecting || connected) return
        connecting = true
        hold(15_000)
        // Each connect bumps gen and the listener captures its own value, so callbacks from a
        // cancelled or replaced socket no longer match and are dropped on the handler.
        val g = ++gen
        val ws = store.relay.trimEnd('/').replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") + "/ws/${store.uid}"
        val req = Request.Builder().url(ws).header("Sec-WebSocket-Protocol", "mh1").build()
        Diag.log("connect", "why" to why, "net" to transport(), "plugged" to plugged())
        socket = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(c: WebSocket, r: Response) { handler.post { if (g == gen) this@MorseService.onOpen() } }
            override fun onMessage(c: WebSocket, t: String) { handler.post { if (g == gen) onFrame(t) } }
            // Answering the peer's close completes the close handshake so onClosed follows.
            override fun onClosing(c: WebSocket, code: Int, reason: String) { c.close(1000, null) }
            override fun onClosed(c: WebSocket, code: Int, reason: String) { handler.post { if (g == gen) onDown("closed", code) } }
            // The exception class name is cut to 20 characters for the log.
            override fun onFailure(c: WebSocket, t: Throwable, r: Response?) { handler.post { if (g == gen) onDown("fail_${t.javaClass.simpleName.take(20)}", r?.code ?: 0) } }
        })
    }

    private fun onOpen() {
        connecting = false; connected = true; failures = 0
        // auth is sent first, ahead of hello.
        send(JSONObject().put("t", "auth").put("token", store.token))
        // In relay keepalive mode the relay is told how often to ping us.
        send(JSONObject().put("t", "hello").put("since", store.prefs.getInt("dkseq", 0))
            .put("app", "android/" + appVersion)
            .apply { if (store.prefs.getString("ka_mode", "phone") == "relay") {
                put("ka", "relay"); put("ka_sec", store.prefs.getInt("ka_relay_sec", 600)) } })
        scheduleKeepAlive()
        Diag.log("open")
    }

    private fun onDown(why: String, code: Int) {
        val wasUp = connected
        val idle = SystemClock.elapsedRealtime() - lastTraffic
        // A drop after a quiet spell within the current interval teaches how long this path survives idle.
        if (wasUp && !plugged() && lastTraffic > 0 && idle >= 60_000L && idle <= interval())
            learnIdleLimit(idle)
        connected = false; connecting = false; synced = false; socket = null
        inflight.clear(); pendingRotate = null; pongTimeout?.let { handler.removeCallbacks(it) }
        // Waiting pairing callbacks get 0, the same value openPair passes when offline.
        pairWaiters.toList().forEach { it(0) }; pairWaiters.clear()   // a pairing that waited is told "offline"
        Diag.log("down", "why" to why, "code" to code, "wasUp" to wasUp)
        // 404, 4401, 4410: this phone's account is gone; stop retrying.
        if (code == 404 || code == 4401 || code == 4410) { Diag.log("account_gone", "code" to code); return }
        failures++
        val delay = (1000L * minOf(300.0, 2.0.pow(failures.toDouble())).toLong()) + Random.nextLong(0, 1500)
        // Short delays stay on the handler; anything over 10 s goes through an exact alarm so it
        // still fires while the device sleeps.
        if (delay <= 10_000) handler.postDelayed({ connect("retry") }, delay)
        else alarm(ACTION_RECONNECT, delay)
    }

    private fun send(m: JSONObject): Boolean {
        lastTraffic = SystemClock.elapsedRealtime()
        return socket?.send(m.toString()) ?: false
    }

    // === Inbound ===
    private fun onFrame(text: String) {
        hold(5_000)
        lastTraffic = SystemClock.elapsedRealtime()
        // A bare "P" answers our heartbeat "p".
        if (text == "P") { onPong(); return }
        val m = try { JSONObject(text) } catch (_: Exception) { return }
        when (m.optString("t")) {
            "welcome" -> {
                setDevices(m.optJSONArray("devices"))
                Diag.log("welcome", "kv" to m.optInt("kv"), "devices" to liveDevices.size, "localKv" to store.kv)
            }
            "devices" -> setDevices(m.optJSONArray("items"))
            "synced" -> { synced = true; flush(includeLazy = true); sources?.afterSync(); contacts?.afterSync() }
            "recs" -> onRecs(m.getJSONArray("items"))
            "send" -> onSend(m.getJSONObject("rec"))
            "cancelled" -> Sender.cancel(m.optString("id"))
            "ok" -> onOk(m.optJSONArray("items"))
            "wrapreq" -> wrapFor(m.optJSONArray("bids"))
            "rotate" -> rotate()
            "rotated" -> pendingRotate?.let { if (m.optInt("kv") == it.first) commitRotate(it) }
            "pair_opened" -> { val exp = m.optLong("exp"); pairWaiters.toList().forEach { it(exp) }; pairWaiters.clear() }
            "err" -> {
                // A rejected wraps clears the pending rotation.
                if (m.optString("code") == "wraps") pendingRotate = null
                // Only letters of the error code, at most 12, reach the log.
                Diag.log("relay_err", "code" to m.optString("code").filter(Char::isLetter).take(12))
            }
            "ping" -> { lastRelayPing = SystemClock.elapsedRealtime(); send(JSONObject().put("t", "pong")); flush(includeLazy = true) }
            else -> { }  // unknown frames are ignored
        }
    }

    private fun setDevices(a: JSONArray?) {
        if (a == null) return
        liveDevices.clear()
        for (i in 0 until a.length()) liveDevices += a.getJSONObject(i).getString("bid")
        // devicesKnown stays -1 until the first list arrives, so pairedCount reports -1 while it
        // is unknown.
        devicesKnown = liveDevices.size
        // Stored device keys for bids missing from this list are forgotten.
        store.forgetDevicesExcept(liveDevices)
    }

    private fun onRecs(items: JSONArray) {
        // dkseq is the cursor sent as "since" in hello. It advances before the key lookup, so a
        // record skipped for an unknown kv still counts as seen.
        var maxSeq = store.prefs.getInt("dkseq", 0)
        for (i in 0 until items.length()) {
            val rec = items.getJSONObject(i)
            if (rec.optString("k") != "dk" && rec.optString("k") != "rd") continue
            maxSeq = maxOf(maxSeq, rec.optInt("seq"))
            val key = store.key(rec.getInt("kv")) ?: continue
            if (rec.optString("k") == "rd") {        // read sync rides the account keyring
                try { ReadSync.apply(this, Mh1.open(key, store.uid, rec)) } catch (e: Exception) { Diag.log("rd_bad", "err" to e.javaClass.simpleName) }
                continue
            }
            try {
                val body = Mh1.open(key, store.uid, rec)
                val bid = body.getString("bid")
                // A device key is stored only when the sealed bid matches the relay's "by" stamp.
                if (bid == rec.optString("by")) {    // the relay stamped it; ours must agree
                    store.putDevice(bid, Mh1.unb64u(body.getString("pub")))
                    Diag.log("device_key", "known" to true)
                }
            } catch (e: Exception) { Diag.log("dk_bad", "err" to e.javaClass.simpleName) }
        }
        store.prefs.edit().putInt("dkseq", maxSeq).apply()
    }

    private fun onSend(rec: JSONObject) {
        val id = rec.getString("id")
        val key = store.key(rec.getInt("kv"))
        if (key == null) { Diag.log("send_nokey", "kv" to rec.getInt("kv")); return }
        val body = try { Mh1.open(key, store.uid, rec) } catch (e: Exception) { Diag.log("send_bad"); return }
        val addr = body.getString("addr"); val text = body.getString("body")
        // The ack goes out for duplicates too; only fresh sends are counted and queued.
        val fresh = store.takeSend(id, Text.fp(addr, text))
        send(JSONObject().put("t", "ack").put("id", id))
        // Our own send-path cap, independent of the relay.
        val now = System.currentTimeMillis()
        sendTimes.removeAll(OlderThanAnHour(now))
        // At most 30 fresh sends stay in sendTimes. The 31st is reported back as a failed status
        // with err "cap" and is not sent.
        if (fresh && sendTimes.size >= 30) {
            Diag.log("send_capped_on_phone")
            Outbox.emit(this, "st", JSONObject().put("v", 1).put("ref", id).put("state", "failed").put("ts", now).put("err", "cap"))
            return
        }
        if (fresh) sendTimes.add(now)
        Diag.log("send_rx", "fresh" to fresh, "parts" to SmsManager.getDefault().divideMessage(text).size)
        if (fresh) Sender.sendLater(this, id, addr, text, 300)
    }

    private fun onOk(items: JSONArray?) {
        if (items == null || items.length() == 0) return
        val ids = (0 until items.length()).map { items.getJSONObject(it).getString("id") }
        store.confirmed(ids)
        inflight.removeAll(ids.toSet())
        if (inflight.isEmpty()) flush(true)
    }

    // Sends one bounded batch and waits for its ok before sending the next.
    private fun flush(includeLazy: Boolean) {
        // Only one batch is ever in flight. onOk empties inflight and calls flush again, so
        // batches of up to 150 follow one another.
        if (!synced || inflight.isNotEmpty()) return
        val batch = store.pending(includeLazy, 150).filter { it.getString("id") !in inflight }
        if (batch.isEmpty()) return
        val arr = JSONArray(); val notify = JSONArray()
        // Records carrying a "_n" kind are also announced in the notify list.
        for (r in batch) {
            val kind = r.optString("_n", "")
            // The "_n" marker is removed from the record before it is added to the put, so it is
            // sent only in the notify list.
            if (kind.isNotEmpty()) { r.remove("_n"); notify.put(JSONObject().put("id", r.getString("id")).put("kind", kind)) }
            arr.put(r)
            inflight += r.getString("id")
        }
        val msg = JSONObject().put("t", "put").put("items", arr)
        if (notify.length() > 0) msg.put("notify", notify)
        // When the send is refused, inflight is emptied so the same records are picked up on the
        // next flush.
        if (send(msg)) Diag.log("flush", "n" to batch.size, "notify" to notify.length())
        else inflight.clear()
    }

    // === Outbound records from the ingestors ===
    // Seals one record to the account and queues it.
    fun emit(k: String, inner: JSONObject, lazy: Boolean = false) {
        val kv = store.kv
        // Without a key for the current kv the record is dropped and nothing is queued.
        val key = store.key(kv) ?: return
        val id = Mh1.newId("p")
        val rec = Mh1.seal(key, store.uid, id, k, kv, inner.toString())
        store.enqueue(rec, lazy)
        // Lazy records wait for a flush that includes them: after synced, on a relay ping or on a
        // phone heartbeat.
        if (!lazy) poke()
    }

    // === Rotation: the phone is the member that may wrap ===
    private fun rotate() {
        // While a rotation is pending, further rotate frames are ignored until rotated, an err
        // with code "wraps" or a drop clears it.
        if (pendingRotate != null) return                      // one at a time
        val newKv = store.kv + 1
        val raw = Mh1.newKeyRaw()
        // The new key is stored under newKv now, but store.kv stays on the old generation until
        // commitRotate.
        store.putKey(newKv, raw)
        val wraps = JSONArray()
        for (bid in liveDevices) {
            val pub = store.devicePub(bid) ?: continue
            wraps.put(Mh1.wrapFor(store.uid, bid, newKv, raw, pub))
        }
        pendingRotate = Pair(newKv, raw)
        send(JSONObject().put("t", "wraps").put("kv", newKv).put("items", wraps))
        // The new key goes live only once the relay answers with "rotated".
        Diag.log("rotate_sent", "kv" to newKv, "wraps" to wraps.length(), "devices" to liveDevices.size)
    }

    private fun commitRotate(p: Pair<Int, ByteArray>) {
        pendingRotate = null
        val (newKv, _) = p
        // Only ever one above the live generation.
        if (newKv != store.kv + 1) return
        val retained = JSONArray()
        for ((kv, raw) in store.allKeys()) if (kv < newKv) retained.put(JSONObject().put("kv", kv).put("k", Mh1.b64u(raw)))
        // store.kv moves first so that emit below seals the kr record under the new key.
        store.kv = newKv
        // With the new key live, share the older keys with the other members.
        emit("kr", JSONObject().put("v", 1).put("keys", retained))
        Diag.log("rotated", "kv" to newKv)
    }

    // Devices asked for the current key: wrap it for each one still trusted.
    private fun wrapFor(bids: JSONArray?) {
        if (bids == null) return
        val kv = store.kv
        val key = store.key(kv) ?: return
        val out = JSONArray()
        for (i in 0 until bids.length()) {
            val bid = bids.getString(i)
            if (bid !in liveDevices) continue     // never wrap a key for a revoked device
            val pub = store.devicePub(bid) ?: continue
            out.put(Mh1.wrapFor(store.uid, bid, kv, key, pub))
        }
        if (out.length() > 0) send(JSONObject().put("t", "wraps").put("kv", kv).put("items", out))
        Diag.log("wrapreq", "asked" to bids.length(), "sent" to out.length())
    }

    // === User actions, delivered as commands to the one writer ===
    fun openPair(secret: String, done: (Long) -> Unit): Boolean = handler.post {
        if (!connected) { done(0); return@post }
        pairWaiters.add(done)
        // The relay gets a hash of the pairing secret, not the secret itself.
        send(JSONObject().put("t", "pair_open").put("h", Mh1.hashSecret(secret)))
    }

    fun revokeAll(): Boolean = handler.post {
        // liveDevices is left as is; it changes only when the relay sends a new device list.
        for (bid in liveDevices.toList()) send(JSONObject().put("t", "revoke").put("bid", bid))
        Diag.log("revoke_all", "n" to liveDevices.size)
    }

    // The on-device diagnosis line.
    fun status(): String = buildString {
        append("registered=").append(store.registered)
        append(" connected=").append(connected)
        append(" synced=").append(synced)
        append(" kv=").append(store.kv)
        append(" devices=").append(liveDevices.size)
        append(" outbox=").append(store.pendingCount(false)).append(" lazy=").append(store.pendingCount(true))
        append(" net=").append(transport()).append(" plugged=").append(plugged()).append(" exempt=").append(exempt())
        append(" ka=").append(store.prefs.getString("ka_mode", "phone"))
        append(" interval=").append(interval() / 1000).append("s")
    }

    val isConnected get() = connected
    val isSynced get() = synced
    val pairedCount get() = devicesKnown
    fun reconnect(): Boolean = handler.post {
        // cancel is used instead of close; the old socket's later callbacks fail the gen check.
        socket?.cancel(); socket = null; connected = false; connecting = false; synced = false
        // The old socket's close is ignored, so the state onDown clears is cleared here.
        inflight.clear(); pendingRotate = null; pongTimeout?.let { handler.removeCallbacks(it) }
        pairWaiters.toList().forEach { it(0) }; pairWaiters.clear()
        connect("command")
    }

    /// The phone heartbeat interval learned for the current network path.
    private fun interval(): Long {
        // Plugged in, the interval is a flat 60 s and the learn* methods return early, so charging
        // never changes the learned values.
        if (plugged()) return 60_000L
        val net = transport()
        return store.prefs.getLong("ka_$net", 240_000L)
    }

    private fun scheduleKeepAlive() {
        if (store.prefs.getString("ka_mode", "phone") == "relay")
            // The alarm waits twice the relay's ping period plus 30 s: 600 s gives 1,230,000 ms.
            alarm(ACTION_KEEPALIVE, store.prefs.getInt("ka_relay_sec", 600) * 2L * 1000 + 30_000)
        else alarm(ACTION_KEEPALIVE, interval())
    }
    private fun keepAliveTick() {
        if (!connected) { connect("keepalive"); return }
        if (store.prefs.getString("ka_mode", "phone") == "relay") {
            // In relay mode we only check that the relay's pings keep arriving.
            val now = SystemClock.elapsedRealtime()
            // 2,000 ms per configured second is twice the relay period, so 600 gives 1,200,000 ms.
            // Before the first relay ping nothing is checked.
            if (lastRelayPing != 0L && now - lastRelayPing > 2_000L * store.prefs.getInt("ka_relay_sec", 600)) {
                Diag.log("relay_ping_missed"); reconnect(); return
            }
            scheduleKeepAlive(); return
        }
        hold(12_000)
        pingSentAt = SystemClock.elapsedRealtime()
        lastTraffic = pingSentAt
        // The heartbeat is the bare string "p", not JSON; onFrame matches the bare "P" reply
        // before parsing.
        socket?.send("p")
        flush(includeLazy = true)   // traffic rides the wake we already paid for
        // A missing pong means the current interval failed on this path.
        val t = Runnable {
            Diag.log("pong_timeout", "interval" to interval() / 1000)
            pingSentAt = 0
            learnFailure()
            reconnect()
        }; pongTimeout = t; handler.postDelayed(t, 10_000)
    }
    private fun onPong() {
        pongTimeout?.let { handler.removeCallbacks(it) }
        // The round trip is measured from pingSentAt, which keepAliveTick sets just before the
        // ping.
        val rtt = SystemClock.elapsedRealtime() - pingSentAt; pingSentAt = 0
        learnSuccess()
        Diag.log("pong", "rtt" to rtt, "next" to interval() / 1000)
        scheduleKeepAlive()
    }

    /// A confirmed pong raises the interval by half, staying under 85% of the learned ceiling.
    private fun learnSuccess() {
        if (plugged()) return
        val net = transport()
        val cur = interval()
        // The default ceiling 1,680,000 gives a cap of 1,428,000. From 240,000 the steps are
        // 360,000, 540,000, 810,000, 1,215,000, then 1,428,000.
        val ceil = minOf((store.prefs.getLong("ceil_$net", 1_680_000L) * 0.85).toLong(), 1_680_000L)
        val raised = minOf((cur * 1.5).toLong(), ceil)
        if (raised > cur) store.prefs.edit().putLong("ka_$net", raised).apply()
    }

    /// A missed pong makes the current interval the ceiling and falls back to 2/3 of it.
    private fun learnFailure() {
        if (plugged()) return
        val net = transport()
        val dead = interval()
        // Example: a miss at 360,000 records that as the ceiling and falls back to 240,000; the
        // fallback never goes below 120 s.
        val capped = maxOf(120_000L, (dead / 1.5).toLong())
        store.prefs.edit().putLong("ceil_$net", dead).putLong("ka_$net", capped).apply()
        Diag.log("ka_ceiling", "net" to net, "ceil" to dead / 1000, "now" to capped / 1000)
    }
    private fun learnIdleLimit(idleMs: Long) {
        val net = transport()
        // The new ceiling never rises above the stored one. Example: idle 300,000 ms under the
        // default 1,680,000 gives ceiling 300,000 and next interval 240,000, never under 60 s.
        val ceiling = idleMs.coerceAtMost(store.prefs.getLong("ceil_$net", 1_680_000L))
        val floor = maxOf(60_000L, (ceiling * 0.80).toLong())
        store.prefs.edit().putLong("ceil_$net", ceiling).putLong("ka_$net", floor).apply()
        Diag.log("ka_idle_limit", "net" to net, "idle" to idleMs / 1000, "next" to floor / 1000)
    }

    private fun alarm(action: String, delayMs: Long) {
        // Exact wakeup alarm that restarts this service with the given action, also in Doze.
        (getSystemService(ALARM_SERVICE) as AlarmManager).setExactAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs,
            PendingIntent.getForegroundService(this, action.hashCode(),
                Intent(this, MorseService::class.java).setAction(action),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
    }

    private fun hold(ms: Long) { try { wake.acquire(ms) } catch (_: Exception) {} }
    fun plugged(): Boolean {
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without listening.
        val b = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return false
        return b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
    }
    private fun transport(): String {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val n = cm.activeNetwork ?: return "none"
        val c = cm.getNetworkCapabilities(n) ?: return "none"
        return when {
            c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
            else -> "other"
        }
    }
    private fun exempt(): Boolean =
        (getSystemService(POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(packageName)
}
