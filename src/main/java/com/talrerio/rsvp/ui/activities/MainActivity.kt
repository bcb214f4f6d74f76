/*
 * Hosts the main screen: one fragment container under a header, plus two sliding drawers, a
 * right-side main menu and a left-side notifications list. Each load method swaps the container
 * fragment under a fixed tag, then restyles the header (title, colors, left button, notification
 * button) and closes any open drawer, so screen changes should go through these methods.
 * Notifications are fetched from the server, and the list adapter and unread badge are updated on
 * the UI thread through ListView.post. Push extras in the launching intent and EventBus events,
 * registered between onStart and onStop, route to the same load methods, while permission and
 * settings results come back through the activity callbacks.
 */
package com.talrerio.rsvp.ui.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.eventbus.LoadSearchFragmentEvent
import com.talrerio.rsvp.eventbus.RsvpServiceChangeFragmentEvent
import com.talrerio.rsvp.framewrok.caches.GuestCache
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.models.Event
import com.talrerio.rsvp.framewrok.models.Guest
import com.talrerio.rsvp.framewrok.models.Notification
import com.talrerio.rsvp.framewrok.serverapi.users.ApiGetNotifications
import com.talrerio.rsvp.framewrok.serverapi.users.ApiPostNotificationsSeen
import com.talrerio.rsvp.framewrok.utils.OuterAppsUtil
import com.talrerio.rsvp.ui.SlidingMenu
import com.talrerio.rsvp.ui.activities.abs.BaseActivity
import com.talrerio.rsvp.ui.adapters.NotificationsAdapter
import com.talrerio.rsvp.ui.dialogs.ContactUsDialog
import com.talrerio.rsvp.ui.dialogs.DialogEmailAfterPush
import com.talrerio.rsvp.ui.dialogs.DialogSaveDataBeforeExit
import com.talrerio.rsvp.ui.dialogs.GoldenAppDialog
import com.talrerio.rsvp.ui.dialogs.PcAccessDialog
import com.talrerio.rsvp.ui.dialogs.rsvp.DialogSendGuestList
import com.talrerio.rsvp.ui.fragments.abs.BaseFragment
import com.talrerio.rsvp.ui.fragments.rsvp.CallsPackageFragment
import com.talrerio.rsvp.ui.fragments.rsvp.FilteredGuestsFragment
import com.talrerio.rsvp.ui.fragments.rsvp.FragmentMainNew
import com.talrerio.rsvp.ui.fragments.rsvp.MainRsvpFragment
import com.talrerio.rsvp.ui.fragments.rsvp.RsvpCallListFragment
import com.talrerio.rsvp.ui.fragments.rsvp.RsvpPreviewFragment
import com.talrerio.rsvp.ui.fragments.rsvp.RsvpPreviewNoPackageFragment
import com.talrerio.rsvp.ui.main_flow.AboutUsFragment
import com.talrerio.rsvp.ui.main_flow.ProfileFragment
import com.talrerio.rsvp.ui.tables.fragments.FragmentTables
import com.pixplicity.easyprefs.library.Prefs
import java.io.Serializable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

/**
 * Acts as its own click listener for the two header image buttons and as the refresh listener of
 * the notification drawer's SwipeRefreshLayout.
 */
