package cc.raltador.morsehub

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import cc.raltador.morsehub.stubs.Host
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The self-updater (called as Updater.start, nothing in the app routes to it) and the notices (called as Notice.*).
@RunWith(RobolectricTestRunner::class)
class UpdateNoticeTest {
    private val host = Host("ABCD-EFGH")
    private val store get() = Store.get(host.app)
    @After fun close() = host.close()

    private fun reports(ref: String) = host.computer.inbox().filter { it.first == "st" && it.second.getString("ref") == ref }
        .map { it.second.getString("state") + it.second.optString("err").let { e -> if (e.isEmpty()) "" else " ($e)" } }

    private fun update(ref: String) {
        Updater.start(host.app, ref)
        host.waitFor("update cycle") { !Updater.running }
    }

    // The installer's status, as the system hands it to UpdateReceiver.
    private fun receive(ref: String, status: Int) {
        host.app.sendBroadcast(Intent(host.app, UpdateReceiver::class.java).putExtra("ref", ref)
            .putExtra(PackageInstaller.EXTRA_STATUS, status))
        host.settle()
    }

    @Test fun updatesFromTheRelay() {
        host.pair()
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
        host.relay.apkVersion = "0.2.0"; host.relay.apk = "new apk".toByteArray()
        update("u1")
        val installer = host.app.packageManager.packageInstaller
        assertEquals(1, installer.allSessions.size)
        host.waitFor("downloading") { reports("u1").firstOrNull() == "downloading" }
        receive("u1", PackageInstaller.STATUS_SUCCESS)
        host.waitFor("installed") { "installed" in reports("u1") }

        host.relay.download = "tampered".toByteArray()
        update("u2")
        host.relay.apkVersion = "0.1.0"
        update("u3")
        store.prefs.edit().putString("upd_ref", "u4").apply()
        receive("u4", PackageInstaller.STATUS_FAILURE)
        host.waitFor("reports") {
            reports("u2") == listOf("downloading", "failed (hash)") && reports("u3") == listOf("failed (current)") &&
                reports("u4") == listOf("failed (install1)")
        }
        assertEquals(1, installer.allSessions.size)
        assertTrue(!store.prefs.contains("upd_ref"))
    }

    @Test fun noticesShowAndNotifyOnce() {
        val banner = JSONObject().put("id", "b1").put("text", "Relay maintenance tonight").put("below", "0.2")
        val outdated = JSONObject().put("phone", JSONObject().put("have", "0.1.0").put("latest", "0.2.0").put("url", "https://dl.example/m.apk"))
        assertEquals("This app is out of date (0.1.0). The new one is 0.2.0.\nRelay maintenance tonight\n" +
            "Install the new version over this one. It keeps your pairing and texts.", Notice.screenText(banner, outdated, "0.1.0"))
        assertNull(Notice.screenText(banner, null, "0.2.0"))
        assertEquals("https://dl.example/m.apk", Notice.url(banner, outdated, "https://r.example/"))
        assertEquals("https://r.example/download/morsehub.apk", Notice.url(banner, null, "https://r.example/"))

        val nm = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        Notice.update(host.app, store, banner, null, "0.1.0")
        assertEquals(1, nm.size())
        host.app.getSystemService(NotificationManager::class.java).cancelAll()
        Notice.update(host.app, store, banner, null, "0.1.0")
        assertEquals(0, nm.size())
        Notice.update(host.app, store, JSONObject(banner.toString()).put("id", "b2"), null, "0.1.0")
        assertEquals(1, nm.size())

        Notice.setPaused(host.app, store, "trial_over")
        assertEquals("trial_over", Notice.pausedWhy(store))
        assertEquals(2, nm.size())
        Notice.clearPaused(host.app, store)
        assertNull(Notice.pausedWhy(store))
        assertEquals(1, nm.size())
    }
}
