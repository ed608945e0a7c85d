/*
 * Takes a read marker given as JSON, finds matching unread inbox rows in the system SMS provider,
 * and updates each row by id, then logs the result through Diag.
 */
package cc.raltador.morsehub

import android.content.Context
import android.net.Uri
import org.json.JSONObject

object ReadSync {
    /** Marks an address's unread inbound texts, up to the given time, as
     * read and seen. */
    fun apply(ctx: Context, rd: JSONObject) {
        val addr = Text.normAddr(rd.getString("addr"))
        val ts = rd.getLong("upTo") + 1_000  // one second of slack

        val uri = Uri.parse("content://sms")
        val ids = ArrayList<Long>()
        ctx.contentResolver.query(
            uri, arrayOf("_id", "address", "date"),
            "type = 1 AND read = 0", null, null)?.use { c ->
            while (c.moveToNext()) {
                val num = c.getString(1) ?: continue
                // Both sides go through normAddr, so the same number written in different formats
                // still matches.
                if (Text.normAddr(num) == addr && c.getLong(2) <= ts) {
                    ids.add(c.getLong(0))
                }
            }
        }
        if (ids.isEmpty()) {
            Diag.log("read_sync", "rows" to 0); return
        }
        var n = 0
        val values = android.content.ContentValues().apply {
            put("read", 1); put("seen", 1)
        }
        for (id in ids) {
            // A failed update counts as zero instead of stopping the loop; e.g. 3 rows with 0
            // marked logs blocked as true.
            n += try {
                ctx.contentResolver.update(
                    Uri.withAppendedPath(uri, id.toString()), values, null, null)
            } catch (_: Exception) { 0 }
        }
        Diag.log("read_sync", "rows" to ids.size, "marked" to n, "blocked" to (n == 0))
    }
}
