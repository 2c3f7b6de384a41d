package tv.vhx.ui.subscription.stepviews.signup

import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent
import io.reactivex.functions.BiFunction
import tv.vhx.api.models.subscription.Password
import tv.vhx.ui.subscription.utils.hideKeyboard
import tv.vhx.ui.subscription.utils.isValidEmail
import tv.vhx.util.Branded

/**
 * The keyboard's action on the email moves focus on to the next row: the password, or continue
 * (the keyboard is hidden then).
 */
class EmailEditorActionListener(private val editText: AppCompatEditText, private val stepView: View) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        val next = editText.focusSearch(View.FOCUS_DOWN)
        if (next !is EditText) stepView.hideKeyboard()
        return next?.requestFocus() ?: false
    }
}

/**
 * The keyboard's action on the password hides the keyboard and moves focus on to continue.
 */
class PasswordEditorActionListener(private val editText: AppCompatEditText, private val stepView: View) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        stepView.hideKeyboard()
        editText.focusSearch(View.FOCUS_DOWN)?.requestFocus()
        return true
    }
}

/**
 * Continue is allowed when the email is valid and, for brands with passwords, the password too.
 */
object CanContinueCombiner : BiFunction<TextViewTextChangeEvent, TextViewTextChangeEvent, Boolean> {
    override fun apply(email: TextViewTextChangeEvent, password: TextViewTextChangeEvent): Boolean {
        return isValidEmail(email.text()) &&
                (!Branded.hasPassword || Password.isValidPassword(password.text().toString()))
    }
}

/**
 * Logs a failure of the fields watcher; continue then stays as it was.
 */
object CanContinueErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Log.e("TvSignUpStepView", "Fields watcher failed", error)
    }
}

/**
 * Focusing continue hides the keyboard and steps the row in by the width of the focus line.
 */
class ContinueFocusChangeListener(private val view: View, private val width: Float) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) view.hideKeyboard()
        v.translationX = if (hasFocus) width else 0f
    }
}
