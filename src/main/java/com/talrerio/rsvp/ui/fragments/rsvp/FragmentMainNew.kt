/*
 * Shows the event's guest list, taken from GuestCache and kept in mGuestsList, in a
 * FilteredGuestAdapter, with a collapsing header that holds the event photo and a coloured filter
 * bar. Filters chosen in FilterSelectActivity come back through onActivityResult and are applied
 * by filterByGiftId, which sets both the adapter filter and the header texts. Typing in the search
 * box filters the same adapter by string. A swipe refresh reloads guests from the server with
 * ApiGetGuests. Tapping the header runs a chain of pick, crop and thumbnail upload, and an edit
 * mode lets selected guests be deleted or given a new status through server calls. onCreateView
 * must build the adapter before any filter is applied, and EventBus events arrive only between
 * onStart and onStop.
 */
package com.talrerio.rsvp.ui.fragments.rsvp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.eventbus.EnableGuestsEditMode
import com.talrerio.rsvp.framewrok.caches.GuestCache
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.models.Event
import com.talrerio.rsvp.framewrok.models.Guest
import com.talrerio.rsvp.framewrok.serverapi.events.ApiPostMe
import com.talrerio.rsvp.framewrok.serverapi.guests.ApiChangeGuestsStatuses
import com.talrerio.rsvp.framewrok.serverapi.guests.ApiDeleteGuest
import com.talrerio.rsvp.framewrok.serverapi.guests.ApiGetGuests
import com.talrerio.rsvp.framewrok.services.MultiSourceMediaSetter
import com.talrerio.rsvp.framewrok.utils.OuterAppsUtil
import com.talrerio.rsvp.framewrok.utils.extensions.toast
import com.talrerio.rsvp.ui.activities.FilterSelectActivity
import com.talrerio.rsvp.ui.activities.InviteDetailsActivity
import com.talrerio.rsvp.ui.activities.MyContactsActivity
import com.talrerio.rsvp.ui.activities.abs.BaseActivity
import com.talrerio.rsvp.ui.adapters.decoration.SpacesItemDecoration
import com.talrerio.rsvp.ui.adapters.rsvp.FilteredGuestAdapter
import com.talrerio.rsvp.ui.dialogs.AddContactDialog
import com.talrerio.rsvp.ui.dialogs.DialogChangeGuestsStatus
import com.talrerio.rsvp.ui.dialogs.DialogContactsDisclousure
import com.talrerio.rsvp.ui.dialogs.ErrorDialog
import com.talrerio.rsvp.ui.dialogs.PcAccessDialog
import com.talrerio.rsvp.ui.dialogs.rsvp.DeleteGuestDialog
import com.talrerio.rsvp.ui.fragments.abs.BaseFragment
import com.google.android.material.appbar.AppBarLayout
import com.monkeytechy.commonutils.DpUtils
import com.monkeytechy.framework.interfaces.Action
import com.monkeytechy.framework.interfaces.TAction
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

/**
 * Serves as its own search TextWatcher, pull-to-refresh listener and click listener for the two
 * edit-mode action buttons.
 */
