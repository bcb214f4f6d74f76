/*
 * Tests the event-creation screens under Robolectric against the stub API server shared through
 * AppHarness. Each test signs in a fresh phone number and builds one screen. It fills fields by
 * setting text and clicking views, then waits until the screen queues its next activity and reads
 * back what the server or UserManager stored. The private helpers chain screens. chooseType goes
 * from the type screen to the details screen, choosePlace runs the search screen and feeds its
 * result back, and pickDateAndTime drives the two picker dialogs. Frames are paused before each
 * test, so the main looper moves only when a test idles it or waits on a condition.
 */
package com.talrerio.rsvp;

import static com.talrerio.rsvp.AppHarness.SERVER;
import static com.talrerio.rsvp.AppHarness.hostsNamed;
import static com.talrerio.rsvp.AppHarness.next;
import static com.talrerio.rsvp.AppHarness.waitForPaced;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.talrerio.rsvp.framewrok.managers.UserManager;
import com.talrerio.rsvp.framewrok.models.ServiceProvider;
import com.talrerio.rsvp.framewrok.serverapi.events.ApiPostUsers;
import com.talrerio.rsvp.ui.activities.ActivityAddParents;
import com.talrerio.rsvp.ui.activities.AddServiceProviderNameActivity;
import com.talrerio.rsvp.ui.activities.MainActivity;
import com.talrerio.rsvp.ui.adapters.ServiceProviderAdapter;
import com.talrerio.rsvp.ui.signup.ActivityAddBusinessEvent;
import com.talrerio.rsvp.ui.signup.ActivityAddEventType;
import com.talrerio.rsvp.ui.signup.ActivityAddNoWeddingEvent;
import com.talrerio.rsvp.ui.signup.AddEvent1Activity;
import com.talrerio.rsvp.ui.signup.AddEvent2Activity;
import com.talrerio.rsvp.ui.signup.AddEventAddPartnerActivity;
import com.talrerio.rsvp.ui.signup.AddPairActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.ApiServer;

/** Jobs B1-B6 and B8 (with K1, K2): the event type, its hosts, place, date and time, the partner, the parents. */
@RunWith(RobolectricTestRunner.class)
public class CreateEventTest {

    /** Frames run only as the clock is moved, so the progress indicator's endless animation cannot hold the looper. */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void nonWeddingEventDetailsAreSavedAndPlaceScreenOpens() throws Exception {
        // A fresh number from the harness identifies this test's user on the server that every
        // test shares.
        String phone = AppHarness.newPhone();
        ActivityAddNoWeddingEvent details = chooseType(phone, R.id.actAddEventTypeBarMitzwaBtn, ActivityAddNoWeddingEvent.class);

        type(details, R.id.actNotWeddingEventParent1NameEdt, "Dana");
        details.findViewById(R.id.actNotWeddingEventParent1WomanImgv).performClick();
        type(details, R.id.actNotWeddingEventParent2NameEdt, "Avi");
        details.findViewById(R.id.actNotWeddingEventParent2ManImgv).performClick();
        type(details, R.id.actNotWeddingEventParentSurnameEdt, "Cohen");
        type(details, R.id.actNotWeddingEventKidEdt, "Ari");
        details.findViewById(R.id.actNotWeddingEventNextBtn).performClick();
        // The next screen is started asynchronously after Next, so the test polls with paced time
        // for a queued activity instead of checking right after the click.
        waitForPaced("the place screen", () -> shadowOf(details).peekNextStartedActivity() != null);

        // Only once the place screen is confirmed does the test read the saved event back from the
        // server.
        next(details, AddEvent1Activity.class);
        JsonObject event = SERVER.eventJson(phone);
        // The type picked with this button is saved as the number 6; the business and wedding
        // tests expect 8 and 2 for theirs.
        assertEquals(6, event.get("event_type").getAsInt());
        assertEquals("Ari", event.get("kid_name").getAsString());
        // The first parent, marked with the woman image, is saved with is_male false and the
        // second, marked with the man image, with true; both take the one surname field.
        assertUser(event.getAsJsonObject("user_1"), "Dana", "Cohen", false);
        assertUser(event.getAsJsonObject("user_2"), "Avi", "Cohen", true);
        // user_1 is the signed-in account itself rather than a new user: its id equals the one the
        // server holds for the phone.
        assertEquals(SERVER.userIdOf(phone), event.getAsJsonObject("user_1").get("id").getAsLong());
    }

