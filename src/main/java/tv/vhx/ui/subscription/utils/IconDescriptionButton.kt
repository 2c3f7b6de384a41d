/*
 * Builds a focusable, clickable column of two TextViews in code, styled from app colours and
 * dimensions. The views are filled from the iconButtonTitle and iconButtonDescription attributes.
 * The description hides itself when empty, so a button given only a title shows one line.
 */
package tv.vhx.ui.subscription.utils

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.setTextOrHide

/**
 * A button with a title and an optional description under it; both can be given in the layout
 * (iconButtonTitle, iconButtonDescription).
 */
class IconDescriptionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr)
{
    /**
     * Created as property initializers, which run before the init block below that adds and styles
     * them.
     */
    private val titleView = TextView(context)
    private val descriptionView = TextView(context)

    var title: CharSequence?
        get() = titleView.text
        set(value) { titleView.text = value }

    init {
        orientation = VERTICAL
        // The whole column takes focus and clicks, not the inner text views.
        isClickable = true
        isFocusable = true
        setBackgroundColor(VHXApplication.getColor(R.color.surface))
        resources.getDimensionPixelSize(R.dimen.margin_16dp).let { setPadding(it, it, it, it) }

        titleView.setTextColor(VHXApplication.getColor(R.color.text_primary))
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_medium))
        descriptionView.setTextColor(VHXApplication.getColor(R.color.text_secondary))
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_small))
        addView(titleView)
        addView(descriptionView)

        context.obtainStyledAttributes(attrs, R.styleable.IconDescriptionButton).apply {
            // A missing attribute gives null, leaving the title empty.
            title = getString(R.styleable.IconDescriptionButton_iconButtonTitle)
            // Goes through setDescription, so a missing description attribute hides the view.
            setDescription(getString(R.styleable.IconDescriptionButton_iconButtonDescription))
            recycle()
        }
    }

    fun setTitle(title: String) { this.title = title }

    /** Null or empty hides the description. */
    fun setDescription(description: String?) {
        descriptionView.setTextOrHide(description)
    }
}
