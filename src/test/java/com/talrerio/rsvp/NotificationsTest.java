/*
 * Covers the notification drawer in MainActivity, push messages handled by GCMIntentService, the
 * e-mail popup a push can open, and the call list. Each test signs in a fresh phone with a
 * complete event, puts guests and notifications on the shared stub server, and reloads the user
 * before building the activity, so the screens load that data. The private helpers chain: open
 * calls openDrawer, position and body to find and tap a row, and started, container and isRead
 * check what the tap did. Side effects reach the server asynchronously, so tests poll with
 * AppHarness.waitFor.
 */
package com.talrerio.rsvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.talrerio.rsvp.framewrok.managers.UserManager;
import com.talrerio.rsvp.gcm.GCMIntentService;
import com.talrerio.rsvp.ui.activities.ActivityAddParents;
import com.talrerio.rsvp.ui.activities.AllGuestsListActivity;
import com.talrerio.rsvp.ui.activities.GuestsListByStatusActivity;
import com.talrerio.rsvp.ui.activities.InviteDetailsActivity;
import com.talrerio.rsvp.ui.activities.MainActivity;
import com.talrerio.rsvp.ui.activities.SplashActivity;
import com.talrerio.rsvp.ui.adapters.NotificationsAdapter;
import com.talrerio.rsvp.ui.dialogs.DialogEmailAfterPush;
import com.talrerio.rsvp.ui.dialogs.DialogSkipEmail;
import com.talrerio.rsvp.ui.fragments.rsvp.FragmentMainNew;
import com.talrerio.rsvp.ui.fragments.rsvp.RsvpCallListFragment;
import com.talrerio.rsvp.ui.fragments.rsvp.RsvpPreviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import stubserver.ApiServer;
import stubserver.TestPackages;

