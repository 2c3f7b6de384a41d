/*
 * Built by chaining setTitle, setupCancelButton and setOnDismissListener, each returning the
 * dialog, and then show, which adds it under the class name as its tag. The setters only store
 * fields. onCreateView reads them when the view is made, and onStart stretches the window over the
 * whole screen. The button runs the cancel action and then dismisses, and onDismiss runs the
 * dismiss listener.
 */
package tv.vhx.tv.home

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import tv.vhx.R

/**
 * A message over the whole TV screen, with one button that closes it.
 */
class TvFullScreenDialog : DialogFragment() {

    /**
     * Zero until setTitle runs, so the title must be set before the view is created.
     */
    @StringRes
    private var titleRes = 0
    @StringRes
    private var cancelButtonRes = 0
    private var onCancel: (() -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null

    fun setTitle(@StringRes title: Int) = apply { titleRes = title }

    /**
     * The button label and its action are set together and run later from the click listener.
     */
    fun setupCancelButton(@StringRes text: Int, action: () -> Unit) = apply {
        cancelButtonRes = text
        onCancel = action
    }

    fun setOnDismissListener(listener: () -> Unit) = apply { onDismiss = listener }

    fun show(fragmentManager: FragmentManager) = show(fragmentManager, TvFullScreenDialog::class.java.name)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_TITLE drops the dialog's title area, so only the layout shows.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.tv_full_screen_dialog, container, false).apply {
            findViewById<TextView>(R.id.tv_dialog_title).setText(titleRes)
            findViewById<Button>(R.id.tv_dialog_cancel_button).apply {
                setText(cancelButtonRes)
                setOnClickListener {
                    onCancel?.invoke()
                    dismiss()
                }
            }
        }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog's window exists by then.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Runs on every dismissal, whether from the button or from back.
        super.onDismiss(dialog)
        onDismiss?.invoke()
    }
}