class FragmentMainNew : BaseFragment(), TextWatcher, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private var rootView: View? = null
    private var mAppBarLayout: AppBarLayout? = null
    /**
     * The add-guest button (btnAddMore); successFinishEditingGuest resets its image.
     */
    var floatButton: ImageView? = null
    /**
     * The list handed to each new adapter; loadUi and a successful refresh replace it, and a
     * failed refresh fills it from GuestCache only if it is still null.
     */
    private var mGuestsList: List<Guest>? = null
    private var adapter: FilteredGuestAdapter? = null
    private var imageUrl: String? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    private var mGuestsEditModeBtn: TextView? = null
    private var mDeleteGuestsBtn: TextView? = null
    private var mGuestsChangeStatusBtn: TextView? = null

    // EVENT HANDLER
    private val addManuallyAction: Action
        get() = Action { InviteDetailsActivity.startWithNewGuest((activity as BaseActivity?)!!) }

    /**
     * Built anew on each read; if READ_CONTACTS is missing, the disclosure dialog asks for it
     * under ACCESS_CONTACTS, and onRequestPermissionsResult opens MyContactsActivity once it is
     * granted.
     */
    private val addFromContactsAction: Action
        get() = Action {
            if (activity != null) {
                val context: Context = activity!!
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    DialogContactsDisclousure(context, { requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), ACCESS_CONTACTS) }).show()
                } else {
                    startActivity(Intent(context, MyContactsActivity::class.java))
                }
            }
        }

    // FRAGMENT LIFE CYCLE
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The order of the steps below matters: loadUi must create the adapter before
        // filterByGiftId(null) dereferences it, and initGuestsEditMode must set the action buttons
        // before setEditModeEnable can reach them.
        rootView = inflater.inflate(R.layout.fragment_main_new, container, false)
        mAppBarLayout = rootView!!.findViewById(R.id.top_header_view)
        mSwipeRefreshLayout = rootView!!.findViewById(R.id.main_new_fragment_refresh_layout)
        mSwipeRefreshLayout!!.setOnRefreshListener(this)
        // loadUi copies the cache again right after, so the list copied here is replaced before
        // any adapter uses it.
        mGuestsList = ArrayList(GuestCache.getInstance().getAllObjects())
        updateHeaderView()
        initRecycleView()
        loadUi()
        filterByGiftId(null)
        initEditText()
        initGuestsEditMode()
        return rootView
    }

    /**
     * Edit mode is a toggle on a single button, and the adapter's isEditMode flag records which
     * state it is in.
     */
    private fun initGuestsEditMode() {
        val root = rootView!!
        mGuestsEditModeBtn = root.findViewById(R.id.editGuestsBtn)
        mGuestsEditModeBtn!!.setOnClickListener {
            // With no adapter yet, the tap does nothing.
            adapter?.let { adapter ->
                if (!adapter.isEditMode) {
                    // Entering edit mode only shows the action bar; the delete and status buttons
                    // stay as setEditModeEnable last left them, and onEnableGuestsEditMode
                    // switches them on.
                    adapter.isEditMode = true
                    mGuestsEditModeBtn!!.setText(getString(R.string.cancel))
                    root.findViewById<View>(R.id.btnAddMore).visibility = View.GONE
                    root.findViewById<View>(R.id.editGuestsContainerLl).visibility = View.VISIBLE
                    adapter.notifyDataSetChanged()
                } else {
                    // Leaving edit mode undoes everything: check marks and filter are cleared, the
                    // header goes back to the unfiltered counts, and both action buttons are
                    // disabled.
                    adapter.isEditMode = false
                    mGuestsEditModeBtn!!.setText(getString(R.string.guest_list_editing_edit_btn))
                    adapter.clearGuestsCheckMarks()
                    adapter.setFilter(null)
                    adapter.notifyDataSetChanged()
                    filterByGiftId(null)
                    root.findViewById<View>(R.id.btnAddMore).visibility = View.VISIBLE
                    root.findViewById<View>(R.id.editGuestsContainerLl).visibility = View.GONE
                    setEditModeEnable(false)
                }
            }
        }

        mDeleteGuestsBtn = root.findViewById(R.id.editGuestsDeleteBtn)
        mGuestsChangeStatusBtn = root.findViewById(R.id.editGuestsChangeStatusesBtn)
    }

    override fun onResume() {
        super.onResume()
        Log.d("MainFragment", "onResume")
        // Called on every resume, so the counter is restarted each time the fragment comes back to
        // the front.
        startWeddingCounter()
    }

    override fun onLoaded() {
        super.onLoaded()
        Log.d("MainFragment", "onLoaded")
    }

    private fun initRecycleView() {
        Log.d("MainFragment", "initRV")

        val list = rootView!!.findViewById<RecyclerView>(R.id.mainFragmentNewHorizontalRv)
        // The layout manager is built from the application context, not the activity.
        val layoutManager = LinearLayoutManager(TalreRioApplication.context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        // Without an item animator, full reloads from notifyDataSetChanged draw at once instead of
        // animating.
        list.itemAnimator = null
        list.layoutManager = layoutManager
        // Puts 8 dp, converted to pixels for the device, between rows.
        list.addItemDecoration(SpacesItemDecoration(DpUtils.getPixelsFromDP(activity, 8)))
    }

    /**
     * Called again after each guest create, edit or delete, and after a bulk delete; each call
     * makes a new adapter from a fresh cache copy and re-adds the click listeners below.
     */
    private fun loadUi() {
        mGuestsList = ArrayList(GuestCache.getInstance().getAllObjects())
        floatButton = rootView!!.findViewById(R.id.btnAddMore)
        (rootView!!.findViewById<View>(R.id.header_text) as TextView).text = getString(R.string.fragment_main_new_title)
        val listView = rootView!!.findViewById<RecyclerView>(R.id.mainFragmentNewHorizontalRv)
        // A tap on a row opens InviteDetailsActivity for that guest; the cast assumes the host
        // activity is a BaseActivity.
        adapter = FilteredGuestAdapter(mGuestsList) { guest: Guest -> InviteDetailsActivity.startWithGuest((activity as BaseActivity?)!!, guest) }
        listView.setAdapter(adapter)
        if (floatButton != null) {
            floatButton!!.setOnClickListener {
                AddContactDialog(requireActivity(), addFromContactsAction, addManuallyAction).show()
            }
        }
        // The filter screen is launched from the activity with SELECT_FILTER, the request code
        // that onActivityResult checks for.
        rootView!!.findViewById<View>(R.id.list_header).setOnClickListener {
            val intent = Intent(activity, FilterSelectActivity::class.java)
            activity!!.startActivityForResult(intent, FilterSelectActivity.SELECT_FILTER)
            activity!!.overridePendingTransition(R.anim.slide_in_up, R.anim.hold)
        }
        // verticalOffset runs from 0 when expanded to -totalScrollRange when collapsed; with a
        // range of 300 and an offset of -150, both layers get alpha 0.5, and at -300 the counter
        // is hidden while the overlay is opaque.
        mAppBarLayout!!.addOnOffsetChangedListener { appBarLayout, verticalOffset ->
            rootView!!.findViewById<View>(R.id.counter_layout).alpha = 1 - -verticalOffset.toFloat() / mAppBarLayout!!.totalScrollRange
            rootView!!.findViewById<View>(R.id.image_alpha_layout).alpha = -verticalOffset.toFloat() / mAppBarLayout!!.totalScrollRange
        }
        mAppBarLayout!!.setOnClickListener {
            // Runtime permissions exist only from API 23 (M), so older devices go straight to
            // photo selection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    MultiSourceMediaSetter.initiatePhotoOnlySelectionSelection(this@FragmentMainNew)
                } else {
                    // Both OK and cancelling the rationale dialog lead to the same permission
                    // request under ACCESS_CAMERA.
                    AlertDialog.Builder(activity!!)
                        .setMessage(getString(R.string.rational_message_camera_perm))
                        .setPositiveButton(getString(R.string.OK)) { dialog: DialogInterface?, which: Int -> requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), ACCESS_CAMERA) }
                        .setOnCancelListener { requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), ACCESS_CAMERA) }.create().show()
                }
            } else {
                MultiSourceMediaSetter.initiatePhotoOnlySelectionSelection(this@FragmentMainNew)
            }
        }
        // Opens a fixed chat URL through OuterAppsUtil.
        rootView!!.findViewById<View>(R.id.chatBtn).setOnClickListener { view: View? -> OuterAppsUtil.openUrl(activity, "https://wa.me/15555550100") }
    }

    /**
     * Applies the filter to the adapter and rebuilds the header bar; a null filter means the whole
     * list.
     */
    private fun filterByGiftId(filter: GuestCache.Filter?) {
        adapter!!.setFilter(filter)
        val total: Int
        val categoryName: String
        val categoryColor: String
        val rsvpedCount: Int
        if (filter == null) {
            // Without a filter the bar shows the number of guest records in brackets and the
            // cache's total guest number below; with 40 records and a total of 95, that is "(40)"
            // over "95" plus the guests label.
            total = GuestCache.getInstance().totalGuestNumber
            categoryName = getString(R.string.no_filter_title)
            // toHexString gives the colour's ARGB digits, so 0xFF112233 becomes "#ff112233", which
            // Color.parseColor reads as #AARRGGBB.
            categoryColor = "#" + Integer.toHexString(resources.getColor(R.color.filter_no_filter_bg))
            rsvpedCount = GuestCache.getInstance().allObjects.size
        } else {
            var side = ""
            // A relation id of -2 marks a sum row for a side: the bar reads "invitees of" plus the
            // side name instead of a category.
            if (filter.guestRelation.id != null && filter.guestRelation.id == -2L) {
                total = filter.totalguestAmount
                when (filter.side) {
                    Guest.SIDE_BOTH -> side = getString(R.string.both)
                    // Side names come from the current user's event, so this branch needs a
                    // logged-in user with an event.
                    Guest.SIDE_USER_2 -> side = UserManager.currentUser!!.event.otherName
                    Guest.SIDE_USER_1 -> side = UserManager.currentUser!!.event.myName
                }
                categoryName = getString(R.string.invitees_of) + side
                categoryColor = "#" + Integer.toHexString(resources.getColor(R.color.filter_sum_bg))
                rsvpedCount = filter.invitesAmount

            } else {
                when (filter.side) {
                    Guest.SIDE_BOTH -> side = getString(R.string.both)
                    Guest.SIDE_USER_2 -> side = UserManager.currentUser!!.event.otherName
                    Guest.SIDE_USER_1 -> side = UserManager.currentUser!!.event.myName
                }
                // A relation id of -1 shows the "without category" label in place of the relation
                // name, for example "Both | <label>".
                categoryName = side + " | " + if (filter.guestRelation.id != null && filter.guestRelation.id == -1L) getString(R.string.filter_without_category) else filter.guestRelation.name
                categoryColor = filter.guestRelation.color
                rsvpedCount = filter.invitesAmount
                total = filter.totalguestAmount

            }
        }
        // A fully transparent category colour would hide the bar, so it is replaced by the sum
        // background colour.
        val color = if (categoryColor == "#00000000") "#" + Integer.toHexString(resources.getColor(R.color.filter_sum_bg)) else categoryColor
        (rootView!!.findViewById<View>(R.id.header_text1) as TextView).text = Html.fromHtml("<u>$categoryName</u> ($rsvpedCount)")
        (rootView!!.findViewById<View>(R.id.header_subtext) as TextView).text = total.toString() + getString(R.string.guests)
        // The header bar also takes the category colour as its background.
        rootView!!.findViewById<View>(R.id.list_header).setBackgroundColor(Color.parseColor(color))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The filter the user picked is held statically in FilterSelectActivity.currentFilter, not
        // in the intent.
        if (requestCode == FilterSelectActivity.SELECT_FILTER && resultCode == Activity.RESULT_OK) {
            filterByGiftId(FilterSelectActivity.currentFilter)
        }
        // After a delete, edit or create, the list is rebuilt from the cache and the current
        // filter's counts are refreshed before it is applied again.
        if (requestCode == InviteDetailsActivity.EDIT_GUEST && resultCode == InviteDetailsActivity.GUEST_DELETED) {
            loadUi()
            FilterSelectActivity.refreshCurrentFilter()
            filterByGiftId(FilterSelectActivity.currentFilter)
        } else if (requestCode == InviteDetailsActivity.EDIT_GUEST && resultCode == InviteDetailsActivity.GUEST_EDITED) {
            loadUi()
            FilterSelectActivity.refreshCurrentFilter()
            filterByGiftId(FilterSelectActivity.currentFilter)
        } else if (requestCode == InviteDetailsActivity.CREATE_GUEST && resultCode == InviteDetailsActivity.GUEST_CREATED) {
            loadUi()
            FilterSelectActivity.refreshCurrentFilter()
            filterByGiftId(FilterSelectActivity.currentFilter)
            // After a guest is created, PcAccessDialog is shown to users whose event has no email.
            if (UserManager.currentUser != null) {
                val event = UserManager.currentUser!!.event

                if (event != null) {
                    val userEmail = event.email

                    if (userEmail.isNullOrEmpty()) {
                        PcAccessDialog(activity, true).show()
                    }
                }
            }
        }

        // First step of the photo chain: the picked or captured image goes to the cropper with a
        // fixed 16:9 ratio, and the loading layer stays up until the crop result arrives.
        if ((requestCode == MultiSourceMediaSetter.ACTIVITY_SELECT_IMAGE || requestCode == MultiSourceMediaSetter.ACTIVITY_SELECT_CAMERA) && resultCode == Activity.RESULT_OK && view != null) {
            getView()!!.findViewById<View>(R.id.loadingLayout).visibility = View.VISIBLE
            MultiSourceMediaSetter.onActivityResultURL(activity, requestCode, resultCode, data, { path: String? -> CropImage.activity(Uri.parse("file://$path")).setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(16, 9).setFixAspectRatio(true).start(activity!!) }) {
                // Failure hides the loading layer and shows a toast; the safe calls let this run
                // after the view is gone.
                view?.findViewById<View>(R.id.loadingLayout)?.visibility = View.GONE
                view?.toast(R.string.error_common_cant_load_image)
            }
        }
        // Second step: CropImage returns here under its own request code.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val activityResult = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK && view != null) {
                val uri = "file://" + activityResult.uri.path!!
                // Posting to the image view defers the header update until the current result
                // handling has returned.
                view!!.findViewById<View>(R.id.couple_image).post { onActivityResultImage(uri)}
            } else {
                // A cancelled or failed crop only takes down the loading layer.
                if (view != null) { view!!.findViewById<View>(R.id.loadingLayout).visibility = View.GONE }
            }
        }
    }

    /**
     * Third step: shows the cropped image in the header, then uploads it as the event thumbnail.
     */
    private fun onActivityResultImage(uri: String) {
        view!!.findViewById<View>(R.id.loadingLayout).visibility = View.GONE
        var bitmap: Bitmap? = null
        // decodeFile needs a plain path, so the URI prefix is removed first.
        bitmap = BitmapFactory.decodeFile(uri.replace("file://", ""))
        (view!!.findViewById<View>(R.id.couple_image) as ImageView).setImageBitmap(bitmap)
        view!!.findViewById<View>(R.id.add_photo_tv).visibility = View.GONE
        this.imageUrl = uri
        // The loading layer has already been hidden above; each callback only hides it again on
        // the main looper, since the callbacks need not run on the UI thread.
        ApiPostMe(TalreRioApplication.context)
            .updateThumbnail(imageUrl, {
            Handler(Looper.getMainLooper()).post {
                view?.findViewById<View>(R.id.loadingLayout)?.visibility = View.GONE
            }
        },  {
            Handler(Looper.getMainLooper()).post {
                view?.findViewById<View>(R.id.loadingLayout)?.visibility = View.GONE
            }
        })
    }

    private fun initEditText() {
        val editText = rootView!!.findViewById<EditText>(R.id.editTextSearch)
        editText.addTextChangedListener(this)
        // Clearing the text fires afterTextChanged with an empty string, which the adapter
        // receives as its search term.
        rootView!!.findViewById<View>(R.id.search_cancel).setOnClickListener { editText.setText("") }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    /**
     * Filtering runs once per edit, after the text has changed.
     */
    override fun afterTextChanged(editable: Editable) {
        if (adapter != null) {
            adapter!!.filterByString(editable.toString())
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    // ON EVENT CALL
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Any denied permission fails the whole request; an empty result array leaves success
        // true.
        var success = true
        for (grantResult in grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                success = false
            }
        }
        if (requestCode == ACCESS_CAMERA) {
            if (success) {
                // Clicking the header again runs its listener, which now finds the permissions
                // granted and starts photo selection.
                mAppBarLayout!!.performClick()
            } else {
                view?.toast(getString(R.string.error_common_camera_permission))
            }
        } else if (requestCode == ACCESS_CONTACTS) {
            if (success) {
                if (activity != null) {
                    startActivity(Intent(activity, MyContactsActivity::class.java))
                }
            } else {
                view?.toast(getString(R.string.rational_message_contacts_perm))
            }
        }
    }

    /**
     * A Handler made here is tied to the main thread, because the refresh callback runs there, so
     * the posts below run on the UI thread.
     */
    override fun onRefresh() {
        if (activity != null) {
            val handler = Handler()
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout!!.isRefreshing = true
            }

            // load from server
            ApiGetGuests(TalreRioApplication.context).request(
            { guestsList ->

                //keep data
                mGuestsList = ArrayList<Guest>(guestsList)

                handler.post(Runnable {
                    refreshAdapterAfterFetch()

                })

            },

            {
                errorMsg: String? ->
                //keep cache
                if (mGuestsList == null) {
                    // On failure the last list is kept, and the cache is read only when there is
                    // no list yet.
                    mGuestsList = ArrayList<Guest>(GuestCache.getInstance().getAllObjects())
                }

                handler.post(Runnable {
                    refreshAdapterAfterFetchOrCache()
                })

                //update UI (its Handler needs the main thread, and this callback runs off it)
                handler.post { startWeddingCounter() }
            })
        }
    }


    /**
     * Unlike refreshAdapterAfterFetchOrCache, this shows the fetched list in a new adapter (the
     * old one holds a copy of the previous list) and restarts the wedding counter.
     */
    private fun refreshAdapterAfterFetch() {
        // A list left before the answer came has no view to show it in.
        if (view == null) return
        // The else branch puts a fresh adapter into the RecyclerView, refreshes the current
        // filter's counts and reapplies it to the header, and both branches stop the refresh
        // spinner.
        if (adapter == null) {
            adapter = FilteredGuestAdapter(mGuestsList) { guest: Guest -> InviteDetailsActivity.startWithGuest((activity as BaseActivity?)!!, guest) }
            mSwipeRefreshLayout!!.setRefreshing(false)
        } else {
            adapter = FilteredGuestAdapter(mGuestsList) { guest: Guest -> InviteDetailsActivity.startWithGuest((activity as BaseActivity?)!!, guest) }
            rootView!!.findViewById<RecyclerView>(R.id.mainFragmentNewHorizontalRv).adapter = adapter
            FilterSelectActivity.refreshCurrentFilter()
            filterByGiftId(FilterSelectActivity.currentFilter)
            mSwipeRefreshLayout!!.setRefreshing(false)
        }
        startWeddingCounter()
    }

    /**
     * Used after a failed fetch: it redraws the existing adapter with what it already holds and
     * stops the spinner.
     */
    private fun refreshAdapterAfterFetchOrCache() {
        if (adapter == null) {
            adapter = FilteredGuestAdapter(mGuestsList) { guest: Guest -> InviteDetailsActivity.startWithGuest((activity as BaseActivity?)!!, guest) }
            mSwipeRefreshLayout!!.setRefreshing(false)
        } else {
            adapter!!.notifyDataSetChanged()
            mSwipeRefreshLayout!!.setRefreshing(false)
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered only while started, so EnableGuestsEditMode events sent while the fragment is
        // stopped do not reach it.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread because setEditModeEnable touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEnableGuestsEditMode(event: EnableGuestsEditMode) {
        setEditModeEnable(event.isEditMode)
    }

    /**
     * Clears the check marks but leaves edit mode on, and the caller gets the base class's answer.
     */
    override fun onBackPressed(): Boolean {
        if (adapter != null) {
            if (adapter!!.isEditMode) {
                adapter!!.clearGuestsCheckMarks()
            }
        }
        return super.onBackPressed()
    }


    /**
     * Does nothing until the view exists and the current user has an event.
     */
    fun updateHeaderView(){
        if (rootView != null && UserManager.currentUser != null && UserManager.currentUser!!.event != null) {
            when(UserManager.currentUser!!.event.eventType) {
                // Event and hina types keep the placeholder and label from the layout.
                Event.EVENT_TYPE_EVENT, Event.EVENT_TYPE_HINA -> {}
                Event.EVENT_TYPE_BUSINESS -> {
                    (rootView!!.findViewById<View>(R.id.imagePlaceHolderImgv) as ImageView).setImageDrawable(null)
                    (rootView!!.findViewById<View>(R.id.add_photo_tv) as TextView).text = getString(R.string.main_header_business_add_photo_btn)
                }
                else -> {
                    (rootView!!.findViewById<View>(R.id.imagePlaceHolderImgv) as ImageView).setImageResource(R.drawable.new_events_main_placeholder_img)
                    (rootView!!.findViewById<View>(R.id.add_photo_tv) as TextView).text = getString(R.string.main_header_not_wedding_add_photo_btn)
                }
            }
            // A saved photo URL is loaded into the header with Glide and the add-photo label is
            // hidden; with no photo, the image is cleared and the label shown.
            if (UserManager.currentUser!!.event.photo != null && !UserManager.currentUser!!.event.photo.isEmpty()) {
                Glide.with(rootView!!.context).load(UserManager.currentUser!!.event.photo).into(rootView!!.findViewById<ImageView>(R.id.couple_image))
                rootView!!.findViewById<View>(R.id.add_photo_tv).visibility = View.GONE
            } else {
                rootView?.findViewById<ImageView>(R.id.couple_image)?.setImageDrawable(null)
                rootView?.findViewById<View>(R.id.add_photo_tv)?.visibility = View.VISIBLE
            }
        }
    }


    /**
     * The dialog returns the chosen status as an Int, and that status is sent with the adapter's
     * selected guests.
     */
    private fun changeGuestsStatuses() {
        if (this.view != null) {
            val changeStatusListener = TAction<Int?> {
                Timber.d("Change statuses to:   " + it!!)
                val handler = Handler()
                rootView!!.findViewById<View>(R.id.loadingLayout).visibility = View.VISIBLE
                // The Handler was made on the main thread inside the dialog callback, so the
                // replies below are posted to the UI thread.
                ApiChangeGuestsStatuses(TalreRioApplication.context).request(it, adapter!!.listForRemoveGuests,
                {
                    // A list left before the answer came has no view to update.
                    guestsList -> handler.post { if (view != null) successFinishEditingGuest() }
                },
                {
                    // On error the loading layer comes down and a toast appears, but edit mode
                    // stays on so the user can retry.
                    errorMesage -> handler.post {
                        if (view == null) return@post
                        rootView!!.findViewById<View>(R.id.loadingLayout).visibility = View.GONE
                        Toast.makeText(this.getView()!!.context, getString(R.string.error_common_server_error), Toast.LENGTH_SHORT).show()
                    }
                })
            }
            DialogChangeGuestsStatus(this.view!!.context, changeStatusListener).show()
        }
    }


    /**
     * Sends a copy of the selected guests, or an empty list when there is no adapter.
     */
    private fun deleteGuestsFromServer() {
        val handler = Handler()
        rootView!!.findViewById<View>(R.id.loadingLayout).visibility = View.VISIBLE
        ApiDeleteGuest(TalreRioApplication.context).request(
            adapter?.listForRemoveGuests?.toList()?:emptyList(),
            { notDeletedGuests ->
                handler.post {
                    // A list left before the answer came has no view to update.
                    if (view == null) return@post
                    // On success the list is rebuilt from the cache and the filter counts
                    // refreshed before edit mode is closed; the server's text about guests it did
                    // not delete goes to successFinishEditingGuest.
                    loadUi()
                    FilterSelectActivity.refreshCurrentFilter()
                    filterByGiftId(FilterSelectActivity.currentFilter)
                    successFinishEditingGuest(notDeletedGuests)
                }
            },
            {
                handler.post {
                    if (view == null) return@post
                    rootView!!.findViewById<View>(R.id.loadingLayout).visibility = View.GONE
                    view?.toast(getString(R.string.error_common_server_error))
                }
            }
        )
    }


    /**
     * Disabled buttons are dimmed to half opacity and lose both clickability and their listener,
     * so onClick can only fire while editing is enabled.
     */
    private fun setEditModeEnable(isEnable: Boolean) {
        if (isEnable) {
            mDeleteGuestsBtn!!.alpha = 1f
            mDeleteGuestsBtn!!.isClickable = true
            mDeleteGuestsBtn!!.setOnClickListener(this)
            mGuestsChangeStatusBtn!!.alpha = 1f
            mGuestsChangeStatusBtn!!.isClickable = true
            mGuestsChangeStatusBtn!!.setOnClickListener(this)
        } else {
            mDeleteGuestsBtn!!.alpha = 0.5f
            mDeleteGuestsBtn!!.isClickable = false
            mDeleteGuestsBtn!!.setOnClickListener(null)
            mGuestsChangeStatusBtn!!.alpha = 0.5f
            mGuestsChangeStatusBtn!!.isClickable = false
            mGuestsChangeStatusBtn!!.setOnClickListener(null)
        }
    }

    /**
     * Leaves edit mode the same way the edit toggle does, and also resets the add button's image.
     */
    private fun successFinishEditingGuest(notDeletedGuests: String? = null) {
        rootView!!.findViewById<View>(R.id.loadingLayout).visibility = View.GONE
        if(floatButton != null)
            floatButton!!.setImageDrawable(ContextCompat.getDrawable(this.rootView!!.context, R.drawable.btn_add))
        adapter!!.isEditMode = false
        adapter!!.clearGuestsCheckMarks()
        adapter!!.setFilter(null)
        adapter!!.notifyDataSetChanged()
        filterByGiftId(null)
        mGuestsEditModeBtn!!.setText(getString(R.string.guest_list_editing_edit_btn))
        rootView!!.findViewById<View>(R.id.btnAddMore).visibility = View.VISIBLE
        rootView!!.findViewById<View>(R.id.editGuestsContainerLl).visibility = View.GONE
        setEditModeEnable(false)
        // A non-empty text about guests that were not deleted is shown in an error dialog titled
        // for guest deletion.
        if (!notDeletedGuests.isNullOrEmpty()) {
            ErrorDialog(requireActivity(), getString(R.string.dialog_delete_guest_title), notDeletedGuests?:"").show()
        }

    }

    /**
     * Reached only through the two buttons that setEditModeEnable wires to this fragment.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.editGuestsChangeStatusesBtn -> changeGuestsStatuses()
            // Deletion waits for confirmation in DeleteGuestDialog before anything is sent to the
            // server.
            R.id.editGuestsDeleteBtn -> if (getView() != null) {
                val deleteGuestListener = Action { deleteGuestsFromServer() }
                DeleteGuestDialog(getView()!!.context, deleteGuestListener).show()
            }
        }
    }

    companion object {
        /**
         * Request codes matched in onRequestPermissionsResult: 122 for the camera and storage set,
         * 1234 for contacts.
         */
        private const val ACCESS_CAMERA = 122
        internal const val ACCESS_CONTACTS = 1234
    }
}