/** I1-I4 and G4: the notification drawer, push messages, the e-mail popup and the call list they open. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Alias for the harness's shared server; each test's data goes there under a new phone.
     */
    private final ApiServer server = AppHarness.SERVER;

    @Test
    public void drawerCountsUnseenListsAndRefreshes() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        // Two unseen notifications. The numbers and action names are passed to the server as
        // given.
        server.notify(phone, "Dana is coming", 15, "openGuestList", 0);
        server.notify(phone, "Schedule your waves", 30, "scheduleWaves", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView counter = main.findViewById(R.id.main_act_notification_counter);
        // The counter fills in after an asynchronous load.
        AppHarness.waitFor("the unseen count", () -> counter.getText().toString().equals("2") && counter.getVisibility() == View.VISIBLE);

        openDrawer(main);
        // Opening the drawer marks every notification seen, hides the counter and sets is_seen on
        // the server.
        AppHarness.waitFor("all seen", () -> counter.getVisibility() == View.GONE);
        for (JsonElement n : server.notificationsJson(phone)) assertTrue(n.getAsJsonObject().get("is_seen").getAsBoolean());
        assertEquals(2, rows(main).size());
        // Rows come newest first, so the second notification added is row 0.
        assertEquals("Schedule your waves", body(rows(main).get(0)));
        android.graphics.drawable.Drawable icon = ((ImageView) rows(main).get(0).findViewById(R.id.image)).getDrawable();
        // With no icon URL, the row falls back to a drawable resource, and the shadow reports
        // which one it was loaded from.
        assertTrue("no icon URL: the placeholder", icon != null && shadowOf(icon).getCreatedFromResId() == R.drawable.btn_groom);

        server.notify(phone, "Ben is not coming", 16, "openGuestList", 0);
        // Pull-to-refresh loads the third notification. It becomes row 0 and the only unseen one,
        // so the counter reads 1.
        AppHarness.pullToRefresh(main.findViewById(R.id.swipe_refresh_layout));
        AppHarness.waitFor("the new notification", () -> rows(main).size() == 3);
        assertEquals("Ben is not coming", body(rows(main).get(0)));
        assertEquals("1", counter.getText().toString());
    }

    @Test
    public void openingANotificationMarksItReadAndDoesItsAction() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        TestPackages.give(server, phone, 300, 100);
        long guest = server.addGuest(phone, "Dana Levi", "0521234567");
        AppHarness.reloadUser(phone);
        // Its id is kept to check that this notification is marked read right after its tap.
        long waves = server.notify(phone, "Schedule waves", 30, "scheduleWaves", 0);
        server.notify(phone, "Summary", 1, "openSummary", 0);
        server.notify(phone, "Coming", 15, "openGuestList", 0);
        server.notify(phone, "All guests", 3, "openGuestList", 0);
        server.notify(phone, "Parents", 4, "openParents", 0);
        server.notify(phone, "Invitation", 5, "openInvitation", guest);
        server.notify(phone, "Email", 6, "openEmailPopup", 0);
        server.notify(phone, "Calls", 7, "openCalls", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Each open taps one row and checks its own outcome: a fragment in the main container, a
        // started activity's intent, or a dialog.
        open(main, "Schedule waves");
        assertTrue(container(main) instanceof RsvpPreviewFragment);
        AppHarness.waitFor("marked read", () -> isRead(phone, waves));
        open(main, "Summary");
        assertTrue(container(main) instanceof FragmentMainNew);
        open(main, "Coming");
        Intent byStatus = started(main, GuestsListByStatusActivity.class);
        // The "Coming" notification opens the by-status list with status 1.
        assertEquals(1, byStatus.getIntExtra("rsvp_status", -1));
        open(main, "All guests");
        started(main, AllGuestsListActivity.class);
        open(main, "Parents");
        started(main, ActivityAddParents.class);
        open(main, "Invitation");
        // The invitation notification's linkable id becomes the guest-id extra.
        assertEquals(guest, started(main, InviteDetailsActivity.class).getLongExtra(InviteDetailsActivity.GUEST_ID, 0));
        open(main, "Email");
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogEmailAfterPush);
        // Two dismisses: the second closes whatever dialog is latest once the popup is gone, so no
        // dialog stays over the screen for the next tap.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.getLatestDialog().dismiss();
        open(main, "Calls");
        assertTrue(container(main) instanceof RsvpCallListFragment);
        // Polls until every notification on the server is read, which covers all eight taps.
        AppHarness.waitFor("all marked read", () -> {
            for (JsonElement n : server.notificationsJson(phone))
                if (!n.getAsJsonObject().get("is_read").getAsBoolean()) return false;
            return true;
        });
    }

    @Test
    public void callListFiltersByStatusAndSearchAndOpensTheGuest() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        // Four guests; the trailing numbers go to the server as given.
        server.addGuest(phone, "Avi Cohen", "0521111111", 2, 0, 1, 0);
        long maybe = server.addGuest(phone, "Bella Maybe", "0522222222", 2, 3, 1, 0);
        server.addGuest(phone, "Carmel Wrong", "0523333333", 1, 4, 2, 0);
        server.addGuest(phone, "Dina Coming", "0524444444", 3, 1, 2, 0);
        server.notify(phone, "Calls finished", 7, "openCalls", 0);
        AppHarness.reloadUser(phone);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        open(main, "Calls finished");
        RecyclerView list = main.findViewById(R.id.rv_calls_list);
        // Three of the four guests make the call list, as both the title and the adapter count
        // show.
        assertEquals("Call list (3)", ((TextView) main.findViewById(R.id.title_text)).getText().toString());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Maybe (1)", ((TextView) main.findViewById(R.id.callListFragStatusMaybeBtn)).getText().toString());
        // performClick returns true only when a click listener ran, so each assert also proves the
        // filter button is wired.
        assertTrue(main.findViewById(R.id.callListFragStatusMaybeBtn).performClick());
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(main.findViewById(R.id.callListFragStatusWrongNumberBtn).performClick());
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(main.findViewById(R.id.callListFragStatusAllBtn).performClick());
        ((EditText) main.findViewById(R.id.edt_guest_to_call_search)).setText("bel");
        assertEquals(1, list.getAdapter().getItemCount());

        // Idling lets the RecyclerView lay out its children, so getChildAt(0) returns a row.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("Bella Maybe", ((TextView) list.getChildAt(0).findViewById(R.id.guestName)).getText().toString());
        list.getChildAt(0).performClick();
        Intent edit = started(main, InviteDetailsActivity.class);
        assertEquals(maybe, edit.getLongExtra(InviteDetailsActivity.GUEST_ID, 0));

        // The details screen is built from the same intent the list started, so it edits that
        // guest.
        InviteDetailsActivity details = Robolectric.buildActivity(InviteDetailsActivity.class, edit).setup().get();
        ((EditText) details.findViewById(R.id.guestName)).setText("Bella Called");
        details.findViewById(R.id.save_btn).performClick();
        AppHarness.waitFor("the guest to be saved", details::isFinishing);
        // Robolectric does not pass the result back to the list on its own, so the result code and
        // intent are handed to main by hand. The row then shows the saved name.
        shadowOf(main).receiveResult(edit, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("Bella Called", ((TextView) list.getChildAt(0).findViewById(R.id.guestName)).getText().toString());
    }

    @Test
    public void notificationsWithoutTheMainScreenOpenNothing() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        long guest = server.addGuest(phone, "Dana Levi", "0521234567");
        AppHarness.reloadUser(phone);
        // An adapter with nothing behind it; the test passes as long as neither redirect throws.
        NotificationsAdapter adapter = new NotificationsAdapter(null, null);
        adapter.redirectByNotificatoin("openInvitation", guest, 5);
        adapter.redirectByNotificatoin("openGuestList", 0L, 15);
    }

    @Test
    public void callListPullShowsNewGuestsAndALeftListIgnoresTheReply() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        server.addGuest(phone, "Avi Cohen", "0521111111", 2, 0, 1, 0);
        server.notify(phone, "Calls finished", 7, "openCalls", 0);
        AppHarness.reloadUser(phone);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(main, "Calls finished");
        RecyclerView list = main.findViewById(R.id.rv_calls_list);
        assertEquals(1, list.getAdapter().getItemCount());

        // A guest added after the list loaded shows only after a pull.
        server.addGuest(phone, "Bella Maybe", "0522222222", 2, 3, 1, 0);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = main.findViewById(R.id.call_list_fragment_refresh_layout);
        AppHarness.pullToRefresh(refresh);
        AppHarness.waitFor("the refresh", () -> !refresh.isRefreshing());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Maybe (1)", ((TextView) main.findViewById(R.id.callListFragStatusMaybeBtn)).getText().toString());

        // A second pull, then the screen leaves for About Us before the reply arrives. The test
        // ends once refreshing stops and passes as long as the late reply throws nothing.
        AppHarness.pullToRefresh(refresh);
        AppHarness.leaveForAboutUs(main);
        AppHarness.waitFor("the late reply", () -> !refresh.isRefreshing());
    }

    @Test
    public void pushShowsANotificationThatOpensItsAction() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        long guest = server.addGuest(phone, "Dana Levi", "0521234567");
        AppHarness.reloadUser(phone);
        // Pushes are shown only with this switch on, as
        // pushIsShownOnlyForThisAppWithNotificationsOn checks.
        UserManager.INSTANCE.setNotificationEnable(true);

        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        // A data-only message carrying text, action, guest id, notification id and app type 1.
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("message", "Dana answered")
                .addData("client_action", "openInvitation").addData("linkable_id", String.valueOf(guest))
                .addData("notification_id", "41").addData("app_type", "1").build());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // The message's notification_id, 41, becomes the id of the shown notification.
        Notification shown = shadowOf(manager).getNotification(41);
        assertEquals("Dana answered", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap intent is read from the PendingIntent and replayed into SplashActivity.
        // SplashActivity forwards to MainActivity, which opens the guest's details.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        AppHarness.waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = AppHarness.next(splash, MainActivity.class);
        assertEquals(guest, started(main, InviteDetailsActivity.class).getLongExtra(InviteDetailsActivity.GUEST_ID, 0));
    }

    @Test
    public void pushIsShownOnlyForThisAppWithNotificationsOn() throws Exception {
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Three messages, each missing one condition: app type 2, no message text, and
            // notifications switched off. None of them may be shown.
            UserManager.INSTANCE.setNotificationEnable(true);
            service.onMessageReceived(new RemoteMessage.Builder("x").addData("message", "For the other app")
                    .addData("client_action", "openSummary").addData("notification_id", "1").addData("app_type", "2").build());
            service.onMessageReceived(new RemoteMessage.Builder("x").addData("client_action", "openSummary")
                    .addData("notification_id", "2").addData("app_type", "1").build());
            UserManager.INSTANCE.setNotificationEnable(false);
            service.onMessageReceived(new RemoteMessage.Builder("x").addData("message", "Switched off")
                    .addData("client_action", "openSummary").addData("notification_id", "3").addData("app_type", "1").build());
            assertEquals(0, shadowOf(manager).getAllNotifications().size());
        } finally {
            // Restores the shared switch even on failure, so later pushes are shown.
            UserManager.INSTANCE.setNotificationEnable(true);
        }
    }

    @Test
    public void emailAfterPushSendsTheGuestList() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        server.addGuest(phone, "Dana Levi", "0521234567");
        AppHarness.reloadUser(phone);
        // No drawer tap: MainActivity is started the way a tapped push would start it.
        MainActivity main = mainFromPush("openEmailPopup");
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof DialogEmailAfterPush);

        ((EditText) popup.findViewById(R.id.ets)).setText("noa@example.com");
        ((CheckBox) popup.findViewById(R.id.agree_btn)).setChecked(true);
        popup.findViewById(R.id.sendBtn).performClick();
        AppHarness.waitFor("the popup to close", () -> !popup.isShowing());
        // The popup is still the latest dialog, so sending opened nothing after it.
        assertSame(popup, ShadowDialog.getLatestDialog());
        assertEquals("noa@example.com", server.eventJson(phone).get("email").getAsString());
        // The server recorded a guest-list e-mail to the typed address whose body includes the
        // guest's name.
        assertTrue(server.sentEmails().stream().anyMatch(e -> e.kind.equals("guests_to_email") && e.to.equals("noa@example.com")
                && e.body.contains("Dana Levi")));
        assertFalse(main.isFinishing());
    }

    @Test
    public void emailPopupLeftEmptyAsksAboutSkipping() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        int emails = server.sentEmails().size();
        mainFromPush("openEmailPopup");
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof DialogEmailAfterPush);

        // Sending with no address gives the invalid-email toast, and the popup stays open.
        popup.findViewById(R.id.sendBtn).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_common_not_valid_email), ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isShowing());
        // A tap outside closes the popup, and once the looper runs, the skip dialog opens.
        popup.findViewById(R.id.outside_layout).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(popup.isShowing());
        Dialog skip = ShadowDialog.getLatestDialog();
        assertTrue(skip instanceof DialogSkipEmail);
        // Approving the skip sends nothing and leaves the event's e-mail null.
        skip.findViewById(R.id.approve_btn).performClick();
        assertFalse(skip.isShowing());
        assertEquals(emails, server.sentEmails().size());
        assertTrue(server.eventJson(phone).get("email").isJsonNull());
    }

    // ---------------------------------------------------------------- steps

    /** MainActivity as SplashActivity starts it for a tapped push: client_action and the Long linkable_id. */
    private static MainActivity mainFromPush(String clientAction) {
        // linkable_id is put as a long, 0L, to match the Long extra on the push path.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("client_action", clientAction).putExtra("linkable_id", 0L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the queued work so the client action has already happened, for example the popup is
        // showing, when this returns.
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static void openDrawer(MainActivity main) {
        // The button is pressed only while the list is hidden; when the list already shows, the
        // step just idles and checks.
        if (!main.findViewById(R.id.swipe_refresh_layout).isShown()) {
            assertTrue(main.findViewById(R.id.main_act_notification_btn).performClick());
        }
        ShadowLooper.idleMainLooper();
        assertTrue(main.findViewById(R.id.swipe_refresh_layout).isShown());
    }

    /** Opens the drawer, scrolls to the notification with that body and taps it. */
    private static void open(MainActivity main, String body) {
        openDrawer(main);
        ListView list = main.findViewById(R.id.notifications_list_view);
        AppHarness.waitFor("notification '" + body + "'", () -> position(list, body) >= 0);
        // setSelection scrolls the row into view, and the idle lets the list lay it out.
        list.setSelection(position(list, body));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // ListView children hold only visible rows, so the child index is the adapter position
        // minus the first visible position: position 7 with row 5 first visible is child 2.
        View row = list.getChildAt(position(list, body) - list.getFirstVisiblePosition());
        assertEquals(body, body(row));
        row.performClick();
        // Runs the work the tap queued before the caller checks its outcome.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns -1 while the adapter is unset or has no row with this body, which keeps waitFor in
     * open polling.
     */
    private static int position(ListView list, String body) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (body.equals(((com.talrerio.rsvp.framewrok.models.Notification) list.getAdapter().getItem(i)).getBody())) return i;
        return -1;
    }

    private static java.util.List<View> rows(MainActivity main) {
        // Idles first so the rows are laid out; only visible children are returned, not every
        // adapter item.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ListView list = main.findViewById(R.id.notifications_list_view);
        java.util.List<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static String body(View row) {
        return ((TextView) row.findViewById(R.id.body_text_view)).getText().toString();
    }

    private static Fragment container(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_act_container);
    }

    private static Intent started(Activity from, Class<? extends Activity> type) {
        // getNextStartedActivity removes the intent from the queue, so consecutive calls check
        // consecutive starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Returns false both when the notification is unread and when no notification has this id.
     */
    private boolean isRead(String phone, long id) {
        for (JsonElement n : server.notificationsJson(phone))
            if (n.getAsJsonObject().get("id").getAsLong() == id) return n.getAsJsonObject().get("is_read").getAsBoolean();
        return false;
    }
}
