package cc.raltador.morsehub

import cc.raltador.morsehub.stubs.Host
import cc.raltador.morsehub.stubs.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

fun Host.register(invite: String) {
    launch()
    type(1, invite); type(2, relay.url)
    tap("Continue")
}

// Registers with the first invite, allows access and skips the battery step: the status screen, connected.
fun Host.setUp() {
    register("MH-ABCD-EFGH")
    waitFor("permissions") { "Allow access" in screen() }
    tap("Continue"); answer(true)
    waitFor("connected") { "Connected" in screen() }
}

// Set up, then pair the host's computer through "Add a computer", and back to the status screen.
fun Host.pair() {
    setUp()
    tap("Add a computer")
    waitFor("pair code") { "Expires in" in screen() }
    check(computer.pair(views().map { (it as android.widget.TextView).text.toString() }.first { it.startsWith("M1") }))
    back()
    waitFor("device key") { Store.get(app).devicePub(computer.bid) != null }
}

// Setup, the status screen, removing and adding computers, as a person uses them.
@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private val host = Host("ABCD-EFGH")
    @After fun close() = host.close()

    private fun register(invite: String = "MH-ABCD-EFGH") = host.register(invite)
    private fun setUp() = host.setUp()

    @Test fun registersWithAnInvite() {
        register("mh abcd efgh")
        host.waitFor("permissions step") { "Allow access" in host.screen() }
        val s = Store.get(host.app)
        assertTrue(s.registered)
        assertEquals(host.relay.url, s.relay)
        assertEquals(16, s.key(1)!!.size)
        assertEquals(1, s.kv)
    }

    @Test fun setupErrorsArePlain() {
        host.launch()
        host.tap("Continue")
        assertTrue("Type your invite code first." in host.screen())
        host.type(1, "MH-ABCD"); host.tap("Continue")
        assertTrue("That code is not complete." in host.screen())
        host.type(1, "MH-ABCD-EFGH"); host.type(2, "http://localhost"); host.tap("Continue")
        assertTrue("The relay must start with https://" in host.screen())
        host.type(2, host.relay.url); host.type(1, "MH-ZZZZ-ZZZZ"); host.tap("Continue")
        host.waitFor("refusal") { "That code did not work." in host.screen() }
        host.type(2, "https://localhost:1"); host.type(1, "MH-ABCD-EFGH"); host.tap("Continue")
        host.waitFor("unreachable") { "Could not reach MorseHub." in host.screen() }
        assertFalse(Store.get(host.app).registered)
    }

    @Test fun setupStepsLeadToTheStatusScreen() {
        host.batterySettings()
        register()
        host.waitFor("permissions") { "Allow access" in host.screen() }
        host.tap("Continue"); host.answer(true)
        assertTrue("One more step" in host.screen())
        host.answer(true)
        host.waitFor("status") { "Connected" in host.screen() }
        assertTrue(Store.get(host.app).prefs.getBoolean("setup_done", false))
        host.back()
        host.launch()
        assertTrue("Computers paired: 0" in host.screen())
    }

    @Test fun statusFollowsTheService() {
        setUp()
        val screen = host.screen()
        assertTrue(screen, listOf("Computers paired: 0", "Key version: 1", "Outbox: 0 waiting").all { it in screen })
        assertFalse("Missing access" in screen)
        shadowOf(host.app).denyPermissions("android.permission.READ_CONTACTS")
        host.tap("Refresh")
        assertTrue("Missing access: Contacts." in host.screen())
        assertTrue(host.views().any { (it as android.widget.TextView).text == "Grant" })
    }

    @Test fun removesAllComputers() {
        host.pair()
        host.waitFor("paired") { host.tap("Refresh"); "Computers paired: 1" in host.screen() }
        host.tap("Remove all computers"); host.tap("Remove all")
        host.waitFor("removed") { host.tap("Refresh"); "Computers paired: 0" in host.screen() }
        assertTrue(host.relay.accounts.values.single().devices.isEmpty())
        host.relay.stop()
        host.waitFor("offline") { host.tap("Refresh"); "Not connected" in host.screen() }
        host.tap("Remove all computers"); host.tap("Remove all")
        assertTrue("Not connected, so nothing was removed." in host.screen())
    }

    @Test fun pairingNeedsTheRelay() {
        setUp()
        host.relay.stop()
        host.waitFor("offline") { host.tap("Refresh"); "Not connected" in host.screen() }
        host.tap("Add a computer")
        host.waitFor("offline message") { "Phone is offline." in host.screen() }
    }

    @Test fun pairsAComputer() {
        setUp()
        host.tap("Add a computer")
        host.waitFor("pair code") { "Expires in" in host.screen() }
        assertTrue(Regex("Expires in \\d+:\\d\\d\\.").containsMatchIn(host.screen()))
        val code = host.views().map { (it as android.widget.TextView).text.toString() }.first { it.startsWith("M1") }
        assertTrue(host.computer.pair(code.replace("\n", "")))
        host.waitFor("device key") { Store.get(host.app).devicePub(host.computer.bid) != null }
        Phone.sms("+15550100", "hello")
        host.waitFor("text forwarded") { host.computer.inbox().any { it.first == "tx" && it.second.getString("body") == "hello" } }
    }
}
