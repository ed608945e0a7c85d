package cc.raltador.morsehub

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread

/**
 * Phone→laptop read marks — "I read this on my phone, clear it everywhere."
 *
 * Rather than listening for read events, it takes the phone's own newest-READ
 * timestamp per conversation whenever the provider changes, and diffs against
 * what it last reported. Catch-up is therefore automatic: whatever happened
 * while offline is picked up on the next scan.
 */
class PhoneReadWatch(private val ctx: Context, private val store: Store) {
    /**
     * Scans and observer callbacks all run on this one thread, so mmsKeys needs no locking. The
     * thread starts once, here, so start() after stop() cannot scan again.
     */
    private val thread = HandlerThread("morsehub-reads").apply { start() }
    private val h = Handler(thread.looper)
    private val scanR = Runnable { scan() }
    private var observer: ContentObserver? = null
    // MMS rows don't say their thread, so remember what resolveMms found the
    // first time that message appeared.
    private val mmsKeys = HashMap<Long, Pair<String, ReadPlan.Newest>>() // mms _id → (key, newest(no ts))

    fun start() {
        // Debounced rather than per-event: bulk operations ("mark all as read")
        // fire a storm of ContentObserver callbacks, and we want one scan.
        val obs = object : ContentObserver(h) {
            override fun onChange(selfChange: Boolean) {
                // Each change pushes the scan back, so a burst of callbacks yields one scan 2 s
                // after the last one.
                h.removeCallbacks(scanR)
                h.postDelayed(scanR, 2000)
            }
        }
        // Both SMS and the combined MMS/SMS provider are watched.
        for (u in listOf(Uri.parse("content://sms"), Uri.parse("content://mms-sms/"))) {
            // A failed registration is logged and the other URI is still tried.
            try { ctx.contentResolver.registerContentObserver(u, true, obs) }
            catch (e: Exception) { Diag.log("rd_observe_err", "err" to e.javaClass.simpleName) }
        }
        observer = obs
        h.postDelayed(scanR, 2000) // catch-up scan soon after start (offline reads)
    }

    fun stop() {
        observer?.let { try { ctx.contentResolver.unregisterContentObserver(it) } catch (_: Exception) {} }
        // quitSafely drops a debounced scan that is not yet due.
        thread.quitSafely()
    }

    private fun scan() {
        // Nothing is scanned until registered and the initial import has run.
        if (!store.registered || !store.prefs.getBoolean("imported", false)) return
        val now = System.currentTimeMillis()
        val newest = HashMap<String, ReadPlan.Newest>()
        try {
            // Every read inbox SMS in the window; note() keeps the newest per conversation.
            val cutoff = now - ReadPlan.DAY * 30 // month back
            // Inbox rows only: type 1, already read, within the last 30 days.
            ctx.contentResolver.query(
                Uri.parse("content://sms"), arrayOf("address", "date"),
                "type = 1 AND read = 1 AND date > ? AND body != '__THREAD_PLACEHOLDER__'",
                arrayOf(cutoff.toString()), null
            )?.use { c ->
                while (c.moveToNext()) {
                    // Rows with no address are skipped.
                    val addr = c.getString(0) ?: continue
                    ReadPlan.note(newest, Text.normAddr(addr),
                        ReadPlan.Newest(addr, null, c.getLong(1)))
                }
            }
        } catch (e: Exception) { Diag.log("rd_scan_err", "err" to e.javaClass.simpleName) }
        // MMS is scanned in its own try, so an SMS query failure still lets MMS reads be reported,
        // and the reverse.
        try { scanMms(now - ReadPlan.DAY * 30, newest) }
        catch (e: Exception) { Diag.log("rd_scan_mms_err", "err" to e.javaClass.simpleName) }

        // Marks are updated and the reports decided in one PhoneReadMarks.update.
        var plan: List<Pair<String, ReadPlan.Newest>> = emptyList()
        // The lambda returns the map to persist. The send list is captured so that emitting
        // happens after the marks are updated.
        PhoneReadMarks.update(store) { marks, first ->
            val (send, next) = ReadPlan.plan(newest, marks, first, now)
            plan = send
            next
        }
        var n = 0
        plan.forEachIndexed { i, (_, nw) ->
            Outbox.emit(ctx, "rd", ReadPlan.inner(nw), last = i == plan.lastIndex); n++
        }
        if (n > 0) Diag.log("rd_out", "n" to n)
    }

    /**
     * Scan MMS. The provider's row date is SECONDS (SMS/THREADS are millis) —
     * `date * 1000` is taken here, not assumed. `msg_box = 1` means inbox.
     * Participants come from [MmsParse]; if a message's `addr` rows can't be
     * read or give no key, the message is skipped.
     */
    private fun scanMms(cutoff: Long, newest: HashMap<String, ReadPlan.Newest>) {
        // The set is copied because the set from getStringSet must not be modified. A null result
        // becomes empty.
        val self = store.prefs.getStringSet("self_nums", emptySet())?.let { HashSet(it) } ?: HashSet()
        ctx.contentResolver.query(
            Uri.parse("content://mms"), arrayOf("_id", "date"),
            // date in the provider is SECONDS, so the bound is converted too.
            "msg_box = 1 AND read = 1 AND date > ?", arrayOf((cutoff / 1000).toString()), null
        )?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                // Seconds to millis, e.g. 1700000000 becomes 1700000000000.
                val tsMs = c.getLong(1) * 1000L
                // A failed resolve is not cached, so that message is resolved again on every scan.
                val k = mmsKeys[id] ?: resolveMms(id, self) ?: continue
                // The cached Newest has ts 0, which note() would drop, so this row's time is
                // applied.
                ReadPlan.note(newest, k.first, k.second.copy(ts = tsMs))
            }
        }
    }

    // Resolve an MMS id's key once and remember it.
    private fun resolveMms(id: Long, self: HashSet<String>): Pair<String, ReadPlan.Newest>? {
        val rows = ctx.contentResolver.query(
            Uri.parse("content://mms/$id/addr"), arrayOf("address", "type"), null, null, null
        )?.use { ac ->
            val out = ArrayList<MmsParse.Addr>()
            while (ac.moveToNext()) out.add(MmsParse.Addr(ac.getString(0) ?: "", ac.getInt(1)))
            out
        } ?: return null
        val people = MmsParse.people(rows, 1, self)
        val key = MmsParse.threadKey(people.members)
        if (key.isEmpty()) return null
        val nw = if (key.startsWith("g:")) ReadPlan.Newest(null, key, 0) else ReadPlan.Newest(people.members[0], null, 0)
        mmsKeys[id] = key to nw
        return key to nw
    }
}
