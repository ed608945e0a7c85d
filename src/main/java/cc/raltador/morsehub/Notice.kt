package cc.raltador.morsehub

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/**
 * Handles server-authored notices (banner) and the outdated-app block.
 * Stores them and builds the screen text and notifications for them.
 */
object Notice {
  /** Compares dotted versions (e.g. "0.6" vs "0.7"): -1, 0 or 1. */
  fun cmpVer(a: String, b: String): Int {
    val A = a.split(".").map { it.toIntOrNull() ?: 0 }
    val B = b.split(".").map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(A.size, B.size)) {
      val d = (A.getOrElse(i) { 0 }) - (B.getOrElse(i) { 0 })
      if (d != 0) return if (d < 0) -1 else 1
    }
    return 0
  }

  /** True if this notice should show on THIS phone (correct app and version). */
  fun forPhone(b: JSONObject?, ver: String): Boolean {
    if (b == null || b.optString("text").isBlank()) return false
    val apps = b.optJSONArray("apps")
    if (apps != null && apps.length() > 0) {
      if ((0 until apps.length()).none { apps.optString(it) == "phone" }) return false
    }
    val below = b.optString("below", "")
    return below.isEmpty() || cmpVer(ver, below) < 0
  }

  /** Text shown on screen when this app is too old or a banner applies; null when neither. */
  fun screenText(banner: JSONObject?, outdated: JSONObject?, ver: String): String? {
    val lines = mutableListOf<String>()
    val o = outdated?.optJSONObject("phone")
    if (o != null) lines += "This app is out of date (${o.optString("have", ver)}). " +
        "The new one is ${o.optString("latest")}."
    if (forPhone(banner, ver)) lines += banner!!.optString("text").take(200)
    if (lines.isEmpty()) return null
    // install hint only when an update is involved
    if (o != null || banner?.has("below") == true)
      lines += "Install the new version over this one. It keeps your pairing and texts."
    return lines.joinToString("\n")
  }

  /** Best download link: full server URL or fallback to relay root. */
  fun url(banner: JSONObject?, outdated: JSONObject?, relay: String): String {
    val u1 = outdated?.optJSONObject("phone")?.optString("url").orEmpty()
    if (u1.startsWith("https://")) return u1
    val u2 = banner?.optString("url").orEmpty()
    if (u2.startsWith("https://")) return u2
    return relay.trimEnd('/') + "/download/morsehub.apk"
  }

  /** Stores payloads and shows a one-time notification for a new banner id. */
  fun update(ctx: Context, store: Store, banner: JSONObject?, outdated: JSONObject?, ver: String) {
    // Both payloads are written in one edit.
    store.prefs.edit().apply {
      if (banner != null) putString("banner", banner.toString()) else remove("banner")
      if (outdated != null) putString("outdated", outdated.toString()) else remove("outdated")
    }.apply()

    val id = banner?.optString("id") ?: ""
    if (id.isEmpty() || !forPhone(banner, ver)) return
    if (store.prefs.getString("banner_notified", "") == id) return
    store.prefs.edit().putString("banner_notified", id).apply()
    try {
      val nm = ctx.getSystemService(NotificationManager::class.java)
      nm.createNotificationChannel(NotificationChannel("notice", "MorseHub notices",
        NotificationManager.IMPORTANCE_DEFAULT))
      val open = PendingIntent.getActivity(ctx, 7, Intent(ctx, SetupActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE)
      val n = Notification.Builder(ctx, "notice")
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle("MorseHub")
        .setContentText(banner!!.optString("text").take(200))
        .setStyle(Notification.BigTextStyle().bigText(banner.optString("text").take(200)))
        .setContentIntent(open).setAutoCancel(true).build()
      nm.notify(7, n)
      Diag.log("notice_shown")
    } catch (e: Exception) { Diag.log("notice_err", "err" to e.javaClass.simpleName) }
  }

  /** Returns the stored JSON for the given key, or null. */
  fun stored(store: Store, key: String): JSONObject? {
    return store.prefs.getString(key, null)?.let { try { JSONObject(it) } catch (_: Exception) { null } }
  }

  // --- PAUSED handling ---
  const val PAUSED_RETRY_MS = 6 * 60 * 60 * 1000L

  // letters and underscores only, at most 20 chars
  fun cleanWhy(raw: String?): String = (raw ?: "").filter { it.isLetter() || it == '_' }.take(20)

  fun pausedText(why: String?): String = when (why) {
    "trial_over" -> "Your MorseHub trial ended. Subscribe at keyerapp.example to keep going."
    else -> "MorseHub is paused. Check your email, or go to keyerapp.example/manage."
  }

  /** Which reasons may still try while paused. */
  fun mayTryWhilePaused(why: String): Boolean =
    why in setOf("alarm", "opened", "start", "command")

  /** Place the phone in paused mode. The notice is only posted when the reason changes. */
  fun setPaused(ctx: Context, store: Store, why: String) {
    val prior = store.prefs.getString("paused_why", null)
    store.prefs.edit()
      .putString("paused_why", why)
      .putLong("paused_at", System.currentTimeMillis())
      .apply()
    if (prior == why) return
    try {
      val nm = ctx.getSystemService(NotificationManager::class.java)
      nm.createNotificationChannel(NotificationChannel("paused", "MorseHub paused",
        NotificationManager.IMPORTANCE_LOW))
      val open = PendingIntent.getActivity(ctx, 8, Intent(ctx, SetupActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE)
      val text = pausedText(why)
      nm.notify(8, Notification.Builder(ctx, "paused")
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle("MorseHub")
        .setContentText(text)
        .setStyle(Notification.BigTextStyle().bigText(text))
        .setContentIntent(open).setOnlyAlertOnce(true).build())
      Diag.log("paused_shown", "why" to why)
    } catch (e: Exception) { Diag.log("notice_err", "err" to e.javaClass.simpleName) }
  }

  /** Clears the paused state and its notification, if paused. */
  fun clearPaused(ctx: Context, store: Store) {
    if (!store.prefs.contains("paused_why")) return
    store.prefs.edit().remove("paused_why").remove("paused_at").apply()
    try { ctx.getSystemService(NotificationManager::class.java).cancel(8) }
    catch (_: Exception) {}
    Diag.log("unpaused")
  }

  fun pausedWhy(store: Store): String? = store.prefs.getString("paused_why", null)
}
