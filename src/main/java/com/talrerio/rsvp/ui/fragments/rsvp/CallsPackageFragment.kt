/*
 * Shows a calls package screen with two phone numbers that dial through OuterAppsUtil when tapped,
 * and a contact button that posts a lead to the server and reports the result in a toast. The
 * wiring runs in onLoaded, which BaseFragment calls from the first onStart, after onCreateView has
 * inflated the layout, so view is already set.
 */
package com.talrerio.rsvp.ui.fragments.rsvp

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.serverapi.rsvp.ApiPostLead
import com.talrerio.rsvp.framewrok.utils.OuterAppsUtil
import com.talrerio.rsvp.ui.fragments.abs.BaseFragment

class CallsPackageFragment: BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.fragment_calls_package, container, false)

        return v
    }

    override fun onLoaded() {
        super.onLoaded()
        loadUi()
    }

    private fun loadUi() {
        // The second number and the contact button are only wired up when the first number exists
        view?.findViewById<TextView>(R.id.number1)?.let { number ->
            number.setOnClickListener { OuterAppsUtil.callNumber(TalreRioApplication.context, number.text.toString()) }

            // This lambda parameter shadows the outer number, so each listener dials the text of
            // its own view.
            view?.findViewById<TextView>(R.id.number2)?.let { number ->
                number.setOnClickListener { OuterAppsUtil.callNumber(TalreRioApplication.context, number.text.toString()) }
            }

            view?.findViewById<TextView>(R.id.btnContactMe)?.let { btn ->
                btn.setOnClickListener {
                    // Created when the button is clicked, so both request callbacks can post their
                    // toasts to it.
                    val mainHandler = Handler()
                    ApiPostLead(TalreRioApplication.context).request({
                        mainHandler.post {
                            // Uses the button's context rather than the application context to
                            // show the toast.
                            Toast.makeText(btn.context, "פניתכם התקבלה. נציגנו ייצור עמכם קשר בשעות הקרובות", Toast.LENGTH_SHORT).show()
                        }
                    }, { error ->
                        mainHandler.post {
                            Toast.makeText(btn.context, "שגיאה בשרת - אנא נסו שוב בעוד מספר דקות", Toast.LENGTH_SHORT).show()
                        }
                    })
                }
            }
        }
    }
}