    @Test
    public void businessEventDetailsAreSavedAndPlaceScreenOpens() throws Exception {
        String phone = AppHarness.newPhone();
        ActivityAddBusinessEvent details = chooseType(phone, R.id.btnBusiness, ActivityAddBusinessEvent.class);

        type(details, R.id.edtUser1Name, "Noa");
        type(details, R.id.edtUser1Surname, "Levi");
        details.findViewById(R.id.imgvUser1Female).performClick();
        type(details, R.id.edtEventName, "Launch party");
        type(details, R.id.edtCompanyName, "Acme");
        details.findViewById(R.id.btnNext).performClick();
        waitForPaced("the place screen", () -> shadowOf(details).peekNextStartedActivity() != null);

        next(details, AddEvent1Activity.class);
        JsonObject event = SERVER.eventJson(phone);
        assertEquals(8, event.get("event_type").getAsInt());
        assertEquals("Acme", event.get("company_name").getAsString());
        // The free event name typed on this screen is stored as event_type_free_text, and only one
        // host is entered and checked.
        assertEquals("Launch party", event.get("event_type_free_text").getAsString());
        assertUser(event.getAsJsonObject("user_1"), "Noa", "Levi", false);
    }

    @Test
    public void weddingCoupleIsSavedAndPlaceScreenOpens() throws Exception {
        String phone = AppHarness.newPhone();
        AddPairActivity pair = chooseType(phone, R.id.actAddEventTypeWeddingBtn, AddPairActivity.class);

        pair.findViewById(R.id.add_pair_act_first_user_bride).performClick();
        type(pair, R.id.add_pair_act_first_user_name, "Noa");
        type(pair, R.id.add_pair_act_first_user_surname, "Levi");
        pair.findViewById(R.id.add_pair_act_second_user_groom).performClick();
        type(pair, R.id.add_pair_act_second_user_name, "Dan");
        type(pair, R.id.add_pair_act_second_user_surname, "Mizrahi");
        pair.findViewById(R.id.add_pair_act_next_btn).performClick();
        waitForPaced("the place screen", () -> shadowOf(pair).peekNextStartedActivity() != null);

        next(pair, AddEvent1Activity.class);
        JsonObject event = SERVER.eventJson(phone);
        assertEquals(2, event.get("event_type").getAsInt());
        assertUser(event.getAsJsonObject("user_1"), "Noa", "Levi", false);
        // Unlike the non-wedding screen, each partner here keeps a surname of its own.
        assertUser(event.getAsJsonObject("user_2"), "Dan", "Mizrahi", true);
    }

