/*
 * Shows the about screen and wires its buttons once the base class reports the view loaded. The
 * contact button opens a dialog that is given an action for calling the support number from
 * resources. The terms button opens a web page through an ACTION_VIEW intent. A permission result
 * with this fragment's request code places the same call.
 */
package com.talrerio.rsvp.ui.main_flow

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.utils.OuterAppsUtil
import com.talrerio.rsvp.ui.dialogs.ContactUsDialog
import com.talrerio.rsvp.ui.fragments.abs.BaseFragment
import com.monkeytechy.framework.interfaces.Action

class AboutUsFragment : BaseFragment() {

    private val callUsAction: Action = Action { OuterAppsUtil.callNumber(activity, getString(R.string.rsvp_phone)) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about_us, container, false)
    }

    override fun onLoaded() {
        super.onLoaded()
        loadUi()
    }

    private fun loadUi() {
        view?.findViewById<View>(R.id.contact_us_btn)?.setOnClickListener {
            ContactUsDialog(view!!.context, callUsAction).show()
        }
        view?.findViewById<View>(R.id.tos_btn)?.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://events-app.example/support/terms-of-use/")))
        }
    }

    /**
     * Only the first entry of grantResults is checked, so a single requested permission is
     * assumed; an empty array, such as from a cancelled request, places no call.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == ACCESS_MAKE_CALLS && grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            OuterAppsUtil.callNumber(activity, getString(R.string.rsvp_phone))
        }
    }

    companion object {
        private val ACCESS_MAKE_CALLS = 432
    }
}
