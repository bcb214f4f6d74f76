/*
 * Shows the RSVP summary screen: a header picture for the current user's event, seven
 * MainRsvpButton tiles with guest counts, a chat button and pull-to-refresh. The counts come from
 * guests held in GuestCache and are summed in setCount on every onResume. Each tile opens a guest
 * list screen, for either all guests or one RSVP status. Tapping the header runs a permission
 * check, then the picker or the camera, then a 16:9 crop, and the cropped file is shown at once
 * and uploaded with ApiPostMe. A refresh fetches guests with ApiGetGuests and redraws through the
 * main looper, so the view work stays on the UI thread.
 */
package com.talrerio.rsvp.ui.fragments.rsvp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.caches.GuestCache
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.models.Event
import com.talrerio.rsvp.framewrok.models.Guest
import com.talrerio.rsvp.framewrok.serverapi.events.ApiPostMe
import com.talrerio.rsvp.framewrok.serverapi.guests.ApiGetGuests
import com.talrerio.rsvp.framewrok.services.MultiSourceMediaSetter
import com.talrerio.rsvp.framewrok.utils.OuterAppsUtil
import com.talrerio.rsvp.framewrok.utils.extensions.toast
import com.talrerio.rsvp.ui.activities.AllGuestsListActivity
import com.talrerio.rsvp.ui.activities.GuestsListByStatusActivity
import com.talrerio.rsvp.ui.adapters.rsvp.GuestFilterSelectAdapter
import com.talrerio.rsvp.ui.custom_views.MainRsvpButton
import com.talrerio.rsvp.ui.fragments.abs.BaseFragment
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

/**
 * The fragment is registered as its own refresh listener in loadUi, so swipe gestures land in
 * onRefresh.
 */
class MainRsvpFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        private const val READ_EXTERNAL = 144
        /**
         * Request code for the camera and storage permission request; onRequestPermissionsResult
         * reacts only to this code.
         */
        private const val ACCESS_CAMERA = 122

    }

    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null

    internal var adapter: GuestFilterSelectAdapter? = null
    private var topHeaderView: View? = null
    private var imageUrl : String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_rsvp_main, container, false)
        topHeaderView = rootView.findViewById(R.id.top_header_view)
        // Keeps the header and the refresh layout so the permission callback and onRefresh can
        // reach them later; the cast throws if that id is not a SwipeRefreshLayout.
        mSwipeRefreshLayout =  rootView.findViewById<View>(R.id.main_fragment_refresh_layout) as SwipeRefreshLayout
        return rootView
    }

    /**
     * loadUi runs first to wire the header, the refresh gesture and the chat button, then the
     * seven tile titles are set; the counts follow from onResume.
     */
    override fun onLoaded() {
        super.onLoaded()
        loadUi()
        setTitles()
    }

    private fun loadUi() {
        val mySwipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.main_fragment_refresh_layout)
        mySwipeRefreshLayout?.setOnRefreshListener(this)
        // Below API level 23, permissions are granted at install, so the picker opens at once.
        // From 23 on, camera, read storage and write storage must all be granted, or a rationale
        // dialog comes first.
        topHeaderView?.setOnClickListener {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                MultiSourceMediaSetter.initiatePhotoOnlySelectionSelection(this@MainRsvpFragment)
            } else {
                if (ContextCompat.checkSelfPermission(it.context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(
                        it.context,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(
                        it.context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    MultiSourceMediaSetter.initiatePhotoOnlySelectionSelection(this@MainRsvpFragment)
                } else {
                    // Both OK and cancelling the dialog lead to the same system request, so
                    // dismissing it does not skip the prompt; the answer arrives in
                    // onRequestPermissionsResult under ACCESS_CAMERA.
                    AlertDialog.Builder(requireActivity())
                        .setMessage(getString(R.string.rational_message_camera_perm))
                        .setPositiveButton(getString(R.string.OK)) { _, _ ->
                            requestPermissions(
                                arrayOf(
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ),
                                ACCESS_CAMERA
                            )
                        }
                        .setOnCancelListener {
                            requestPermissions(
                                arrayOf(
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ),
                                ACCESS_CAMERA
                            )
                        }.create().show()
                }
            }
        }
        // The header is redrawn every time loadUi runs, including after each refresh, so a changed
        // event type or photo shows up.
        updateHeaderView()
        view?.findViewById<View>(R.id.chatBtn)?.setOnClickListener {
            // Hands a fixed chat URL to OuterAppsUtil.openUrl together with the host activity.
            OuterAppsUtil.openUrl(activity, "https://wa.me/15550000000")
        }
    }

    /**
     * Does nothing when the fragment has no view. Event types other than EVENT and HINA get a new
     * caption: BUSINESS clears the placeholder image, and any other such type gets the generic
     * placeholder.
     */
    fun updateHeaderView() {
        view?.also { rootView ->
            if (UserManager.currentUser?.event?.eventType != null) {
                // Event types 2 and 3 keep the header as laid out
                if (UserManager.currentUser?.event?.eventType != Event.EVENT_TYPE_EVENT
                    &&
                    UserManager.currentUser?.event?.eventType != Event.EVENT_TYPE_HINA) {
                    if (UserManager.currentUser?.event?.eventType == Event.EVENT_TYPE_BUSINESS) {
                        rootView.findViewById<ImageView>(R.id.imagePlaceHolderImgv)?.setImageDrawable(null)
                        rootView.findViewById<TextView>(R.id.add_photo_tv)
                            ?.setText(getString(R.string.main_header_business_add_photo_btn))
                    } else {
                        rootView.findViewById<ImageView>(R.id.imagePlaceHolderImgv)
                            ?.setImageResource(R.drawable.new_events_main_placeholder_img)
                        rootView.findViewById<TextView>(R.id.add_photo_tv)
                            ?.setText(getString(R.string.main_header_not_wedding_add_photo_btn))
                    }
                }
            }
            // A non-empty photo is loaded with Glide, center cropped, into couple_image, and the
            // caption is hidden. An empty one clears the image and shows the caption, while a null
            // photo leaves both untouched.
            UserManager.currentUser?.event?.photo?.also {
                if (it.isEmpty()) {
                    rootView.findViewById<ImageView>(R.id.couple_image)?.setImageDrawable(null)
                    rootView.findViewById<View>(R.id.add_photo_tv)?.visibility = View.VISIBLE
                } else {
                    Glide.with(rootView.context)
                        .load(it)
                        .apply(RequestOptions.centerCropTransform())
                        .into(rootView.findViewById<ImageView>(R.id.couple_image))
                    rootView.findViewById<View>(R.id.add_photo_tv).visibility = View.GONE
                }
            }

        }
    }


    /**
     * Resets the first tile's background before the counts are written; setTitles applies the same
     * background on load.
     */
    private fun loadButtons() {
        requireView().findViewById<MainRsvpButton>(R.id.rsvpBtn1).setBackground(R.drawable.shape_rect_light_black_with_inner_dashed_rect)
    }

    private fun setTitles(){
        requireView().findViewById<MainRsvpButton>(R.id.rsvpBtn1).setBackground(R.drawable.shape_rect_light_black_with_inner_dashed_rect)
        requireView().findViewById<MainRsvpButton>(R.id.rsvpBtn1).setTitle(getString(R.string.main_rsvp_fragment_btn1_title))
        requireView().findViewById<MainRsvpButton>(R.id.rsvpBtn2).setTitle(getString(R.string.main_rsvp_fragment_btn2_title))
        requireView().findViewById<MainRsvpButton>(R.id.rsvpBtn3).setTitle(getString(R.string.main_rsvp_fragment_btn3_title))
        requireView().findViewById<MainRsvpButton>(R.id.rsvpBtn4).setTitle(getString(R.string.main_rsvp_fragment_btn4_title))
        requireView().findViewById<MainRsvpButton>(R.id.rsvpBtn5).setTitle(getString(R.string.main_rsvp_fragment_btn5_title))
        requireView().findViewById<MainRsvpButton>(R.id.rsvpBtn6).setTitle(getString(R.string.main_rsvp_fragment_btn6_title))
        requireView().findViewById<MainRsvpButton>(R.id.rsvpBtn7).setTitle(getString(R.string.main_rsvp_fragment_btn7_title))
    }

    /**
     * Guest list used for the counts. It is read from GuestCache only while null, so later calls
     * reuse the same collection until the failure path of onRefresh clears it.
     */
    private var mGuestsList: Collection<Guest>? = null
    /**
     * Coming adds approvedCount, while not coming and maybe add invitedCount; wrong number, no
     * answer and deleted add one per guest. Every guest, whatever its status, adds invitedCount to
     * the total. For example, a GOING guest with invitedCount 4 and approvedCount 3, a NOT_GOING
     * guest with 2 and a NONE guest with 1 give a total of 7, coming 3, not coming 2 and no answer
     * 1. A status that matches no branch only raises the total.
     */
    private fun setCount() {
        loadButtons()
        if (mGuestsList == null)
            mGuestsList = GuestCache.getInstance().getAllObjects()
        var totalInvited = 0
        var coming = 0
        var notComing = 0
        var maybe = 0
        var wrongNumber = 0
        var noAnswer = 0
        var deleted = 0
        mGuestsList?.let {
            for (guest in it) {
                when (guest.rsvpStatus) {
                    Guest.RSVP_STATUS_GOING -> coming += guest.approvedCount
                    Guest.RSVP_STATUS_NOT_GOING -> notComing += guest.invitedCount
                    Guest.RSVP_STATUS_NOT_DONT_KNOW -> maybe += guest.invitedCount
                    Guest.RSVP_STATUS_WRONG_PHONE -> wrongNumber += 1
                    Guest.RSVP_STATUS_NONE -> noAnswer += 1
                    Guest.RSVP_STATUS_DELETED -> deleted += 1
                }
                totalInvited += guest.invitedCount
            }
        }
        // The first tile opens the full list with guest comments shown. The other tiles open the
        // status list through getOnClick, each with the status it counts.
        requireView().findViewById<MainRsvpButton>(R.id.rsvpBtn1).also {
            it.setCount(totalInvited)
            it.setOnClickListener {
                val intent = Intent(activity, AllGuestsListActivity::class.java)
                intent.putExtra("show_guest_comments",true)
                startActivity(intent)
            }
        }
        requireView().findViewById<MainRsvpButton>(R.id.rsvpBtn2).also {
            it.setCount(coming)
            it.setOnClickListener(getOnClick(Guest.RSVP_STATUS_GOING))
        }
        requireView().findViewById<MainRsvpButton>(R.id.rsvpBtn3).also {
            it.setCount(notComing)
            it.setOnClickListener(getOnClick(Guest.RSVP_STATUS_NOT_GOING))
        }
        requireView().findViewById<MainRsvpButton>(R.id.rsvpBtn4).also {
            it.setCount(maybe)
            it.setOnClickListener(getOnClick(Guest.RSVP_STATUS_NOT_DONT_KNOW))
        }
        requireView().findViewById<MainRsvpButton>(R.id.rsvpBtn5).also {
            it.setCount(noAnswer)
            it.setOnClickListener(getOnClick(Guest.RSVP_STATUS_NONE))
        }
        requireView().findViewById<MainRsvpButton>(R.id.rsvpBtn6).also {
            it.setCount(wrongNumber)
            it.setOnClickListener(getOnClick(Guest.RSVP_STATUS_WRONG_PHONE))
        }
        requireView().findViewById<MainRsvpButton>(R.id.rsvpBtn7).also {
            it.setCount(deleted)
            it.setOnClickListener(getOnClick(Guest.RSVP_STATUS_DELETED))
        }
    }

    /**
     * Builds a listener that passes the status under GuestsListByStatusActivity.RSVP_STATUS, so
     * the opened screen filters on it.
     */
    private fun getOnClick(status: Int): View.OnClickListener {
        return View.OnClickListener {
            val intent = Intent(activity, GuestsListByStatusActivity::class.java)
            intent.putExtra(GuestsListByStatusActivity.RSVP_STATUS, status)
            startActivity(intent)
        }
    }

    /**
     * Rebuilds the counts and the tile click handlers every time the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        setCount()
        startWeddingCounter()
    }



    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            ACCESS_CAMERA -> {
                // When every permission is granted, a synthetic click on the header reruns its
                // handler, which now passes the check and opens the picker. An empty grantResults
                // also counts as all granted with all, so the click's own check then decides
                // again. Any other request code is ignored.
                if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    topHeaderView?.performClick()
                } else {
                    view?.toast(getString(R.string.error_common_camera_permission))
                }
            }
            else -> {
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Picker and camera results go through MultiSourceMediaSetter, and results that are not OK
        // are ignored here. Its first callback's value becomes a file URI that the cropper opens
        // with guidelines and a fixed 16:9 frame; the second callback hides the progress bar and
        // shows an error toast.
        if (requestCode == MultiSourceMediaSetter.ACTIVITY_SELECT_IMAGE || requestCode == MultiSourceMediaSetter.ACTIVITY_SELECT_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                // The progress bar shown here is hidden by the update callbacks, by a cancelled
                // crop or by a picture that fails to load.
                view?.findViewById<View>(R.id.location_progress_pb)?.visibility = View.VISIBLE
                MultiSourceMediaSetter.onActivityResultURL(
                    activity,
                    requestCode,
                    resultCode,
                    data,
                    {
                        // The cropper starts from the host activity and is skipped when the
                        // fragment is detached.
                        activity?.let { activity ->
                            CropImage.activity(Uri.parse("file://" + it))
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .setAspectRatio(16, 9)
                                .setFixAspectRatio(true)
                                .start(activity)
                        }
                    }, {
                        view?.findViewById<View>(R.id.location_progress_pb)?.visibility = View.GONE
                        view?.toast(getString(R.string.error_common_cant_load_image))
                    })
            }
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val file = "file://${result.uri.path!!}"
                view?.also {
                    // Queues the swap on the UI thread, and each step looks up view again since
                    // the fragment may have lost it by then. The picture is shown before the
                    // upload; updateThumbnail's callbacks only hide the progress bar, and the
                    // failure callback adds a toast with the error text.
                    it.findViewById<ImageView>(R.id.couple_image)?.post {
                        view?.findViewById<View>(R.id.location_progress_pb)?.visibility = View.VISIBLE
                        val bitmap = BitmapFactory.decodeFile(file.replace("file://", ""))
                        view?.findViewById<ImageView>(R.id.couple_image)
                            ?.setImageBitmap(bitmap)
                        view?.findViewById<View>(R.id.add_photo_tv)?.visibility = View.GONE
                        imageUrl = file
                        ApiPostMe(TalreRioApplication.context)
                            .updateThumbnail(imageUrl, {
                                // Posted to the main looper so the view work runs on the UI
                                // thread, whichever thread calls back.
                                Handler(Looper.getMainLooper()).post {
                                    view?.findViewById<View>(R.id.location_progress_pb)?.visibility = View.GONE
                                }
                            }, { error ->
                                Handler(Looper.getMainLooper()).post {
                                    view?.findViewById<View>(R.id.location_progress_pb)?.visibility = View.GONE
                                    view?.toast(error)
                                }
                            })
                    }
                }
            } else {
                // A cancelled or failed crop only hides the progress bar left over from the picker
                // step.
                view?.findViewById<View>(R.id.location_progress_pb)?.visibility = View.GONE
            }
        }
    }

    /**
     * Does nothing when detached from an activity. On success the header is redrawn and the counts
     * are rebuilt from mGuestsList. On failure mGuestsList is cleared so the next setCount reads
     * GuestCache again, and only the header is redrawn. Both paths stop the spinner only while the
     * view still exists.
     */
    override fun onRefresh() {
        activity?.also {
            mSwipeRefreshLayout?.isRefreshing = true
            ApiGetGuests(TalreRioApplication.context)
                .request({
                    Handler(Looper.getMainLooper()).post {
                        // A view left before the answer came is gone, and with it the counts.
                        if (view == null) return@post
                        loadUi()
                        setCount()
                        mSwipeRefreshLayout?.isRefreshing = false
                    }
                }, {
                    Handler(Looper.getMainLooper()).post {
                        mGuestsList = null
                        if (view == null) return@post
                        loadUi()
                        mSwipeRefreshLayout?.isRefreshing = false
                    }
                })
        }

    }
}
