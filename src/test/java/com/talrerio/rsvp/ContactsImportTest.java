/*
 * Drives the contact-import flow end to end on Robolectric: a host signs in against the shared
 * stub server, PhoneContacts fills the address book, and each test taps through
 * MyContactsActivity, ManyContactsActivity, DuplicatedContactsActivity and the new guests' cards.
 * Results are checked twice, on screen through small view readers and on the server through its
 * JSON. The step helpers need an order: sign in first, then install the contacts and set the
 * permission, and only then build an activity. Activities launched by the app are built by hand
 * from the intent it started, and results are handed back with receiveResult, as the system would.
 */
package com.talrerio.rsvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talrerio.rsvp.ui.activities.DuplicatedContactsActivity;
import com.talrerio.rsvp.ui.activities.EditRsvpDetailsNewActivity;
import com.talrerio.rsvp.ui.activities.MainActivity;
import com.talrerio.rsvp.ui.activities.ManyContactsActivity;
import com.talrerio.rsvp.ui.activities.MyContactsActivity;
import com.talrerio.rsvp.ui.custom_views.GuestCardButton;
import com.talrerio.rsvp.ui.dialogs.ErrorDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.ApiServer;

/** Jobs E1-E5: guests imported from the phone's address book (PhoneContacts), through the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class ContactsImportTest {

    /**
     * Same stub server as AppHarness, so each test uses a fresh phone from newPhone() to keep its
     * user and guests apart from other tests.
     */
    private static final ApiServer SERVER = AppHarness.SERVER;

    @Test
    public void e1_pickContactsFromTheEmptyGuestList() throws Exception {
        MainActivity main = mainWithContacts(true);
        main.findViewById(R.id.create_invited_list_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_from_contacts).performClick();
        MyContactsActivity contacts = loaded(AppHarness.next(main, MyContactsActivity.class));

        // only contacts with a number, by name
        assertEquals(Arrays.asList("Avi Cohen", "Avi Cohen Work", "Bella Levi", "Dana Mizrahi", "Eli Shapiro"), names(contacts));
        // The search ignores case: "DANA" leaves only Dana Mizrahi.
        search(contacts, "DANA");
        assertEquals(Arrays.asList("Dana Mizrahi"), names(contacts));
        // Tapping a row selects that contact, and cancel then clears the search, so all 5 rows
        // come back with the selection kept: "(1)".
        rows(contacts, R.id.contact_list_view).get(0).performClick();
        contacts.findViewById(R.id.cancel).performClick();
        assertEquals(5, names(contacts).size());
        assertEquals("(1)", text(contacts, R.id.selected_sum_text));

        // select all, then undo: the earlier pick stays
        contacts.findViewById(R.id.selected_layout).performClick();
        // Select-all turns the counter to "(5)"; a second tap returns to the earlier selection and
        // not to none, so Dana's pick survives as "(1)".
        assertEquals("(5)", text(contacts, R.id.selected_sum_text));
        contacts.findViewById(R.id.selected_layout).performClick();
        assertEquals("(1)", text(contacts, R.id.selected_sum_text));

        // Picking Eli adds to Dana, so the confirmation counts 2: one from the search, one from
        // here.
        search(contacts, "eli");
        rows(contacts, R.id.contact_list_view).get(0).performClick();
        contacts.findViewById(R.id.next_button).performClick();
        assertEquals("Add 2 contacts to your guest list?", text(ShadowDialog.getLatestDialog(), R.id.tv_body));
    }

    @Test
    public void e1_contactsPermissionAskedAfterConsentDeniedThenGranted() throws Exception {
        MainActivity main = mainWithContacts(false);
        main.findViewById(R.id.create_invited_list_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_from_contacts).performClick();
        Dialog disclosure = ShadowDialog.getLatestDialog();

        disclosure.findViewById(R.id.btn_ok).performClick();   // consent not given: error, nothing asked
        assertTrue(disclosure.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ErrorDialog);
        // The unticked consent box shows an ErrorDialog over the disclosure, and no permission
        // request is made.
        assertNull(shadowOf(main).getLastRequestedPermission());
        disclosure.findViewById(R.id.cb_consent).performClick();
        disclosure.findViewById(R.id.btn_ok).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with this action;
        // taking it here is what lets the later assertNull see that the denial started nothing
        // new.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());

        // A denial gives a toast and no contacts screen.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.error_common_contacts_permission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The shadow grant must come before the result call, or the app's own permission check
        // would still fail.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(5, names(loaded(AppHarness.next(main, MyContactsActivity.class))).size());
    }

    @Test
    public void e1_contactsPermissionGrantedFromAFilledGuestList() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        SERVER.addGuest(phone, "Avi Cohen", "0521234567");
        AppHarness.reloadUser(phone);
        // Permission starts denied, so the disclosure and request path runs from the filled list
        // too.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the loaded guest list render, so the filled-list button btnAddMore is present
        // instead of the empty-list one.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.btnAddMore).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_from_contacts).performClick();
        Dialog disclosure = ShadowDialog.getLatestDialog();
        disclosure.findViewById(R.id.cb_consent).performClick();
        disclosure.findViewById(R.id.btn_ok).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(main).getNextStartedActivity();   // the system's permission screen

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AppHarness.next(main, MyContactsActivity.class);
    }

    @Test
    public void e2_chooseOneNumberOfAContactWithSeveral() throws Exception {
        String phone = AppHarness.newPhone();
        MyContactsActivity contacts = myContacts(phone);
        pick(contacts, "Bella Levi", "Eli Shapiro");
        contacts.findViewById(R.id.next_button).performClick();

        Intent request = shadowOf(contacts).getNextStartedActivity();
        // Built from the intent MyContactsActivity started, so it receives the chosen contacts
        // exactly as the app passes them.
        ManyContactsActivity many = Robolectric.buildActivity(ManyContactsActivity.class, request).setup().get();
        List<View> rows = rows(many, R.id.activity_many_contacts_rv);
        // Only Bella has several numbers: the list holds her name and then one row per number,
        // mobile before home.
        assertEquals(Arrays.asList("Bella Levi", "0521112222", "035551234"), texts(rows));
        rows.get(2).findViewById(R.id.item_layout).performClick();   // the home number
        assertTrue(many.isFinishing());
        // Hands the pick back to MyContactsActivity as the system would after finish(), which then
        // opens the send dialog.
        shadowOf(contacts).receiveResult(request, shadowOf(many).getResultCode(), shadowOf(many).getResultIntent());

        EditRsvpDetailsNewActivity cards = send(contacts, "Add 2 contacts to your guest list?");
        assertEquals("1/2", text(cards, R.id.counter_text));
        // The chosen home number, not the first one, is the one stored for Bella.
        assertEquals("035551234", SERVER.findGuest(phone, "Bella Levi").get("phone").getAsString());
    }

    @Test
    public void e3_resolveDuplicatesInTheChoiceAndWithGuests() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        SERVER.addGuest(phone, "Dana from work", "054-777-8888");
        AppHarness.reloadUser(phone);
        MyContactsActivity contacts = myContacts(phone);
        pick(contacts, "Dana Mizrahi", "Eli Shapiro");
        // Dana's number matches the existing guest "Dana from work", so the duplicates screen
        // opens even though only one contact is picked. Its intent is consumed here, unused.
        contacts.findViewById(R.id.next_button).performClick();   // Dana alone is a guest already
        assertEquals(DuplicatedContactsActivity.class.getName(), shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());
        pick(contacts, "Avi Cohen", "Avi Cohen Work");           // back, and two entries of one number
        contacts.findViewById(R.id.next_button).performClick();

        Intent request = shadowOf(contacts).getNextStartedActivity();
        DuplicatedContactsActivity duplicates = Robolectric.buildActivity(DuplicatedContactsActivity.class, request).setup().get();
        List<View> rows = rows(duplicates, R.id.listOfDuplicates);
        // Each entry is a name followed by its number in +972 form. Pairs appear whether the two
        // entries are both picked (the two Avis) or one is already a guest (the two Danas).
        assertEquals(Arrays.asList("Avi Cohen", "+972501234567", "Avi Cohen Work", "+972501234567",
                "Dana Mizrahi", "+972547778888", "Dana from work", "+972547778888"), texts(rows));
        // Removing one Avi entry breaks that pair, so the whole pair leaves the list and the Dana
        // pair remains.
        rows.get(1).findViewById(R.id.remove_btn).performClick();   // Avi Cohen Work
        rows = rows(duplicates, R.id.listOfDuplicates);
        assertEquals(Arrays.asList("Dana Mizrahi", "+972547778888", "Dana from work", "+972547778888"), texts(rows));
        // Removing the contact Dana keeps the existing guest and leaves no duplicates, so the
        // screen finishes with its result.
        rows.get(0).findViewById(R.id.remove_btn).performClick();   // the contact Dana: she is a guest already
        assertTrue(duplicates.isFinishing());
        shadowOf(contacts).receiveResult(request, shadowOf(duplicates).getResultCode(), shadowOf(duplicates).getResultIntent());

        send(contacts, "Add 2 contacts to your guest list?");
        // Guest order on the server: the existing guest first, then the two added ones. The
        // removed contact Dana is not added again.
        assertEquals(Arrays.asList("Dana from work", "Avi Cohen", "Eli Shapiro"), guestNames(phone));
    }

    @Test
    public void e3_duplicatesKeptOverARotationAndEachRemovedOneLeavesTheChoice() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        SERVER.addGuest(phone, "Avi old number", "050-123-4567");
        AppHarness.reloadUser(phone);
        MyContactsActivity contacts = myContacts(phone);
        pick(contacts, "Avi Cohen", "Avi Cohen Work", "Eli Shapiro");
        contacts.findViewById(R.id.next_button).performClick();

        ActivityController<DuplicatedContactsActivity> controller = Robolectric.buildActivity(DuplicatedContactsActivity.class,
                shadowOf(contacts).getNextStartedActivity()).setup();
        // Recreating the activity checks that the duplicate list is restored, not rebuilt empty.
        controller.recreate();   // a rotation
        DuplicatedContactsActivity duplicates = controller.get();
        List<View> rows = rows(duplicates, R.id.listOfDuplicates);
        // All three entries share one number; the last is the guest already on the list.
        assertEquals(Arrays.asList("Avi Cohen", "+972501234567", "Avi Cohen Work", "+972501234567",
                "Avi old number", "+972501234567"), texts(rows));
        rows.get(1).findViewById(R.id.remove_btn).performClick();   // one of three: only Avi Cohen Work goes
        // After the first removal two entries still share the number, so the Avi Cohen row stays;
        // removing it too ends all duplicates.
        rows(duplicates, R.id.listOfDuplicates).get(0).findViewById(R.id.remove_btn).performClick();   // Avi Cohen, the last pair
        assertTrue(duplicates.isFinishing());
        String chosen = shadowOf(duplicates).getResultIntent().getStringExtra("contacts");
        // Both picked Avi contacts are gone from the returned choice, and Eli is kept.
        assertTrue(chosen, chosen.contains("Eli Shapiro") && !chosen.contains("Avi"));
    }

    @Test
    public void e4_createGuestsFromContacts() throws Exception {
        String phone = AppHarness.newPhone();
        MyContactsActivity contacts = myContacts(phone);
        pick(contacts, "Avi Cohen", "Dana Mizrahi");
        contacts.findViewById(R.id.next_button).performClick();
        EditRsvpDetailsNewActivity cards = send(contacts, "Add 2 contacts to your guest list?");

        JsonArray guests = SERVER.guestsJson(phone);
        assertEquals(2, guests.size());
        JsonObject dana = SERVER.findGuest(phone, "Dana Mizrahi");
        // Saved in the 05 form without separators or country code, with the defaults checked
        // below: status 0 and one invited person.
        assertEquals("0547778888", dana.get("phone").getAsString());
        assertEquals(0, dana.get("rsvp_status").getAsInt());
        assertEquals(1, dana.get("invited_count").getAsInt());
        assertEquals("0501234567", SERVER.findGuest(phone, "Avi Cohen").get("phone").getAsString());
        // The cards screen starts on the first of the two new guests, in pick order.
        assertEquals("1/2", text(cards, R.id.counter_text));
        assertEquals("Avi Cohen", text(cards.findViewById(R.id.front_card), R.id.guestCardName));
    }

    @Test
    public void e5_goThroughTheNewGuestsCardsAndSave() throws Exception {
        String phone = AppHarness.newPhone();
        MyContactsActivity contacts = myContacts(phone);
        pick(contacts, "Avi Cohen", "Dana Mizrahi", "Eli Shapiro");
        contacts.findViewById(R.id.next_button).performClick();
        EditRsvpDetailsNewActivity cards = send(contacts, "Add 3 contacts to your guest list?");
        View card = cards.findViewById(R.id.front_card);

        // Avi: the host's side, family, 3 people
        card.findViewById(R.id.btnSideUser1).performClick();
        // Relation buttons are found by their label; see relationButton.
        relationButton(card, "Family").performClick();
        ((EditText) card.findViewById(R.id.guestCardAmount)).setText("3");
        cards.findViewById(R.id.next_btn).performClick();
        // Moves the clock a second so the delayed switch to the next card runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("2/3", text(cards, R.id.counter_text));
        assertEquals("Dana Mizrahi", text(card, R.id.guestCardName));

        // Dana: deleted
        card.findViewById(R.id.deleteBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteBtn).performClick();
        // The delete request runs on a real thread, so this waits. The total drops from 3 to 2 and
        // Eli becomes card 2.
        AppHarness.waitFor("Dana deleted", () -> "2/2".equals(text(cards, R.id.counter_text)));
        // The deleted guest stays on the server with status 6, so findGuest still finds her.
        assertEquals(6, SERVER.findGuest(phone, "Dana Mizrahi").get("rsvp_status").getAsInt());

        // Eli: the partner's side, custom count 2, then save all
        assertEquals("Eli Shapiro", text(card, R.id.guestCardName));
        card.findViewById(R.id.btnSideUser2).performClick();
        ((EditText) card.findViewById(R.id.guestCardAmount)).setText("2");
        cards.findViewById(R.id.front_save_btn).performClick();
        // Saving posts requests off the main thread; peek keeps the intent for next() below.
        AppHarness.waitFor("main screen", () -> shadowOf(cards).peekNextStartedActivity() != null);
        // The first save of guests opens the main screen with is_first_guest set to true.
        assertTrue(shadowOf(cards).peekNextStartedActivity().getBooleanExtra("is_first_guest", false));
        MainActivity main = AppHarness.next(cards, MainActivity.class);
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.main_act_container));

        JsonObject avi = SERVER.findGuest(phone, "Avi Cohen");
        // Side follows the button: btnSideUser1 gives 1, btnSideUser2 gives 2.
        assertEquals(1, avi.get("side").getAsInt());
        assertEquals(3, avi.get("invited_count").getAsInt());
        // The relation is stored by id, so the id is read back from the server's relation list by
        // name.
        assertEquals(relationId(phone, "Family"), avi.get("guest_relation_id").getAsLong());
        JsonObject eli = SERVER.findGuest(phone, "Eli Shapiro");
        assertEquals(2, eli.get("side").getAsInt());
        assertEquals(2, eli.get("invited_count").getAsInt());
    }

    // ------------------------------------------------------------------ steps

    /** MainActivity of a signed-in host with no guests, the address book filled, READ_CONTACTS granted or not. */
    private static MainActivity mainWithContacts(boolean granted) throws Exception {
        // A fresh phone every call, so the guest list is always empty.
        AppHarness.loginWithCompleteEvent(AppHarness.newPhone(), 2);
        // Fills the address book before any activity reads it.
        PhoneContacts.install();
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        else
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The empty-list button shows only after the guests load, which is asynchronous.
        AppHarness.waitFor("the empty guest list", () -> main.findViewById(R.id.create_invited_list_btn) != null
                && main.findViewById(R.id.create_invited_list_btn).isShown());
        return main;
    }

    /** The contacts screen as "add from contacts" opens it for this host (signed in here unless already). */
    private static MyContactsActivity myContacts(String phone) throws Exception {
        // Signs in only a new phone; a host set up earlier in the test keeps the guests already
        // added for it.
        if (!SERVER.hasUser(phone))
            AppHarness.loginWithCompleteEvent(phone, 2);
        PhoneContacts.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Permission is granted first, so the screen reads the contacts straight away.
        return loaded(Robolectric.buildActivity(MyContactsActivity.class).setup().get());
    }

    private static MyContactsActivity loaded(MyContactsActivity contacts) {
        // please_wait goes GONE once the contacts are read; rows read before that would be empty.
        AppHarness.waitFor("the contacts", () -> contacts.findViewById(R.id.please_wait).getVisibility() == View.GONE);
        return contacts;
    }

    /** Finds each name with the search box and taps it. */
    private static void pick(MyContactsActivity contacts, String... names) {
        // Each search narrows the list, and only the row whose name matches exactly is tapped:
        // "Avi Cohen" also shows "Avi Cohen Work", which stays unpicked.
        for (String name : names) {
            search(contacts, name);
            for (View row : rows(contacts, R.id.contact_list_view))
                if (name.equals(text(row, R.id.name_text)))
                    row.performClick();
        }
        // Clears the search so the next step sees the full list again.
        contacts.findViewById(R.id.cancel).performClick();
    }

    private static void search(MyContactsActivity contacts, String text) {
        ((EditText) contacts.findViewById(R.id.search_edittext)).setText(text);
    }

    /** Approves DialogSendContacts (checking its text) and returns the cards screen the created guests open. */
    private static EditRsvpDetailsNewActivity send(MyContactsActivity contacts, String body) {
        // The confirmation is the latest dialog, opened by the earlier next_button tap.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(body, text(dialog, R.id.tv_body));
        dialog.findViewById(R.id.btn_approve).performClick();
        // Creating the guests goes through the server on real threads; peek leaves the intent for
        // next().
        AppHarness.waitFor("the guests' cards", () -> shadowOf(contacts).peekNextStartedActivity() != null);
        return AppHarness.next(contacts, EditRsvpDetailsNewActivity.class);
    }

    // ------------------------------------------------------------------ reading screens and server

    private static List<String> names(MyContactsActivity contacts) {
        List<String> names = new ArrayList<>();
        for (View row : rows(contacts, R.id.contact_list_view))
            names.add(text(row, R.id.name_text));
        return names;
    }

    /** The laid-out rows of a list (ListView or RecyclerView) of the activity. */
    private static List<View> rows(Activity activity, int listId) {
        // Runs posts that are already due, such as a search filter or adapter update, before the
        // children are read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ViewGroup list = activity.findViewById(listId);
        List<View> rows = new ArrayList<>();
        // Only rows laid out as children are returned, so any row not laid out is missing.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    /** The texts of every TextView in the rows, in order. */
    private static List<String> texts(List<View> rows) {
        List<String> texts = new ArrayList<>();
        for (View row : rows)
            collectTexts(row, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> out) {
        // Only shown, non-empty, non-editable text counts, and the remove button's label is
        // skipped, so a duplicate row yields just a name and a number.
        if (view instanceof TextView && view.isShown() && !(view instanceof EditText) && ((TextView) view).getText().length() > 0
                && view.getId() != R.id.remove_btn)
            out.add(((TextView) view).getText().toString());
        // Depth first, so texts come in screen order within each row.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), out);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View relationButton(View card, String name) {
        // Relation buttons are GuestCardButton children of the card's flow layout; other children
        // are skipped.
        ViewGroup flow = card.findViewById(R.id.guestCardFlowLayout);
        for (int i = 0; i < flow.getChildCount(); i++)
            if (flow.getChildAt(i) instanceof GuestCardButton && name.equals(((TextView) flow.getChildAt(i)).getText().toString()))
                return flow.getChildAt(i);
        // Fails the test with the missing label instead of a null click.
        throw new AssertionError("no relation button " + name);
    }

    private static long relationId(String phone, String name) {
        // Matches by exact name in the host's relation list on the server.
        for (JsonElement relation : SERVER.relationsJson(phone))
            if (name.equals(relation.getAsJsonObject().get("name").getAsString()))
                return relation.getAsJsonObject().get("id").getAsLong();
        // Fails with the missing name when no relation matches.
        throw new AssertionError("no relation " + name);
    }

    private static List<String> guestNames(String phone) {
        List<String> names = new ArrayList<>();
        // Server order, which the assertions depend on.
        for (JsonElement guest : SERVER.guestsJson(phone))
            names.add(guest.getAsJsonObject().get("name").getAsString());
        return names;
    }
}
