package cc.raltador.morsehub

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The rules the jobs rest on: the outbox, sends, addresses, invites, relays and update checks.
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test fun outboxKeepsOrderLazinessAndConfirmations() {
        val s = Store.get(ctx)
        for (i in 1..4) s.enqueue(JSONObject().put("id", "r$i"), lazy = i == 2)
        s.enqueue(JSONObject().put("id", "r1"), lazy = false)   // the same record twice is queued once
        assertEquals(listOf("r1", "r3", "r4"), s.pending(false, 10).map { it.getString("id") })
        assertEquals(listOf("r1", "r2"), s.pending(true, 2).map { it.getString("id") })
        assertEquals(3, s.pendingCount()); assertEquals(1, s.pendingCount(lazy = true))
        s.confirmed(listOf("r1", "r2"))
        assertEquals(listOf("r3", "r4"), s.pending(true, 10).map { it.getString("id") })
        assertEquals(0, s.pendingCount(lazy = true))
    }

    @Test fun aSendIsTakenOnceAndItsCopyIsMatchedOnce() {
        val s = Store.get(ctx)
        assertTrue(s.takeSend("s1", Text.fp("+1 555-0100", "hi")))
        assertFalse(s.takeSend("s1", Text.fp("+1 555-0100", "hi")))
        assertEquals("s1", s.sendRef(Text.fp("+15550100", "hi")))
        assertNull(s.sendRef(Text.fp("+15550100", "hi")))
    }

    @Test fun addressesNormalize() {
        assertEquals(Text.normAddr("+15550100"), Text.normAddr("+1 555-0100"))
        assertEquals(Text.normAddr("+15550100"), Text.normAddr("(+1) 555 0100"))
        assertEquals("acme bank", Text.normAddr("  ACME Bank "))
        assertFalse(Text.fp("+15550100", "a") == Text.fp("+15550101", "a"))
    }

    @Test fun invitesAreCleaned() {
        assertEquals("ABCD-EFGH", Onboard.cleanInvite("mh-abcd-efgh"))
        assertEquals("ABCD-EFGH", Onboard.cleanInvite("ABCD EFGH"))
        assertEquals("0111-2345", Onboard.cleanInvite("OIL1-2345"))
        assertNull(Onboard.cleanInvite("ABCD-EFG"))
        assertNull(Onboard.cleanInvite("ABCD-EFGU"))
        assertNull(Onboard.cleanInvite(null))
    }

    @Test fun relaysAreCleaned() {
        assertEquals("https://relay.example", Onboard.cleanRelay(" https://relay.example/ "))
        assertEquals(Onboard.DEFAULT_RELAY, Onboard.cleanRelay(""))
        assertNull(Onboard.cleanRelay("http://relay.example"))
        assertNull(Onboard.cleanRelay("https://relay.example/?x=1"))
        assertTrue(Onboard.isOwnRelay("https://morsehub.example/"))
        assertFalse(Onboard.isOwnRelay("https://relay.example"))
    }

    @Test fun updatesAreChecked() {
        val f = File.createTempFile("apk", null).apply { writeText("apk"); deleteOnExit() }
        val hash = f.inputStream().use { Updater.sha256Hex(it) }
        assertTrue(Updater.verify(f, hash.uppercase()))
        assertFalse(Updater.verify(f, hash.replaceRange(0, 1, if (hash[0] == '0') "1" else "0")))
        assertFalse(Updater.verify(f, "abc"))
        assertFalse(Updater.verify(f, null))
        assertTrue(Updater.isNewer("1.10", "1.9"))
        assertFalse(Updater.isNewer("1.9", "1.9"))
        assertFalse(Updater.isNewer("1.x", "1.0"))
        assertEquals("https://r.example/a.apk", Updater.apkUrl("https://r.example/", "/a.apk"))
        assertNull(Updater.apkUrl("https://r.example", "http://r.example/a.apk"))
    }
}
