/*
 * Gives subclasses a one-time onLoaded hook, a default onBackPressed that returns false, and a
 * per-second countdown to the current user's event date. startWeddingCounter posts a
 * self-reposting runnable, and onPause removes it, so the countdown stops whenever the fragment
 * pauses.
 */
package com.talrerio.rsvp.ui.fragments.abs

import android.os.Handler
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.ui.fragments.rsvp.FilteredGuestsFragment
import com.talrerio.rsvp.ui.fragments.rsvp.FragmentMainNew
import com.talrerio.rsvp.ui.fragments.rsvp.MainRsvpFragment
import java.util.Date
import timber.log.Timber

abstract class BaseFragment : Fragment() {

    /**
     * Set after the first onLoaded call, so onLoaded runs once per instance although onStart
     * repeats.
     */
    protected var started: Boolean = false

    override fun onStart() {
        super.onStart()

        if (!started) {
            onLoaded()
            started = true
        }
    }

    private var mainHandler: Handler? = null

    fun startWeddingCounter() {
        if (this is FilteredGuestsFragment || this is MainRsvpFragment || this is FragmentMainNew) {
            // Only these three fragment types get a countdown; post runs the first update at once.
            mainHandler = Handler().apply { post(weddingCounterRunnable) }
        }
    }

    override fun onPause() {
        super.onPause()
        stopWeddingCounter()
    }

    private fun stopWeddingCounter() {
        mainHandler?.removeCallbacks(weddingCounterRunnable)
    }

    private val weddingCounterRunnable = object : Runnable {
        override fun run() {
            updateTimeUntilWedding()
            // Reposting itself gives one-second ticks until stopWeddingCounter removes it.
            mainHandler?.postDelayed(this, 1000)
        }
    }

    fun updateTimeUntilWedding() {
        val weddingDate = UserManager.currentUser?.event?.date
        val now = Date()
        // With no event date this is 0 minus now, so every field comes out negative.
        var time = (weddingDate?.time ?: 0) - now.time

        // Example: 90,061,000 ms splits into 1 day, 1 hour, 1 minute, 1 second.
        val days = time / (24 * 60 * 60 * 1000)
        time -= days * (24 * 60 * 60 * 1000)

        val hours = time / (60 * 60 * 1000)
        time -= hours * (60 * 60 * 1000)

        val mins = time / (60 * 1000)
        time -= mins * (60 * 1000)

        val secs = time / (1000)

        view?.findViewById<TextView>(R.id.days_text_view)?.text = days.toString()
        view?.findViewById<TextView>(R.id.hours_text_view)?.text = hours.toString()
        view?.findViewById<TextView>(R.id.mins_text_view)?.text = mins.toString()
        view?.findViewById<TextView>(R.id.seconds_text_view)?.text = secs.toString()
    }




    open fun onLoaded() {

    }

    open fun onBackPressed(): Boolean {
        Timber.d("OnBackPressed in BaseFragment")
        return false
    }
}
