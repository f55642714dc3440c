/*
 * Shows a one-off alert from the custom_dialog layout, with the title in the header view and the
 * message in the error view. Its close button only dismisses the dialog.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.zentelix.deviceowner.R

class ErrorDialog {

    fun showErrorDialog(
        context: Context,
        title: String?,
        message: String?,
        cancelable: Boolean?
    ) {
        val dialogView: View = LayoutInflater.from(context)
            .inflate(R.layout.custom_dialog, null)

        val alertDialogBuilder = AlertDialog.Builder(context)
        // set the custom layout
        alertDialogBuilder.setView(dialogView)

        // initViews dialog
        val header = dialogView.findViewById<TextView>(R.id.textView_header)
        val error = dialogView.findViewById<TextView>(R.id.TextView_error_msg)

        // set the header
        header.text = title

        // set dialog error message
        error.text = message

        alertDialogBuilder.setPositiveButton(R.string.alert_close, null)
        // A null cancelable keeps the builder's default, cancelable.
        alertDialogBuilder.setCancelable(cancelable ?: true)

        // Every call creates a new dialog, and no reference is kept for dismissing it later.
        alertDialogBuilder.create().show()
    }
}
