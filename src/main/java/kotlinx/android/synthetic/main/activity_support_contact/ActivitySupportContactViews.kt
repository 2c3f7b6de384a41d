/*
 * Extension properties on Activity that look up each view of the support contact form by its id on
 * every read. They hold nothing, so they return the view only after the activity's content view
 * contains this layout.
 */
package kotlinx.android.synthetic.main.activity_support_contact

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import tv.vhx.R

/*
 * The views of layout activity_support_contact that ContactSupportActivity reads, in place of the
 * Kotlin Android Extensions plugin's synthetic properties.
 */

val Activity.nameField: TextInputEditText get() = findViewById(R.id.nameField)
/**
 * Each getter calls findViewById again, so a view read inside a loop is searched for on every
 * pass. The declared type is a cast on the found view.
 */
val Activity.nameLayout: TextInputLayout get() = findViewById(R.id.nameLayout)
val Activity.emailField: TextInputEditText get() = findViewById(R.id.emailField)
val Activity.emailLayout: TextInputLayout get() = findViewById(R.id.emailLayout)
val Activity.issueField: TextInputEditText get() = findViewById(R.id.issueField)
val Activity.issueLayout: TextInputLayout get() = findViewById(R.id.issueLayout)
val Activity.issueClickArea: View get() = findViewById(R.id.issueClickArea)
val Activity.detailsField: EditText get() = findViewById(R.id.detailsField)
val Activity.detailsLabel: TextView get() = findViewById(R.id.detailsLabel)
val Activity.sendButton: Button get() = findViewById(R.id.sendButton)
val Activity.closeButton: View get() = findViewById(R.id.closeButton)
val Activity.progressLayout: View get() = findViewById(R.id.progressLayout)
