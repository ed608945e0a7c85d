package cc.raltador.morsehub

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Stage 2 of the self-updater: receives PackageInstaller's session status. Two shapes:
 *   - needs confirmation → open the system install screen (USER_ACTION intent)
 *   - done → report installed/failed + clean up (failure also clears the in-progress marker)
 * The report carries the ref, so the exact task is confirmed.
 */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        Diag.init(ctx)
        // An empty ref is treated as missing and passed on as null.
        val ref = intent.getStringExtra("ref")?.takeIf { it.isNotEmpty() }
        // A missing status (-999) falls to the failure branch and is reported as "install-999".
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Without a confirm intent nothing is reported.
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                Updater.report(ctx, ref, "waiting") // user must tap Install
                // Try to open the install screen directly.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try { ctx.startActivity(confirm) } catch (e: Exception) { Diag.log("update_screen_err", "err" to e.javaClass.simpleName) }
                // Also post a notification we control, so if the screen
                // didn't appear the user has an obvious way in (one tap → Install).
                try {
                    val nm = ctx.getSystemService(NotificationManager::class.java)
                    // Creating a channel that already exists is a no-op, so this is done on every
                    // prompt.
                    nm.createNotificationChannel(NotificationChannel("notice", "MorseHub notices", NotificationManager.IMPORTANCE_DEFAULT))
                    // The fixed request code and notification id (8) mean a newer prompt replaces
                    // the older one. UPDATE_CURRENT swaps in the latest confirm intent.
                    val pi = PendingIntent.getActivity(ctx, 8, confirm, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                    nm.notify(8, Notification.Builder(ctx, "notice")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle("MorseHub update ready")
                        .setContentText("Tap to install it.")
                        .setContentIntent(pi).setAutoCancel(true).build())
                } catch (_: Exception) {}
            }
            PackageInstaller.STATUS_SUCCESS -> {
                Updater.cleanup(ctx)
                Updater.report(ctx, ref, "installed")
            }
            else -> {
                Updater.cleanup(ctx)
                // Only failure clears the update markers. Success leaves them to cleanup.
                Store.get(ctx).prefs.edit().remove("upd_ref").remove("upd_to").apply()
                Updater.report(ctx, ref, "failed", "install$status")
            }
        }
    }
}