    @Test
    public void placeDateAndTimeAreSavedAndPartnerScreenOpens() throws Exception {
        String phone = AppHarness.newPhone();
        // The harness prepares an event of type 6 with named hosts for this phone, so the place
        // screen can be built directly without the earlier steps.
        hostsNamed(phone, 6);
        AddEvent1Activity place = Robolectric.buildActivity(AddEvent1Activity.class).setup().get();

        // With pickResult true, the first search result is chosen, and the screen then shows that
        // result's full name rather than the typed text.
        choosePlace(place, "Garden", true);
        assertEquals("Garden Hall", textOf(place, R.id.place_name));
        // The target is five months ahead at 19:45 in Israel's zone. Seconds and milliseconds are
        // cleared only before the comparison below, because the picker sets neither.
        Calendar when = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
        when.add(Calendar.MONTH, 5);
        when.set(Calendar.HOUR_OF_DAY, 19);
        when.set(Calendar.MINUTE, 45);
        pickDateAndTime(place, when);
        place.findViewById(R.id.cb_confirm).performClick();
        place.findViewById(R.id.next_btn).performClick();
        waitForPaced("the partner screen", () -> shadowOf(place).peekNextStartedActivity() != null);

        next(place, AddEventAddPartnerActivity.class);
        JsonObject event = SERVER.eventJson(phone);
        // The event's first service-provider category holds the place; its provider id 1 and
        // status 1 come from the picked search result.
        JsonObject venue = event.getAsJsonArray("event_sp_categories").get(0).getAsJsonObject();
        assertEquals(1, venue.getAsJsonObject("service_provider").get("id").getAsLong());
        assertEquals(1, venue.get("status").getAsInt());
        // reduce((a, b) -> b) keeps the last matching POST in the log, and get() fails the test if
        // no such request was sent.
        String post = SERVER.requestLog().stream().filter(r -> r.startsWith("POST events/event_sp_categories/")).reduce((a, b) -> b).get();
        // indexOf(' ', 5) finds the space after the path, so the rest is the form body split at
        // '&'. For example, "POST events/event_sp_categories/3 status=1&price=0&phone=" gives
        // [status=1, price=0, phone=], which must include an empty phone field.
        assertTrue(post, Arrays.asList(post.substring(post.indexOf(' ', 5) + 1).split("&")).containsAll(Arrays.asList("status=1", "price=0", "phone=")));
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        // saved - saved % 60000 drops the seconds and milliseconds: 1000061500 % 60000 is 41500,
        // leaving 1000020000.
        long saved = ApiServer.parseDate(event.get("date").getAsString());
        assertEquals(when.getTimeInMillis(), saved - saved % 60000);
        // Besides the server, the in-memory user kept by UserManager must list the picked place as
        // its first general service provider.
        assertEquals("Garden Hall", UserManager.INSTANCE.getCurrentUser().getEvent().getGeneralServiceProviders().get(0).getServiceProvider().getName());
    }

