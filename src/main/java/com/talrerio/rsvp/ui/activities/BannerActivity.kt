/*
 * Shows a full-screen banner with a five-second countdown and then closes itself. Tapping the
 * banner finishes with RESULT_OK. The close icon, which appears partway through, and the timer
 * running out both finish without setting a result. A main-looper Handler reposts one Runnable
 * every second until the count reaches zero, and the back button does nothing.
 */
package com.talrerio.rsvp.ui.activities

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.utils.extensions.setVisible

class BannerActivity : AppCompatActivity() {

    private val TAG: String by lazy { javaClass.simpleName }

    private val tvTimer by lazy { findViewById<TextView>(R.id.tv_timer) }
    private val ivClose by lazy { findViewById<ImageView>(R.id.iv_close) }

    /**
     * Counts down from 5. The first tick shows 4 after one second, so the close icon appears after
     * three seconds (value 2) and the screen finishes after five.
     */
    private var seconds = 5
    private val timerHandler = Handler(Looper.getMainLooper())
    private val timerRunnable = Runnable {
        seconds--
        tvTimer.text = seconds.toString()
        if (seconds == 2) {
            ivClose.setVisible()
        }
        if (seconds > 0) {
            decrementTimer()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_banner)
        findViewById<ImageView>(R.id.iv_banner).setOnClickListener {
            // Stops any pending tick so the Runnable cannot run again after the screen is closed.
            timerHandler.removeCallbacks(timerRunnable)
            seconds = 0
            setResult(Activity.RESULT_OK)
            finish()
        }
        decrementTimer()
        ivClose.setOnClickListener { finish() }
    }

    private fun decrementTimer() {
        // Removing the Runnable before posting it keeps at most one tick queued, so the countdown
        // never runs twice as fast.
        timerHandler.removeCallbacks(timerRunnable)
        timerHandler.postDelayed(timerRunnable, SECOND)
    }

    override fun onBackPressed() {
        //disable back button
    }

    companion object {
        private const val SECOND = 1000L
        const val ACTION_BANNER = 123
    }
}
