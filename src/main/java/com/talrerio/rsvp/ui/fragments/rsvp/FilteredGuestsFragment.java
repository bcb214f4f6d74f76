/*
 * Shows the event's guest list under a resizable photo header, or an empty-state layout when the
 * guest cache holds nothing. loadUi builds the adapter from a new list of GuestCache's objects.
 * filterByGiftId then narrows it by the filter chosen in FilterSelectActivity, rewrites the list
 * header's title, counts and color, and reopens the header to full height. Tapping the header
 * checks permissions, lets the user pick a photo, crops it to 16:9 and uploads it with ApiPostMe.
 * The results of these steps and of guest edits all come back through onActivityResult and
 * onRequestPermissionsResult.
 */
package com.talrerio.rsvp.ui.fragments.rsvp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talrerio.rsvp.TalreRioApplication;
import com.talrerio.rsvp.R;
import com.talrerio.rsvp.eventbus.LoadSearchFragmentEvent;
import com.talrerio.rsvp.framewrok.caches.GuestCache;
import com.talrerio.rsvp.framewrok.managers.UserManager;
import com.talrerio.rsvp.framewrok.models.Event;
import com.talrerio.rsvp.framewrok.models.Guest;
import com.talrerio.rsvp.framewrok.serverapi.events.ApiPostMe;
import com.talrerio.rsvp.framewrok.services.MultiSourceMediaSetter;
import com.talrerio.rsvp.framewrok.utils.OuterAppsUtil;
import com.talrerio.rsvp.ui.activities.FilterSelectActivity;
import com.talrerio.rsvp.ui.activities.InviteDetailsActivity;
import com.talrerio.rsvp.ui.activities.MyContactsActivity;
import com.talrerio.rsvp.ui.adapters.rsvp.FilteredGuestAdapter;
import com.talrerio.rsvp.ui.dialogs.AddContactDialog;
import com.talrerio.rsvp.ui.dialogs.DialogContactsDisclousure;
import com.talrerio.rsvp.ui.fragments.abs.BaseFragment;
import com.monkeytechy.commonutils.DpUtils;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.greenrobot.eventbus.EventBus;

public class FilteredGuestsFragment extends BaseFragment {
    /**
     * Starts true and loadEmpty sets it to true; onResume uses it to choose between checking the
     * cache again and only refreshing the adapter.
     */
    private boolean isEmpty = true;
    /**
     * Request code for the camera and storage permission request started from the header click;
     * onRequestPermissionsResult switches on it.
     */
    private static final int ACCESS_CAMERA = 122;

    /**
     * Replaced by each loadUi call; filterByGiftId dereferences it, so loadUi must have run before
     * a filter result arrives.
     */
    FilteredGuestAdapter adapter;

