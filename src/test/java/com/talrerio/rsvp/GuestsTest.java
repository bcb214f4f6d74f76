/*
 * Robolectric tests drive the app's guest screens against the stub ApiServer and check what the
 * screens show against what the server stored. The flows covered are the guest list, the answer
 * summary, adding, editing and deleting guests, bulk edits, relations, e-mails and search. Each
 * test first seeds a user and guests on the server and reloads the user through AppHarness, and
 * only then builds MainActivity, so the first screen already holds that data. The helpers lay out
 * lists, read rows, locate the latest dialog and replay activity results. State shared across
 * tests lives in SERVER, the UserManager and GuestCache singletons, and the rsvp.api.url system
 * property.
 */
package com.talrerio.rsvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.talrerio.rsvp.framewrok.caches.GuestCache;
import com.talrerio.rsvp.framewrok.managers.UserManager;
import com.talrerio.rsvp.framewrok.serverapi.guests.ApiDeleteGuest;
import com.talrerio.rsvp.ui.activities.AllGuestsListActivity;
import com.talrerio.rsvp.ui.activities.GuestsListByStatusActivity;
import com.talrerio.rsvp.ui.activities.InviteDetailsActivity;
import com.talrerio.rsvp.ui.activities.MainActivity;
import com.talrerio.rsvp.ui.custom_views.GuestCardButton;
import com.talrerio.rsvp.ui.dialogs.AddContactDialog;
import com.talrerio.rsvp.ui.dialogs.AddFreeCategoryDialog;
import com.talrerio.rsvp.ui.dialogs.DialogChangeGuestsStatus;
import com.talrerio.rsvp.ui.dialogs.DialogSendTemplate;
import com.talrerio.rsvp.ui.dialogs.ErrorDialog;
import com.talrerio.rsvp.ui.dialogs.ExitActivityDialog;
import com.talrerio.rsvp.ui.dialogs.rsvp.DeleteGuestDialog;
import com.talrerio.rsvp.ui.dialogs.rsvp.DialogSendGuestList;
import com.talrerio.rsvp.ui.fragments.rsvp.FilteredGuestsFragment;
import com.talrerio.rsvp.ui.fragments.rsvp.FragmentMainNew;
import com.talrerio.rsvp.ui.fragments.rsvp.MainRsvpFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.ApiServer;
import stubserver.TestPackages;

/** Jobs D1-D11: the guest list, its summary, adding, editing and deleting guests, bulk edits, relations, e-mails, search. */
@RunWith(RobolectricTestRunner.class)
public class GuestsTest {

    /**
     * The same stub server AppHarness signs users into. Tests look up their data by the user's
     * phone, so one server instance serves all of them.
     */
    private static final ApiServer SERVER = AppHarness.SERVER;

    // ------------------------------------------------------------------ steps a user takes

    /** A signed-in user with a complete wedding event holding these guests (name, phone; no answer yet). */
    private static String userWithGuests(String... names) throws Exception {
        // The user's phone comes first, because the login, every seeded guest and the reload are
        // all keyed by it.
        String phone = AppHarness.newPhone();
        // Signs in and creates the complete event that guests are attached to.
        AppHarness.loginWithCompleteEvent(phone, 2);
        // Guest i gets phone "0521" plus the user's phone from its fifth character on, plus i. The
        // index keeps two guests of one user from sharing a number.
        for (int i = 0; i < names.length; i++)
            SERVER.addGuest(phone, names[i], "0521" + phone.substring(4) + i);
        // Reloading pulls the freshly seeded guests into the app, so a MainActivity built
        // afterwards lists them.
        AppHarness.reloadUser(phone);
        return phone;
    }

    /**
     * setup() runs the activity through create, start and resume, so its fragments exist when a
     * test looks for them.
     */
    private static ActivityController<MainActivity> main() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Idles the main looper first, so pending fragment transactions commit before the container is
     * read. Without this the fragment shown may still be the previous one.
     */
    private static Fragment fragment(ActivityController<MainActivity> main) {
        ShadowLooper.idleMainLooper();
        return main.get().getSupportFragmentManager().findFragmentById(R.id.main_act_container);
    }