    @Test
    public void placeStepFailsWhenEventHasNoPlaceCategory() throws Exception {
        String phone = AppHarness.newPhone();
        hostsNamed(phone, 6);
        // With the place category removed from the stored event, saving the place is expected to
        // fail.
        SERVER.removeEventCategory(phone, ApiServer.PLACE_CATEGORY_ID);
        AddEvent1Activity place = Robolectric.buildActivity(AddEvent1Activity.class).setup().get();

        // With pickResult false, the last row (the "add" footer) is clicked, so the typed text
        // itself becomes the place name.
        choosePlace(place, "My garden", false);
        assertEquals("My garden", textOf(place, R.id.place_name));
        Calendar when = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
        when.add(Calendar.MONTH, 5);
        pickDateAndTime(place, when);
        place.findViewById(R.id.cb_confirm).performClick();
        place.findViewById(R.id.next_btn).performClick();

        String error = place.getString(R.string.error_common_error);
        waitForPaced("the error toast", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        // On failure no next screen is queued and the screen stays open.
        assertNull(shadowOf(place).peekNextStartedActivity());
        assertFalse(place.isFinishing());
        // The progress container must hold exactly one child after the failed save, so its layout
        // was not added a second time.
        assertEquals("the progress indicator's layout, once", 1, ((ViewGroup) place.findViewById(R.id.progress_bar)).getChildCount());
    }

    @Test
    public void placeSearchListsOnlyTheTypedNamesResultsEachWithItsAddress() throws Exception {
        hostsNamed(AppHarness.newPhone(), 6);
        // The search screen is opened directly, with the place category id from UserManager as its
        // CATEGORY_ID extra.
        AddServiceProviderNameActivity search = Robolectric.buildActivity(AddServiceProviderNameActivity.class, new Intent()
                .putExtra(AddServiceProviderNameActivity.CATEGORY_ID, UserManager.INSTANCE.getPlaceCategory())).setup().get();
        ListView list = search.findViewById(R.id.up_main_service_provider_list_view);

        type(search, R.id.service_provider_et, "Garden");
        // 800 ms of looper time lets the first query go out before the text changes. The results
        // checked next must then belong to the second query only.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));   // its search is sent
        type(search, R.id.service_provider_et, "Sea");
        // More than one row means at least one result besides the trailing "add" footer row.
        waitForPaced("the search results", () -> list.getAdapter().getCount() > 1);
        ServiceProvider sea = (ServiceProvider) list.getAdapter().getItem(0);
        assertEquals("Sea Breeze Venue", sea.getName());

        // A provider with a name and no address, used to put the row view into its no-address
        // state.
        ServiceProvider noAddress = new ServiceProvider();
        noAddress.setName("Our garden");
        ServiceProviderAdapter adapter = new ServiceProviderAdapter(search, Arrays.asList(noAddress, sea), null);
        // Row 1 is built by recycling row 0's view, which showed the provider without an address.
        // The address must be visible again for the provider that has one, so a recycled row
        // cannot keep the hidden state.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.address).getVisibility());
    }

    /** B7 on a phone set to another zone than Israel's: date and time show as picked (in the app's zone) and are saved so. */
    @Test
    public void dateAndTimeShowAsPickedOnAPhoneInAnotherZone() throws Exception {
        // The default zone is process-wide, so it is saved here and restored in finally; otherwise
        // later tests would run in New York time.
        TimeZone phoneZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            String phone = AppHarness.newPhone();
            hostsNamed(phone, 6);
            AddEvent2Activity dateScreen = Robolectric.buildActivity(AddEvent2Activity.class).setup().get();
            Calendar when = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
            when.add(Calendar.MONTH, 5);
            // 01:30 in Israel is still the previous calendar day in New York, so any conversion to
            // the phone's zone would change both the date and the time shown.
            when.set(Calendar.HOUR_OF_DAY, 1);
            when.set(Calendar.MINUTE, 30);
            // This screen has its own field ids for date and time, hence the four-argument
            // overload.
            pickDateAndTime(dateScreen, when, R.id.actAddEvent2DateTv, R.id.actAddEvent2TimeTv);

            assertEquals("01:30", textOf(dateScreen, R.id.actAddEvent2TimeTv));
            // The date shows as dd.MM.yyyy; 1 is added because Calendar.MONTH counts from 0.
            assertEquals(String.format("%02d.%02d.%d", when.get(Calendar.DAY_OF_MONTH), when.get(Calendar.MONTH) + 1, when.get(Calendar.YEAR)),
                    textOf(dateScreen, R.id.actAddEvent2DateTv));
            dateScreen.findViewById(R.id.actAddEvent2NextBtn).performClick();
            waitForPaced("the partner screen", () -> shadowOf(dateScreen).peekNextStartedActivity() != null);
            long saved = ApiServer.parseDate(SERVER.eventJson(phone).get("date").getAsString());
            // Dividing both values by 60000 compares them at whole-minute precision.
            assertEquals(when.getTimeInMillis() / 60000, saved / 60000);
        } finally {
            TimeZone.setDefault(phoneZone);
        }
    }