class MainActivity : BaseActivity(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * A pull on the notification list fetches the list again; reloadNotifications clears the
     * spinner on both success and failure.
     */
    override fun onRefresh() {
        reloadNotifications()
    }

    /**
     * Public and null until initSideMenu runs in onCreate, so every access uses safe calls.
     */
    var mainMenu: SlidingMenu? = null
    private var notificationMenu: SlidingMenu? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Created on the first successful notifications response and reused after that, so later loads
     * only swap its data.
     */
    private var notificationsAdapter: NotificationsAdapter? = null
    /**
     * Set only by handlePushNotifications when the push extras carry is_from_gifts_list, and
     * forwarded to AllGuestsListActivity by the openGuestList action.
     */
    private var isFromGoldenGifts: Boolean = false

    /**
     * Lazy, so the intent is read on first access in onCreate; a missing extra counts as false.
     */
    private val isFromSwipe: Boolean by lazy {
        intent.getBooleanExtra(IS_FROM_SWIPES, false)
    }
    private val isGuestAdded: Boolean by lazy {
        intent.getBooleanExtra(IS_FIRST_ADDING_GUEST, false)
    }


    /**
     * True as soon as any cached guest has an RSVP status other than RSVP_STATUS_NONE, and false
     * for an empty cache. The return inside forEach is a non-local return from this function, so
     * the loop stops at the first match.
     */
    private fun isGuestWithRsvpStatus(): Boolean {
        val allGuests = GuestCache.getInstance().allObjects
        allGuests.forEach {
            if (it.rsvpStatus != Guest.RSVP_STATUS_NONE) {
                return true
            }
        }
        return false
    }

    /**
     * Asks the package manager for the package in RSVP_PACKAGE_NAME; a NameNotFoundException means
     * it is not installed and gives false instead of a crash.
     */
    private fun isRSVPPackageInstalled(): Boolean =
        try {
            packageManager.getPackageInfo(RSVP_PACKAGE_NAME, PackageManager.GET_ACTIVITIES)
            true
        } catch (err: PackageManager.NameNotFoundException) {
            false
        }

    /**
     * Same check for ESAY_PACKAGE_NAME, used by openEsay to choose between launching the app and
     * opening its store page.
     */
    private fun isEsayPackageInstalled(): Boolean =
        try {
            packageManager.getPackageInfo(ESAY_PACKAGE_NAME, PackageManager.GET_ACTIVITIES)
            true
        } catch (err: PackageManager.NameNotFoundException) {
            false
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The first-time dialog is considered only when the launching intent says the user came
        // from the swipes flow or has just added a guest.
        if (isFromSwipe || isGuestAdded) {
            checkIfFirstTime()
        }


        // The buttons and both drawers must exist before initDefaultUi, because loading the main
        // fragment writes to the header views and closes the drawers.
        initButtonsListener()
        initSideMenu()
        initNotificationMenu()
        initDefaultUi()


        // Runs last so that a push action can replace the default fragment that was just loaded.
        handlePushNotifications(intent)
    }

    /**
     * Shows PcAccessDialog only when a user is logged in, the stored flag reads true (its default
     * when unset), and the event has no email. This class only reads IS_FIRST_TIME_IN_MAIN and
     * never writes it.
     */
    private fun checkIfFirstTime() {
        if (UserManager.currentUser == null) return
        val isFirstTime = Prefs.getBoolean(IS_FIRST_TIME_IN_MAIN, true)
        if (isFirstTime && UserManager.currentUser?.event?.email.isNullOrEmpty()) {
            PcAccessDialog(this, true).show()
        }
    }

    /**
     * Public entry point that returns the container to whichever main screen loadMainFrag picks.
     */
    fun initDefaultUi() {
        loadMainFrag()
    }

    private fun initButtonsListener() {
        val menuBtn = findViewById<ImageView>(R.id.main_act_menu_btn)
        val notificationsBtn = findViewById<ImageView>(R.id.main_act_notification_btn)

        menuBtn.setOnClickListener(this)
        notificationsBtn.setOnClickListener(this)
    }

    /**
     * The left drawer has sliding disabled, so it opens only from the notification button and
     * closes through its close button, a back press or dismissMenus.
     */
    private fun initNotificationMenu() {
        notificationMenu = SlidingMenu(this)
        notificationMenu?.mode = SlidingMenu.LEFT
        notificationMenu?.setTouchModeAbove(1)
        notificationMenu?.behindOffset = 120
        notificationMenu?.fadeDegree = 0.35f
        notificationMenu?.setSlidingEnabled(false)
        notificationMenu?.attachToActivity(this, 1)
        notificationMenu?.setMenu(R.layout.notification_menu)

        // The refresh layout is inside the drawer's inflated menu layout, so it is looked up on
        // the drawer and not on the activity.
        mSwipeRefreshLayout = notificationMenu?.findViewById(R.id.swipe_refresh_layout)
        mSwipeRefreshLayout?.setOnRefreshListener(this)

        // Opening the drawer marks the notifications as seen on the server, and on success the
        // list is reloaded so the badge drops. Posting to the main looper makes the reload start
        // on the UI thread whatever thread the callback arrives on. The error callback is null, so
        // a failure leaves the list as it was.
        notificationMenu?.setOnOpenListener {
            ApiPostNotificationsSeen(TalreRioApplication.context).request(
                {
                    val mainHandler = Handler(Looper.getMainLooper())
                    mainHandler.post {
                        reloadNotifications()
                    }
                }, null
            )
        }

        // The close button is found through the activity because the drawer was attached to the
        // activity above.
        val closeButton = findViewById<View>(R.id.close_button)
        closeButton.setOnClickListener {
            notificationMenu?.toggle()
        }
        // First fetch, so the badge is filled in before the user opens the drawer.
        reloadNotifications()
    }

    /**
     * Shows the spinner, then requests the list. The first successful response creates the
     * adapter, and later ones replace its data. Binding, badge and spinner updates are posted to
     * the ListView so they run on the UI thread. On failure only the spinner stops and the old
     * list stays.
     */
    fun reloadNotifications() {

        mSwipeRefreshLayout?.isRefreshing = true
        val lv = findViewById<ListView>(R.id.notifications_list_view)
        val api = ApiGetNotifications(TalreRioApplication.context)
        api.request({
            if (notificationsAdapter == null) {
                notificationsAdapter = NotificationsAdapter(it, this)
                lv.post {
                    lv.adapter = notificationsAdapter
                    loadNotificationsCounter(it)
                    mSwipeRefreshLayout?.isRefreshing = false
                }
            } else {
                notificationsAdapter?.setNotifications(it)
                lv.post {
                    // Also handles an adapter that exists but is not yet set on the list, by
                    // binding it instead of notifying it.
                    if (lv.adapter != null)
                        notificationsAdapter?.notifyDataSetChanged()
                    else
                        lv.adapter = notificationsAdapter
                    loadNotificationsCounter(it)
                    mSwipeRefreshLayout?.isRefreshing = false
                }
            }


        }, {
            lv.post {
                mSwipeRefreshLayout?.isRefreshing = false
            }
        })
    }

    /**
     * Counts notifications whose isSeen is false, and a null list counts as zero; three
     * notifications with one seen show "2". The badge's visibility changes only while the
     * notification button is visible, so screens that hide the button keep the badge hidden.
     */
    private fun loadNotificationsCounter(notifications: List<Notification>?) {
        var counter = 0
        for (n in notifications.orEmpty()) {
            if (!n.isSeen) {
                counter++
            }
        }
        findViewById<TextView>(R.id.main_act_notification_counter).text = counter.toString()
        if (findViewById<View>(R.id.main_act_notification_btn).visibility == View.VISIBLE) {
            findViewById<View>(R.id.main_act_notification_counter).visibility =
                    if (counter == 0) View.GONE else View.VISIBLE
        }
    }

    /**
     * Right-side drawer with no behind offset and sliding disabled, opened only by the menu
     * button. Rows looked up with ?. can be absent from the layout without harm, but invited_list
     * is required and would throw if missing.
     */
    private fun initSideMenu() {
        mainMenu = SlidingMenu(this).apply {
            mode = SlidingMenu.RIGHT
            setTouchModeAbove(1)
            behindOffset = 0
            fadeDegree = 0.35f
            attachToActivity(this@MainActivity, 1)
            setMenu(R.layout.main_menu)
            setSlidingEnabled(false)
        }
        findViewById<View>(R.id.invited_list).setOnClickListener {
            loadMainFrag()
        }
        findViewById<View>(R.id.menu_arrive_timing)?.setOnClickListener {
            loadArriveTiming()
        }
        findViewById<View>(R.id.menu_about_us)?.setOnClickListener {
            loadAboutUs()
        }
        findViewById<View>(R.id.menu_profile)?.setOnClickListener {
            loadProfile()
        }
        findViewById<View>(R.id.menu_share_guest_list)?.setOnClickListener {
          shareGuestList()
        }

        // Sets the permissions row when the menu is built; it is checked again each time the menu
        // opens and after returning from app settings.
        updatePermissionsCheck()
        findViewById<View>(R.id.menu_chat)?.setOnClickListener {
            OuterAppsUtil.openUrl(this, CHAT_SUPPORT_LINK)
        }
        findViewById<View>(R.id.menu_esay)?.setOnClickListener {
            openEsay()
        }
        findViewById<View>(R.id.menu_tables)?.setOnClickListener {
            loadBookTables()
        }
    }

    /**
     * Shows the permissions row when any of contacts, camera or external-storage read access is
     * missing; tapping it opens this app's system settings page. When all three are granted the
     * row is hidden.
     */
    private fun updatePermissionsCheck() {
        val readContacts =
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
        val camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val externalStorage =
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (readContacts != PackageManager.PERMISSION_GRANTED || camera != PackageManager.PERMISSION_GRANTED
            || externalStorage != PackageManager.PERMISSION_GRANTED
        ) {
            findViewById<View?>(R.id.permissions)?.apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    startInstalledAppDetailsActivity(this@MainActivity)
                }
            }
        } else {
            findViewById<View?>(R.id.permissions)?.visibility = View.GONE
        }
    }

    /**
     * Called by every secondary screen; loadSummary and loadGuestList make the button visible
     * again, and their reloadNotifications call restores the badge.
     */
    fun hideNotificationAndRsvpBtn() {
        findViewById<View>(R.id.main_act_notification_btn).visibility = View.INVISIBLE
        findViewById<View>(R.id.main_act_notification_counter).visibility = View.GONE
    }

    /**
     * Secondary screens share one sequence: replace the container, color the header, hide the
     * notification controls and left button, set the title, then close the drawers.
     */
    fun loadOurProducs() {
        initFragmentChange(CallsPackageFragment(), OUR_PRODUCTS_TAG)
        setHeaderColor(R.color.black)
        hideNotificationAndRsvpBtn()
        findViewById<View>(R.id.left_btn).visibility = View.INVISIBLE
        setHeaderText(getString(R.string.our_products_header))
        dismissMenus()
    }

    fun loadProfile() {
        initFragmentChange(ProfileFragment(), PROFILE_TAG)
        setHeaderColor(R.color.white)
        hideNotificationAndRsvpBtn()
        findViewById<View>(R.id.left_btn).visibility = View.INVISIBLE
        setHeaderText(getString(R.string.profile_header))
        findViewById<TextView>(R.id.left_btn).text = getString(R.string.profile_left_btn)
        dismissMenus()
    }

    fun loadAboutUs() {
        initFragmentChange(AboutUsFragment(), ABOUT_US_TAG)
        setHeaderColor(R.color.black)
        hideNotificationAndRsvpBtn()
        findViewById<View>(R.id.left_btn).visibility = View.INVISIBLE
        setHeaderText(getString(R.string.about_us_header_title))
        dismissMenus()
    }

    fun loadCallsList() {
        initFragmentChange(RsvpCallListFragment(), CALLS_LIST_TAG)
        setHeaderColor(R.color.black)
        hideNotificationAndRsvpBtn()
        findViewById<View>(R.id.left_btn).visibility = View.INVISIBLE
        setHeaderText(getString(R.string.call_list_header_title))
        dismissMenus()
    }

    /**
     * Picks the preview screen by whether the event has an RSVP service. Without one the
     * no-package variant is shown and the left button stays hidden; with one the left button shows
     * the timing placeholder text. Both use ARRIVE_TIMING_TAG, which onClick relies on to find an
     * RsvpPreviewFragment.
     */
    fun loadArriveTiming() {
        var frag: Fragment = if (UserManager.currentUser?.event?.rsvpService == null) {
            RsvpPreviewNoPackageFragment()
        } else {
            RsvpPreviewFragment()
        }
        initFragmentChange(frag, ARRIVE_TIMING_TAG);
        findViewById<TextView>(R.id.left_btn).text =
            getString(R.string.timing_rsvp_placeholder_left_btn)
        setHeaderColor(R.color.black)
        hideNotificationAndRsvpBtn()
        findViewById<View>(R.id.left_btn).visibility =
            if ((UserManager.currentUser?.event?.rsvpService) == null)
                View.INVISIBLE
            else
                View.VISIBLE

        setHeaderText(getString(R.string.timing_rsvp_header))

        dismissMenus()
    }

    fun loadBookTables() {
        initFragmentChange(FragmentTables(), TABLES)
        setHeaderColor(R.color.black)
        hideNotificationAndRsvpBtn()
        findViewById<View>(R.id.left_btn).visibility = View.INVISIBLE
        setHeaderText(getString(R.string.menu_tables_name))
        dismissMenus()
    }

    /**
     * An empty guest cache gives true and loads the guest list (FilteredGuestsFragment); any
     * cached guest gives false and loads the summary.
     */
    fun loadMainFrag() {
        (!isGuestWithRsvpStatus() && GuestCache.getInstance().allObjects.isEmpty()).also {
            if (it) {
                loadGuestList()
            } else {
                loadSummary()
            }
        }
    }

    /**
     * MainRsvpFragment is used when at least one guest has an RSVP status, and FragmentMainNew
     * otherwise. Both share INVITED_LIST_TAG with the guest list, so the menu's invited-list row
     * and the openSummary push lead to whichever main screen fits the cache.
     */
    fun loadSummary() {
        reloadNotifications()
        if (isGuestWithRsvpStatus()) {
            initFragmentChange(MainRsvpFragment(), INVITED_LIST_TAG)
        } else {
            initFragmentChange(FragmentMainNew(), INVITED_LIST_TAG)
        }
        setHeaderColor(R.color.white)
        findViewById<View>(R.id.main_act_notification_btn).visibility = View.VISIBLE
        findViewById<View>(R.id.left_btn).visibility = View.INVISIBLE
        updateHeaderText()
        dismissMenus()
    }

    /**
     * The title follows the event type: the couple name for the event and hina types, the company
     * name for business, and notWeddingOrHinaTitle for any other type. With no event the default
     * string is used, and a null field leaves the title empty.
     */
    private fun updateHeaderText() {
        if (UserManager.currentUser?.event != null) {
            when (UserManager.currentUser?.event?.eventType) {
                Event.EVENT_TYPE_EVENT, Event.EVENT_TYPE_HINA -> setHeaderText(UserManager.currentUser?.event?.coupleName)
                Event.EVENT_TYPE_BUSINESS -> {
                    setHeaderText(UserManager.currentUser?.event?.companyName)
                }
                else -> {
                    setHeaderText(UserManager.currentUser?.event?.notWeddingOrHinaTitle)
                }
            }
        } else {
            setHeaderText(getString(R.string.default_main_header))
        }
        dismissMenus()
    }

    /**
     * Closes whichever drawer is open; toggling a closed drawer would open it, hence the
     * isMenuShowing checks.
     */
    private fun dismissMenus() {
        if (mainMenu?.isMenuShowing == true)
            mainMenu?.toggle()
        if (notificationMenu?.isMenuShowing == true)
            notificationMenu?.toggle()
    }

    fun loadGuestList() {
        reloadNotifications()
        initFragmentChange(FilteredGuestsFragment(), INVITED_LIST_TAG)
        setHeaderColor(R.color.white)
        findViewById<View>(R.id.main_act_notification_btn).visibility = View.VISIBLE
        findViewById<View>(R.id.left_btn).visibility = View.INVISIBLE
        updateHeaderText()
        dismissMenus()
    }

    /**
     * The safe call tolerates a layout that has no title_text.
     */
    fun setHeaderText(s: String?) {
        val titleText = findViewById<TextView>(R.id.title_text)
        titleText?.apply {
            text = s
        }
    }

    /**
     * Resolves the color resource once and applies it to the title, both header text buttons and
     * the menu icon tint.
     */
    private fun setHeaderColor(resColor: Int) {
        val color = ContextCompat.getColor(this, resColor)
        findViewById<TextView>(R.id.title_text).setTextColor(color)
        findViewById<TextView>(R.id.left_btn).setTextColor(color)
        findViewById<ImageView>(R.id.main_act_menu_btn).setColorFilter(color)
        findViewById<TextView>(R.id.right_btn).setTextColor(color)
    }

    /**
     * Menu button: calls hideKeyboard when an attached EditText has focus. If the arrive-timing
     * screen reports unsaved changes, a save dialog is shown and the menu stays closed; otherwise
     * the menu opens and the permissions check runs again.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.main_act_menu_btn -> {
                currentFocus?.run {
                    if (this is EditText) {
                        if (windowToken != null) {
                            hideKeyboard()
                        }
                    }
                }
                (supportFragmentManager.findFragmentByTag(ARRIVE_TIMING_TAG) as? RsvpPreviewFragment)?.let {
                    if (it.isDataChanged()) {
                        // The save callback looks the fragment up by tag again when the user
                        // confirms, and calls saveWavesData(false) on it.
                        DialogSaveDataBeforeExit(this, this, {
                            (supportFragmentManager.findFragmentByTag(ARRIVE_TIMING_TAG) as RsvpPreviewFragment).saveWavesData(false)
                        }).show()
                        return
                    }
                }
                mainMenu?.toggle(true)
                updatePermissionsCheck()
            }
            R.id.main_act_notification_btn -> {
                notificationMenu?.toggle(true)
            }
        }
    }

    private fun checkForGoldenApp() {
        if (isRSVPPackageInstalled()) openRSVP() else GoldenAppDialog(this).show()
    }

    /**
     * Launches the app when it is installed. Otherwise it opens the app's store page through a
     * market URI, and falls back to the web store URL when no activity handles market links.
     * Either way the drawers close.
     */
    private fun openEsay() {
        if (isEsayPackageInstalled()) {
            val launchIntent = packageManager.getLaunchIntentForPackage(ESAY_PACKAGE_NAME)
            launchIntent?.run {
                startActivity(launchIntent)
            }
        } else {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ESAY_PACKAGE_NAME)))
            } catch (anfe: android.content.ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + ESAY_PACKAGE_NAME)))
            }
        }
        dismissMenus()
    }

    private fun openRSVP() {
        val launchIntent = packageManager.getLaunchIntentForPackage(RSVP_PACKAGE_NAME)
        launchIntent?.run {
            startActivity(launchIntent)
        }
    }


    private fun initFragmentChange(frag: Fragment, fragTag: String) {
        setFragmentTransition(frag, fragTag)
    }

    /**
     * Uses replace without addToBackStack, so each call discards the current fragment and a back
     * press never restores it. commit is asynchronous, so the new fragment is attached only after
     * the transaction runs.
     */
    private fun setFragmentTransition(chosenFrag: Fragment, tag: String) {

        supportFragmentManager.beginTransaction().run {
            replace(R.id.main_act_container, chosenFrag, tag)
            commit()
        }

    }

    /**
     * Back first closes an open drawer, the main menu before the notifications. Otherwise the
     * container fragment decides. With no fragment, with an app BaseFragment whose onBackPressed
     * returns false, or with an MVP BaseFragment, the default back behavior runs. A BaseFragment
     * that returns true has handled the press, and nothing more happens.
     */
    override fun onBackPressed() {
        when {
            mainMenu?.isMenuShowing == true -> mainMenu?.toggle()
            notificationMenu?.isMenuShowing == true -> notificationMenu?.toggle()
            else -> {
                val mgr = supportFragmentManager ?: run {
                    super.onBackPressed()
                    return
                }
                val fragment = mgr.findFragmentById(R.id.main_act_container)
                if (fragment == null) {
                    Timber.d("MainScreen fragment was killed")
                    super.onBackPressed()
                } else if (fragment is BaseFragment && !fragment.onBackPressed()) {
                    Timber.d("MainScreen fragment exists")
                    super.onBackPressed()
                } else if (fragment is com.talrerio.rsvp.framewrok.mvp.view.BaseFragment<*, *>) {
                    Timber.d("MainScreen fragment exists")
                    super.onBackPressed()
                }
            }
        }
    }

    /**
     * Acts only when both linkable_id and client_action are present. The id is read as a Long and
     * passed on as a Long, or as null when its text does not parse. When is_from_gifts_list is
     * true the flag is also stored for the guest-list action. For example, client_action
     * "openCalls" with linkable_id 42 loads the calls list.
     */
    private fun handlePushNotifications(intent: Intent?) {
        intent ?: return
        val extras = intent.extras ?: return
        if (extras.containsKey("linkable_id") && extras.containsKey("client_action")) {
            var linkableId: Any = extras.getLong("linkable_id")
            val clientAction = extras.getString("client_action")
            if (!isNumeric(linkableId.toString())) {
                linkableId = "0"
            }
            if (extras.getBoolean("is_from_gifts_list")) {
                linkableId = extras.getLong("linkable_id").toString()
                isFromGoldenGifts = extras.getBoolean("is_from_gifts_list")
            }
            redirectByNotificatoin(clientAction, linkableId.toString().toLongOrNull())
        }
    }

    /**
     * Maps a push action string to a screen; a null or unrecognized action does nothing.
     */
    fun redirectByNotificatoin(clientAction: String?, id: Long?) {
        when (clientAction) {
            null -> return
            "openSummary" -> loadMainFrag()
            "openGuestList" -> {
                val i = Intent(this, AllGuestsListActivity::class.java)
                i.putExtra("is_from_gifts_list", isFromGoldenGifts)
                i.putExtra("linkable_id", id as Serializable?)
                startActivity(i)
            }
            "openParents" -> {
                val i = Intent(this, ActivityAddParents::class.java)
                startActivity(i)
            }
            "openCouplesApp" -> {
                // openApp returns false and starts nothing when the package has no launch intent.
                openApp(this, RSVP_PACKAGE_NAME)
            }
            "openInvitation" -> {
                // Opens the invitation only when the id matches a cached guest; a null or unknown
                // id does nothing.
                val g = GuestCache.getInstance().getObjectById(id)
                g?.run {
                    InviteDetailsActivity.startWithGuest(this@MainActivity, g)
                }
            }
            "openEmailPopup" -> DialogEmailAfterPush(this).show()
            "openCalls" -> loadCallsList()
            "scheduleWaves" -> loadArriveTiming()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The superclass hands the results of the fragments' own requests to those fragments. The
        // permissions row is refreshed after returning from app settings. Every result is then
        // forwarded to the current container fragment. If there is none, a toast is shown.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ACCESS_PERMISSIONS_SETTINGS) {
            updatePermissionsCheck()
        }

        val fragment = supportFragmentManager.findFragmentById(R.id.main_act_container)

        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data)
        } else {
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The superclass hands the answers to the fragments' own permission requests to them.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // When contacts access is granted, MyContactsActivity opens; a denial shows an error
        // toast. An empty result array, as when the request is interrupted, counts as a denial.
        if (requestCode == ACCESS_CONTACT) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(Intent(this, MyContactsActivity::class.java))
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.error_common_contacts_permission),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else if (requestCode == ACCESS_MAKE_CALLS) {
            // When call access is granted, the support number from resources is dialed; otherwise
            // ContactUsDialog is shown instead.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                OuterAppsUtil.callNumber(this, getString(R.string.rsvp_phone))
            } else {
                ContactUsDialog(this).show()
            }
        }
    }

    /**
     * Opens the system app-details page for this package, excluded from recents, and waits for a
     * result under ACCESS_PERMISSIONS_SETTINGS. A null activity does nothing.
     */
    private fun startInstalledAppDetailsActivity(context: Activity?) {
        if (context == null) {
            return
        }
        val intent = Intent()
        intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.data = Uri.parse("package:" + context.packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        context.startActivityForResult(intent, ACCESS_PERMISSIONS_SETTINGS)
    }

    private fun shareGuestList() {
        DialogSendGuestList(this).show()
    }

    /**
     * Registration lasts from onStart to onStop, so events posted while the activity is stopped
     * are not delivered to it.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, which the fragment swap requires.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoadSearchFragmentEvent(t: LoadSearchFragmentEvent) {
        loadSummary()
    }

    /**
     * No thread mode is set, so EventBus calls this on the posting thread, and the view work in
     * loadArriveTiming depends on the event being posted from the main thread.
     */
    @Subscribe
    fun onRsvpServiceChangeFragmentEvent(t: RsvpServiceChangeFragmentEvent) {
        loadArriveTiming()
    }


    /**
     * The tags identify the container fragment for lookups, and the request codes tie permission
     * and settings results back to this activity.
     */
    companion object {
        private val INVITED_LIST_TAG = "invited_list_tag"
        private val PROFILE_TAG = "profile_tag"
        private val ARRIVE_TIMING_TAG = "arrive_timing_tag"
        private val ABOUT_US_TAG = "about_us_tag"
        private val OUR_PRODUCTS_TAG = "our_products_tag"
        private val IS_FIRST_TIME_IN_MAIN = "is_first_time_in_main"
        private val CALLS_LIST_TAG = "calls_list_tag"
        private val TABLES = "tables"
        private val ACCESS_PERMISSIONS_SETTINGS = 19
        /**
         * Public intent-extra keys, read by the lazy flags at the top of the class.
         */
        const val IS_FIRST_ADDING_GUEST = "is_first_guest"
        const val IS_FROM_SWIPES = "is_from_swipes"
        private val ACCESS_MAKE_CALLS = 432
        const val ACCESS_CONTACT = 12
        private val ACCESS_WRITE_STORAGE = 111
        const val CHAT_SUPPORT_LINK = "https://wa.me/0000000000"
        private val MAIN_SCREEN_FRAG_TAG = "main_screen_frag"
        private const val RSVP_PACKAGE_NAME = "com.talrerio.couples"
        private const val ESAY_PACKAGE_NAME = "com.talrerio.esay"



        /**
         * Starts the package's launcher activity and reports whether a launch intent existed.
         */
        fun openApp(context: Context, packageName: String): Boolean {
            val i = context.packageManager.getLaunchIntentForPackage(packageName)
                    ?: return false
            i.addCategory(Intent.CATEGORY_LAUNCHER)
            context.startActivity(i)
            return true
        }

        /**
         * Accepts an optional minus sign, digits and an optional decimal part: "-12" and "3.5"
         * match, "1e3" and "abc" do not.
         */
        fun isNumeric(str: String): Boolean = str.matches("-?\\d+(\\.\\d+)?".toRegex())
    }


}
