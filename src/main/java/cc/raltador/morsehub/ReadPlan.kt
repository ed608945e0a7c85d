package cc.raltador.morsehub

import org.json.JSONObject

/**
 * Phone→laptop read marks: turn "the phone's newest-read timestamp per
 * conversation" into minimal read-marks to report.
 *
 * Pure. The polling watcher lives in PhoneReadWatch.
 *
 * Semantics:
 *  - one marker per conversation, at most ONCE per scan (no per-message storm)
 *  - catch-up is automatic: whatever was read while offline shows up as
 *    "upTo > last-reported"
 *  - the first scan only baselines existing reads (no laptop backfill)
 *    EXCEPT conversations read within recentMs, which are still reported
 */
object ReadPlan {
    /**
     * 24 × 60 × 60 × 1000 ms.
     */
    const val DAY = 86_400_000L

    data class Newest(val addr: String?, val gk: String?, val ts: Long)

    /** Fold one read record into the per-conversation newest map. */
    fun note(newest: MutableMap<String, Newest>, key: String, n: Newest) {
        /**
         * An empty key or a ts of 0 or less is ignored.
         */
        if (key.isEmpty() || n.ts <= 0L) return
        val cur = newest[key]
        /**
         * On equal timestamps the record seen first is kept.
         */
        if (cur == null || n.ts > cur.ts) newest[key] = n
    }

    /**
     * Diff a scan's newest-read map against the persisted per-conversation
     * "last reported/seeded ts". Returns the marks to send (oldest first)
     * and the updated map to persist. The map advances regardless of what is
     * sent: a skipped (stale-on-first-run) conversation still raises its
     * baseline so it isn't reported again.
     */
    fun plan(
        newest: Map<String, Newest>,
        marks: Map<String, Long>,
        firstRun: Boolean,
        now: Long,
        recentMs: Long = 3 * DAY
    ): Pair<List<Pair<String, Newest>>, Map<String, Long>> {
        val send = ArrayList<Pair<String, Newest>>()
        // Conversations missing from this scan keep their old mark. Marks are never removed here.
        val next = HashMap(marks)
        // Ascending ts, so send is oldest first.
        for ((k, n) in newest.entries.sortedBy { it.value.ts }) {
            // An unseen conversation has a baseline of 0, so any positive ts is new.
            val prev = marks[k] ?: 0L
            if (n.ts <= prev) continue
            next[k] = n.ts // advance even when suppressed: nothing < n.ts re-reports
            // First scan ever: only conversations read recently are reported.
            if (firstRun && n.ts <= now - recentMs) continue
            send += k to n
        }
        return Pair(send, next)
    }

    /** Wire body for one conversation's marker. */
    fun inner(n: Newest): JSONObject =
        if (n.gk != null) JSONObject().put("v", 1).put("gk", n.gk).put("upTo", n.ts)
        else JSONObject().put("v", 1).put("addr", n.addr ?: "").put("upTo", n.ts)

    fun parseMarks(s: String?): MutableMap<String, Long> {
        val out = HashMap<String, Long>()
        if (s.isNullOrEmpty()) return out
        try {
            // Unparsable input gives an empty map. Non-numeric values become 0.
            val o = JSONObject(s)
            val it = o.keys()
            while (it.hasNext()) { val k = it.next(); out[k] = o.optLong(k, 0L) }
        } catch (_: Exception) {}
        return out
    }

    fun marksJson(m: Map<String, Long>): String {
        val o = JSONObject()
        for ((k, v) in m) o.put(k, v)
        return o.toString()
    }

    /** Map key for a conversation: normalized address for direct, "g:…" for group. */
    fun keyOf(addr: String?, gk: String?): String =
        if (gk != null && gk.startsWith("g:")) gk else (addr ?: "").let {
            if (it.isEmpty()) "" else Text.normAddr(it)
        }
}
