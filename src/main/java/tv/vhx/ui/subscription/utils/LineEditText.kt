/*
 * Wraps an EditText and an error line in a vertical layout and validates on every text change. The
 * TextWatcher first runs the text-changed action and then calls validate, unless this is turned
 * off with setValidateWhileEditing; validate shows or hides the error. Callers set the validator
 * and actions after construction, and until a validator is set every text counts as valid.
 */
package tv.vhx.ui.subscription.utils

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * A text field with a line of error text under it (lineErrorText in the layout), shown while
 * validate() fails.
 */
class LineEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr)
{
    val editText: EditText = AppCompatEditText(context)
    private val errorView = TextView(context)

    private var validateWhileEditing = true
    private var textValidator: ((String?) -> Boolean)? = null
    private var onTextChangedAction: ((String) -> Unit)? = null

    /**
     * Setting text goes through setText, which fires the watcher, so the action and validation run
     * just as they do for typing.
     */
    var text: String?
        get() = editText.text?.toString()
        set(value) = editText.setText(value)

    init {
        orientation = VERTICAL
        context.obtainStyledAttributes(attrs, R.styleable.LineEditText).apply {
            editText.hint = getString(R.styleable.LineEditText_android_hint)
            editText.inputType = getInt(R.styleable.LineEditText_android_inputType, InputType.TYPE_CLASS_TEXT)
            errorView.text = getString(R.styleable.LineEditText_lineErrorText)
            recycle()
        }
        errorView.setTextColor(VHXApplication.getColor(R.color.accent))
        // Hidden until validate fails.
        errorView.visibility = View.GONE
        addView(editText)
        addView(errorView)

        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Runs before validation, so the action sees the new text whether or not it is
                // valid.
                onTextChangedAction?.invoke(s.toString())
                if (validateWhileEditing) validate()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Runs the validator on the text, shows the error when it fails and hides it otherwise.
     */
    fun validate(): Boolean {
        // No validator counts as valid; with a validator that needs an @, the text abc shows the
        // error and returns false.
        val valid = textValidator?.invoke(text) ?: true
        errorView.visibility = if (valid) View.GONE else View.VISIBLE
        return valid
    }

    fun setValidateWhileEditing(validate: Boolean) { validateWhileEditing = validate }

    fun setTextValidator(validator: (String?) -> Boolean) { textValidator = validator }

    fun setOnTextChangedAction(action: (String) -> Unit) { onTextChangedAction = action }

    /** The action gets the field and the IME action id; the editor action is consumed. */
    fun setOnEditingDoneAction(action: (TextView, Int) -> Unit) {
        // Returning true marks the editor action as handled, so the keyboard's default handling
        // for it does not run.
        editText.setOnEditorActionListener { view, actionId, _ ->
            action(view, actionId)
            true
        }
    }
}
