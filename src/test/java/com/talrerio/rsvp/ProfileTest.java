/*
 * Exercises ProfileFragment inside MainActivity against the stub ApiServer. Each test logs in with
 * an event of a given type, opens the profile from the side menu, sets field text directly and
 * presses save, then reads the stored event back from the server. In these tests, type 2 shows the
 * couple's names, type 5 the parents, family surname and kid, and type 8 the company and event
 * name. Other tests cover the place step through AddEvent1Activity, removal of the fragment's
 * scroll listener when the profile is left, and inviting a partner by SMS. openProfile is also
 * used by PhotoTest.
 */
package com.talrerio.rsvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;
import com.talrerio.rsvp.framewrok.utils.extensions.StringHelperKt;
import com.talrerio.rsvp.ui.activities.AddServiceProviderNameActivity;
import com.talrerio.rsvp.ui.activities.MainActivity;
import com.talrerio.rsvp.ui.main_flow.ProfileFragment;
import com.talrerio.rsvp.ui.signup.AddEvent1Activity;
import com.talrerio.rsvp.ui.signup.AddEventAddPartnerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

import stubserver.ApiServer;

/** J1, J2: the profile screen (side menu "profile") for the three event layouts, its place step and the partner invite. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The stub server AppHarness logs in against; its event and user JSON are what the assertions
     * read.
     */
    private static final ApiServer SERVER = AppHarness.SERVER;

    /** Frames run only as the clock is moved, so the progress indicator's endless animation cannot hold the looper. */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** MainActivity of the signed-in user, with the profile opened from the side menu. */
    static ProfileFragment openProfile(MainActivity main) {
        // Opens the side menu, then its profile item. Executing pending transactions and idling
        // the main looper makes the fragment's view exist before the fragment is returned.
        main.findViewById(R.id.main_act_menu_btn).performClick();
        main.findViewById(R.id.menu_profile).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_act_container);
    }

    /**
     * Sets the text straight on the field; no typing events are simulated.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Clears earlier toasts first so the wait ends on this save's own toast, whether success or
     * error.
     */
    private static void save(View root) {
        ShadowToast.reset();
        root.findViewById(R.id.save_btn).performClick();
        AppHarness.waitForPaced("the save", () -> ShadowToast.getTextOfLatestToast() != null);
    }

    /**
     * The pickers are DialogFragments shown through a transaction; executing pending transactions
     * makes them findable by tag right after the click.
     */
    private static DialogFragment picker(MainActivity main, String tag) {
        main.getSupportFragmentManager().executePendingTransactions();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void weddingProfileSavesNamesEmailDateAddressAndPushSwitch() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View v = openProfile(main).requireView();
        assertEquals("Noa", text(v, R.id.user_1_name));
        assertEquals("Dan", text(v, R.id.user_2_name));

        type(v, R.id.user_1_name, "Maya");
        type(v, R.id.user_1_surname, "Cohen");
        type(v, R.id.user_2_name, "Ron");
        type(v, R.id.user_2_surname, "Peretz");
        type(v, R.id.edtAddress, "Haifa");
        type(v, R.id.email_edit_text, "maya@");
        ShadowToast.reset();
        v.findViewById(R.id.save_btn).performClick();
        // The bad email is rejected at once, so the toast is checked without waiting and the
        // server's email is still null.
        assertEquals(main.getString(R.string.error_common_not_valid_email), ShadowToast.getTextOfLatestToast());
        assertTrue(SERVER.eventJson(phone).get("email").isJsonNull());

        String dateShown = text(v, R.id.date_text_view);
        v.findViewById(R.id.date_text_view).performClick();
        DatePickerDialog date = (DatePickerDialog) picker(main, "datepicker").getDialog();
        // updateDate changes only the dialog's fields; the positive button then delivers them to
        // the profile.
        date.updateDate(2031, Calendar.MAY, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the shown text to change, since the picked value may reach the view after the
        // click returns.
        AppHarness.waitForPaced("the date", () -> !text(v, R.id.date_text_view).equals(dateShown));
        String timeShown = text(v, R.id.time_text_view);
        v.findViewById(R.id.time_text_view).performClick();
        TimePickerDialog time = (TimePickerDialog) picker(main, "timePicker").getDialog();
        time.updateTime(18, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitForPaced("the time", () -> !text(v, R.id.time_text_view).equals(timeShown));
        type(v, R.id.email_edit_text, "maya@example.com");
        // Toggles the push switch from its current state; after the save the stored preference is
        // false.
        v.findViewById(R.id.push_notification_switch).performClick();
        save(v);

        assertEquals(main.getString(R.string.profile_successful_update), ShadowToast.getTextOfLatestToast());
        JsonObject event = SERVER.eventJson(phone);
        assertEquals("Maya", event.getAsJsonObject("user_1").get("name").getAsString());
        assertEquals("Cohen", event.getAsJsonObject("user_1").get("surname").getAsString());
        assertEquals("Ron", event.getAsJsonObject("user_2").get("name").getAsString());
        assertEquals("Peretz", event.getAsJsonObject("user_2").get("surname").getAsString());
        assertEquals("maya@example.com", event.get("email").getAsString());
        assertEquals("Haifa", event.get("locality_address").getAsString());
        // The expected moment is built in Asia/Jerusalem. Calendar.getInstance keeps the current
        // seconds and millis, so both sides are compared in whole minutes.
        Calendar expected = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
        expected.set(2031, Calendar.MAY, 14, 18, 45);
        assertEquals(expected.getTimeInMillis() / 60000, ApiServer.parseDate(event.get("date").getAsString()) / 60000);
        // The default is the opposite of the expected value, so a missing key fails the check.
        assertFalse(Prefs.getBoolean("is_notification_enable", true));

        // Toggling back and saving again restores the preference to true.
        v.findViewById(R.id.push_notification_switch).performClick();
        save(v);
        assertTrue(Prefs.getBoolean("is_notification_enable", false));
    }

    /** The event address check passes a street with its house number and punctuation, in Hebrew too. */
    @Test
    public void addressWithHouseNumberIsValid() {
        assertTrue(StringHelperKt.isAddressValid("Herzl St. 12, Haifa"));
        assertTrue(StringHelperKt.isAddressValid("הרצל 12, חיפה"));
    }

    @Test
    public void batMitzvaProfileSavesParentsFamilyNameAndKidName() throws Exception {
        String phone = AppHarness.newPhone();
        // Type 5 replaces the couple fields with the parents' names, the family surname and the
        // kid name.
        AppHarness.loginWithCompleteEvent(phone, 5);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View v = openProfile(main).requireView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.profileNewEventUsersNamesContainer).getVisibility());
        assertEquals("Ari", text(v, R.id.profileKidNameEdt));
        // The kid name hint is the female form.
        assertEquals(main.getString(R.string.profile_placeholder_kid_female_title), text(v, R.id.profileKidNameEdtHintTv));

        type(v, R.id.motherNameEdt, "Rina");
        type(v, R.id.fatherNameEdt, "Avi");
        type(v, R.id.familySurnameEdt, "Mizrahi");
        type(v, R.id.profileKidNameEdt, "Tamar");
        save(v);

        assertEquals(main.getString(R.string.profile_successful_update), ShadowToast.getTextOfLatestToast());
        JsonObject event = SERVER.eventJson(phone);
        // The mother goes to user_1 and the father to user_2, each with the family surname.
        assertEquals("Rina", event.getAsJsonObject("user_1").get("name").getAsString());
        assertEquals("Mizrahi", event.getAsJsonObject("user_1").get("surname").getAsString());
        assertEquals("Avi", event.getAsJsonObject("user_2").get("name").getAsString());
        assertEquals("Mizrahi", event.getAsJsonObject("user_2").get("surname").getAsString());
        assertEquals("Tamar", event.get("kid_name").getAsString());
        // No email was entered, so the save leaves it null.
        assertTrue(event.get("email").isJsonNull());
    }

    @Test
    public void businessProfileSavesContactsCompanyAndEventName() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 8);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View v = openProfile(main).requireView();
        // For type 8 the profile shows the company name and the event name, which the server
        // stores as event_type_free_text.
        assertEquals("Acme Ltd", text(v, R.id.edtCompanyName));
        assertEquals("Annual party", text(v, R.id.edtEventName));

        type(v, R.id.user_2_name, "Gil");
        type(v, R.id.edtCompanyName, "Globex");
        type(v, R.id.edtEventName, "Launch night");
        type(v, R.id.email_edit_text, "events@globex.example");
        save(v);

        assertEquals(main.getString(R.string.profile_successful_update), ShadowToast.getTextOfLatestToast());
        JsonObject event = SERVER.eventJson(phone);
        assertEquals("Gil", event.getAsJsonObject("user_2").get("name").getAsString());
        // user_1 was not edited and keeps its name.
        assertEquals("Noa", event.getAsJsonObject("user_1").get("name").getAsString());
        assertEquals("Globex", event.get("company_name").getAsString());
        assertEquals("Launch night", event.get("event_type_free_text").getAsString());
        assertEquals("events@globex.example", event.get("email").getAsString());
    }

    @Test
    public void placeIsChosenInAddEvent1AndShownOnReturn() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        // Kept so the end of the test can show that choosing a place leaves the event date
        // unchanged to the minute.
        String dateBefore = SERVER.eventJson(phone).get("date").getAsString();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View v = openProfile(main).requireView();
        assertEquals("Garden Hall", text(v, R.id.location_name));

        v.findViewById(R.id.edit_location).performClick();
        // Peeked, not consumed, so the same intent can later receive AddEvent1Activity's result.
        Intent toPlace = shadowOf(main).peekNextStartedActivityForResult().intent;
        AddEvent1Activity place = AppHarness.next(main, AddEvent1Activity.class);
        place.findViewById(R.id.place_name).performClick();
        // The place name opens the provider search, which the test answers with a custom name.
        Intent toSearch = shadowOf(place).getNextStartedActivity();
        assertEquals(AddServiceProviderNameActivity.class.getName(), toSearch.getComponent().getClassName());
        shadowOf(place).receiveResult(toSearch, Activity.RESULT_OK, new Intent().putExtra("custom_service_provider_name", "Rose Garden"));
        place.findViewById(R.id.next_btn).performClick();
        // Next saves the place and finishes the activity.
        AppHarness.waitForPaced("the place to be saved", place::isFinishing);

        // The test hands the place activity's result code and intent to MainActivity, which then
        // shows the new location name and a toast.
        shadowOf(main).receiveResult(toPlace, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
        assertEquals("Rose Garden", text(v, R.id.location_name));
        assertEquals(main.getString(R.string.location_changed), ShadowToast.getTextOfLatestToast());
        JsonObject event = SERVER.eventJson(phone);
        // The chosen place is the first event_sp_categories entry on the server.
        JsonObject placeEntry = event.getAsJsonArray("event_sp_categories").get(0).getAsJsonObject();
        assertEquals("Rose Garden", placeEntry.get("custom_service_provider_name").getAsString());
        assertEquals(ApiServer.parseDate(dateBefore) / 60000, ApiServer.parseDate(event.get("date").getAsString()) / 60000);
    }

    @Test
    public void leavingTheProfileTakesItsScrollListenerOffTheWindow() throws Exception {
        AppHarness.loginWithCompleteEvent(AppHarness.newPhone(), 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProfileFragment profile = openProfile(main);
        View scroll = profile.requireView().findViewById(R.id.scroll_view);
        // Waits for the view to be attached and then for the listener to appear in the window's
        // observer.
        AppHarness.waitForPaced("the profile on the window", scroll::isAttachedToWindow);
        ViewTreeObserver window = scroll.getViewTreeObserver();
        // The fragment keeps its listener in this field, read by reflection so the test can look
        // for that exact object.
        java.lang.reflect.Field field = ProfileFragment.class.getDeclaredField("onScrollChangedListener");
        field.setAccessible(true);
        Object listener = field.get(profile);
        AppHarness.waitForPaced("the scroll listener", () -> scrollListeners(window).contains(listener));

        // Leaving the profile for the about-us screen must take the listener off the window.
        AppHarness.leaveForAboutUs(main);
        assertFalse(scrollListeners(window).contains(listener));
    }

    /** The scroll listeners the window's observer holds (Android keeps no public list of them). */
    private static java.util.List<?> scrollListeners(ViewTreeObserver observer) {
        try {
            java.lang.reflect.Field listeners = ViewTreeObserver.class.getDeclaredField("mOnScrollChangedListeners");
            listeners.setAccessible(true);
            Object array = listeners.get(observer);
            // The observer holds no list until a scroll listener is first added, which counts as
            // empty.
            if (array == null) return java.util.Collections.emptyList();
            // The holder's mData field is the list itself.
            java.lang.reflect.Field data = array.getClass().getDeclaredField("mData");
            data.setAccessible(true);
            return (java.util.List<?>) data.get(array);
        } catch (ReflectiveOperationException e) {
            // A renamed internal field fails the test loudly rather than reading as no listeners.
            throw new AssertionError(e);
        }
    }

    @Test
    public void partnerWithoutPhoneIsInvitedFromProfile() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.hostsNamed(phone, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View v = openProfile(main).requireView();
        // The empty user_2 name shows this login has no partner yet.
        assertEquals("", text(v, R.id.user_2_name));

        // Clicking the empty partner name starts the invite screen, flagged as coming from
        // settings.
        v.findViewById(R.id.user_2_name).performClick();
        Intent toInvite = shadowOf(main).peekNextStartedActivity();
        assertTrue(toInvite.getBooleanExtra("is_from_settings", false));
        ActivityController<AddEventAddPartnerActivity> controller = Robolectric.buildActivity(AddEventAddPartnerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        AddEventAddPartnerActivity invite = controller.get();
        // When opened from settings, the skip button is invisible.
        assertEquals(View.INVISIBLE, invite.findViewById(R.id.skip_btn).getVisibility());
        // A dialog shown when the invite screen starts is dismissed with its cancel button before
        // typing.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        // Puts 052 in front of the last seven digits of the user's phone, so a phone ending
        // 1234567 gives 0521234567, unique per test.
        String partnerPhone = "052" + phone.substring(phone.length() - 7);
        ((EditText) invite.findViewById(R.id.edtPhoneNumber)).setText(partnerPhone);
        invite.findViewById(R.id.next_btn).performClick();
        AppHarness.waitForPaced("the SMS app", () -> shadowOf(invite).peekNextStartedActivity() != null);

        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + partnerPhone, sms.getDataString());
        String code = SERVER.userJson(phone).get("event_code_for_spouse").getAsString();
        // The SMS text must carry the spouse code that the server issued for this user.
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("Dan") && sms.getStringExtra("sms_body").contains(code));
        // The partner's phone is saved on user_2 before the SMS app opens.
        assertEquals(partnerPhone, SERVER.eventJson(phone).getAsJsonObject("user_2").get("phone").getAsString());

        // Pausing and resuming stands in for coming back from the SMS app, which finishes the
        // invite screen without starting another.
        controller.pause().resume();
        AppHarness.waitForPaced("the return to the profile", invite::isFinishing);
        assertNull(shadowOf(invite).getNextStartedActivity());
    }
}
