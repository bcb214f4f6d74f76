/*
 * Robolectric tests that drive MainActivity against the shared stub API server and check the
 * dialog that appears, the state the server ends up holding, or the intent handed to an outside
 * app. Each test logs in with a fresh phone number through AppHarness, so one test's event never
 * affects another's. The screen is then started with startMain and driven by clicks. Dialogs and
 * launched activities appear asynchronously, so awaitDialog and awaitStarted poll with
 * AppHarness.waitForPaced instead of checking once.
 */
package com.talrerio.rsvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talrerio.rsvp.ui.activities.MainActivity;
import com.talrerio.rsvp.ui.dialogs.AccessOkDialog;
import com.talrerio.rsvp.ui.dialogs.ContactUsDialog;
import com.talrerio.rsvp.ui.dialogs.DialogSkipEmail;
import com.talrerio.rsvp.ui.dialogs.PcAccessDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

/** J4 (PC access and the event e-mail) and L1-L3 (about us, the WhatsApp chat, the sister apps). */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * The same stub the harness logs in against, so the tests can read back the event and web
     * users that the app's requests wrote.
     */
    private static final ApiServer SERVER = AppHarness.SERVER;

    /** Frames run only as the clock is moved, so the progress indicator's endless animation cannot hold the looper. */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /**
     * The flag goes in as IS_FIRST_ADDING_GUEST; tests pass true when they expect the PC access
     * dialog on start. setup() runs the activity through create, start and resume, so any dialog
     * raised on start is already up on return.
     */
    private static MainActivity startMain(boolean afterFirstGuests) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.IS_FIRST_ADDING_GUEST, afterFirstGuests);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Opens the side menu before clicking the item. executePendingTransactions makes any fragment
     * switch take effect before the test reads that screen's views.
     */
    private static void openMenuItem(MainActivity main, int item) {
        main.findViewById(R.id.main_act_menu_btn).performClick();
        main.findViewById(item).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Requires the latest dialog to be both of the given type and showing, so an older dialog of
     * another type or a dismissed one does not end the wait.
     */
    private static Dialog awaitDialog(Class<? extends Dialog> type) {
        AppHarness.waitForPaced(type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * peekNextStartedActivity only looks, so the wait does not consume the intent.
     * getNextStartedActivity then takes it off the queue, so the next call sees only later
     * launches.
     */
    private static Intent awaitStarted(MainActivity main) {
        AppHarness.waitForPaced("an outside app", () -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private static void send(Dialog pcAccess, String email) {
        ((EditText) pcAccess.findViewById(R.id.email_et)).setText(email);
        pcAccess.findViewById(R.id.sendBtn).performClick();
    }

    @Test
    public void firstVisitAsksForTheEventEmailUntilItIsGiven() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 5);
        startMain(true);
        // No wait is needed here: startMain has already run resume, and the dialog is shown by
        // then.
        Dialog pcAccess = ShadowDialog.getLatestDialog();
        assertTrue(pcAccess instanceof PcAccessDialog);
        String title = ((TextView) pcAccess.findViewById(R.id.dialogTwoBtnTitle)).getText().toString();
        // The title's last line must be the welcome string, preceded by a newline.
        assertTrue(title, title.endsWith("\n" + RuntimeEnvironment.getApplication().getString(R.string.welcome)));

        // Cancelling the dialog instead of sending an email brings up the skip confirmation.
        // Approving it closes that confirmation without saving an email.
        pcAccess.cancel();
        Dialog skip = awaitDialog(DialogSkipEmail.class);
        skip.findViewById(R.id.approve_btn).performClick();
        assertFalse(skip.isShowing());

        // No email was saved on the skipped visit, so the next start asks again.
        startMain(true);
        pcAccess = ShadowDialog.getLatestDialog();
        assertTrue(pcAccess instanceof PcAccessDialog);
        // An address with no domain is refused with the invalid-email toast, and the dialog stays
        // open for the next try.
        send(pcAccess, "noa@");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_common_not_valid_email), ShadowToast.getTextOfLatestToast());
        ((CheckBox) pcAccess.findViewById(R.id.agree_btn)).setChecked(true);
        // With the agree box ticked before sending, the server stores is_ads_enabled as true
        // alongside the email.
        send(pcAccess, "noa@example.com");
        Dialog ok = awaitDialog(AccessOkDialog.class);
        JsonObject event = SERVER.eventJson(phone);
        assertEquals("noa@example.com", event.get("email").getAsString());
        assertTrue(event.get("is_ads_enabled").getAsBoolean());
        ok.findViewById(R.id.okBtn).performClick();
        assertFalse(ok.isShowing());

        // Once the event has an email, a start with the same flag leaves no dialog showing.
        startMain(true);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void adminEmailFromProfileGetsPcAccess() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        MainActivity main = startMain(false);
        // From the profile, the add-admin button opens the same PcAccessDialog, but with the agree
        // row hidden.
        ProfileTest.openProfile(main).requireView().findViewById(R.id.add_admin).performClick();
        Dialog pcAccess = ShadowDialog.getLatestDialog();
        assertTrue(pcAccess instanceof PcAccessDialog);
        assertEquals(View.GONE, pcAccess.findViewById(R.id.agree_layout).getVisibility());

        send(pcAccess, "planner@example.com");
        awaitDialog(AccessOkDialog.class);
        // Here the address becomes the event's only web user, and the event's own email stays JSON
        // null, unlike in the first-visit flow.
        assertEquals(java.util.Collections.singletonList("planner@example.com"), SERVER.webUserEmails(phone));
        assertTrue(SERVER.eventJson(phone).get("email").isJsonNull());
    }

    @Test
    public void aboutUsCallsEmailsAndOpensTheTerms() throws Exception {
        AppHarness.loginWithCompleteEvent(AppHarness.newPhone(), 2);
        MainActivity main = startMain(false);
        openMenuItem(main, R.id.menu_about_us);

        main.findViewById(R.id.contact_us_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ContactUsDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.call_btn).performClick();
        // Tapping call dials the support number from resources, in the form "tel:" plus
        // R.string.rsvp_phone.
        Intent call = awaitStarted(main);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:" + main.getString(R.string.rsvp_phone), call.getDataString());

        // The contact button is clicked again, so the email button is clicked on the latest
        // ContactUsDialog.
        main.findViewById(R.id.contact_us_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.email_btn).performClick();
        Intent mail = awaitStarted(main);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + main.getString(R.string.rsvp_email), mail.getDataString());

        // The terms button opens the terms page in a viewer.
        main.findViewById(R.id.tos_btn).performClick();
        Intent terms = awaitStarted(main);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://events-app.example/support/terms-of-use/", terms.getDataString());
    }

    @Test
    public void chatButtonsOpenTheWhatsAppLink() throws Exception {
        AppHarness.loginWithCompleteEvent(AppHarness.newPhone(), 2);
        MainActivity main = startMain(false);

        // The header button and the menu item lead to two different links: a fixed wa.me number
        // here, and MainActivity.CHAT_SUPPORT_LINK below.
        main.findViewById(R.id.chatBtn).performClick();
        Intent fromHeader = awaitStarted(main);
        assertEquals(Intent.ACTION_VIEW, fromHeader.getAction());
        assertEquals("https://wa.me/15555550100", fromHeader.getDataString());

        openMenuItem(main, R.id.menu_chat);
        Intent fromMenu = awaitStarted(main);
        assertEquals(Intent.ACTION_VIEW, fromMenu.getAction());
        assertEquals(MainActivity.CHAT_SUPPORT_LINK, fromMenu.getDataString());
    }

    /**
     * Registers the package with one activity named package + ".LauncherActivity" and a
     * MAIN/LAUNCHER filter. A launcher-intent lookup for the package then resolves to that
     * component.
     */
    private static void install(String packageName) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".LauncherActivity");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void sisterAppsOpenWhenInstalledElseTheirStorePage() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        // The notification is queued before the activity starts, so it is already in the list. Its
        // "openCouplesApp" action is what the row click acts on.
        SERVER.notify(phone, "Your couples app is ready", 30, "openCouplesApp", 0);
        MainActivity main = startMain(false);

        // Nothing is installed yet, so the menu falls back to the store page for
        // com.talrerio.esay.
        openMenuItem(main, R.id.menu_esay);
        Intent store = awaitStarted(main);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.talrerio.esay", store.getDataString());

        install("com.talrerio.esay");
        install("com.talrerio.couples");
        // After both installs, the same menu item launches the app's launcher activity instead of
        // the store.
        openMenuItem(main, R.id.menu_esay);
        assertEquals(new ComponentName("com.talrerio.esay", "com.talrerio.esay.LauncherActivity"), awaitStarted(main).getComponent());

        main.findViewById(R.id.main_act_notification_btn).performClick();
        ListView notifications = main.findViewById(R.id.notifications_list_view);
        AppHarness.waitForPaced("the notification row", () -> notifications.getChildCount() > 0);
        notifications.getChildAt(0).performClick();
        Intent couples = awaitStarted(main);
        assertEquals(new ComponentName("com.talrerio.couples", "com.talrerio.couples.LauncherActivity"), couples.getComponent());
        // The notification click started exactly one activity; nothing else is queued after it.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
