/*
 * Shows a list of notifications and turns a tap on a row into navigation inside the app. getView
 * inflates or reuses a row, fills in the relative date, body text, icon and a read or unread
 * background, and attaches a click listener. That click marks the notification read locally and
 * reports it through ApiPostNotificationRead. It then refreshes the list and passes the item's
 * action string, linked id and type id to redirectByNotificatoin. That method dispatches to
 * MainActivity methods, other activities, a dialog or an external app, and most of its branches
 * need the mainActivity reference.
 */
package com.talrerio.rsvp.ui.adapters

import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.caches.GuestCache
import com.talrerio.rsvp.framewrok.models.Guest
import com.talrerio.rsvp.framewrok.models.Notification
import com.talrerio.rsvp.framewrok.serverapi.users.ApiPostNotificationRead
import com.talrerio.rsvp.ui.activities.ActivityAddParents
import com.talrerio.rsvp.ui.activities.AllGuestsListActivity
import com.talrerio.rsvp.ui.activities.GuestsListByStatusActivity
import com.talrerio.rsvp.ui.activities.InviteDetailsActivity
import com.talrerio.rsvp.ui.activities.MainActivity
import com.talrerio.rsvp.ui.dialogs.DialogEmailAfterPush
import java.util.Date

/**
 * Both constructor values may be null; a null list counts as empty, and a null mainActivity turns
 * most redirect actions into no-ops.
 */
class NotificationsAdapter(private var notifications: List<Notification>?, private val mainActivity: MainActivity?) : BaseAdapter() {

    override fun getCount(): Int = notifications?.size ?: 0

    /**
     * When the list is null this returns a fresh Notification, so the result is never null; a
     * position beyond a non-null list's size still throws from get.
     */
    override fun getItem(position: Int): Notification = notifications?.get(position)
            ?: Notification()


    /**
     * Only the reference is replaced here; the list redraws only after notifyDataSetChanged is
     * called.
     */
    fun setNotifications(notifications: List<Notification>?) {
        this.notifications = notifications
    }


    /**
     * Row ids are just positions, so an item's id changes when items before it are added or
     * removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var holder = BaseViewHolder()

        val inflater = parent.context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view: View?
        view = convertView ?: inflater.inflate(R.layout.item_notification, parent, false).also {
            holder.photo = it.findViewById(R.id.image)
            holder.body = it.findViewById(R.id.body_text_view)
            holder.date = it.findViewById(R.id.date_text_view)
            holder.itemLayout = it.findViewById(R.id.item_layout)
            it.tag = holder
        }

        // Reading the holder back from the tag works for both branches above, because every row
        // this adapter inflates gets its tag set at inflation.
        holder = view?.tag as BaseViewHolder
        val item = getItem(position)
        // The date is shown relative to the current time with minute granularity, measured from
        // the item's createdAt.
        holder.date?.text = DateUtils.getRelativeTimeSpanString(item.createdAt.time, Date().time, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_NO_NOON)

        holder.body?.text = item.body
        // Glide loads the icon only when a URL is present; otherwise the placeholder is shown, so a
        // recycled row does not keep the previous notification's icon.
        holder.photo?.apply {
            when {
                !item.icon.isNullOrEmpty() -> Glide.with(context)
                        .load(item.icon)
                        .into(this)
                else -> {
                    Glide.with(context).clear(this)
                    setImageResource(R.drawable.btn_groom)
                }
            }
        }

        // The colour follows isRead, so once a click sets the flag and notifyDataSetChanged
        // rebinds the row, it switches to the read colour.
        holder.itemLayout?.setBackgroundColor(ContextCompat.getColor(TalreRioApplication.context, if (item.isRead)
            R.color.notification_read
        else
            R.color.notification_not_read
        ))


        view.setOnClickListener {
            // The flag is set on the in-memory item before the server call, so the row changes
            // colour without waiting for the request.
            item.isRead = true
            ApiPostNotificationRead(TalreRioApplication.context).request(item, null, null)
            notifyDataSetChanged()
            // Navigation runs after the refresh, using the action, linked id and type id carried
            // by the tapped notification.
            redirectByNotificatoin(item.notificationActionType, item.linkableId, item.notificationTypeId)
        }
        return view
    }

    /**
     * Dispatches on the action string; a null or unrecognised string does nothing.
     */
    fun redirectByNotificatoin(clientAction: String?, id: Long?, notificationTypeId: Int) {
        if (clientAction == null)
            return
        when(clientAction) {
            "openSummary" -> {
                mainActivity?.loadMainFrag()
            }
            "openGuestList" -> {
                if (mainActivity == null)
                    return
                // The all-guests list is the default; type ids 25, 15, 16 and 17 replace it with
                // the by-status list, filtered to wrong phone, going, not going and don't-know
                // respectively.
                var intent = Intent(mainActivity, AllGuestsListActivity::class.java)
                when (notificationTypeId) {
                    25 -> {
                        intent = Intent(mainActivity, GuestsListByStatusActivity::class.java)
                        intent.putExtra(GuestsListByStatusActivity.RSVP_STATUS, Guest.RSVP_STATUS_WRONG_PHONE)
                    }
                    15 -> {
                        intent = Intent(mainActivity, GuestsListByStatusActivity::class.java)
                        intent.putExtra(GuestsListByStatusActivity.RSVP_STATUS, Guest.RSVP_STATUS_GOING)
                    }
                    16 -> {
                        intent = Intent(mainActivity, GuestsListByStatusActivity::class.java)
                        intent.putExtra(GuestsListByStatusActivity.RSVP_STATUS, Guest.RSVP_STATUS_NOT_GOING)
                    }
                    17 -> {
                        intent = Intent(mainActivity, GuestsListByStatusActivity::class.java)
                        intent.putExtra(GuestsListByStatusActivity.RSVP_STATUS, Guest.RSVP_STATUS_NOT_DONT_KNOW)
                    }
                }
                mainActivity?.startActivity(intent)
            }

            "openParents"->{
                mainActivity?.startActivity(Intent(mainActivity, ActivityAddParents::class.java))
            }

            "openCouplesApp"->{
                // Launches a separate installed app by its package name through openApp, using the
                // application context rather than mainActivity.
                openApp(TalreRioApplication.context,"com.talrerio.couples")
            }

            "openInvitation" -> {
                // The linked id is looked up in the guest cache, and a guest missing from the
                // cache means no screen opens.
                val guest = GuestCache.getInstance().getObjectById(id)
                if (guest != null) {
                    mainActivity?.let { InviteDetailsActivity.startWithGuest(it, guest) }
                }

            }
            "openEmailPopup"->{
                mainActivity?.let { DialogEmailAfterPush(it).show() }
            }

            "openCalls" -> {
                mainActivity?.loadCallsList()
            }

            "scheduleWaves" ->{
                mainActivity?.loadArriveTiming()
            }


        }
    }

    /**
     * Holds the row's view references so that a recycled row can be bound again without searching
     * its layout; every field stays null until it is set at inflation.
     */
    class BaseViewHolder {
        internal var photo: ImageView? = null
        internal var body: TextView? = null
        internal var date: TextView? = null
        internal var itemLayout: View? = null
    }

    companion object{
        fun openApp(
            context: Context,
            packageName: String
        ): Boolean {
            // getLaunchIntentForPackage yields null when the package has no launchable activity,
            // in which case nothing starts and false is returned.
            context.packageManager.getLaunchIntentForPackage(
                packageName
            )?.let {
                it.addCategory(Intent.CATEGORY_LAUNCHER)
                context.startActivity(it)
                return true
            }
            return false
        }
    }
}
