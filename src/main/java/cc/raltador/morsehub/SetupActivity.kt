/*
 * Runs first-run setup and then a live status screen in one activity, rebuilding a single vertical
 * column of views for each step. onCreate picks the step from stored state: unregistered shows the
 * invite form, registered without the setup_done flag resumes at permissions, and otherwise the
 * status screen. The form's submit checks its input, registers over HTTP on a worker thread, then
 * moves on to askPermissions, askBattery and finishSetup, which sets the flag and shows the status
 * screen. While the status screen is up, its views sit in a StatusViews holder, and a 3-second
 * ticker redraws them whenever the activity is resumed; reset clears both before any other step
 * replaces the column.
 */
package cc.raltador.morsehub

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Setup, in three steps, and a status screen afterwards: register with an
 * invite code, ask for runtime permissions, then ask for the battery
 * optimisation exemption. A relay and invite code may also be handed over
 * as intent extras.
 */
class SetupActivity : Activity() {

    /**
     * All delayed UI work (ticker, note hiding, delayed refresh) goes through this handler, so
     * onDestroy can cancel all of it in one call.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Assigned in onCreate before any step runs; every screen reads registration state and prefs
     * from it.
     */
    private lateinit var store: Store

    // Converts dp to pixels, rounded.
    private fun dp(v: Int): Int =
        (v * resources.displayMetrics.density + 0.5f).toInt()

    // The form asks for the invite code and shows a prefilled relay field.
    // Both can come from intent extras or be typed by hand.
    private var fromAdb = false
    /**
     * The one column every step adds its views to; reset empties it.
     */
    private lateinit var col: LinearLayout
    /**
     * These four are set only by showForm; submit reads and writes them, so the form must be built
     * before submit runs, as both onCreate paths ensure.
     */
    private lateinit var inviteField: EditText
    private lateinit var relayField: EditText
    private lateinit var formError: TextView
    private lateinit var continueBtn: Button

    /** Views of the status screen while it is shown; null otherwise. */
    private var status: StatusViews? = null

    /**
     * Keeps direct references to the status screen's views, so refreshStatus can update them
     * without searching the column.
     */
    private class StatusViews(
        val state: TextView,
        val stateHint: TextView,
        val info: TextView,
        val next: TextView,
        val permsText: TextView,
        val permsBtn: Button,
        val batteryText: TextView,
        val batteryBtn: Button,
        val batteryCmd: TextView,
        val readText: TextView,
        val readCmd: TextView,
        val note: TextView
    )

    /**
     * Diag.init comes first so later Diag.log calls have it; the setup_done check runs before the
     * plain registered check, so an interrupted setup resumes at permissions instead of jumping to
     * status.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Diag.init(this)
        store = Store.get(this)

        col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(16))
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.WHITE)
            isFillViewport = true
            addView(col)
        })

        // Registered but setup not finished: continue with the permissions.
        if (store.registered &&
            !store.prefs.getBoolean("setup_done", false)
        ) {
            // askPermissions skips ahead by itself when nothing is missing, and askBattery skips
            // to finishSetup when already exempt.
            askPermissions()
            return
        }
        if (store.registered) {
            showStatus()
            return
        }

        /**
         * Extras are read only when not registered; a registered install ignores them.
         */
        val relay = intent?.getStringExtra("relay")
        val invite = intent?.getStringExtra("invite")
        if (relay != null || invite != null) {
            // This flag makes askPermissions open the system dialog without waiting for a tap.
            fromAdb = true
            // Fill the fields, and submit right away when the relay is
            // the app's own.
            showForm(relay, invite)
            // showForm must come first because submit uses the form's fields and button; otherwise
            // the prefilled form waits for Continue.
            if (Onboard.isOwnRelay(relay)) submit(relay, invite)
            return
        }

