package cc.raltador.morsehub

import cc.raltador.morsehub.stubs.Host
import cc.raltador.morsehub.stubs.Phone
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The relay connection and what the service does for the computers.
@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val host = Host("ABCD-EFGH")
    private val pc get() = host.computer
    private val store get() = Store.get(host.app)
    private val svc get() = MorseService.instance!!
    @After fun close() = host.close()

    private fun account() = host.relay.accounts.values.single()
    private fun inbox(k: String) = pc.inbox().filter { it.first == k }.map { it.second }
    private fun diag() = File(host.app.filesDir, "diag.log").readText()

    @Test fun connectsAnswersHeartbeatsAndStopsWhenRefused() {
        host.setUp()
        host.waitFor("synced") { svc.isSynced }
        host.pass(240)     // the keepalive alarm: "p" answered by "P" raises the interval
        host.waitFor("pong") { store.prefs.getLong("ka_cell", 0) == 360_000L }
        assertTrue("p" in account().frames)
        store.token = "wrong"
        svc.reconnect()
        host.waitFor("refused") { "account_gone code=4401" in diag() }
        val auths = account().frames.count { it.contains("\"auth\"") }
        Thread.sleep(3600); host.settle()
        assertEquals(auths, account().frames.count { it.contains("\"auth\"") })
        assertFalse(svc.isConnected)
    }

    @Test fun forwardsTexts() {
        Phone.sms("+15550100", "old", date = System.currentTimeMillis() - ReadPlan.DAY)
        host.pair()
        Phone.sms("+1 555-0100", "new")
        host.waitFor("texts") { inbox("tx").size == 2 }
        val (old, new) = inbox("tx")
        assertEquals(listOf("old", "in"), listOf(old.getString("body"), old.getString("dir")))
        assertEquals("new", new.getString("body"))
        val puts = account().frames.map { JSONObject(if (it.startsWith("{")) it else "{}") }.filter { it.optString("t") == "put" }
        val announced = puts.flatMap { p -> p.optJSONArray("notify")?.let { n -> (0 until n.length()).map { n.getJSONObject(it).getString("id") } } ?: emptyList() }
        val ids = account().put.filter { it.getString("k") == "tx" }.map { it.getString("id") }
        assertEquals(listOf(ids[1]), announced)   // only the new text is announced; the import is lazy
        silentDrop { Phone.sms("+15550100", "again"); "put" }
        host.waitFor("put again") { inbox("tx").size == 3 }
    }

    // The connection dies silently after the phone sent a frame; the missed pong reconnects.
    private fun silentDrop(sendFrame: () -> String) {
        val hellos = account().frames.count { "\"hello\"" in it }
        account().let { it.silenced = it.socket }
        val t = sendFrame()
        host.waitFor(t) { "\"$t\"" in account().frames.last() }
        host.pass(240); host.pass(11)
        host.waitFor("reconnected") { account().frames.count { "\"hello\"" in it } > hellos && svc.isSynced }
    }

    @Test fun forwardsChangedContacts() {
        host.pair()
        Phone.contact("Ann", "+1 555-0100")
        host.waitFor("contacts") { inbox("ct").any { it.getJSONArray("items").length() == 1 } }
        val n = inbox("ct").size
        assertEquals("Ann", inbox("ct").last().getJSONArray("items").getJSONObject(0).getString("name"))
        svc.reconnect()
        host.waitFor("synced again") { account().frames.count { it.contains("\"hello\"") } == 2 && svc.isSynced }
        Thread.sleep(300)
        assertEquals(n, inbox("ct").size)
    }

    private fun st(ref: String) = inbox("st").filter { it.getString("ref") == ref }.map { it.getString("state") + (it.optString("err")) }

    @Test fun sendsWhatAComputerAsks() {
        host.pair()
        val id = pc.send("+15550100", "on my way")
        host.waitFor("sent") { st(id) == listOf("sent") }
        assertTrue(id in account().acked)
        assertEquals(listOf("+15550100", "on my way", 2), Phone.texts().last().let { listOf(it[0], it[1], it[4]) })
        host.waitFor("sent copy") { inbox("tx").any { it.optString("ref") == id } }
        pc.send("+15550100", "on my way", id)          // the same command again is not sent twice
        val c = pc.send("+15550100", "never")
        pc.cancel(c)
        host.waitFor("cancelled") { st(c) == listOf("cancelled") }
        host.waitFor("acks") { account().acked.size == 3 }
        host.pass(1)
        assertEquals(1, Phone.texts().count { it[4] == 2 })
        val more = (3..30).map { pc.send("+15550100", "n$it") }   // the cancelled one counts too
        host.waitFor("30 sent") { more.all { st(it) == listOf("sent") } }
        val capped = pc.send("+15550100", "one too many")
        host.waitFor("cap") { st(capped) == listOf("failedcap") }
    }

    @Test fun wrapsTheKeyOnlyForTrustedComputers() {
        host.pair()
        pc.wrapreq()
        host.waitFor("wrap") { host.relay.wrapsFor(pc.uid, pc.bid).isNotEmpty() }
        val key = pc.keys.getValue(1).copyOf(); pc.keys.clear()
        assertEquals(1, pc.unwrap())
        assertArrayEquals(key, pc.keys[1])
        val revoked = pc.bid
        svc.revokeAll()
        host.waitFor("revoked") { account().devices.isEmpty() }
        host.relay.pass(pc.uid, revoked, JSONObject().put("t", "wrapreq").put("bids", org.json.JSONArray().put(revoked)), force = true)
        host.waitFor("wrapreq handled") { "wrapreq asked=1 sent=0" in diag() }
    }

    @Test fun rotatesKeys() {
        host.pair()
        val first = pc.keys.getValue(1).copyOf()
        pc.rotate()
        host.waitFor("rotated") { store.kv == 2 }
        pc.unwrap()
        host.waitFor("older keys") { inbox("kr").isNotEmpty() }
        val kr = inbox("kr").single().getJSONArray("keys").getJSONObject(0)
        assertEquals(1, kr.getInt("kv"))
        assertArrayEquals(first, Mh1.unb64u(kr.getString("k")))
        host.relay.pass(pc.uid, pc.bid, JSONObject().put("t", "rotated").put("kv", 3))
        pc.wrapreq()
        host.waitFor("wrapreq") { "wrapreq asked=1 sent=1" in diag() }
        assertEquals(2, store.kv)
        silentDrop { pc.rotate(); "wraps" }
        pc.rotate()
        host.waitFor("rotated again") { store.kv == 3 }
    }

    @Test fun marksTextsReadForAComputer() {
        val t = System.currentTimeMillis() - 60_000
        Phone.sms("+15550100", "a", date = t - 5_000)
        Phone.sms("+15550100", "b", date = t + 10_000)
        Phone.sms("+15550199", "c", date = t - 5_000)
        host.pair()
        pc.read("+1 555-0100", t)
        host.waitFor("read") { Phone.texts()[0][2] == 1 }
        assertEquals(listOf(1, 1, 0, 0, 0, 0), Phone.texts().flatMap { listOf(it[2], it[3]) })
    }
}
