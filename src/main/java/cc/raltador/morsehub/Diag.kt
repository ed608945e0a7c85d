package cc.raltador.morsehub

import android.content.Context
import android.util.Log

import java.io.File

// A line per event to logcat and to a small bounded file in filesDir.
object Diag {
    private const val MAX_BYTES = 64 * 1024L
    @Volatile private var file: File? = null

    fun init(ctx: Context) {
        file = File(ctx.applicationContext.filesDir, "diag.log")
    }

    fun log(event: String, vararg pairs: Pair<String, Any?>) {
        val line = (listOf(event) + pairs.map { (k, v) -> "$k=$v" }).joinToString(" ")
        Log.i("morsehub", line)
        val f = file ?: return
        synchronized(this) {
            try {
                // Past the bound, keep the newer half.
                if (f.length() > MAX_BYTES) f.writeText(f.readText().takeLast((MAX_BYTES / 2).toInt()))
                f.appendText("${System.currentTimeMillis()} $line\n")
            } catch (_: Exception) {}
        }
    }
}
