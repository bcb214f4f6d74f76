/*
 * Logs a user in with a complete event through the harness, starts MainActivity directly, and
 * checks the fragment in its container, the title and the side menu. Which main fragment appears
 * depends on the guests' answers on the stub server. After each server change, reloadUser
 * refreshes the signed-in user and a fresh MainActivity is built, so the choice is made again.
 * Helpers read the fragment in the main container and the text of a TextView.
 */
package com.talrerio.rsvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talrerio.rsvp.ui.activities.MainActivity;
import com.talrerio.rsvp.ui.dialogs.rsvp.DialogSendGuestList;
import com.talrerio.rsvp.ui.fragments.rsvp.FilteredGuestsFragment;
import com.talrerio.rsvp.ui.fragments.rsvp.FragmentMainNew;
import com.talrerio.rsvp.ui.fragments.rsvp.MainRsvpFragment;
import com.talrerio.rsvp.ui.fragments.rsvp.RsvpPreviewNoPackageFragment;
import com.talrerio.rsvp.ui.main_flow.AboutUsFragment;
import com.talrerio.rsvp.ui.main_flow.ProfileFragment;
import com.talrerio.rsvp.ui.tables.fragments.FragmentTables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import stubserver.ApiServer;

/** Job C: the main screen after login: its fragment, title, countdown and side menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Built with no intent extras, so it shows what a plain start picks for the signed-in user.
     */
    private static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Fragment mainFragment(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_act_container);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void mainFragmentFollowsTheGuestsAnswersAndCountsDownToTheEvent() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);

        MainActivity main = startMain();
        Fragment fragment = mainFragment(main);
        assertTrue("no guests: " + fragment, fragment instanceof FilteredGuestsFragment);
        assertEquals(View.VISIBLE, fragment.requireView().findViewById(R.id.empty_list_view).getVisibility());
        // Days left come from the server's stored date. TimeUnit.toDays drops the remainder, so 3
        // days and 20 hours gives 3, and the app's count must match this.
        long eventDate = ApiServer.parseDate(AppHarness.SERVER.eventJson(phone).get("date").getAsString());
        long days = TimeUnit.MILLISECONDS.toDays(eventDate - System.currentTimeMillis());
        assertEquals(String.valueOf(days), text(fragment.requireView(), R.id.days_text_view));

        // Two guests are added but neither has answered, and the user is reloaded before a new
        // MainActivity is built.
        long guestId = AppHarness.SERVER.addGuest(phone, "Avi Cohen", "0521111111");
        AppHarness.SERVER.addGuest(phone, "Rina Cohen", "0521111112");
        AppHarness.reloadUser(phone);
        fragment = mainFragment(startMain());
        assertTrue("all without an answer: " + fragment, fragment instanceof FragmentMainNew);
        assertEquals(String.valueOf(days), text(fragment.requireView(), R.id.days_text_view));

        // One of the two guests gets an answer; once some have answered, the container switches to
        // MainRsvpFragment.
        AppHarness.SERVER.setGuestAnswer(guestId, 1, 2);
        AppHarness.reloadUser(phone);
        fragment = mainFragment(startMain());
        assertTrue("some answered: " + fragment, fragment instanceof MainRsvpFragment);
        assertEquals(String.valueOf(days), text(fragment.requireView(), R.id.days_text_view));
    }

    @Test
    public void titleFollowsTheEventType() throws Exception {
        String wedding = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(wedding, 2);
        // The title is read from the window's decor view because it sits outside the fragment.
        String title = text(startMain().getWindow().getDecorView(), R.id.title_text);
        assertTrue(title, title.contains("Noa Levi") && title.contains("Dan Levi"));

        // A new phone for each event type; the second argument to loginWithCompleteEvent picks the
        // type, and the title follows it.
        String business = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(business, 8);
        assertEquals("Acme Ltd", text(startMain().getWindow().getDecorView(), R.id.title_text));

        String barMitzvah = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(barMitzvah, 6);
        assertEquals("Bar mitzvah of Ari", text(startMain().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void sideMenuOpensEachOfItsScreens() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        MainActivity main = startMain();
        View menu = main.findViewById(R.id.invited_list);
        // The menu root is the invited_list view; hidden means isShown returns false.
        assertFalse("menu hidden at start", menu.isShown());

        // items and screens are parallel arrays: item i must open a fragment of class screens[i],
        // so both need the same length and order.
        int[] items = {R.id.menu_profile, R.id.menu_about_us, R.id.menu_arrive_timing, R.id.menu_tables, R.id.invited_list};
        Class<?>[] screens = {ProfileFragment.class, AboutUsFragment.class, RsvpPreviewNoPackageFragment.class,
                FragmentTables.class, FilteredGuestsFragment.class};
        for (int i = 0; i < items.length; i++) {
            // The menu closes after each item, so it is reopened on every pass.
            main.findViewById(R.id.main_act_menu_btn).performClick();
            assertTrue("menu shown", menu.isShown());
            main.findViewById(items[i]).performClick();
            main.getSupportFragmentManager().executePendingTransactions();   // idling would run the profile's endless progress animation
            assertTrue("item " + i + " opened " + mainFragment(main), screens[i].isInstance(mainFragment(main)));
            assertFalse("menu hidden after item " + i, menu.isShown());
        }

        main.findViewById(R.id.main_act_menu_btn).performClick();
        // Share opens a dialog rather than a fragment.
        main.findViewById(R.id.menu_share_guest_list).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogSendGuestList);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Chat starts an external ACTION_VIEW intent to the app's support link.
        // getNextStartedActivity also removes it from the queue, so the next check sees only the
        // e-say intent.
        main.findViewById(R.id.menu_chat).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals(MainActivity.CHAT_SUPPORT_LINK, chat.getDataString());

        main.findViewById(R.id.menu_esay).performClick();
        Intent esay = shadowOf(main).getNextStartedActivity();
        // The e-say item targets the store listing of another package, matched by its id
        // parameter.
        assertTrue(esay.getDataString(), esay.getDataString().contains("id=com.talrerio.esay"));
        assertFalse("menu hidden after e-say", menu.isShown());

        // The permissions entry is visible here and opens the system's app-details settings.
        assertEquals(View.VISIBLE, main.findViewById(R.id.permissions).getVisibility());
        main.findViewById(R.id.permissions).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
    }
}
