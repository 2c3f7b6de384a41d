/*
 * Base for the subscription step views. The constructor inflates a shared layout with a logo,
 * title, description, content container and loading indicator, then asks the subclass to fill the
 * container through createContentView. Title, description and logo hide themselves when given no
 * content. showLoading and hideLoading share one posted runnable, so the indicator appears only
 * after a delay and a pending show can be cancelled. Errors appear as a full-screen dialog in
 * TvHomeActivity and as an AlertDialog elsewhere.
 */
package tv.vhx.ui.subscription.stepviews

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import tv.vhx.R
import tv.vhx.extension.setTextOrHide
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.util.download.ConnectivityHelper

/**
 * Base of every step view: a logo, a title, a description and a content container that
 * createContentView fills, with a loading indicator over it.
 */
abstract class AbstractStepView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr)
{
    var stepRootView: View? = null
        private set
    var contentContainerView: ViewGroup? = null
        private set

    private val logoView: ImageView
    private val titleView: TextView
    private val descriptionView: TextView
    private val loadingView: View
    /**
     * Posted by showLoading and removed by both loading methods; the same instance is needed so
     * removeCallbacks can find it.
     */
    private val showLoadingRunnable: Runnable

    /** Time a loading state lasts before the indicator shows, so quick answers show none. */
    var loadingDelay: Long = 500L

    /** Null or empty hides the title. */
    var title: CharSequence?
        get() = titleView.text
        set(value) = titleView.setTextOrHide(value)

    /** Null or empty hides the description. */
    var description: CharSequence?
        get() = descriptionView.text
        set(value) = descriptionView.setTextOrHide(value)

    init {
        inflate(context, R.layout.subscription_step_layout, this)
        stepRootView = findViewById(R.id.subscription_step_root)
        contentContainerView = findViewById(R.id.subscription_step_content)
        logoView = findViewById(R.id.subscription_step_logo)
        titleView = findViewById(R.id.subscription_step_title)
        descriptionView = findViewById(R.id.subscription_step_description)
        loadingView = findViewById(R.id.subscription_step_loading)
        showLoadingRunnable = Runnable { loadingView.visibility = View.VISIBLE }
        // Runs inside the base constructor, so createContentView is called before the subclass's
        // own property initializers have run.
        createContentView(contentContainerView!!)
    }

    protected abstract fun createContentView(container: ViewGroup)

    fun setTitle(title: String) { this.title = title }

    fun setTitle(@StringRes resId: Int) = setTitle(context.getString(resId))

    fun setDescription(description: String?) { this.description = description }

    fun setDescription(@StringRes resId: Int) = setDescription(context.getString(resId))

    fun setLogoDrawable(drawable: Drawable?) {
        logoView.setImageDrawable(drawable)
        // A null drawable also hides the logo.
        logoView.visibility = if (drawable == null) View.GONE else View.VISIBLE
    }

    open fun showLoading() {
        // Removing first restarts the delay: with 500 ms, calls at 0 and 300 ms show the indicator
        // at 800 ms, not at 500.
        removeCallbacks(showLoadingRunnable)
        postDelayed(showLoadingRunnable, loadingDelay)
    }

    open fun hideLoading() {
        // Cancels a show still pending, so a load shorter than loadingDelay never shows the
        // indicator.
        removeCallbacks(showLoadingRunnable)
        loadingView.visibility = View.GONE
    }

    fun showNetworkError() {
        // With network access, the failure is treated as a connection problem; without it, as no
        // connection at all.
        val messageId = if (ConnectivityHelper.hasNetworkAccess) R.string.general_errors_connection_issue_message_error
                        else R.string.general_no_connection_error
        // Only a TvHomeActivity context supplies a FragmentManager, so any other host gets the
        // AlertDialog branch of showMessage.
        showMessage(messageId, (context as? TvHomeActivity)?.supportFragmentManager)
    }

    /**
     * Shows the message in a TvFullScreenDialog when a FragmentManager is given, else in an AlertDialog.
     */
    fun showMessage(@StringRes messageId: Int, fragmentManager: FragmentManager?) {
        if (fragmentManager != null) {
            TvFullScreenDialog().setTitle(messageId).setupCancelButton(R.string.general_ok_button) {}.show(fragmentManager)
        } else {
            AlertDialog.Builder(context, R.style.ThemedDialog)
                .setMessage(messageId)
                .setPositiveButton(R.string.general_ok_button, null)
                .show()
        }
    }
}
