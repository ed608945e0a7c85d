package cc.raltador.morsehub

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager

import org.json.JSONObject

// Sends the texts the computers ask for and reports each outcome as an st record.
object Sender {
    private val main = Handler(Looper.getMainLooper())
    private val queued = HashMap<String, Pair<Context, Runnable>>()   // sends waiting for their delay, by id

    fun sendLater(ctx: Context, id: String, addr: String, text: String, delayMs: Long) {
        val app = ctx.applicationContext
        val r = Runnable { synchronized(queued) { queued.remove(id) }; send(app, id, addr, text) }
        synchronized(queued) { queued[id] = app to r }
        main.postDelayed(r, delayMs)
    }

    // Drops a queued send; once it has gone there is nothing to cancel.
    fun cancel(id: String) {
        val (ctx, r) = synchronized(queued) { queued.remove(id) } ?: return
        main.removeCallbacks(r)
        report(ctx, id, "cancelled")
    }

    private fun send(ctx: Context, id: String, addr: String, text: String) {
        try {
            val sms = SmsManager.getDefault()
            val parts = sms.divideMessage(text)
            // The radio's result arrives with the last part.
            val sent = ArrayList<PendingIntent?>(parts.map { null })
            sent[sent.size - 1] = PendingIntent.getBroadcast(ctx, id.hashCode(),
                Intent(ctx, SentReceiver::class.java).putExtra("id", id),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            sms.sendMultipartTextMessage(addr, null, parts, sent, null)
            Diag.log("send_out", "parts" to parts.size)
        } catch (e: Exception) {
            Diag.log("send_err", "err" to e.javaClass.simpleName)
            report(ctx, id, "failed", "sms")
        }
    }

    private fun report(ctx: Context, id: String, state: String, err: String? = null) {
        Outbox.emit(ctx, "st", JSONObject().put("v", 1).put("ref", id).put("state", state)
            .put("ts", System.currentTimeMillis()).apply { if (err != null) put("err", err) })
    }

    class SentReceiver : BroadcastReceiver() {
        override fun onReceive(ctx: Context, i: Intent) {
            val id = i.getStringExtra("id") ?: return
            if (resultCode == Activity.RESULT_OK) report(ctx, id, "sent")
            else report(ctx, id, "failed", "sms$resultCode")
        }
    }
}
