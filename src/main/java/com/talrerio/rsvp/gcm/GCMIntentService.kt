/*
 * Turns incoming Firebase data messages into tapped-to-open notifications that launch
 * SplashActivity. onMessageReceived passes only payloads with a "message" key to sendNotification,
 * which reads the payload fields into an Intent and a one-shot PendingIntent. It then posts
 * through createNotificationWithoutImage only when UserManager.isNotificationEnable is true and
 * "app_type" is "1". On Android O and later, createChannel must run before posting so that
 * CHANNEL_ID exists. A refreshed token is saved in UserManager, and then ApiPostMe.postDevice is
 * called.
 */
package com.talrerio.rsvp.gcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.serverapi.events.ApiPostMe
import com.talrerio.rsvp.ui.activities.SplashActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import timber.log.Timber

class GCMIntentService : FirebaseMessagingService() {

    private var mBuilder: NotificationCompat.Builder? = null


    /**
     * NotificationChannel and getNotificationChannel exist only from API 26, so channel calls are
     * guarded by this check.
     */
    private fun isAndroidOOrHigher(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    public override fun onNewToken(deviceToken: String) {
        super.onNewToken(deviceToken)
        Timber.d("onNewToken: $deviceToken")

        UserManager.setDeviceToken(deviceToken)



        ApiPostMe(TalreRioApplication.context).postDevice(null,null)
    }

    /**
     * Called when a message is received. A notification is shown only
     * when the payload contains a "message" entry.
     *
     * @param remoteMessage
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.d("onMessageReceived:  $remoteMessage")

        // A payload without "message" is only logged, and no notification is built.
        if(remoteMessage.data.containsKey("message")) {
            sendNotification(this, remoteMessage)
        }
    }


    override fun onSendError(msgId: String, exception: java.lang.Exception) {
        super.onSendError(msgId, exception)
        Timber.d("onMessageError:  $msgId , $exception  ")
    }


    private fun sendNotification(context: Context, remoteMessage: RemoteMessage?) {

        if (remoteMessage?.data != null) {

            val message = remoteMessage.data["message"]
            val clientActionString = remoteMessage.data["client_action"]
            val linkableId = remoteMessage.data["linkable_id"]
            val notificationIdString = remoteMessage.data["notification_id"]
            // With no "notification_id" the id stays 0, so each such notification replaces the
            // previous one that also has id 0.
            var notificationId = 0

            notificationIdString?.let {
                notificationId =  notificationIdString.toInt()
            }

            // If app_type is absent this stays null, and the check at posting time then skips the
            // notification.
            var appType: String? = null

            if (remoteMessage.data.containsKey("app_type")) {
                appType = remoteMessage.data["app_type"]
            }

            val intent = Intent(context, SplashActivity::class.java)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
            intent.putExtra("client_action", clientActionString)
            // The literal text "null" in linkable_id becomes "0". An absent key still passes null
            // through to the extra.
            intent.putExtra("linkable_id", if (linkableId == "null") "0" else linkableId)
            // Every PendingIntent uses request code 0, so a changing action keeps each Intent
            // distinct and stops FLAG_ONE_SHOT intents from colliding. For example, 123456789012 %
            // 100000000 gives 56789012, so the action is "com.talrerio.rsvp56789012".
            intent.action = "com.talrerio.rsvp" + System.currentTimeMillis() % 100000000

            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )

            // Timings in milliseconds that alternate between delay and vibrate, starting with a
            // 1000 ms delay.
            val vibration = longArrayOf(1000, 500, 250, 100, 50)

            if (UserManager.isNotificationEnable) {
                // Both conditions must hold: the user setting is on and the payload's app_type is
                // exactly "1".
                if (appType != null && appType == "1") {
                    createNotificationWithoutImage(
                        context, vibration, message, pendingIntent, notificationId
                    )
                }
            }

            Timber.d("Notification sent successfully. $clientActionString")
        }

    }

    private fun createNotificationWithoutImage(
        context: Context, vibration: LongArray?, message: String?, contentIntent: PendingIntent, notificationId: Int
    ) {

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (isAndroidOOrHigher()) {
            createChannel(notificationManager)
        }
        // The builder uses CHANNEL_ID, so on O and later the notification appears only because
        // createChannel has already registered that channel.
        val mBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
        mBuilder.setContentText(message)
        mBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
        mBuilder.setSmallIcon(R.drawable.push_icon)
        mBuilder.setContentTitle("\u05d0\u05d9\u05e9\u05d5\u05e8\u05d9 \u05d4\u05d2\u05e2\u05d4")
        mBuilder.setContentIntent(contentIntent)
        mBuilder.priority = NotificationCompat.PRIORITY_HIGH
        mBuilder.setVibrate(vibration)
        mBuilder.setAutoCancel(true)
        // DEFAULT_ALL turns on every default flag: sound, vibration and lights.
        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL)
        mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE)

        this.mBuilder = mBuilder

        notificationManager.notify(notificationId, mBuilder.build())

    }

    private fun createChannel(notificationManager: NotificationManager) {

        // Create a new notification channel only if channel is not already created
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            val name = "TalreRio"
            val description = "Customer service"

            val mChannel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT)
            mChannel.description = description
            mChannel.enableLights(true)
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            mChannel.lightColor = Color.BLUE
            mChannel.enableVibration(true)
            mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            mChannel.setShowBadge(false)
            notificationManager.createNotificationChannel(mChannel)

            Timber.d("createChannel: New channel created")
        } else {
            Timber.d("createChannel: Existing channel reused")
        }
    }


    companion object {
        const val TAG = "GCMIntentService"
        private const val CHANNEL_ID = "com.talrerio.rsvp"
    }


}
