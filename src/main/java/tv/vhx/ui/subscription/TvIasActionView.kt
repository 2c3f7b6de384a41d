package tv.vhx.ui.subscription

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import tv.vhx.R

/**
 * A focusable action row of the TV flow: a title, an optional description and, while editable, an
 * input (id `input`) in place of the title. Layouts give the title (android:text), the input's hint
 * (android:hint) and its android:inputType.
 */
class TvIasActionView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    object InputFilters {
        /** Drops the spaces from what is typed or pasted. */
        val SPACE = InputFilter { source, start, end, _, _, _ ->
            val text = source.subSequence(start, end)
            if (text.contains(' ')) text.toString().replace(" ", "") else null
        }
    }

    private val titleView: TextView
    private val descriptionView: TextView
    private val input: AppCompatEditText

    init {
        orientation = VERTICAL
        setBackgroundResource(R.drawable.tv_ias_action_background)
        resources.getDimensionPixelSize(R.dimen.margin_16dp).let { setPadding(it, it / 2, it, it / 2) }
        inflate(context, R.layout.tv_ias_action_view, this)
        titleView = findViewById(R.id.tv_ias_action_title)
        descriptionView = findViewById(R.id.tv_ias_action_description)
        input = findViewById(R.id.input)

        // Sorted by attribute id, as obtainStyledAttributes needs.
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text, android.R.attr.hint, android.R.attr.inputType)).apply {
            titleView.text = getText(0)
            input.hint = getText(1)
            input.inputType = getInt(2, InputType.TYPE_CLASS_TEXT)
            recycle()
        }
        setEditable(false)
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setDescription(description: String) {
        descriptionView.text = description
        descriptionView.visibility = VISIBLE
    }

    /**
     * An editable row shows the input in place of the title and leaves focus and clicks to it;
     * otherwise the row itself is the focusable, clickable action.
     */
    fun setEditable(editable: Boolean) {
        input.visibility = if (editable) VISIBLE else GONE
        titleView.visibility = if (editable) GONE else VISIBLE
        isFocusable = !editable
        isClickable = !editable
    }
}
