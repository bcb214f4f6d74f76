package com.talrerio.rsvp.ui.dialogs

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View

import com.talrerio.rsvp.R
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog

/**
 * Shown when the couples app is not installed: Download opens its store page, Close only
 * dismisses.
 */
class GoldenAppDialog(context: Context) : TransparentDialog(context) {

    override fun getLayout(): Int = R.layout.dialog_golden_app

    override fun loadUI() {
        findViewById<View>(R.id.golden_app_download_btn)?.setOnClickListener {
            try {
                // The market scheme needs a store app; without one the web page opens instead.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$COUPLES_APP_PACKAGE")))
            } catch (anfe: ActivityNotFoundException) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$COUPLES_APP_PACKAGE")))
            }
            dismiss()
        }
        findViewById<View>(R.id.golden_app_close_btn)?.setOnClickListener { dismiss() }
    }

    companion object {
        private const val COUPLES_APP_PACKAGE = "com.talrerio.couples"
    }
}
