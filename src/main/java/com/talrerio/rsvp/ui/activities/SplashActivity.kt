package com.talrerio.rsvp.ui.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.serverapi.auth.ApiRequestAuth
import com.talrerio.rsvp.framewrok.serverapi.events.ApiGetMe
import com.talrerio.rsvp.framewrok.serverapi.guests.ApiGetGuests
import com.talrerio.rsvp.ui.activities.abs.BaseActivity
import com.talrerio.rsvp.ui.dialogs.DialogCheckAppVersion
import com.talrerio.rsvp.ui.dialogs.UpdateAppDialog
import com.talrerio.rsvp.ui.start_flow.EnterPhoneActivity
import com.monkeytechy.framework.interfaces.Action

/**
 * Launcher and push-tap target. Checks the app version first, then opens the phone sign-in when
 * no session token is kept, or reloads the user and the guests and opens MainActivity. A push's
 * client_action and linkable_id are handed on to MainActivity.
 */
class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkAppVersion()
    }

    /**
     * A newer market version shows the update dialog, which the user cannot skip. A failed check
     * shows the retry dialog, whose retry runs this again.
     */
    private fun checkAppVersion() {
        ApiRequestAuth(TalreRioApplication.context).getAppVersion({ appVersion ->
            Handler(Looper.getMainLooper()).post {
                if (appVersion.isNeedToUpdate) {
                    UpdateAppDialog(this, this, Action { openStorePage() }).show()
                } else {
                    openNextScreen()
                }
            }
        }, {
            Handler(Looper.getMainLooper()).post {
                DialogCheckAppVersion(this, Action { checkAppVersion() }).show()
            }
        })
    }

    private fun openNextScreen() {
        if (UserManager.inAppToken.isNullOrEmpty()) {
            startActivity(Intent(this, EnterPhoneActivity::class.java))
            finish()
            return
        }
        // The guests are loaded after the user so that the main screen finds them in the cache. A
        // failed guest load still opens it; a failed user load goes back to the phone sign-in.
        ApiGetMe(TalreRioApplication.context).request({
            ApiGetGuests(TalreRioApplication.context).request({ openMain() }, { openMain() })
        }, {
            Handler(Looper.getMainLooper()).post {
                startActivity(Intent(this, EnterPhoneActivity::class.java))
                finish()
            }
        })
    }

    private fun openMain() {
        Handler(Looper.getMainLooper()).post {
            val main = Intent(this, MainActivity::class.java)
            // The push gives linkable_id as text; MainActivity reads it as a Long.
            intent.extras?.let { extras ->
                if (extras.containsKey("client_action")) {
                    main.putExtra("client_action", extras.getString("client_action"))
                    main.putExtra("linkable_id", extras.getString("linkable_id")?.toLongOrNull() ?: 0L)
                }
            }
            startActivity(main)
            finish()
        }
    }

    private fun openStorePage() {
        try {
            // The market scheme needs a store app; without one the web page opens instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$packageName")))
        }
    }
}