    /**
     * File URI of the last cropped header photo, the one passed to updateThumbnail.
     */
    private String imageUrl;
    private View topHeaderView;
    /**
     * Header height state stored negated: -315 dp, converted through DpUtils, stands for a fully
     * open 315 dp header, and updateHeader negates it back.
     */
    private int mTotalScrolled;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(com.talrerio.rsvp.R.layout.fragment_filtered_guests, container, false);
        // Kept as a field because updateHeader resizes it and onRequestPermissionsResult clicks it
        // again.
        topHeaderView = result.findViewById(R.id.top_image_layout);
        ((ImageView) result.findViewById(R.id.editIconImgv)).setColorFilter(TalreRioApplication.context.getResources().getColor(R.color.white));
        return result;
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        // The header image and text are refreshed from the current user's event before the click
        // listener is attached.
        updateHeaderView();
        topHeaderView.setOnClickListener(view -> {
            // Runtime permissions exist only from Android M onward; on older versions the picker
            // starts straight away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Camera, read-storage and write-storage must all be granted; if any one is
                // missing, the rationale dialog leads to a request for all three.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    MultiSourceMediaSetter.initiatePhotoOnlySelectionSelection(this);
                } else {
                    // Pressing OK and cancelling the rationale dialog both lead to the same
                    // request, whose answer comes back to onRequestPermissionsResult under
                    // ACCESS_CAMERA.
                    if (getActivity() != null)
                        new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.rational_message_camera_perm)).
                                setPositiveButton(getString(R.string.OK), (dialog, which) ->
                                        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, ACCESS_CAMERA))
                                .setOnCancelListener(dialog -> requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, ACCESS_CAMERA))
                                .create()
                                .show();
                }
            } else {
                MultiSourceMediaSetter.initiatePhotoOnlySelectionSelection(this);
            }
        });
        if (getView() != null) {
            // The chat button opens a fixed external chat link through OuterAppsUtil.
            getView().findViewById(R.id.chatBtn).setOnClickListener(view -> {
                OuterAppsUtil.openUrl(getActivity(), "https://wa.me/15555550100");
            });
        }
    }

    /**
     * Empty-state layout: the header container fills the parent, the photo area gets a fixed 205
     * dp height with zero weight, the add-more button is hidden, and the create-list button offers
     * adding from contacts or adding manually.
     */
    private void loadEmpty() {
        isEmpty = true;
        if (getView() != null) {
            getView().findViewById(R.id.empty_list_view).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.list_header).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btnAddMore).setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getView().findViewById(R.id.top_header_view).setLayoutParams(params);
            LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DpUtils.getPixelsFromDP(getView().getContext(), 205));
            imageParam.weight = 0F;
            getView().findViewById(R.id.top_image_layout).setLayoutParams(imageParam);
            getView().findViewById(R.id.create_invited_list_btn).setOnClickListener(view -> new AddContactDialog(getActivity(), getAddFromContactsAction(), getAddManuallyAction()).show());
        }
    }

    private void loadUi() {
        if (getView() != null) {
            // Resets the header state to fully open; the 315 dp here matches the height given to
            // top_header_view just below.
            mTotalScrolled = DpUtils.getPixelsFromDP(getView().getContext(), -315);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DpUtils.getPixelsFromDP(getView().getContext(), 315));
            getView().findViewById(R.id.top_header_view).setLayoutParams(params);
            // A height of 0 with weight 1 lets the photo area take whatever room the 315 dp
            // container leaves, unlike the fixed 205 dp used in the empty state.
            LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DpUtils.getPixelsFromDP(getView().getContext(), 0));
            imageParam.weight = 1F;
            getView().findViewById(R.id.top_image_layout).setLayoutParams(imageParam);
            getView().findViewById(R.id.empty_list_view).setVisibility(View.GONE);
            getView().findViewById(R.id.list_header).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btnAddMore).setAlpha(1.0f);
            getView().findViewById(R.id.btnAddMore).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btnAddMore).setOnClickListener(view -> {
                // Either branch opens the same AddContactDialog with the contacts action and the
                // manual action.
                if (UserManager.INSTANCE.getCurrentUser() != null && UserManager.INSTANCE.getCurrentUser().getEvent() != null && UserManager.INSTANCE.getCurrentUser().getEvent().getRsvpService() != null) {
                    new AddContactDialog(getView().getContext(), getAddFromContactsAction(), getAddManuallyAction()).show();
                } else {
                    new AddContactDialog(getView().getContext(), getAddFromContactsAction(), getAddManuallyAction()).show();
                }
            });
            // The adapter gets a new list holding the cache's current objects, so guests added to
            // or removed from the cache later are not in that list until loadUi builds it again;
            // tapping a guest opens InviteDetailsActivity for that guest.
            List<Guest> dataList = new ArrayList<>(GuestCache.getInstance().getAllObjects());
            ((RecyclerView) getView().findViewById(R.id.list_of_guests)).setAdapter(adapter = new FilteredGuestAdapter(dataList, guest -> InviteDetailsActivity.Companion.startWithGuest(FilteredGuestsFragment.this, guest)));
            getView().findViewById(R.id.list_header).setOnClickListener(view -> {
                // The filter screen reports back to onActivityResult under SELECT_FILTER, and the
                // slide-in-up transition is applied to this launch.
                startActivityForResult(new Intent(getActivity(), FilterSelectActivity.class), FilterSelectActivity.SELECT_FILTER);
                getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.hold);
            });

        }
    }

    /**
     * Opens the guest-details screen for a new guest; a CREATE_GUEST request answered with
     * GUEST_CREATED makes onActivityResult rebuild the list.
     */
    private Action getAddManuallyAction() {
        return () -> InviteDetailsActivity.Companion.startWithNewGuest(FilteredGuestsFragment.this);
    }

    /**
     * Goes straight to MyContactsActivity when contacts permission is already granted or no
     * activity is attached; otherwise a disclosure dialog comes first, and its confirm callback
     * requests READ_CONTACTS under ACCESS_CONTACT.
     */
    private Action getAddFromContactsAction() {
        return () -> {
            if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                DialogContactsDisclousure contactsDialog = new DialogContactsDisclousure(getActivity(), new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, ACCESS_CONTACT);
                        return Unit.INSTANCE;
                    }
                }, null);
                contactsDialog.show();
            } else {
                startActivity(new Intent(getActivity(), MyContactsActivity.class));
            }
        };
    }

    /**
     * Applies a filter from FilterSelectActivity to the adapter, reopens the header fully, and
     * rebuilds the list header: an underlined title with the invite count, a total-guests label,
     * and a background color.
     */
    private void filterByGiftId(GuestCache.Filter filter) {
        adapter.setFilter(filter);
        mTotalScrolled = DpUtils.getPixelsFromDP(TalreRioApplication.context, -315);
        updateHeader(mTotalScrolled);
        String filterTitle = "";
        String fitlerTitleColor = "";
        int peopleCount = 0;
        int allNumber = 0;
        // There are three cases: no filter gives a fixed all-invitations title with the cache's
        // totals; relation id -2 gives a per-side summary titled with the side's name; any other
        // relation joins the side name and the relation name, and id -1 gets a fixed no-category
        // label instead of a name.
        if (filter == null) {
            allNumber = GuestCache.getInstance().getTotalGuestNumber();
            filterTitle = "כל ההזמנות";
            // Integer.toHexString of the ARGB color int yields a string such as ff336699, so the
            // result becomes #ff336699, which Color.parseColor reads as ARGB.
            fitlerTitleColor = "#" + Integer.toHexString(TalreRioApplication.context.getResources().getColor(R.color.filter_no_filter_bg));
            peopleCount = GuestCache.getInstance().getAllObjects().size();
        } else if (filter.guestRelation.getId().equals(-2L)) {
            allNumber = filter.totalguestAmount;
            filterTitle = "המוזמנים של ";
            // A side outside the three constants leaves only the prefix; the names come from the
            // current user's event, which must be non-null here.
            switch (filter.side) {
                case Guest.SIDE_USER_1:
                    filterTitle += UserManager.INSTANCE.getCurrentUser().getEvent().getMyName();
                    break;
                case Guest.SIDE_USER_2:
                    filterTitle += UserManager.INSTANCE.getCurrentUser().getEvent().getOtherName();
                    break;
                case Guest.SIDE_BOTH:
                    filterTitle += "שנינו";
                    break;
            }
            fitlerTitleColor = "#" + Integer.toHexString(TalreRioApplication.context.getResources().getColor(R.color.filter_sum_bg));
            peopleCount = filter.invitesAmount;
        } else {
            // Here the title starts empty, so SIDE_BOTH with a relation named Family gives the
            // fixed both-of-us text followed by " | Family".
            switch (filter.side) {
                case Guest.SIDE_USER_1:
                    filterTitle += UserManager.INSTANCE.getCurrentUser().getEvent().getMyName();
                    break;
                case Guest.SIDE_USER_2:
                    filterTitle += UserManager.INSTANCE.getCurrentUser().getEvent().getOtherName();
                    break;
                case Guest.SIDE_BOTH:
                    filterTitle += "שנינו";
                    break;
            }
            filterTitle += " | " + (filter.guestRelation.getId() == -1 ? "ללא קטגוריה" : filter.guestRelation.getName());
            // The relation's own color string is used as it is and must be in a form
            // Color.parseColor accepts.
            fitlerTitleColor = filter.guestRelation.getColor();
            peopleCount = filter.invitesAmount;
            allNumber = filter.totalguestAmount;
        }
        // Only the exact string #00000000 is replaced with the summary background; other spellings
        // of a transparent color are not matched.
        if (fitlerTitleColor.equals("#00000000")) {
            fitlerTitleColor = "#" + Integer.toHexString(TalreRioApplication.context.getResources().getColor(R.color.filter_sum_bg));
        }
        if (getView() != null) {
            // The title is HTML so the filter name is underlined, for example <u>title</u> (12)
            // for 12 invites.
            String titleHtml = "<u>" + filterTitle + "</u> (" + peopleCount + ")";
            ((TextView) getView().findViewById(R.id.main_info_tv)).setText(Html.fromHtml(titleHtml));
            ((TextView) getView().findViewById(R.id.counter_all_label)).setText(allNumber + " אורחים");
            getView().findViewById(R.id.list_header).setBackgroundColor(Color.parseColor(fitlerTitleColor));
        }
    }

    /**
     * Turns the negated state into a header height with a floor of 160 dp and fades between the
     * counter and the image. With -315 dp passed in, -value is 315 dp, which is above the floor,
     * so the height is 315 dp. If the conversion scales linearly, the counter alpha is then
     * (315-160)/155 = 1 and the image layer is 0; at the 160 floor they are 0 and 1. The parameter
     * shadows the field, so the field keeps its value.
     */
    private void updateHeader(int mTotalScrolled) {
        mTotalScrolled = Math.max(-mTotalScrolled, DpUtils.getPixelsFromDP(TalreRioApplication.context, 160));
        topHeaderView.getLayoutParams().height = mTotalScrolled;
        topHeaderView.requestLayout();
        if (getView() != null) {
            getView().findViewById(R.id.counter_layout).setAlpha(
                    (float) (mTotalScrolled - DpUtils.getPixelsFromDP(getView().getContext(), 160)) / DpUtils.getPixelsFromDP(getView().getContext(), 155));
            getView().findViewById(R.id.image_alpha_layout).setAlpha(1 - getView().findViewById(R.id.counter_layout).getAlpha());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the filter screen applies a filter; cancelling keeps the current
        // one.
        if (requestCode == FilterSelectActivity.SELECT_FILTER && resultCode == Activity.RESULT_OK) {
            filterByGiftId(FilterSelectActivity.Companion.getCurrentFilter());
        } else if (requestCode == InviteDetailsActivity.EDIT_GUEST && resultCode == InviteDetailsActivity.GUEST_DELETED) {
            // After a delete, edit or create, the list is rebuilt first so the new adapter exists,
            // then the stored filter's counts are refreshed, and only then is the filter applied;
            // in the reverse order the filter would land on the adapter that is about to be
            // replaced.
            loadUi();
            FilterSelectActivity.Companion.refreshCurrentFilter();
            filterByGiftId(FilterSelectActivity.Companion.getCurrentFilter());
        } else if (requestCode == InviteDetailsActivity.EDIT_GUEST && resultCode == InviteDetailsActivity.GUEST_EDITED) {
            loadUi();
            FilterSelectActivity.Companion.refreshCurrentFilter();
            filterByGiftId(FilterSelectActivity.Companion.getCurrentFilter());
        } else if (requestCode == InviteDetailsActivity.CREATE_GUEST && resultCode == InviteDetailsActivity.GUEST_CREATED) {
            loadUi();
            FilterSelectActivity.Companion.refreshCurrentFilter();
            filterByGiftId(FilterSelectActivity.Companion.getCurrentFilter());
        }

        // A picker or camera result is resolved by MultiSourceMediaSetter to a file path, which
        // opens in the cropper at a fixed 16:9 ratio; the progress bar stays on until the crop
        // result or the failure callback hides it.
        if ((requestCode == MultiSourceMediaSetter.ACTIVITY_SELECT_IMAGE || requestCode == MultiSourceMediaSetter.ACTIVITY_SELECT_CAMERA) && resultCode == Activity.RESULT_OK) {
            if (getView() != null) {
                getView().findViewById(R.id.progressbarId).setVisibility(View.VISIBLE);
                MultiSourceMediaSetter.onActivityResultURL(getActivity(), requestCode, resultCode, data, new TAction<String>() {
                    @Override
                    public void execute(String s) {
                        // The cropper is started from the activity; when its result reaches this
                        // fragment, it arrives under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                        CropImage.activity(Uri.parse("file://" + s)).setGuidelines(CropImageView.Guidelines.ON)
                                .setAspectRatio(16, 9)
                                .setFixAspectRatio(true)
                                .start(getActivity());
                    }
                }, new Action() {
                    @Override
                    public void execute() {
                        getView().findViewById(R.id.progressbarId).setVisibility(View.GONE);
                        Toast.makeText(getView().getContext(), getString(R.string.error_common_cant_load_image), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        // A successful crop shows the image at once from the local file and then uploads it; any
        // other result code only hides the progress bar.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                String resultUri = "file://" + result.getUri().getPath();

                if (getView() != null) {
                    getView().findViewById(R.id.couple_image).post(() -> {
                        getView().findViewById(R.id.progressbarId).setVisibility(View.GONE);

                        Bitmap bitmap = BitmapFactory.decodeFile(resultUri.replace("file://", ""));
                        ((ImageView) getView().findViewById(R.id.couple_image)).setImageBitmap(bitmap);
                        getView().findViewById(R.id.add_photo_tv).setVisibility(View.GONE);
                        imageUrl = resultUri;

                        ApiPostMe api = new ApiPostMe(TalreRioApplication.context);
                        // Both upload callbacks post to the main looper and check getView again,
                        // because the view may be gone by the time the server answers; the image
                        // already shown stays in either case.
                        api.updateThumbnail(imageUrl, () -> {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (getView() != null) {
                                    getView().findViewById(R.id.progressbarId).setVisibility(View.GONE);
                                }
                            });
                        }, error -> {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (getView() != null) {
                                    getView().findViewById(R.id.progressbarId).setVisibility(View.GONE);

                                }
                            });
                        });
                    });
                }

            } else {
                getView().findViewById(R.id.progressbarId).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // In the empty state, a null or empty cache shows the empty layout, while a non-empty one
        // posts LoadSearchFragmentEvent on the default EventBus.
        if (isEmpty) {
            if (GuestCache.getInstance().getAllObjects() == null || GuestCache.getInstance().getAllObjects().isEmpty()) {
                loadEmpty();
            } else {
                EventBus.getDefault().post(new LoadSearchFragmentEvent());
            }
        } else {
            // Outside the empty state, the adapter, if one has been built, is told its data
            // changed.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        startWeddingCounter();
    }

    /**
     * Request code for READ_CONTACTS, which the disclosure dialog in getAddFromContactsAction asks
     * for.
     */
    private static final int ACCESS_CONTACT = 12;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // allGood stays true for an empty results array, which Android delivers when the request
        // is interrupted.
        boolean allGood = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGood = false;
            }
        }
        switch (requestCode) {
            case ACCESS_CAMERA: {
                if (allGood) {
                    // Clicking the header again reruns its listener, which now finds the
                    // permissions granted and starts the picker.
                    topHeaderView.performClick();
                } else {
                    Toast.makeText(getView().getContext(), getString(R.string.error_common_camera_permission), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case ACCESS_CONTACT: {
                if (allGood) {
                    startActivity(new Intent(getActivity(), MyContactsActivity.class));
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.rational_message_contacts_perm), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    }

    /**
     * Syncs the header with the current user's event. For event types other than EVENT and HINA,
     * the placeholder and the add-photo text change, with a blank placeholder for BUSINESS. A
     * present event photo is loaded with Glide and hides the add-photo prompt; a null or empty
     * photo clears the image and shows the prompt.
     */
    public void updateHeaderView() {
        if (getView() != null && UserManager.INSTANCE.getCurrentUser() != null && UserManager.INSTANCE.getCurrentUser().getEvent() != null) {
            if (UserManager.INSTANCE.getCurrentUser().getEvent().getEventType() != Event.EVENT_TYPE_EVENT && UserManager.INSTANCE.getCurrentUser().getEvent().getEventType() != Event.EVENT_TYPE_HINA) {
                if (UserManager.INSTANCE.getCurrentUser().getEvent().getEventType() == Event.EVENT_TYPE_BUSINESS) {
                    ((ImageView) getView().findViewById(R.id.imagePlaceHolderImgv)).setImageDrawable(null);
                    ((TextView) getView().findViewById(R.id.add_photo_tv)).setText(getString(R.string.main_header_business_add_photo_btn));
                } else {
                    ((ImageView) getView().findViewById(R.id.imagePlaceHolderImgv)).setImageResource(R.drawable.new_events_main_placeholder_img);
                    ((TextView) getView().findViewById(R.id.add_photo_tv)).setText(getString(R.string.main_header_not_wedding_add_photo_btn));
                }
            }
            ImageView coupleImage = getView().findViewById(R.id.couple_image);
            if (UserManager.INSTANCE.getCurrentUser().getEvent().getPhoto() == null || UserManager.INSTANCE.getCurrentUser().getEvent().getPhoto().isEmpty()) {
                coupleImage.setImageDrawable(null);
                getView().findViewById(R.id.add_photo_tv).setVisibility(View.VISIBLE);
            } else {
                Glide.with(getView().getContext()).load(UserManager.INSTANCE.getCurrentUser().getEvent().getPhoto()).into(coupleImage);
                getView().findViewById(R.id.add_photo_tv).setVisibility(View.GONE);
            }
        }
    }
}
