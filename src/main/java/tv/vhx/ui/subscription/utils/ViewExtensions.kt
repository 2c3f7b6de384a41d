package tv.vhx.ui.subscription.utils

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * A touch on this view (outside its children that take touches) hides the keyboard and clears the
 * focus of whichever of the views has it.
 */
fun View.dismissKeyboardOnTouchFor(views: List<View>) {
    setOnTouchListener { _, event ->
        if (event.action == MotionEvent.ACTION_DOWN) {
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            views.filter { it.hasFocus() }.forEach {
                inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
                it.clearFocus()
            }
        }
        false
    }
}
