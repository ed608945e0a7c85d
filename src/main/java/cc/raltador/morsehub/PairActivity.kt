/*
 * Shows a one-time code and matching QR for adding a computer, built only after the running
 * service has opened a pairing slot. onCreate lays out the labels and image, checks that the store
 * is registered, that the service instance exists and that an account key is present, then hands a
 * new pair secret to openPair. Its result is posted to the main handler before any view is
 * touched. tick then reschedules itself each second on that same handler, and onDestroy clears the
 * handler so nothing runs after the screen is gone.
 */
package cc.raltador.morsehub

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

/**
 * Display a current pairing code and QR. Opens a fresh slot each time.
 * The phone must be online.
 */
class PairActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // FLAG_SECURE keeps the code and QR out of screenshots, and keep-screen-on stops the
        // display sleeping while the code is being typed.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SECURE or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Diag.init(this)
        val v = column()
        val status = label("Add a computer", 18f)
        v.addView(status)
        val img = ImageView(this); v.addView(img)
        val code = label("", 15f, mono = true)
        v.addView(code)
        val expiry = label(
            "Open MorseHub on the computer and type this code. It works once, for 10 minutes.", 12f)
        v.addView(expiry)
        setContentView(v)

        // status + expiry are separate TextViews so the expiry countdown
        // never clobbers the opening/typing status.

        val store = Store.get(this)
        val svc = MorseService.instance
        val accountKey = store.key(store.kv)
        // When any of the three is missing, the service is started and the user is asked to retry;
        // this screen never waits or retries on its own.
        if (!store.registered || svc == null || accountKey == null) {
            status.text = "Not connected yet. Try again in a minute."
            MorseService.start(this)
            return
        }
        // Above 31, no code is made here and the user is sent to an already-paired computer.
        if (store.kv > 31) {
            status.text = "Pair from a computer that is already paired."
            return
        }
        val pairSecret = Mh1.newPairSecret()
        status.text = "Opening a pairing slot…"
        // A fresh slot per open; the callback gets the slot's expiry, or 0 when offline.
        svc.openPair(pairSecret) { exp ->
            main.post {
                if (exp == 0L) {
                    status.text = "Phone is offline. Check signal and try again."
                    return@post
                }
                // The code must carry the same pairSecret that was passed to openPair, so both
                // come from this one open.
                val carried = Mh1.makePairCode(pairSecret, accountKey, store.kv)
                status.text = "Add a computer"
                // chunked(21) wraps the formatted code into lines of at most 21 characters.
                code.text = Mh1.formatPairCode(carried).chunked(21).joinToString("\n")
                img.setImageBitmap(qr(carried, 360))
                tick(expiry, exp)
            }
        }
    }

    private fun tick(expiry: TextView, exp: Long) {
        // Whole seconds left, rounded down; e.g. 125,400 ms remaining gives 125, shown as 2:05.
        val s = (exp - System.currentTimeMillis()) / 1000
        if (s <= 0) { expiry.text = "Code expired. Open this screen again for a new one."; return }
        val m = s / 60; val ss = "%02d".format(s % 60)
        expiry.text = "Type this code on the computer, or scan the square. Expires in $m:$ss."
        // Each tick posts the next, so the countdown stops only at expiry or when onDestroy clears
        // the handler.
        main.postDelayed({ tick(expiry, exp) }, 1000)
    }

    private fun qr(text: String, size: Int): Bitmap {
        val m = com.google.zxing.qrcode.QRCodeWriter().encode(
            text, com.google.zxing.BarcodeFormat.QR_CODE, size, size,
            mapOf(com.google.zxing.EncodeHintType.MARGIN to 1))
        // Row-major fill: index i is x = i % size, y = i / size; with size 360, i = 721 is (1, 2).
        val px = IntArray(size * size) { i ->
            if (m[i % size, i / size]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        return Bitmap.createBitmap(px, size, size, Bitmap.Config.RGB_565)
    }

    override fun onDestroy() {
        // A null token drops every pending tick and any slot result still queued.
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
