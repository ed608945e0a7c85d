package cc.raltador.morsehub

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// Downloads an update offered by the relay's config and hands it to the package installer.
object Updater {

    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()

    @Volatile
    var lastState: String = ""
        private set

    // A "waiting" state older than this is shown as blocked by the phone.
    private const val WAIT_LIMIT_MS = 2 * 60 * 1000L

    @Volatile
    private var stateAt: Long = 0L

    fun shownState(now: Long = System.currentTimeMillis()): String =
        if (lastState == "waiting" && now - stateAt > WAIT_LIMIT_MS)
            "blocked by this phone. Update over ADB."
        else lastState

    // Streaming SHA-256 of a stream, as hex.
    fun sha256Hex(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(65536)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // True only if the file matches the expected hash. A missing or malformed hash fails.
    fun verify(f: File, expected: String?): Boolean {
        if (expected == null) return false
        val want = expected.trim().lowercase()
        if (!Regex("[0-9a-f]{64}").matches(want)) return false

        val got = f.inputStream().use { sha256Hex(it) }
        return got == want
    }

    fun isNewer(offered: String?, have: String): Boolean =
        offered != null && Regex("\\d+(\\.\\d+)*").matches(offered) &&
            Notice.cmpVer(offered, have) > 0

    // Build the APK URL from the relay. A path is joined to the relay. Anything else that
    // is not https (including http) is refused.
    fun apkUrl(relay: String, downloadUrl: String?): String? = when {
        downloadUrl.isNullOrEmpty() -> null
        downloadUrl.startsWith("/") -> relay.trimEnd('/') + downloadUrl
        downloadUrl.startsWith("https://") -> downloadUrl
        else -> null
    }

    // Wall of paranoia size: refuse to download anything implausibly large.
    private const val MAX_APK = 60L * 1024 * 1024

    @Volatile var running = false
        private set

    // True when this app may request package installs.
    fun canInstall(ctx: Context): Boolean =
        try { ctx.packageManager.canRequestPackageInstalls() } catch (_: Exception) { false }

    private fun apkFile(ctx: Context): File {
        val dir = File(ctx.cacheDir, "update").apply { mkdirs() }
        return File(dir, "morsehub.apk")
    }

    // Record a state and, if an update command started this, send it to the outbox.
    fun report(ctx: Context, ref: String?, state: String, err: String? = null) {
        lastState = state + (err?.let { " ($it)" } ?: "")
        stateAt = System.currentTimeMillis()
        Diag.log("update", "state" to state, "err" to (err ?: ""))
        val to = ref ?: return
        Outbox.emit(ctx, "st", JSONObject()
            .put("v", 1).put("ref", to).put("state", state).put("ts", System.currentTimeMillis())
            .apply { if (err != null) put("err", err) })
    }

    // Start a check/download/hand-to-installer cycle on a background thread. One at a
    // time: a command that arrives mid-download gets a busy report, not a second cycle.
    fun start(ctx: Context, ref: String?) {
        if (running) { report(ctx, ref, "failed", "busy"); return }

        running = true
        val appCtx = ctx.applicationContext
        Thread {
            try {
                run(appCtx, ref)
            } finally {
                running = false
            }
        }.start()
    }

    private fun run(ctx: Context, ref: String?) {
        val store = Store.get(ctx)
        val f = apkFile(ctx)
        try {
            if (!canInstall(ctx)) { report(ctx, ref, "failed", "permission"); return }

            val current = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "0" }
                catch (_: Exception) { "0" }

            // Fetch the relay's config.
            val body = http.newCall(Request.Builder()
                .url(store.relay.trimEnd('/') + "/api/config").build()
            ).execute().use { r ->
                if (!r.isSuccessful) return report(ctx, ref, "failed", "download")

                JSONObject(r.body?.string() ?: "{}")
            }

            val offered = body.optString("apkVersion", "").ifEmpty { null }
            if (!isNewer(offered, current)) { report(ctx, ref, "failed", "current"); return }

            val want = body.optString("apkSha256", "").ifEmpty { null }
                ?: return report(ctx, ref, "failed", "nohash")

            val url = apkUrl(store.relay, body.optString("downloadUrl", ""))
                ?: return report(ctx, ref, "failed", "download")

            report(ctx, ref, "downloading")
            val dl = Request.Builder().url(url).build()
            val ok = http.newCall(dl).execute().use { r ->
                val b = r.body
                if (!r.isSuccessful || b == null || b.contentLength() > MAX_APK) false
                else {
                    f.outputStream().use { o ->
                        b.byteStream().use { i -> i.copyTo(o) }
                    }
                    f.length() in 1..MAX_APK
                }
            }
            if (!ok) { f.delete(); report(ctx, ref, "failed", "download"); return }

            if (!verify(f, want)) {
                f.delete()
                report(ctx, ref, "failed", "hash")
                return
            }

            // Pin the command and the version we update to, for the "installed" report.
            store.prefs.edit()
                .putString("upd_ref", ref ?: "")
                .putString("upd_to", offered).commit()

            install(ctx, f, ref)
        } catch (e: Exception) {
            f.delete()
            report(ctx, ref, "failed", e.javaClass.simpleName.take(24))
        }
    }

    private fun install(ctx: Context, f: File, ref: String?) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)
        // On API 31+ ask for the update to go through without user action where allowed.
        // The result lands on our receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)

        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            try {
                session.openWrite("morsehub.apk", 0, f.length()).use { out ->
                    f.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
            } catch (e: Exception) { session.abandon(); throw e }   // leave no staged session behind
            var flags = PendingIntent.FLAG_UPDATE_CURRENT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags = flags or PendingIntent.FLAG_MUTABLE
            val pi = PendingIntent.getBroadcast(
                ctx, 9,
                Intent(ctx, UpdateReceiver::class.java).putExtra("ref", ref ?: ""), flags)

            session.commit(pi.intentSender)
        }
        Diag.log("update_commit")
    }

    // After the new version started: remove the downloaded APK and report the update as
    // installed.
    fun afterReplace(ctx: Context) {
        val store = Store.get(ctx)
        apkFile(ctx).delete()
        if (!store.prefs.contains("upd_ref")) return

        val ref = store.prefs.getString("upd_ref", "")
        store.prefs.edit().remove("upd_ref").remove("upd_to").apply()
        report(ctx, (ref ?: "").ifEmpty { null }, "installed")
    }

    // Remove the downloaded APK.
    fun cleanup(ctx: Context) { apkFile(ctx).delete() }
}