    /** B6 with the contacts allowed: a partner picked from the phone's contacts is invited at that number. */
    @Test
    public void partnerPickedFromContactsIsInvited() throws Exception {
        String phone = AppHarness.newPhone();
        hostsNamed(phone, 2);
        // PhoneContacts.install runs and READ_CONTACTS is granted before the screen is built, so
        // the screen takes the contacts path instead of the manual phone field.
        PhoneContacts.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        AddEventAddPartnerActivity partner = Robolectric.buildActivity(AddEventAddPartnerActivity.class).setup().get();
        ListView list = partner.findViewById(R.id.list_view);
        // The list gets its adapter only once the contacts are loaded.
        waitForPaced("the contacts", () -> list.getAdapter() != null);

        type(partner, R.id.search_edit_text, "Dana");
        // Typing narrows the list, and the first remaining row is the contact that is tapped.
        list.getAdapter().getView(0, null, list).performClick();
        partner.findViewById(R.id.next_btn).performClick();
        waitForPaced("the SMS app", () -> shadowOf(partner).peekNextStartedActivity() != null);

        // The same number is both the SMS target and user_2's phone stored on the server.
        assertEquals("smsto:0547778888", shadowOf(partner).getNextStartedActivity().getDataString());
        assertEquals("0547778888", SERVER.eventJson(phone).getAsJsonObject("user_2").get("phone").getAsString());
    }

    @Test
    public void partnerIsInvitedBySmsThenMainOpens() throws Exception {
        String phone = AppHarness.newPhone();
        hostsNamed(phone, 2);
        String partnerPhone = AppHarness.newPhone();
        // The controller is kept so the lifecycle can be driven later, to simulate returning from
        // the SMS app.
        ActivityController<AddEventAddPartnerActivity> controller = Robolectric.buildActivity(AddEventAddPartnerActivity.class).setup();
        AddEventAddPartnerActivity partner = controller.get();
        // The spouse code is read from the server, and the test waits until the invite text built
        // by UserManager contains it.
        String code = SERVER.userJson(phone).get("event_code_for_spouse").getAsString();
        waitForPaced("the invite text", () -> UserManager.INSTANCE.getSmsBody() != null && UserManager.INSTANCE.getSmsBody().contains(code));

        // A dialog shows when the screen opens; cancelling it reveals the manual phone field
        // checked next.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertEquals(View.VISIBLE, partner.findViewById(R.id.edtPhoneNumber).getVisibility());
        type(partner, R.id.edtPhoneNumber, partnerPhone);
        partner.findViewById(R.id.next_btn).performClick();
        waitForPaced("the SMS app", () -> shadowOf(partner).peekNextStartedActivity() != null);

        Intent sms = shadowOf(partner).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + partnerPhone, sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        // The greeting must use the second host's name, which is also checked on the server below,
        // and the body must carry the spouse code.
        assertTrue(body, body.startsWith("Hi Dan,") && body.contains(code));
        JsonObject user2 = SERVER.eventJson(phone).getAsJsonObject("user_2");
        assertEquals(partnerPhone, user2.get("phone").getAsString());
        assertEquals("Dan", user2.get("name").getAsString());

        // Going through pause, stop, restart, start and resume mimics coming back from the SMS
        // app, after which the screen is expected to open the main screen.
        controller.pause().stop().restart().start().resume();
        waitForPaced("the main screen", () -> shadowOf(partner).peekNextStartedActivity() != null);
        next(partner, MainActivity.class);
    }

