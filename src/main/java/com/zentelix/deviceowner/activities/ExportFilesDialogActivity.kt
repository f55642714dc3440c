/*
 * Shows the outcome of a package export or import in a small screen built from the intent extras
 * filename, totalPackages and export_import_type, with default text for any that are missing. Any
 * type other than "export" is shown and handled as an import. OK closes the screen and, for an
 * import, asks other screens to reload from the database. The email button opens a share chooser
 * with the named file attached.
 */
package com.zentelix.deviceowner.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zentelix.deviceowner.R
import com.zentelix.deviceowner.utils.SessionManager

import java.io.File

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class ExportFilesDialogActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var context: Context

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_export_files_dialog)
        context = this
        sessionManager = SessionManager.getInstance(this)
        var fileName = "Export"
        var total = "Total package exported"
        var exportImportType = "export"
        // Each extra replaces its default only when present; the "" + prefix makes each value a
        // non-null String.
        if (intent != null && intent.extras != null) {
            if (intent.extras!!.getString("filename") != null)
                fileName = "" + intent.extras!!.getString("filename")
            if (intent.extras!!.getString("totalPackages") != null)
                total = "" + intent.extras!!.getString("totalPackages")
            if (intent.extras!!.getString("export_import_type") != null)
                exportImportType = "" + intent.extras!!.getString("export_import_type")
        }
        // contentEquals needs an exact match, so every other value, including a misspelt one,
        // takes the import branch.
        if (exportImportType.contentEquals("export")) {
            findViewById<TextView>(R.id.tv_export_title).text = "Export packages"
            findViewById<TextView>(R.id.tv_error_msg).text =
                total + " Packages exported to " + fileName
        } else {
            findViewById<TextView>(R.id.tv_export_title).text = "Import packages"
            findViewById<TextView>(R.id.tv_error_msg).text =
                total + " Packages imported from " + fileName
        }
        // exportImportType is captured here, so the OK handler uses the type resolved at creation.
        findViewById<TextView>(R.id.tv_ok).setOnClickListener { view -> onOkClicked(exportImportType, view) }
        findViewById<TextView>(R.id.tv_email_file).setOnClickListener { view ->
            onEmailClicked(
                fileName, view
            )
        }
    }

    private fun onEmailClicked(fileName: String, view: View) {
        // The filename extra is used directly as a file path for a file URI.
        val fileUri = Uri.fromFile(File(fileName))
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "text/plain"
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "My Disabled Packages")
        emailIntent.putExtra(
            Intent.EXTRA_TEXT,
            "Attached my disabled list, get the app from play  https://play.google.com/store/apps/details?id=" + packageName + " Will improve battery life and performance"
        )
        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The chooser lists every app that accepts ACTION_SEND with text/plain, and the file is
        // attached as EXTRA_STREAM.
        startActivity(Intent.createChooser(emailIntent, "Email:"))
    }

    private fun onOkClicked(importExportType: String, view: View) {
        // Only an import sends updateAppsListFromDatabase so lists reload from the database. An
        // export sends nothing. Either way OK closes the dialog.
        if (!importExportType.contentEquals("export")) {
            val intent = Intent("updateAppsListFromDatabase")
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
        finish()
    }
}
