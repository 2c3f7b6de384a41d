package tv.vhx.util.ui.theme

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes

object ThemeManager {

    fun getAttributeColor(context: Context, @AttrRes attr: Int): Int = resolve(context, attr).data

    /**
     * The drawable resource id that the theme sets for the attribute.
     */
    fun getAttributeDrawable(context: Context, @AttrRes attr: Int): Int = resolve(context, attr).resourceId

    private fun resolve(context: Context, attr: Int) = TypedValue().also { context.theme.resolveAttribute(attr, it, true) }
}