        // No extras: the invite code is typed by hand.
        showForm(null, null)
    }

    /**
     * status is non-null only while the status screen is built, so the other steps never start the
     * ticker here.
     */
    override fun onResume() {
        super.onResume()
        // While the status screen is shown, start the service if possible
        // and restart the refresh ticker.
        if (status != null) {
            startServiceIfAble()
            // Removing before posting keeps a single ticker chain when showStatus has already
            // scheduled one.
            main.removeCallbacks(ticker)
            main.post(ticker)
        }
    }

    override fun onPause() {
        // The ticker stops while the screen is not visible; onResume restarts it.
        main.removeCallbacks(ticker)
        super.onPause()
    }

    override fun onDestroy() {
        // Drops every pending callback of this screen.
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Each run redraws and then reschedules itself 3000 ms later, so it keeps going until reset,
     * onPause or onDestroy removes it; refreshStatus itself returns early without a status screen.
     */
    private val ticker: Runnable = object : Runnable {
        override fun run() {
            refreshStatus()
            main.postDelayed(this, 3000)
        }
    }

    // ---- an invite code and the relay ----

    // True while a registration request is running.
    private var busy = false

    /**
     * reset clears the previous step and stops the ticker; the add order is the on-screen order,
     * and with no extras the invite starts empty and the relay starts at Onboard.DEFAULT_RELAY.
     */
    private fun showForm(prefillRelay: String?, prefillInvite: String?) {
        reset()
        title("Set up MorseHub")
        body("Type the invite code from your email. It starts with MH.")

        inviteField = field("MH-XXXX-XXXX", prefillInvite ?: "").apply {
            // Upper case, at most 24 characters.
            filters = arrayOf(
                InputFilter.AllCaps(),
                InputFilter.LengthFilter(24)
            )
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_ACTION_GO
            // The keyboard's Go action or a hardware Enter key-down submits; returning false
            // leaves every other action to the default handling.
            setOnEditorActionListener { _, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_GO ||
                    (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER &&
                        event.action == KeyEvent.ACTION_DOWN)
                ) {
                    onContinue()
                    true
                } else {
                    false
                }
            }
        }.also { add(it) }

        // Hidden until formMessage is given non-empty text.
        formError = body("", bold = true).apply { visibility = View.GONE }

        continueBtn = button("Continue") { onContinue() }

        // The larger top margin of 24 dp separates the relay part from the Continue button.
        body("Relay (leave this as is)", size = 14f, top = 24)
        relayField = field("https://...",
            prefillRelay?.trim() ?: Onboard.DEFAULT_RELAY,
            size = 15f).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            imeOptions = EditorInfo.IME_ACTION_DONE
        }
        add(relayField)

        // Puts the cursor in the invite field so typing starts there.
        inviteField.requestFocus()
    }

    /**
     * Validation happens in submit; this only reads the fields' current text.
     */
    private fun onContinue() {
        submit(relayField.text.toString(), inviteField.text.toString())
    }

    /**
     * An empty message hides the line, so formMessage("") clears any earlier error.
     */
    private fun formMessage(message: String) {
        formError.text = message
        formError.visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The busy guard drops a second submit, for example Go followed quickly by Continue, while a
     * request runs; the relay is checked before the invite, so only one error shows at a time.
     */
    private fun submit(relayRaw: String?, inviteRaw: String?) {
        if (busy) return
        val relay = Onboard.cleanRelay(relayRaw)
        if (relay == null) {
            formMessage("The relay must start with https://")
            relayField.requestFocus()
            return
        }
        val invite = Onboard.cleanInvite(inviteRaw)
        if (invite == null) {
            // A blank or null input gets the first message; any other text that cleanInvite
            // rejects gets the second.
            formMessage(if (inviteRaw.isNullOrBlank()) {
                "Type your invite code first."
            } else {
                "That code is not complete. It looks like MH-XXXX-XXXX."
            })
            inviteField.requestFocus()
            return
        }
        // The field now holds the value that is actually sent.
        inviteField.setText(invite)  // shows the cleaned form to the user
        // busy and the disabled button block re-entry until the worker thread reports back.
        busy = true
        continueBtn.isEnabled = false
        continueBtn.text = "Checking..."
        formMessage("Checking your code. This takes a few seconds.")

        // Android does not allow network calls on the main thread; register also writes the store
        // from this worker thread.
        Thread {
            val error = register(relay, invite)
            runOnUiThread {
                // busy is cleared before the lifecycle check, so the flag resets even while the
                // activity is closing.
                busy = false
                // Skips touching views of an activity that is going away.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (error == null) {
                    // setup_done is not set yet, so if the app is closed now, onCreate resumes at
                    // this step.
                    askPermissions()
                } else {
                    continueBtn.isEnabled = true
                    continueBtn.text = "Continue"
                    formMessage(error)
                    inviteField.requestFocus()
                }
            }
        }.start()
    }

    /** Redeems the code for this phone's identity and stores the result.
     *  Returns null on success, or a plain sentence to show the user. */
    private fun register(relay: String, invite: String): String? {
        // Declared outside try so finally can disconnect on every path.
        var http: HttpURLConnection? = null
        return try {
            // The cleaned relay is joined directly with /api/register.
            http = URL("$relay/api/register").openConnection() as HttpURLConnection
            http.requestMethod = "POST"
            http.doOutput = true
            // 15 s for connect and 15 s for read, so an unreachable relay can keep the button on
            // Checking for about half a minute.
            http.connectTimeout = 15_000
            http.readTimeout = 15_000
            http.setRequestProperty("content-type", "application/json")
            // Sends {"invite": code}; use closes the stream before the response is read.
            http.outputStream.use {
                it.write(JSONObject().put("invite", invite).toString().toByteArray())
            }
            val code = http.responseCode
            // getErrorStream may return null when there is no error body, and that becomes an
            // empty text.
            val text = (if (code == 200) http.inputStream else http.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            // Only exactly 200 counts as success; any other status goes to the error branch.
            if (code == 200) {
                // getString throws when uid or token is missing, and the generic catch turns that
                // into the "Something went wrong" message.
                val j = JSONObject(text)
                store.relay = relay
                store.uid = j.getString("uid")
                store.token = j.getString("token")
                // The first key, version 1.
                store.putKey(1, Mh1.newKeyRaw())
                store.kv = 1
                Diag.log("registered")
                // null tells submit that registration succeeded.
                null
            } else {
                // Only the letters of the error, at most 12, are logged
                val err = try { JSONObject(text).optString("error") } catch (_: Exception) { "" }
                // For example, an error of invite_expired is logged as inviteexpire.
                Diag.log("register_refused", "code" to code, "why" to err.filter { it.isLetter() }.take(12))
                // The returned sentence comes from Onboard, based on the status code and the raw
                // error.
                Onboard.registerError(code, err)
            }
        } catch (e: IOException) {
            // the exception type only, not its message
            Diag.log("register_failed", "err" to e.javaClass.simpleName)
            "Could not reach MorseHub. Check signal, then try again."
        } catch (e: Exception) {
            // Covers everything else, JSON parsing failures included.
            Diag.log("register_failed", "err" to e.javaClass.simpleName)
            "Something went wrong. Try again."
        } finally {
            // Runs after success as well as after each failure.
            http?.disconnect()
        }
    }

    // ---- step 2: runtime permissions ----

    private fun missingPerms(): List<String> = Onboard.PERMS.filter {
        // Re-checked on every call, in the order of Onboard.PERMS; empty when all are granted.
        checkSelfPermission(it) !=
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Only the count of missing permissions is logged; the screen is rebuilt only when something
     * is missing.
     */
    private fun askPermissions() {
        val missing = missingPerms()
        Diag.log("setup_perms", "missing" to missing.size)
        if (missing.isEmpty()) {
            askBattery()
            return
        }
        reset()
        title("Allow access")
        body("MorseHub reads and sends your texts, and shows calls " +
            "and contact names on your computer. Android asks you " +
            "next. Choose Allow each time.")
        button("Continue") {
            // Re-reads the missing list at tap time, so anything granted in the meantime is not
            // asked for again.
            requestPermissions(missingPerms().toTypedArray(), REQ_PERMS)
        }.requestFocus()

        if (fromAdb) {
            // Started with intent extras: show the system dialog right away.
            requestPermissions(missing.toTypedArray(), REQ_PERMS)
        }
    }

    /**
     * REQ_PERMS comes from setup and always moves on; REQ_GRANT comes from the status screen; any
     * other code is ignored.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_PERMS) {
            // REQ_GRANT comes from the Grant button on the status screen.
            if (requestCode == REQ_GRANT) {
                // The result arrays are not used; the current grants are read again.
                val still = missingPerms()
                Diag.log("grant_result", "missing" to still.size)
                // When the system will no longer ask for any missing
                // permission, open the app's settings page instead.
                if (still.isNotEmpty() &&
                    still.none { shouldShowRequestPermissionRationale(it) }
                ) {
                    // shouldShowRequestPermissionRationale returns false for each still-missing
                    // permission, for example after the user chose not to be asked again.
                    openAppSettings()
                }
                // reconnect a running service, or start one
                MorseService.instance?.reconnect() ?: startServiceIfAble()
                // Redraws now instead of waiting up to 3 s for the next tick.
                refreshStatus()
            }
            return
        }
        // Denied is fine: the remaining gaps are shown, never blocked on.
        askBattery()
    }

    /** Opens this app's settings page, or shows a note when there is none. */
    private fun openAppSettings() {
        // Points the app-details settings screen at this package.
        val i = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null)
        )
        try {
            // A null resolveActivity or any exception falls through to the note.
            if (i.resolveActivity(packageManager) != null) {
                startActivity(i); return
            }
        } catch (_: Exception) {
        }
        // The note exists only on the status screen; otherwise the failure passes silently.
        status?.let { showNote(it.note, "This phone has no settings page " +
            "for that. It can be granted over ADB.") }
    }

    /**
     * Read live on every call, so an exemption granted in settings shows on the next refresh.
     */
    private fun exempt(): Boolean {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    /** The system dialog to exempt this app from battery optimisation, or
     *  null when nothing on this phone handles it. */
    private fun batteryIntent(): Intent? {
        val i = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:$packageName")
        )
        // null means there is nothing to launch, and callers then skip the prompt or show the ADB
        // command.
        return try {
            if (i.resolveActivity(packageManager) != null) i else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Every path ends in finishSetup: already exempt, no handler, launch failure, or the result in
     * onActivityResult; the screen is built before the launch so it sits behind the dialog.
     */
    private fun askBattery() {
        if (exempt()) { finishSetup(); return }
        val intent = batteryIntent()
        Diag.log("battery_prompt", "available" to (intent != null))
        if (intent == null) { finishSetup(); return }
        reset()
        title("One more step")
        body("Let MorseHub run in the background so texts reach " +
            "your computer on time. Choose Allow.")
        try {
            startActivityForResult(intent, REQ_BATTERY)
        } catch (_: Exception) { finishSetup() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is ignored; allowed or not, setup ends, and the status screen shows any
        // remaining battery gap.
        if (requestCode == REQ_BATTERY) finishSetup()
    }

    private fun finishSetup() {
        // onCreate reads this flag on the next launch to skip straight to the status screen.
        store.prefs.edit().putBoolean("setup_done", true).apply()
        // Logs the gaps left at the end of setup.
        Diag.log("setup_done", "missing" to missingPerms().size, "exempt" to exempt())
        showStatus()
    }

    private fun startServiceIfAble() {
        // Only when registered, not already running, and allowed to read texts.
        if (store.registered && MorseService.instance == null &&
            checkSelfPermission(Manifest.permission.READ_SMS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // Without READ_SMS the service is not started at all; the status screen then says the
            // app cannot run.
            MorseService.start(this)
        }
    }

    // ---- the status screen ----

    private fun showStatus() {
        // Only the widgets that later change are kept in StatusViews.
        reset()
        title("MorseHub")
        val state = body("", size = 26f, bold = true)
        val stateHint = body("It keeps trying on its own. Check signal, or " +
            "press Refresh.", size = 16f)
        val info = body("", size = 18f)

        val next = body("Next: open MorseHub on a computer, then press " +
            "Add a computer here.", size = 16f)
        // Opens the pairing screen.
        val pair = button("Add a computer") {
            startActivity(Intent(this, PairActivity::class.java))
        }

        button("Refresh") {
            // With no service it starts one, a disconnected service reconnects, and in every case
            // the screen redraws.
            val svc = MorseService.instance
            if (svc == null) startServiceIfAble()
            else if (!svc.isConnected) svc.reconnect()
            refreshStatus()
        }

        // Short-lived notes, hidden until one is shown.
        val note = body("", bold = true).apply { visibility = View.GONE }
        // Missing permissions, with a button to request them.
        val permsText = body("", size = 16f, top = 20)
        // REQ_GRANT keeps this result apart from the setup request, so onRequestPermissionsResult
        // handles it on the status path.
        val permsBtn = button("Grant") {
            requestPermissions(missingPerms().toTypedArray(), REQ_GRANT)
        }
        val batteryText = body("Battery saver may delay your texts.",
            size = 16f, top = 20)
        val batteryBtn = button("Allow in background") {
            // A launch failure is ignored; the next tick after returning reflects any change.
            batteryIntent()?.let { try { startActivity(it) } catch (_: Exception) {} }
        }
        // Shown only when battery exemption is missing and no system prompt exists.
        val batteryCmd = body(BATTERY_CMD, size = 14f, mono = true)

        // Mark-as-read needs the WRITE_SMS app-op, set over ADB.
        val readText = body("Mark-as-read needs one ADB command:",
            size = 16f, top = 20)
        val readCmd = body(MARK_READ_CMD, size = 14f, mono = true)

        // An empty small line used as a spacer.
        body("", size = 8f)
        button("Remove all computers") { confirmRemoveAll() }
        body("Version " + versionName(), size = 13f, top = 16)

        // Assigned only after every view exists; until then refreshStatus returns early.
        status = StatusViews(
            state, stateHint, info, next,
            permsText, permsBtn,
            batteryText, batteryBtn, batteryCmd,
            readText, readCmd, note
        )
        startServiceIfAble()
        refreshStatus()
        pair.requestFocus()
        main.removeCallbacks(ticker)
        // The first tick is delayed because refreshStatus has just run.
        main.postDelayed(ticker, 3000)
    }

    /**
     * Returns when no status screen is shown, so calls from timers after reset do nothing.
     */
    private fun refreshStatus() {
        val s = status ?: return
        val svc = MorseService.instance
        val conn = svc != null && svc.isConnected

        s.state.text = if (conn) "Connected" else "Not connected"
        s.stateHint.visibility = if (conn) View.GONE else View.VISIBLE

        // -1 means no service is running, shown as "not known yet".
        val pc = svc?.pairedCount ?: -1
        // A failing pendingCount gives -1, shown as "?".
        val pending = try { store.pendingCount() } catch (_: Exception) { -1 }
        s.info.text =
            "Computers paired: ${if (pc >= 0) "$pc" else "not known yet"}\n" +
            "Key version: ${store.kv}\n" +
            "Outbox: ${if (pending >= 0) "$pending waiting" else "?"}"

        // The pairing hint shows only when the service reports exactly 0; it stays hidden when the
        // count is unknown (-1) or above 0.
        s.next.visibility = if (pc == 0) View.VISIBLE else View.GONE

        // Permissions: one line listing what is missing.
        val missing = missingPerms()
        val labels = Onboard.permLabels(missing)
        // For example, labels A and B with READ_SMS missing read "Missing access: A, B. MorseHub
        // cannot run without Texts."
        val broken = checkSelfPermission(Manifest.permission.READ_SMS) !=
            PackageManager.PERMISSION_GRANTED
        s.permsText.text = (
            "Missing access: " + labels.joinToString(", ") + "." +
            (if (broken) " MorseHub cannot run without Texts."
             else " Some things will not show on your computer.")
        )
        // With no labels the text is built but both the line and the Grant button are hidden.
        show(labels.isNotEmpty(), s.permsText, s.permsBtn)

        // Battery: the system prompt when available, otherwise the ADB command.
        val needBattery = !exempt()
        // The && skips resolving the intent when already exempt; the three cases are exempt (all
        // hidden), prompt available (text and button), or no prompt (text and command).
        val hasPrompt = needBattery && batteryIntent() != null
        show(needBattery, s.batteryText)
        show(hasPrompt, s.batteryBtn)
        show(needBattery && !hasPrompt, s.batteryCmd)
        // Both read rows disappear once the app-op is allowed.
        show(!canMarkRead(), s.readText, s.readCmd)
    }

    /** True when the WRITE_SMS app-op is allowed for this app. */
    private fun canMarkRead(): Boolean = try {
        // The op is checked by its string name for this app's uid; any exception counts as not
        // allowed.
        getSystemService(AppOpsManager::class.java)
            .checkOpNoThrow("android:write_sms", applicationInfo.uid, packageName) ==
            AppOpsManager.MODE_ALLOWED
    } catch (_: Exception) { false }

    private fun confirmRemoveAll() {
        AlertDialog.Builder(this)
            .setTitle("Remove all computers?")
            .setMessage("Every computer is signed out and stops getting " +
                "your texts. You can pair them again later. Texts stay on " +
                "this phone.")
            .setPositiveButton("Remove all") { _, _ ->
                val svc = MorseService.instance
                // Without the status screen there is nowhere to report, so the tap does nothing.
                val note = status?.note ?: return@setPositiveButton
                // Connection is checked at tap time, not when the dialog opened.
                if (svc == null || !svc.isConnected) {
                    showNote(note, "Not connected, so nothing was removed. " +
                        "Try again when connected.")
                    return@setPositiveButton
                }
                svc.revokeAll()
                showNote(note, "Removing. The count updates in a few seconds.")
                // The result is not awaited; the count is re-read after 2.5 s, and the ticker
                // keeps refreshing as well.
                main.postDelayed({ refreshStatus() }, 2500)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showNote(note: TextView, text: String) {
        note.text = text
        note.visibility = View.VISIBLE
        // only clear OUR message: a newer one may have replaced it
        main.postDelayed({ if (note.text == text) note.visibility = View.GONE }, 15_000)
    }

    private fun versionName(): String = try {
        // A missing name or a lookup failure leaves the line as "Version " with nothing after it.
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    // ---- layout helpers ----

    private fun show(on: Boolean, vararg views: View) {
        for (v in views) v.visibility = if (on) View.VISIBLE else View.GONE
    }

    /**
     * Every screen starts here; status becomes null so refreshStatus stops, and the ticker is
     * removed.
     */
    private fun reset() {
        col.removeAllViews()
        status = null
        main.removeCallbacks(ticker)
    }

    /**
     * top is in dp, with a default of 12.
     */
    private fun add(v: View, top: Int = 12) {
        col.addView(v, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(top) })
    }

    /**
     * No top margin, so the title sits at the column's padding.
     */
    private fun title(text: String) =
        TextView(this).apply {
            this.text = text
            textSize = 24f
            setTextColor(Color.BLACK)
            typeface = Typeface.DEFAULT_BOLD
        }.also { add(it, 0) }

    private fun body(
        text: String, size: Float = 18f, bold: Boolean = false,
        mono: Boolean = false, top: Int = 12
    ) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(Color.BLACK)
        setLineSpacing(0f, 1.15f)
        // mono takes priority over bold.
        typeface = when {
            mono -> Typeface.MONOSPACE
            bold -> Typeface.DEFAULT_BOLD
            else -> Typeface.DEFAULT
        }
    }.also { add(it, top) }

    // Every state's colors are set explicitly: a filled, rounded box with a
    // black frame of the given width.
    private fun box(fill: Int, strokeDp: Int) = GradientDrawable().apply {
        setColor(fill)
        setStroke(dp(strokeDp), Color.BLACK)
        cornerRadius = dp(4).toFloat()
    }

    /**
     * The button is added to the column at once and returned, so callers can focus it or hide it
     * later.
     */
    private fun button(text: String, onClick: () -> Unit) =
        Button(this).apply {
            this.text = text
            textSize = 20f
            isAllCaps = false
            typeface = Typeface.DEFAULT_BOLD
            minHeight = dp(52)
            minimumHeight = dp(52)
            // Removes the default press elevation animation.
            stateListAnimator = null
            setPadding(dp(12), dp(10), dp(12), dp(10))
            // StateListDrawable uses the first matching state in the order added: disabled beats
            // focused, focused beats pressed, and the empty set is the default; a disabled button
            // is grey with a 3 dp frame.
            background = StateListDrawable().apply {
                addState(intArrayOf(-android.R.attr.state_enabled), box(0xFF6B6B6B.toInt(), 3))
                addState(intArrayOf(android.R.attr.state_focused), box(FOCUS, 4))
                addState(intArrayOf(android.R.attr.state_pressed), box(FOCUS, 4))
                addState(intArrayOf(), box(Color.BLACK, 3))
            }
            // Same first-match order: black text on the yellow focused or pressed fill, white on
            // black or grey.
            setTextColor(
                ColorStateList(
                    arrayOf(
                        intArrayOf(-android.R.attr.state_enabled),
                        intArrayOf(android.R.attr.state_focused),
                        intArrayOf(android.R.attr.state_pressed),
                        intArrayOf()
                    ),
                    intArrayOf(Color.WHITE, Color.BLACK, Color.BLACK, Color.WHITE)
                )
            )
            isFocusable = true

            setOnClickListener { onClick() }
        }.also { add(it) }

    /**
     * Unlike button and body, this does not add the view; callers add it themselves.
     */
    private fun field(hint: String, value: String, size: Float = 22f) =
        EditText(this).apply {
            this.hint = hint
            setText(value)
            textSize = size
            setSingleLine(true)
            setTextColor(Color.BLACK)
            setHintTextColor(0xFF595959.toInt())
            setPadding(dp(10), dp(10), dp(10), dp(10))
            background = StateListDrawable().apply {
                // Focus thickens the frame from 2 dp to 4 dp.
                addState(intArrayOf(android.R.attr.state_focused), box(Color.WHITE, 4))
                addState(intArrayOf(), box(Color.WHITE, 2))
            }
            isFocusable = true
            // Lets a tap give the field keyboard focus.
            isFocusableInTouchMode = true
        }

    companion object {
        /**
         * Fill for focused and pressed buttons.
         */
        private const val FOCUS = 0xFFFFD400.toInt()
        /**
         * Shown as monospace text on the status screen for the user to copy.
         */
        private const val MARK_READ_CMD = "adb shell appops set com.example.morsehub WRITE_SMS allow"
        private const val BATTERY_CMD = "adb shell dumpsys deviceidle whitelist " +
            "+com.example.morsehub"
        /**
         * Distinct codes let onRequestPermissionsResult and onActivityResult route each result.
         */
        private const val REQ_PERMS = 1
        private const val REQ_BATTERY = 2
        private const val REQ_GRANT = 3
    }
}
