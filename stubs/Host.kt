// Stand-in for the phone around the app, under Robolectric (the app's Android host): it starts the
// Relay and the phone's parts, launches activities as the launcher does, builds the services the
// app asks to start, passes time and alarms, and reads and taps the screen as a person would.
package cc.raltador.morsehub.stubs

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import cc.raltador.morsehub.MorseService
import cc.raltador.morsehub.SetupActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog

class Host(vararg invites: String, port: Int = 0) {
    val relay = Relay(*invites).start(port)
    val computer = Computer(relay)
    val app = RuntimeEnvironment.getApplication()
    private val activities = ArrayList<ActivityController<out Activity>>()
    private var service: ServiceController<MorseService>? = null
    private var starts = 0
    private var answered: Any? = null
    private var last = System.currentTimeMillis()

    init { Phone.install() }

    val top: Activity? get() = activities.lastOrNull()?.get()

    // The launcher's tap on the app's icon.
    fun launch(intent: Intent = Intent(app, SetupActivity::class.java)): Activity {
        show(Robolectric.buildActivity(SetupActivity::class.java, intent))
        return settle()!!
    }

    private fun show(c: ActivityController<out Activity>) {
        activities.lastOrNull()?.pause()?.stop()
        activities += c
        c.setup()
    }

    // Idles the main looper as far as real time went on, then starts what the app asked for,
    // until nothing more is asked.
    fun settle(): Activity? {
        val sa = shadowOf(app)
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last).coerceAtLeast(Duration.ZERO))
        last = now
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val act = sa.nextStartedActivity ?: top?.let { shadowOf(it).nextStartedActivity }
            val svc = sa.nextStartedService
            if (act == null && svc == null) break
            if (svc != null) startService(svc)
            // Launch flags and launch modes are ignored, so every start stacks a new activity,
            // unlike Android, which honors them.
            if (act != null) {
                val cls = act.component?.className?.let { Class.forName(it) }
                if (cls != null && Activity::class.java.isAssignableFrom(cls))
                    @Suppress("UNCHECKED_CAST") show(Robolectric.buildActivity(cls as Class<Activity>, act))
            }
        }
        while (activities.isNotEmpty() && top!!.isFinishing) back(finish = false)
        return top
    }

    private fun startService(i: Intent) {
        // Any started service becomes MorseService, whatever component the intent names, unlike
        // Android, which starts the intent's own component.
        val s = service ?: Robolectric.buildService(MorseService::class.java, i).create().also { service = it }
        s.withIntent(i).startCommand(0, ++starts)
    }

    fun back(finish: Boolean = true) {
        // The activity's own back handling is skipped here, whereas Android hands the back press
        // to the activity first.
        val c = activities.removeLastOrNull() ?: return
        if (finish) c.get().finish()
        c.pause().stop().destroy()
        activities.lastOrNull()?.restart()?.resume()
        if (finish) settle()
    }

    // The system's dialog on top: the permission request (each permission granted or denied),
    // else the battery screen that the app opened for a result.
    fun answer(allow: Boolean) {
        val a = top ?: return
        val sa = shadowOf(a)
        val req = sa.lastRequestedPermission?.takeIf { it !== answered }
        if (req == null) {
            val r = sa.nextStartedActivityForResult ?: return
            if (allow) shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
            sa.receiveResult(r.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            settle(); return
        }
        if (allow) shadowOf(app).grantPermissions(*req.requestedPermissions) else shadowOf(app).denyPermissions(*req.requestedPermissions)
        answered = req
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, req.requestedPermissions.map { a.checkSelfPermission(it) }.toIntArray())
        settle()
    }

    // S seconds pass: loopers idle, due alarms fire.
    fun pass(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        val am = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Alarms fire only when pass runs, whereas on Android they fire as soon as they are due.
        for (al in am.scheduledAlarms.toList()) if (al.triggerAtTime <= SystemClock.elapsedRealtime()) am.fireAlarm(al)
        settle()
    }

    fun waitFor(what: String, seconds: Long = 10, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what\n${screen()}" }
            Thread.sleep(20); settle()
        }
    }

    val dialog: AlertDialog? get() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    // The visible text views, fields and buttons of the top activity, in order.
    fun views(): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        top?.window?.decorView?.let { walk(it) }
        return out
    }

    fun screen(): String = buildString {
        var f = 0; var b = 0
        for (v in views()) {
            val t = (v as TextView).text.toString().replace("\n", "\n    ")
            when (v) {
                is EditText -> appendLine("  [field ${++f}] ${t.ifEmpty { "(${v.hint})" }}")
                is Button -> appendLine("  [button ${++b}] $t${if (v.isEnabled) "" else " (disabled)"}")
                else -> if (t.isNotEmpty()) appendLine("  $t")
            }
        }
        dialog?.let { d ->
            val s = shadowOf(d)
            appendLine("  +-- ${s.title}"); appendLine("  | ${s.message}")
            for (w in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE))
                d.getButton(w)?.takeIf { it.visibility == View.VISIBLE }?.let { appendLine("  | [${it.text}]") }
        }
    }

    fun type(n: Int, text: String) {
        (views().filterIsInstance<EditText>()[n - 1]).setText(text)
    }

    fun tap(label: String): Boolean {
        val d = dialog
        val target = if (d != null) listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).mapNotNull { d.getButton(it) }
            else views().filterIsInstance<Button>()
        val btn = target.firstOrNull { it.text.toString().equals(label, ignoreCase = true) } ?: return false
        btn.performClick(); settle()
        return true
    }

    // Lets the system's battery settings screen be found, as on a phone that has one.
    fun batterySettings() {
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, android.net.Uri.parse("package:${app.packageName}")),
            android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.android.settings"; name = "Battery" } })
    }

    fun close() {
        service?.destroy(); service = null
        activities.reversed().forEach { try { it.pause().stop().destroy() } catch (_: Exception) {} }
        relay.stop()
    }
}