    /**
     * Reads a TextView by id under any root, whether a row, a dialog's decor view or a fragment
     * view. It casts, so the id must name a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, as typing would. Screens that track changes see it through their
     * text watchers.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The names on the visible rows of a guest list, after laying it out. */
    private static List<String> rows(RecyclerView list) {
        // Measures the list at 1080 by 20000 pixels. The tall height lets every adapter position
        // get a laid-out view holder, because findViewHolderForAdapterPosition finds only laid-out
        // positions and would otherwise return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        // Layout must follow measure before view holders are attached to positions.
        list.layout(0, 0, 1080, 20000);
        // Rows the adapter hides, such as a deleted guest's row, are skipped. The returned list
        // holds only what a user would see, in adapter order.
        List<String> names = new ArrayList<>();
        // Walks every adapter position, not only the visible ones, so the visible index can be
        // mapped back later.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Throws if a position has no laid-out holder. The layout above prevents that for
            // lists that fit in 20000 pixels.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Checks visibility because the adapter may keep an item but hide its view.
            if (row.getVisibility() == View.VISIBLE)
                names.add(text(row, R.id.guestName));
        }
        // Returns names in display order. Tests compare the result with exact lists, so order
        // matters.
        return names;
    }

    /**
     * rows() also lays the list out. The loop below can therefore read holders for every position.
     */
    private static View row(RecyclerView list, String name) {
        // The index counts visible rows only. A hidden row before the match does not shift it.
        int index = rows(list).indexOf(name);
        // Fails the test with the name when the guest is not shown. This also keeps the loop below
        // from running past the end.
        assertTrue(name + " listed", index >= 0);
        // Counts visible rows until their count reaches the index found above. For example, if
        // position 0 is hidden and the name is the first visible row, the index is 0 and position
        // 1 is returned. The loop has no bound because that index is known to exist.
        for (int i = 0, visible = -1; ; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Increments visible only for visible rows, so the comparison matches the counting
            // used in rows().
            if (row.getVisibility() == View.VISIBLE && ++visible == index)
                return row;
        }
    }

    /**
     * Fails with the actual fragment when the main screen is not the guest list. The summary and
     * empty-list screens are different fragments.
     */
    private static RecyclerView mainList(ActivityController<MainActivity> main) {
        Fragment list = fragment(main);
        assertTrue("main screen shows the guest list: " + list, list instanceof FragmentMainNew);
        // The guest RecyclerView inside FragmentMainNew.
        return list.requireView().findViewById(R.id.mainFragmentNewHorizontalRv);
    }

    /**
     * The cast is checked by the isInstance assertion before it runs.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T dialog(Class<T> type) {
        // Robolectric records the most recently created dialog. A dialog opened later replaces it
        // here, even if the earlier one is still on screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Requires both the expected type and a showing state, so a dialog that was already
        // dismissed does not count.
        assertTrue("expected " + type.getSimpleName() + ", got " + dialog, type.isInstance(dialog) && dialog.isShowing());
        return (T) dialog;
    }

    /**
     * For dialogs opened after background work. Polls through AppHarness.waitFor until the latest
     * dialog has the type and is showing, then checks it again through dialog().
     */
    private static <T extends Dialog> T waitForDialog(Class<T> type) {
        AppHarness.waitFor(type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return dialog(type);
    }

    /** The relation button with that name on the guest card. */
    private static GuestCardButton relation(Activity activity, String name) {
        // The container holding the guest card's relation buttons. Every child is cast to
        // GuestCardButton.
        ViewGroup buttons = activity.findViewById(R.id.guestCardFlowLayout);
        // Matches by the button's displayed text. The first button with that exact text wins.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            GuestCardButton button = (GuestCardButton) buttons.getChildAt(i);
            if (button.getText().toString().equals(name))
                return button;
        }
        // Throws AssertionError rather than returning null. addFreeTextRelationOnTheGuestCard
        // relies on this by catching it while it waits for a new button.
        throw new AssertionError("no relation " + name + " on the card");
    }

    /** Back from a finished activity to its caller, as Android does: the caller pauses, gets the result, resumes. */
    private static void returnTo(ActivityController<? extends Activity> caller, Activity finished) {
        // A result is only delivered from a finishing activity. This guard stops a test from
        // replaying a result that was never set.
        assertTrue(finished + " finished", finished.isFinishing());
        // Robolectric's receiveResult calls onActivityResult directly. Pausing first and resuming
        // after gives the caller the order Android uses, so code in onResume runs after the
        // result.
        caller.pause();
        // Passes the finished activity's own intent as the request, together with its result code
        // and result intent as Robolectric recorded them.
        shadowOf(caller.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        caller.resume();
        // Lets posted work from onActivityResult and onResume, such as list refreshes, run before
        // the test reads the screen.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Looks up a relation's id in the server's JSON by its exact name. Tests compare it with a
     * guest's guest_relation_id.
     */
    private static long relationId(String phone, String name) {
        for (JsonElement r : SERVER.relationsJson(phone))
            if (r.getAsJsonObject().get("name").getAsString().equals(name))
                return r.getAsJsonObject().get("id").getAsLong();
        throw new AssertionError("no relation " + name + " on the server");
    }

    private static String string(int id) {
        // Reads app string resources, so expected texts follow the test's locale resources rather
        // than hard-coded copies.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    // ------------------------------------------------------------------ D1, D2

    @Test
    public void guestListPullsNewGuestsFromTheServer() throws Exception {
        // One guest is seeded before the screen is built, so it is present on the first layout.
        String phone = userWithGuests("Avi Cohen");
        ActivityController<MainActivity> main = main();
        RecyclerView list = mainList(main);
        assertEquals(Collections.singletonList("Avi Cohen"), rows(list));

        // Added on the server only. The app does not see this guest until the pull below.
        SERVER.addGuest(phone, "Bella Levi", "0529990001");
        SwipeRefreshLayout refresh = fragment(main).requireView().findViewById(R.id.main_new_fragment_refresh_layout);
        // The pull starts the reload. Waiting until the spinner stops marks the end of the round
        // trip.
        AppHarness.pullToRefresh(refresh);
        AppHarness.waitFor("the refresh", () -> !refresh.isRefreshing());
        // The new guest appears after the first one, in server order.
        assertEquals(Arrays.asList("Avi Cohen", "Bella Levi"), rows(list));
    }

    /**
     * The seeded guests cover answer codes 0, 1, 2, 3 and 6, one each. Each summary button then
     * counts a different one.
     */
    @Test
    public void summaryCountsGuestsByAnswerAndOpensTheirLists() throws Exception {
        // Seeds without the userWithGuests helper because the guests need explicit counts and
        // answers.
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        // The fourth argument is the invited count that the status screen later shows as 3. The
        // fifth is the answer code.
        long avi = SERVER.addGuest(phone, "Avi Cohen", "0521000001", 3, 0, 1, 0);
        // Gives Avi answer 1 with 2 approved. Avi is the only guest on button 2 and its list.
        SERVER.setGuestAnswer(avi, 1, 2);
        SERVER.addGuest(phone, "Bella Levi", "0521000002", 2, 2, 1, 0);
        SERVER.addGuest(phone, "Chen Mor", "0521000003", 1, 0, 2, 0);
        SERVER.addGuest(phone, "Dana Gal", "0521000004", 4, 3, 2, 0);
        SERVER.addGuest(phone, "Eli Bar", "0521000005", 1, 6, 2, 0);
        AppHarness.reloadUser(phone);

        ActivityController<MainActivity> main = main();
        Fragment summary = fragment(main);
        assertTrue(summary.toString(), summary instanceof MainRsvpFragment);
        View v = summary.requireView();
        // Button order matters: the expected counts below are matched by position.
        int[] buttons = {R.id.rsvpBtn1, R.id.rsvpBtn2, R.id.rsvpBtn3, R.id.rsvpBtn4, R.id.rsvpBtn5, R.id.rsvpBtn6, R.id.rsvpBtn7};
        // Traced from the seeds: 11 is 3+2+1+4+1, the fourth argument of all five guests. Button 2
        // shows Avi's 2 approved. Button 3 shows Bella's invited 2 (answer 2). Button 4 shows
        // Dana's 4 (answer 3). Button 5 shows Chen's 1 (answer 0). Button 6 shows 0. Button 7
        // shows Eli's 1 (answer 6).
        String[] counts = {"11", "2", "2", "4", "1", "0", "1"};
        for (int i = 0; i < buttons.length; i++)
            assertEquals("button " + (i + 1), counts[i], text(v.findViewById(buttons[i]), R.id.count));

        // Button 2 opens the status list for answer 1. Only Avi is listed, with invited 3 and
        // approved 2 in the header.
        v.findViewById(R.id.rsvpBtn2).performClick();
        GuestsListByStatusActivity coming = AppHarness.next(main.get(), GuestsListByStatusActivity.class);
        assertEquals(Collections.singletonList("Avi Cohen"), rows(coming.findViewById(R.id.msg_recycle_view)));
        assertEquals("1", text(coming.getWindow().getDecorView(), R.id.guestCountTv));
        assertEquals("3", text(coming.getWindow().getDecorView(), R.id.guestInvitedCountTv));
        assertEquals("2", text(coming.getWindow().getDecorView(), R.id.guestApprovedCountTv));

        // Button 1 opens the full list. Eli, whose answer is 6, is left out of the rows even
        // though the 11 total includes his 1.
        v.findViewById(R.id.rsvpBtn1).performClick();
        AllGuestsListActivity all = AppHarness.next(main.get(), AllGuestsListActivity.class);
        assertEquals(Arrays.asList("Avi Cohen", "Bella Levi", "Chen Mor", "Dana Gal"), rows(all.findViewById(R.id.GuestRecycleview)));
        assertEquals("11" + string(R.string.guests), text(all.getWindow().getDecorView(), R.id.textView5));
    }

    @Test
    public void guestListPullSurvivesAnExpiredSessionAndALeftScreen() throws Exception {
        // The list must be on screen before the token is broken, so a failed pull has a live
        // screen to update.
        String phone = userWithGuests("Avi Cohen");
        ActivityController<MainActivity> main = main();
        RecyclerView list = mainList(main);
        SwipeRefreshLayout refresh = fragment(main).requireView().findViewById(R.id.main_new_fragment_refresh_layout);
        // Records exceptions that escape on background threads. A copy-on-write list can be
        // appended from any thread.
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The previous handler is kept so the finally block can put it back for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The valid token is saved so the second half of the test can pull successfully.
            String token = UserManager.INSTANCE.getInAppToken();
            // The server rejects an unknown token, so this pull fails as an expired session would.
            UserManager.INSTANCE.setInAppToken("expired");
            AppHarness.pullToRefresh(refresh);
            // The spinner stopping shows the failure reached the screen.
            AppHarness.waitFor("the failed refresh", () -> !refresh.isRefreshing());
            // Gives any late callback on another thread time to throw before the crash list is
            // checked.
            Thread.sleep(100);
            assertEquals(Collections.emptyList(), crashes);
            // A failed pull leaves the rows already shown in place.
            assertEquals(Collections.singletonList("Avi Cohen"), rows(list));
            UserManager.INSTANCE.setInAppToken(token);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        // Answer 3 with no approved guests, which the next pull must carry into the cache.
        SERVER.setGuestAnswer(SERVER.findGuest(phone, "Avi Cohen").get("id").getAsLong(), 3, 0);
        // The pull starts, and the screen is left at once, so the reply arrives after the list is
        // gone.
        AppHarness.pullToRefresh(refresh);
        AppHarness.leaveForAboutUs(main.get());
        // Passes if the reply reaches the cache and its screen update runs without throwing.
        awaitAnswer(phone, "Avi Cohen", 3);
    }

    @Test
    public void summaryPullRecountsTheAnswersAndALeftSummaryIgnoresTheReply() throws Exception {
        // Avi starts unanswered and Bella has 2 approved, so button 2 first shows 2.
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        long avi = SERVER.addGuest(phone, "Avi Cohen", "0521000011", 3, 0, 1, 0);
        SERVER.setGuestAnswer(SERVER.addGuest(phone, "Bella Levi", "0521000012", 2, 0, 1, 0), 1, 2);
        AppHarness.reloadUser(phone);
        ActivityController<MainActivity> main = main();
        View v = fragment(main).requireView();
        assertEquals("2", text(v.findViewById(R.id.rsvpBtn2), R.id.count));

        // Avi now answers 1 with 3 approved. Button 2 should become 2+3 = 5, and button 5 should
        // drop to 0 because no one is left unanswered.
        SERVER.setGuestAnswer(avi, 1, 3);
        // The summary has its own refresh layout id, distinct from the guest list's.
        SwipeRefreshLayout refresh = v.findViewById(R.id.main_fragment_refresh_layout);
        AppHarness.pullToRefresh(refresh);
        AppHarness.waitFor("the refresh", () -> !refresh.isRefreshing());
        assertEquals("5", text(v.findViewById(R.id.rsvpBtn2), R.id.count));
        assertEquals("0", text(v.findViewById(R.id.rsvpBtn5), R.id.count));

        // Answer 2 for Avi. The pull's reply then lands after the summary screen is left.
        SERVER.setGuestAnswer(avi, 2, 0);
        AppHarness.pullToRefresh(refresh);
        AppHarness.leaveForAboutUs(main.get());
        awaitAnswer(phone, "Avi Cohen", 2);
    }

    /** Waits until the pulled list has reached the cache, then lets the screen's reply run. */
    private static void awaitAnswer(String phone, String name, int status) throws InterruptedException {
        // Reads the guest's id from the server, because the cache is keyed by it.
        long id = SERVER.findGuest(phone, name).get("id").getAsLong();
        // Polls until the pulled answer is in GuestCache. That shows the reply has been handled
        // off the main thread.
        AppHarness.waitFor("the answer", () -> GuestCache.getInstance().getObjectById(id).getRsvpStatus() == status);
        // The pause and main-looper idle let any posted screen update run, so a crash in it
        // surfaces inside the test.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
    }

    // ------------------------------------------------------------------ D3

    @Test
    public void addGuestByHandFromTheEmptyList() throws Exception {
        // A user with an event but no guests, so the main screen shows the empty state.
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        ActivityController<MainActivity> main = main();
        Fragment empty = fragment(main);
        // FilteredGuestsFragment is the fragment shown when the list is empty. Its create button
        // opens the add-contact dialog.
        assertTrue(empty.toString(), empty instanceof FilteredGuestsFragment);

        empty.requireView().findViewById(R.id.create_invited_list_btn).performClick();
        dialog(AddContactDialog.class).findViewById(R.id.add_manually).performClick();
        InviteDetailsActivity details = AppHarness.next(main.get(), InviteDetailsActivity.class);
        type(details, R.id.guestName, "Moshe Katz");
        type(details, R.id.guestPhone, "0527000001");
        type(details, R.id.invitedGuestCount, "3");
        // Picks side button 2. The server then stores side 2.
        details.findViewById(R.id.btnSideUser2).performClick();
        // Selects the relation named Family on the card. Its server id is compared below.
        relation(details, "Family").performClick();
        details.findViewById(R.id.save_btn).performClick();
        // The activity finishes only after the save succeeds.
        AppHarness.waitFor("the guest to be saved", details::isFinishing);

        JsonObject saved = SERVER.findGuest(phone, "Moshe Katz");
        assertEquals("0527000001", saved.get("phone").getAsString());
        assertEquals(3, saved.get("invited_count").getAsInt());
        assertEquals(2, saved.get("side").getAsInt());
        assertEquals(relationId(phone, "Family"), saved.get("guest_relation_id").getAsLong());
        // A guest added by hand starts with answer 0, meaning no answer yet.
        assertEquals(0, saved.get("rsvp_status").getAsInt());

        // Replays the finished screen's result into MainActivity. The main screen then switches
        // from the empty state to the guest list.
        returnTo(main, details);
        assertEquals(Collections.singletonList("Moshe Katz"), rows(mainList(main)));
    }

    @Test
    public void addGuestRefusesNoNameAPhoneAlreadyListedAndOneTheServerRejects() throws Exception {
        String phone = userWithGuests("Avi Cohen");
        // Uses a phone number that is already listed, to trigger the duplicate check.
        String taken = SERVER.findGuest(phone, "Avi Cohen").get("phone").getAsString();
        ActivityController<MainActivity> main = main();
        fragment(main).requireView().findViewById(R.id.btnAddMore).performClick();
        dialog(AddContactDialog.class).findViewById(R.id.add_manually).performClick();
        InviteDetailsActivity details = AppHarness.next(main.get(), InviteDetailsActivity.class);

        // Saving with every field empty is refused with a toast asking for a name.
        details.findViewById(R.id.save_btn).performClick();
        assertEquals(string(R.string.error_enter_invitees_name), ShadowToast.getTextOfLatestToast());

        type(details, R.id.guestName, "Someone Else");
        // The duplicate phone is rejected by the app with an error dialog.
        type(details, R.id.guestPhone, taken);
        details.findViewById(R.id.save_btn).performClick();
        ErrorDialog duplicate = dialog(ErrorDialog.class);
        assertEquals(string(R.string.error_phone_already_exists), text(duplicate.getWindow().getDecorView(), R.id.dialog_error_body));
        // Dismisses the duplicate error so the next save can show its own dialog.
        duplicate.findViewById(R.id.dialog_error_ok_btn).performClick();

        // A number the stub server rejects. Its error text quotes the number, which the wait below
        // uses to tell this dialog from the earlier one.
        type(details, R.id.guestPhone, "12345");
        details.findViewById(R.id.save_btn).performClick();
        AppHarness.waitFor("the server's answer", () -> ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_error_body).contains("12345"));
        // After a server refusal the screen stays open and the server still holds the single
        // original guest.
        assertFalse(details.isFinishing());
        assertEquals(1, SERVER.guestsJson(phone).size());
    }

    // ------------------------------------------------------------------ D4

    @Test
    public void editGuestSavesEveryField() throws Exception {
        String phone = userWithGuests("Avi Cohen");
        long id = SERVER.findGuest(phone, "Avi Cohen").get("id").getAsLong();
        ActivityController<MainActivity> main = main();
        // Clicking a row opens the guest card filled from that guest.
        row(mainList(main), "Avi Cohen").performClick();
        InviteDetailsActivity details = AppHarness.next(main.get(), InviteDetailsActivity.class);
        assertEquals("Avi Cohen", text(details.getWindow().getDecorView(), R.id.guestName));
        assertEquals("1", text(details.getWindow().getDecorView(), R.id.invitedGuestCount));

        type(details, R.id.guestName, "Avi Levi");
        type(details, R.id.invitedGuestCount, "4");
        type(details, R.id.guestPhone, "0521234567");
        // The yes answer stores answer 1. The approved count is typed after it is chosen.
        details.findViewById(R.id.btnStatusYes).performClick();
        type(details, R.id.approvedGuestCount, "3");
        // A custom side text, stored as side 4 with free_side.
        type(details, R.id.etSideCustom, "Work friends");
        relation(details, "Friends").performClick();
        details.findViewById(R.id.save_btn).performClick();
        AppHarness.waitFor("the guest to be saved", details::isFinishing);

        JsonObject saved = SERVER.guestJson(id);
        assertEquals("Avi Levi", saved.get("name").getAsString());
        assertEquals(4, saved.get("invited_count").getAsInt());
        assertEquals(3, saved.get("approved_count").getAsInt());
        assertEquals("0521234567", saved.get("phone").getAsString());
        assertEquals(1, saved.get("rsvp_status").getAsInt());
        assertEquals(4, saved.get("side").getAsInt());
        assertEquals("Work friends", saved.get("free_side").getAsString());
        assertEquals(relationId(phone, "Friends"), saved.get("guest_relation_id").getAsLong());
        // A saved guest has both the SMS flag and the call flag set.
        assertTrue(saved.get("is_smsable").getAsBoolean() && saved.get("is_callable").getAsBoolean());

        returnTo(main, details);
        RecyclerView list = mainList(main);
        assertEquals(Collections.singletonList("Avi Levi"), rows(list));
        // The row shows approved over invited: 3 approved of 4 invited gives "3/4".
        assertEquals("3/4", text(row(list, "Avi Levi"), R.id.guestNum));
    }

    @Test
    public void leavingAnEditWithUnsavedChangesAsksFirst() throws Exception {
        String phone = userWithGuests("Avi Cohen");
        ActivityController<MainActivity> main = main();
        RecyclerView list = mainList(main);
        row(list, "Avi Cohen").performClick();
        InviteDetailsActivity details = AppHarness.next(main.get(), InviteDetailsActivity.class);
        // Any edit marks the card as changed. Leaving then asks first.
        type(details, R.id.guestName, "Avi Changed");

        details.onBackPressed();
        // Cancelling the exit dialog keeps the screen open and the edit in place.
        dialog(ExitActivityDialog.class).findViewById(R.id.txtCancel).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(details.isFinishing());
        // The cancel button raises the same dialog as back. Confirming exits without saving.
        details.findViewById(R.id.cancel_btn).performClick();
        dialog(ExitActivityDialog.class).findViewById(R.id.txtExit).performClick();
        AppHarness.waitFor("the screen to close", details::isFinishing);
        // The server still has the old name, so nothing was saved.
        assertEquals("Avi Cohen", SERVER.findGuest(phone, "Avi Cohen").get("name").getAsString());

        row(list, "Avi Cohen").performClick();
        InviteDetailsActivity unchanged = AppHarness.next(main.get(), InviteDetailsActivity.class);
        // With no edits the cancel button finishes at once and shows no dialog.
        unchanged.findViewById(R.id.cancel_btn).performClick();
        assertTrue("no changes: leaves at once", unchanged.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ------------------------------------------------------------------ D5

    @Test
    public void deleteGuestMarksItDeletedThenRemovesIt() throws Exception {
        String phone = userWithGuests("Avi Cohen");
        long id = SERVER.findGuest(phone, "Avi Cohen").get("id").getAsLong();
        ActivityController<MainActivity> main = main();
        row(mainList(main), "Avi Cohen").performClick();
        InviteDetailsActivity details = AppHarness.next(main.get(), InviteDetailsActivity.class);
        // The first delete marks the guest rather than removing it. The server then reports answer
        // 6.
        details.findViewById(R.id.removeBtn).performClick();
        dialog(DeleteGuestDialog.class).findViewById(R.id.deleteBtn).performClick();
        AppHarness.waitFor("the first delete", details::isFinishing);
        assertEquals(6, SERVER.guestJson(id).get("rsvp_status").getAsInt());
        assertEquals(string(R.string.was_deleted), ShadowToast.getTextOfLatestToast());
        // After the result the guest is gone from the main list. Rows with answer 6 are hidden.
        returnTo(main, details);
        assertEquals(Collections.emptyList(), rows(mainList(main)));

        // A new MainActivity shows the summary. Button 7 counts the one marked guest.
        ActivityController<MainActivity> again = main();
        View summary = fragment(again).requireView();
        assertEquals("1", text(summary.findViewById(R.id.rsvpBtn7), R.id.count));
        summary.findViewById(R.id.rsvpBtn7).performClick();
        GuestsListByStatusActivity deleted = AppHarness.next(again.get(), GuestsListByStatusActivity.class);
        row(deleted.findViewById(R.id.msg_recycle_view), "Avi Cohen").performClick();
        // The card opened from the deleted list is started by that list activity, not by
        // MainActivity.
        InviteDetailsActivity second = AppHarness.next(deleted, InviteDetailsActivity.class);
        second.findViewById(R.id.removeBtn).performClick();
        dialog(DeleteGuestDialog.class).findViewById(R.id.deleteBtn).performClick();
        AppHarness.waitFor("the second delete", second::isFinishing);
        // A second delete on a marked guest removes it from the server and from the local cache.
        assertNull(SERVER.guestJson(id));
        assertNull(GuestCache.getInstance().getObjectById(id));
    }

    @Test
    public void aDeletedGuestsHiddenRowIsShownAgainForTheNextGuest() throws Exception {
        // Two guests, so one row stays after the other's row is hidden.
        userWithGuests("Avi Cohen", "Bella Levi");
        ActivityController<MainActivity> main = main();
        row(mainList(main), "Avi Cohen").performClick();
        InviteDetailsActivity details = AppHarness.next(main.get(), InviteDetailsActivity.class);
        details.findViewById(R.id.removeBtn).performClick();
        dialog(DeleteGuestDialog.class).findViewById(R.id.deleteBtn).performClick();
        AppHarness.waitFor("the delete", details::isFinishing);
        returnTo(main, details);
        RecyclerView list = mainList(main);
        // Avi's row is still in the adapter but hidden, so rows() returns Bella alone.
        assertEquals(Collections.singletonList("Bella Levi"), rows(list));

        ((EditText) fragment(main).requireView().findViewById(R.id.editTextSearch)).setText("bel");
        assertEquals(Collections.singletonList("Bella Levi"), rows(list));
    }

    @Test
    public void deleteGuestIsRefusedOnceTheFirstSmsWaveIsQueued() throws Exception {
        String phone = userWithGuests("Avi Cohen");
        long id = SERVER.findGuest(phone, "Avi Cohen").get("id").getAsLong();
        // The arguments to give come from the stub server's package setup. They are needed before
        // a wave can be queued.
        TestPackages.give(SERVER, phone, 100, 0);
        AppHarness.reloadUser(phone);
        // Marked after the reload, so the app's copy of the event does not know the wave is queued
        // and asks the server.
        SERVER.markWaveQueued(phone, "1", true);   // queued after the app loaded the event: the server refuses
        ActivityController<MainActivity> main = main();
        row(mainList(main), "Avi Cohen").performClick();
        InviteDetailsActivity details = AppHarness.next(main.get(), InviteDetailsActivity.class);
        details.findViewById(R.id.removeBtn).performClick();
        dialog(DeleteGuestDialog.class).findViewById(R.id.deleteBtn).performClick();
        // The server's refusal arrives as an ErrorDialog titled as a guest delete. Its body names
        // the guest.
        AppHarness.waitFor("the server's refusal", () -> ShadowDialog.getLatestDialog() instanceof ErrorDialog);
        View error = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(string(R.string.dialog_delete_guest_title), text(error, R.id.dialog_error_title));
        assertEquals(string(R.string.error_can_not_delete_guest) + " Avi Cohen", text(error, R.id.dialog_error_body));
        assertFalse(details.isFinishing());
        // The guest is untouched: answer still 0.
        assertEquals(0, SERVER.guestJson(id).get("rsvp_status").getAsInt());

        // After reloading, the app holds the queued wave and refuses on its own.
        AppHarness.reloadUser(phone);                // the app now knows: it refuses before asking the server
        // Counts the server requests so far. An equal count afterwards proves the refusal made no
        // request.
        int requests = SERVER.requestLog().size();
        details.findViewById(R.id.removeBtn).performClick();
        // The local refusal shows this fixed literal text, not the string resource the server
        // refusal used above.
        assertEquals("לא ניתן למחוק לאחר יציאת גל ראשון", text(dialog(ErrorDialog.class).getWindow().getDecorView(), R.id.dialog_error_body));
        assertEquals(requests, SERVER.requestLog().size());
    }

    // ------------------------------------------------------------------ D6, D7

    @Test
    public void bulkDeleteInEditMode() throws Exception {
        String phone = userWithGuests("Avi Cohen", "Bella Levi", "Chen Mor");
        ActivityController<MainActivity> main = main();
        View screen = fragment(main).requireView();
        RecyclerView list = mainList(main);
        // Edit mode shows the bulk-action bar and makes row clicks select rows instead of opening
        // them.
        screen.findViewById(R.id.editGuestsBtn).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.editGuestsContainerLl).getVisibility());
        row(list, "Avi Cohen").performClick();
        row(list, "Chen Mor").performClick();
        screen.findViewById(R.id.editGuestsDeleteBtn).performClick();
        dialog(DeleteGuestDialog.class).findViewById(R.id.deleteBtn).performClick();
        // Waits on the screen rather than the server, so the list has been updated when the
        // asserts run.
        AppHarness.waitFor("the delete", () -> rows(list).size() == 1);
        assertEquals(Collections.singletonList("Bella Levi"), rows(list));
        assertEquals(1, SERVER.guestsJson(phone).size());
        assertEquals("Bella Levi", SERVER.guestsJson(phone).get(0).getAsJsonObject().get("name").getAsString());
        // The bar hides again after a finished bulk delete.
        assertEquals(View.GONE, screen.findViewById(R.id.editGuestsContainerLl).getVisibility());
    }

    @Test
    public void bulkDeleteListsTheGuestsTheServerDidNotDelete() throws Exception {
        String phone = userWithGuests("Avi Cohen", "Bella Levi");
        TestPackages.give(SERVER, phone, 100, 0);
        // Queued before the reload here. The refusal comes back as one ErrorDialog naming every
        // guest not deleted.
        SERVER.markWaveQueued(phone, "1", true);
        AppHarness.reloadUser(phone);
        ActivityController<MainActivity> main = main();
        View screen = fragment(main).requireView();
        RecyclerView list = mainList(main);
        screen.findViewById(R.id.editGuestsBtn).performClick();
        row(list, "Avi Cohen").performClick();
        row(list, "Bella Levi").performClick();
        screen.findViewById(R.id.editGuestsDeleteBtn).performClick();
        dialog(DeleteGuestDialog.class).findViewById(R.id.deleteBtn).performClick();
        AppHarness.waitFor("the answer", () -> ShadowDialog.getLatestDialog() instanceof ErrorDialog);
        String body = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_error_body);
        // The body starts with the refusal text and contains both names.
        assertTrue(body, body.startsWith(string(R.string.error_can_not_delete_guest)) && body.contains("Avi Cohen") && body.contains("Bella Levi"));
        assertEquals(2, SERVER.guestsJson(phone).size());
        // A refused bulk delete keeps every row.
        assertEquals(Arrays.asList("Avi Cohen", "Bella Levi"), rows(list));
    }

    /** D6 and D7 answered after the user has left the guest list for another screen: nothing is left to update. */
    @Test
    public void bulkEditsAnsweredAfterTheListIsLeft() throws Exception {
        String phone = userWithGuests("Avi Cohen", "Bella Levi", "Chen Mor");
        ActivityController<MainActivity> main = main();
        View screen = fragment(main).requireView();
        // The first half runs a bulk delete, the second a bulk answer change. Each leaves the
        // screen before its reply arrives.
        screen.findViewById(R.id.editGuestsBtn).performClick();
        row(mainList(main), "Avi Cohen").performClick();
        screen.findViewById(R.id.editGuestsDeleteBtn).performClick();
        dialog(DeleteGuestDialog.class).findViewById(R.id.deleteBtn).performClick();
        AppHarness.leaveForAboutUs(main.get());
        // The cache falling from three guests to two shows the delete reply was handled. The pause
        // and idle then let its screen callback run.
        AppHarness.waitFor("the delete", () -> GuestCache.getInstance().getAllObjects().size() == 2);
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();

        // A fresh MainActivity, because the first one was left for another screen.
        main = main();
        screen = fragment(main).requireView();
        screen.findViewById(R.id.editGuestsBtn).performClick();
        row(mainList(main), "Bella Levi").performClick();
        screen.findViewById(R.id.editGuestsChangeStatusesBtn).performClick();
        // The maybe button sets answer 3, which awaitAnswer then waits for in the cache.
        dialog(DialogChangeGuestsStatus.class).findViewById(R.id.maybeStatusBtn).performClick();
        AppHarness.leaveForAboutUs(main.get());
        awaitAnswer(phone, "Bella Levi", 3);
    }

    /** A bulk delete the server answers with a refusal that names no guests ends in the failure callback. */
    @Test
    public void bulkDeleteRefusedWithoutIdsReportsFailure() throws Exception {
        // A guest must exist in the cache, since the whole cache is passed to the delete call.
        userWithGuests("Avi Cohen");
        // Port 0 takes any free port on the loopback address, so the server cannot clash with the
        // stub server.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            // A 200 response whose JSON reports an error with only a base message and no guest
            // ids, so the app cannot list guests that were not deleted.
            byte[] body = "{\"status\":\"error\",\"base\":[\"Please try again later\"]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        // The API base URL is read from this system property. It is saved so the finally block
        // restores it for later tests.
        String url = System.getProperty("rsvp.api.url");
        // Points the app at the refusing server. The trailing path keeps the request under the
        // same prefix.
        System.setProperty("rsvp.api.url", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + refusing.getAddress().getPort() + "/api/v1/");
        AtomicBoolean failed = new AtomicBoolean();
        try {
            // Calls ApiDeleteGuest directly with a list callback that does nothing and a failure
            // callback that sets the flag.
            new ApiDeleteGuest(RuntimeEnvironment.getApplication()).request(new ArrayList<>(GuestCache.getInstance().getAllObjects()),
                    notDeleted -> { }, () -> failed.set(true));
            // Passes once the failure callback has run.
            AppHarness.waitFor("the failure", failed::get);
        } finally {
            // Restores the URL and stops the server even when the wait fails.
            System.setProperty("rsvp.api.url", url);
            refusing.stop(0);
        }
    }

    @Test
    public void bulkAnswerChangeInEditMode() throws Exception {
        String phone = userWithGuests("Avi Cohen", "Bella Levi", "Chen Mor", "Dana Gal");
        // Dana answers 1 with 1 approved, so only the other three are unanswered.
        SERVER.setGuestAnswer(SERVER.findGuest(phone, "Dana Gal").get("id").getAsLong(), 1, 1);
        AppHarness.reloadUser(phone);
        ActivityController<MainActivity> main = main();
        // Button 5 opens the list of unanswered guests.
        fragment(main).requireView().findViewById(R.id.rsvpBtn5).performClick();
        GuestsListByStatusActivity noAnswer = AppHarness.next(main.get(), GuestsListByStatusActivity.class);
        RecyclerView list = noAnswer.findViewById(R.id.msg_recycle_view);
        assertEquals(Arrays.asList("Avi Cohen", "Bella Levi", "Chen Mor"), rows(list));

        noAnswer.findViewById(R.id.editGuestsBtn).performClick();
        assertEquals(View.VISIBLE, noAnswer.findViewById(R.id.editGuestsContainerLl).getVisibility());
        row(list, "Avi Cohen").performClick();
        row(list, "Bella Levi").performClick();
        noAnswer.findViewById(R.id.editGuestsChangeStatusesBtn).performClick();
        dialog(DialogChangeGuestsStatus.class).findViewById(R.id.maybeStatusBtn).performClick();
        // Guests with a new answer leave the unanswered list, so one row and a count of 1 remain.
        AppHarness.waitFor("the change", () -> rows(list).size() == 1);
        assertEquals(Collections.singletonList("Chen Mor"), rows(list));
        assertEquals("1", text(noAnswer.getWindow().getDecorView(), R.id.guestCountTv));
        assertEquals(3, SERVER.findGuest(phone, "Avi Cohen").get("rsvp_status").getAsInt());
        assertEquals(3, SERVER.findGuest(phone, "Bella Levi").get("rsvp_status").getAsInt());
        // The guest left unselected keeps answer 0.
        assertEquals(0, SERVER.findGuest(phone, "Chen Mor").get("rsvp_status").getAsInt());
    }

    // ------------------------------------------------------------------ D8-D11

    @Test
    public void addFreeTextRelationOnTheGuestCard() throws Exception {
        String phone = userWithGuests("Avi Cohen");
        ActivityController<MainActivity> main = main();
        row(mainList(main), "Avi Cohen").performClick();
        InviteDetailsActivity details = AppHarness.next(main.get(), InviteDetailsActivity.class);
        // The side is picked before the relation is added. The test checks the side survives the
        // card being rebuilt.
        details.findViewById(R.id.btnSideUser2).performClick();   // picked before the new relation: kept
        details.findViewById(R.id.guestFreeCategoryBtn).performClick();
        AddFreeCategoryDialog add = dialog(AddFreeCategoryDialog.class);
        ((EditText) add.findViewById(R.id.categoryEdt)).setText("Yoga class");
        // The new relation is created on the server and then appears on the card, already
        // selected.
        add.findViewById(R.id.sendCategoryBtn).performClick();
        // relation() throws until the button exists, so the wait treats that AssertionError as not
        // yet.
        AppHarness.waitFor("the new relation on the card", () -> {
            try {
                return relation(details, "Yoga class").isSelected();
            } catch (AssertionError notYet) {
                return false;
            }
        });
        // The add dialog closes once the relation is on the card.
        assertFalse(add.isShowing());
        details.findViewById(R.id.save_btn).performClick();
        AppHarness.waitFor("the guest to be saved", details::isFinishing);
        assertEquals(relationId(phone, "Yoga class"), SERVER.findGuest(phone, "Avi Cohen").get("guest_relation_id").getAsLong());
        // The side picked earlier is still 2 after saving.
        assertEquals(2, SERVER.findGuest(phone, "Avi Cohen").get("side").getAsInt());
    }

    @Test
    public void emailTheGuestListAndTheTemplate() throws Exception {
        String phone = userWithGuests("Avi Cohen");
        // Each e-mail must carry the user's event id.
        long event = SERVER.eventIdOf(phone);
        ActivityController<MainActivity> main = main();
        // The menu button opens the side menu that holds the share entry.
        main.get().findViewById(R.id.main_act_menu_btn).performClick();
        main.get().findViewById(R.id.menu_share_guest_list).performClick();
        DialogSendGuestList list = dialog(DialogSendGuestList.class);
        ((EditText) list.findViewById(R.id.emailAddressId)).setText("noa@example.com");
        list.findViewById(R.id.sendBtn).performClick();
        AppHarness.waitFor("the guest list e-mail", () -> !list.isShowing());
        // The stub server appends each e-mail, so the last entry is the one just sent.
        ApiServer.SentEmail sent = SERVER.sentEmails().get(SERVER.sentEmails().size() - 1);
        // The guest list is sent as kind guest_xls, and its body includes the guest names.
        assertEquals("guest_xls", sent.kind);
        assertEquals("noa@example.com", sent.to);
        assertEquals(event, sent.eventId);
        assertTrue(sent.body, sent.body.contains("Avi Cohen"));

        // A second click on the menu button closes the menu.
        main.get().findViewById(R.id.main_act_menu_btn).performClick();
        assertFalse("menu closed", main.get().findViewById(R.id.invited_list).isShown());
        fragment(main).requireView().findViewById(R.id.btnAddMore).performClick();
        // The send-template button of the add-contact dialog opens the template e-mail dialog.
        dialog(AddContactDialog.class).findViewById(R.id.bt_send_template).performClick();
        DialogSendTemplate template = dialog(DialogSendTemplate.class);
        ((EditText) template.findViewById(R.id.et_email)).setText("dan@example.com");
        template.findViewById(R.id.bt_send).performClick();
        // On success the template dialog stays open and shows the success text in its body.
        AppHarness.waitFor("the template e-mail", () -> text(template.getWindow().getDecorView(), R.id.tv_body)
                .equals(string(R.string.dialog_send_template_success)));
        sent = SERVER.sentEmails().get(SERVER.sentEmails().size() - 1);
        assertEquals("template", sent.kind);
        assertEquals("dan@example.com", sent.to);
        assertEquals(event, sent.eventId);
    }

    @Test
    public void emailDialogsRefuseAnEmptyOrBadAddress() throws Exception {
        userWithGuests("Avi Cohen");
        // The number of e-mails before the test. An equal count at the end proves none was sent.
        int emails = SERVER.sentEmails().size();
        ActivityController<MainActivity> main = main();
        main.get().findViewById(R.id.main_act_menu_btn).performClick();
        main.get().findViewById(R.id.menu_share_guest_list).performClick();
        DialogSendGuestList list = dialog(DialogSendGuestList.class);
        // Both an empty address and one without a dot after the at sign are refused with the same
        // toast.
        for (String bad : new String[]{"", "noa@example"}) {
            // Resets the toasts each round, so the toast read belongs to this attempt.
            ShadowToast.reset();
            ((EditText) list.findViewById(R.id.emailAddressId)).setText(bad);
            list.findViewById(R.id.sendBtn).performClick();
            assertEquals(string(R.string.error_common_not_valid_email), ShadowToast.getTextOfLatestToast());
            assertTrue(list.isShowing());
        }
        // Dismissed so the add-contact dialog becomes the latest dialog.
        list.dismiss();

        fragment(main).requireView().findViewById(R.id.btnAddMore).performClick();
        dialog(AddContactDialog.class).findViewById(R.id.bt_send_template).performClick();
        DialogSendTemplate template = dialog(DialogSendTemplate.class);
        ShadowToast.reset();
        ((EditText) template.findViewById(R.id.et_email)).setText("dan");
        template.findViewById(R.id.bt_send).performClick();
        // The template dialog's refusal is waited for rather than read at once.
        AppHarness.waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(string(R.string.error_common_not_valid_email), ShadowToast.getTextOfLatestToast());
        assertTrue(template.isShowing());
        assertEquals(emails, SERVER.sentEmails().size());
    }

    @Test
    public void searchFiltersTheListByNameOrPhone() throws Exception {
        String phone = userWithGuests("Avi Cohen", "Bella Levi", "Rina Cohen");
        // The phone is read from the server, since userWithGuests derives it.
        String bellasPhone = SERVER.findGuest(phone, "Bella Levi").get("phone").getAsString();
        ActivityController<MainActivity> main = main();
        View screen = fragment(main).requireView();
        RecyclerView list = mainList(main);
        EditText search = screen.findViewById(R.id.editTextSearch);

        // "coh" matches "Cohen" in both names, so matching ignores case.
        search.setText("coh");
        assertEquals(Arrays.asList("Avi Cohen", "Rina Cohen"), rows(list));
        // Searching by Bella's full phone number returns only her.
        search.setText(bellasPhone);
        assertEquals(Collections.singletonList("Bella Levi"), rows(list));
        // The cancel button clears the search and shows the full list again, in its original
        // order.
        screen.findViewById(R.id.search_cancel).performClick();
        assertEquals(Arrays.asList("Avi Cohen", "Bella Levi", "Rina Cohen"), rows(list));
    }
}
