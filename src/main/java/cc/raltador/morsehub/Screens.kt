/*
 * Shared view helpers: column gives a vertical, centred, padded white layout, and label gives a
 * centred black TextView.
 */
package cc.raltador.morsehub

import android.app.Activity
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

internal fun Activity.column(): LinearLayout {
    val v = LinearLayout(this); v.orientation = LinearLayout.VERTICAL
    v.gravity = Gravity.CENTER_HORIZONTAL
    // -1 is opaque white, and the padding is raw pixels.
    v.setPadding(24, 24, 24, 24); v.setBackgroundColor(-1); return v
}

internal fun Activity.label(text: String, size: Float = 16f, mono: Boolean = false): TextView =
    TextView(this).apply {
        // -0x1000000 is opaque black.
        this.text = text; textSize = size; setTextColor(-0x1000000); gravity = Gravity.CENTER
        if (mono) typeface = Typeface.MONOSPACE
    }