    @Test
    public void partnerStepRefusesExistingUserAndSkipsOnlyWhereAllowed() throws Exception {
        String phone = AppHarness.newPhone();
        hostsNamed(phone, 2);
        String taken = AppHarness.newPhone();
        // Signing this number in makes it an existing user, so inviting it as the partner must be
        // refused.
        SERVER.login(taken);
        AddEventAddPartnerActivity wedding = Robolectric.buildActivity(AddEventAddPartnerActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();

        // For this event the skip button is gone; the second event below, of type 6, shows it.
        assertEquals(View.GONE, wedding.findViewById(R.id.skip_btn).getVisibility());
        type(wedding, R.id.edtPhoneNumber, taken);
        wedding.findViewById(R.id.next_btn).performClick();
        String message = wedding.getString(R.string.error_add_partner_already_existing_phone);
        waitForPaced("the existing-user message", () -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(wedding).peekNextStartedActivity());
        // After the refusal, user_2's phone on the server is still JSON null.
        assertTrue(SERVER.eventJson(phone).getAsJsonObject("user_2").get("phone").isJsonNull());

        String other = AppHarness.newPhone();
        // A second user in the same test gets an event of type 6; building its partner screen
        // shows how skipping differs by event type.
        hostsNamed(other, 6);
        AddEventAddPartnerActivity barMitzvah = Robolectric.buildActivity(AddEventAddPartnerActivity.class).setup().get();
        assertEquals(View.VISIBLE, barMitzvah.findViewById(R.id.skip_btn).getVisibility());
        barMitzvah.findViewById(R.id.skip_btn).performClick();
        waitForPaced("the main screen", () -> shadowOf(barMitzvah).peekNextStartedActivity() != null);
        next(barMitzvah, MainActivity.class);
    }

    /** With the server out of reach (an answer that is not JSON), the invite ends in the common server error. */
    @Test
    public void partnerInviteWithoutServerShowsServerError() throws Exception {
        String phone = AppHarness.newPhone();
        hostsNamed(phone, 2);
        AddEventAddPartnerActivity partner = Robolectric.buildActivity(AddEventAddPartnerActivity.class).setup().get();
        String code = SERVER.userJson(phone).get("event_code_for_spouse").getAsString();
        waitForPaced("the invite text", () -> UserManager.INSTANCE.getSmsBody() != null && UserManager.INSTANCE.getSmsBody().contains(code));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        type(partner, R.id.edtPhoneNumber, AppHarness.newPhone());

        // The app reads the API address from this system property. It is pointed at a closed port
        // for the failing calls and restored in finally, so later tests reach the stub server
        // again.
        String serverUrl = SERVER.url();
        System.setProperty("rsvp.api.url", AppHarness.closedPortUrl());
        AtomicReference<String> secondHost = new AtomicReference<>();
        try {
            partner.findViewById(R.id.next_btn).performClick();
            String error = partner.getString(R.string.error_common_server_error);
            waitForPaced("the server error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
            // The same call is made directly with an empty success callback. Its error callback
            // stores the argument it receives, which must be "error".
            new ApiPostUsers(partner).postInvitedUser2(true, "Dan", "Levi", () -> { }, secondHost::set);
            waitForPaced("the second host's failure", () -> secondHost.get() != null);
        } finally {
            System.setProperty("rsvp.api.url", serverUrl);
        }
        assertEquals("error", secondHost.get());
        assertNull(shadowOf(partner).peekNextStartedActivity());
    }

    @Test
    public void parentsNamesAreSavedOnBothHosts() throws Exception {
        String phone = AppHarness.newPhone();
        // The harness signs in with a complete event of type 2, which has two hosts to hold the
        // parents.
        AppHarness.loginWithCompleteEvent(phone, 2);
        ActivityAddParents parents = Robolectric.buildActivity(ActivityAddParents.class).setup().get();

        type(parents, R.id.act_add_parents_first_father_name, "Moshe");
        type(parents, R.id.act_add_parents_first_father_surname, "Levi");
        type(parents, R.id.act_add_parents_first_mother_name, "Rina");
        type(parents, R.id.act_add_parents_first_mother_surname, "Levi");
        type(parents, R.id.act_add_parents_second_father_name, "Yossi");
        type(parents, R.id.act_add_parents_second_father_surname, "Levi");
        type(parents, R.id.act_add_parents_second_mother_name, "Tamar");
        type(parents, R.id.act_add_parents_second_mother_surname, "Katz");
        parents.findViewById(R.id.act_add_parents_proceed_btn).performClick();
        // The screen finishing is taken as the sign that the save is done.
        waitForPaced("the screen to close", parents::isFinishing);

        JsonObject event = SERVER.eventJson(phone);
        JsonObject user1 = event.getAsJsonObject("user_1");
        JsonObject user2 = event.getAsJsonObject("user_2");
        // The first pair of parent fields goes to user_1 and the second to user_2, each parent in
        // its own user_f_ or user_m_ field.
        assertEquals("Moshe", user1.get("user_f_name").getAsString());
        assertEquals("Rina", user1.get("user_m_name").getAsString());
        assertEquals("Yossi", user2.get("user_f_name").getAsString());
        assertEquals("Katz", user2.get("user_m_surname").getAsString());
    }

    /** A new user signed in, on the event type screen: the type tapped, then Next. */
    private static <T extends Activity> T chooseType(String phone, int typeButton, Class<T> expected) throws Exception {
        AppHarness.loginAs(phone);
        ActivityAddEventType types = Robolectric.buildActivity(ActivityAddEventType.class).setup().get();
        types.findViewById(typeButton).performClick();
        types.findViewById(R.id.actAddEventTypeNextBtn).performClick();
        // The returned screen is the one the type screen started, checked against the expected
        // class.
        return next(types, expected);
    }

    /** The place name tapped, the name typed in the search screen, then a result or the "add" footer picked. */
    private static void choosePlace(AddEvent1Activity place, String name, boolean pickResult) {
        place.findViewById(R.id.place_name).performClick();
        ShadowActivity.IntentForResult request = shadowOf(place).getNextStartedActivityForResult();
        // The plain started-activity queue is drained too. Otherwise the search screen would still
        // sit there, and a later peekNextStartedActivity would take it for the next screen.
        shadowOf(place).getNextStartedActivity();
        // The request code 1221 must match, because receiveResult below replays this same request.
        assertEquals(1221, request.requestCode);
        assertEquals(AddServiceProviderNameActivity.class.getName(), request.intent.getComponent().getClassName());
        AddServiceProviderNameActivity search = Robolectric.buildActivity(AddServiceProviderNameActivity.class, request.intent).setup().get();

        type(search, R.id.service_provider_et, name);
        // As in the search test, 800 ms lets the typed query be sent before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        ListView list = search.findViewById(R.id.up_main_service_provider_list_view);
        if (pickResult) {
            waitForPaced("the search results", () -> list.getAdapter().getCount() > 1);
            list.getAdapter().getView(0, null, list).performClick();
        } else {
            list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        }

        // Picking a row must finish the search screen with a result.
        assertTrue(search.isFinishing());
        // The search screen's result code and intent are handed back to the place screen, as
        // Android does when a started-for-result activity finishes.
        shadowOf(place).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    private static void pickDateAndTime(AppCompatActivity activity, Calendar when) {
        pickDateAndTime(activity, when, R.id.date_layout, R.id.time_layout);
    }

    /** The date and the time fields tapped and their pickers set and confirmed. */
    private static void pickDateAndTime(AppCompatActivity activity, Calendar when, int dateField, int timeField) {
        activity.findViewById(dateField).performClick();
        // The click only commits the picker's DialogFragment, so pending transactions are run
        // before it is looked up by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datepicker")).getDialog();
        // DatePickerDialog counts months from 0, as Calendar does, so the fields pass straight
        // through.
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frame();

        activity.findViewById(timeField).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("timePicker")).getDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frame();
        // Both pickers must have closed after their positive buttons, which shows the button
        // clicks were handled.
        assertFalse(date.isShowing() || time.isShowing());
    }

    /** One frame's time: the pending layout pass runs, and with it the posts it held back (a dialog button's click). */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void type(Activity activity, int field, String text) {
        EditText editText = activity.findViewById(field);
        // The field is focused before its text changes, as with real typing.
        editText.requestFocus();
        editText.setText(text);
    }

    private static String textOf(Activity activity, int view) {
        return ((android.widget.TextView) activity.findViewById(view)).getText().toString();
    }

    private static void assertUser(JsonObject user, String name, String surname, boolean isMale) {
        assertEquals(name, user.get("name").getAsString());
        assertEquals(surname, user.get("surname").getAsString());
        assertEquals(isMale, user.get("is_male").getAsBoolean());
    }
}
