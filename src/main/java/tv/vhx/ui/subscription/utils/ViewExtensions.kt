package tv.vhx.ui.subscription.utils

import android.content.Context
import android.util.Patterns
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager

fun isValidEmail(email: CharSequence?) = Patterns.EMAIL_ADDRESS.matcher(email ?: "").matches()

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
}

/**
 * A touch on this view (outside its children that take touches) hides the keyboard and clears the
 * focus of whichever of the views has it.
 */
fun View.dismissKeyboardOnTouchFor(views: List<View>) {
    setOnTouchListener { _, event ->
        if (event.action == MotionEvent.ACTION_DOWN) {
            views.filter { it.hasFocus() }.forEach {
                it.hideKeyboard()
                it.clearFocus()
            }
        }
        false
    }
}
