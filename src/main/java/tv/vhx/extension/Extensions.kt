/*
 * View and text helpers shared by screens: the app theme, underlined or HTML text, hiding empty
 * text, and fades that pair a visibility change with a 300 ms alpha animation.
 */
package tv.vhx.extension

import android.app.Activity
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat
import tv.vhx.R

const val FADE_DURATION = 300L

fun Activity.applyTheme() = setTheme(R.style.AppTheme)

fun String.underline(): CharSequence = SpannableString(this).apply {
    setSpan(UnderlineSpan(), 0, length, 0)
}

fun String.toHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

fun View.fadeIn() {
    // Setting alpha to zero before showing keeps the view from flashing at its old alpha.
    alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(FADE_DURATION)
}

/** Null or empty text hides the view. */
fun TextView.setTextOrHide(value: CharSequence?) {
    text = value
    visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
}

fun View.fadeOut() {
    // GONE is set only when the animation ends, so the view stays laid out and clickable while
    // fading.
    animate().alpha(0f).setDuration(FADE_DURATION).withEndAction { visibility = View.GONE }
}
