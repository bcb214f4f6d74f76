/*
 * Drives the side menu's arrive-timing screen in Robolectric against the shared stub API server.
 * It checks the wave dates shown, the date-picker rules and their toasts, the JSON of the save
 * request, the leave-without-saving dialog and the contact-me lead for accounts without a package.
 * Each test seeds an account on the server first (packageWithWaves or
 * AppHarness.loginWithCompleteEvent) and only then builds MainActivity, so the activity loads that
 * state when it is created. UI steps go through click, pickDay and confirmTime, and each of them
 * drains the main looper so the screen has reacted before the next assertion. Expected dates are
 * built by day and weekday relative to today in Israel time, so expected strings are computed
 * rather than fixed.
 */
package com.talrerio.rsvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.talrerio.rsvp.framewrok.managers.UserManager;
import com.talrerio.rsvp.ui.activities.MainActivity;
import com.talrerio.rsvp.ui.dialogs.DialogSaveDataBeforeExit;
import com.talrerio.rsvp.ui.dialogs.ScheduleSuccessDialog;
import com.talrerio.rsvp.ui.dialogs.rsvp.DialogCallWaveDuration;
import com.talrerio.rsvp.ui.fragments.rsvp.RsvpPreviewFragment;
import com.talrerio.rsvp.ui.fragments.rsvp.RsvpPreviewNoPackageFragment;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import stubserver.ApiServer;
import stubserver.TestPackages;

/** G1/G2: the RSVP service screens reached from the side menu's "arrive timing" entry. */
@RunWith(RobolectricTestRunner.class)
public class RsvpServiceTest {

    /**
     * Zone for all expected dates: day() and weekday() build calendars in it, so an hour of 10
     * means 10:00 Israel time whatever zone the test machine uses.
     */
    private static final TimeZone IL = TimeZone.getTimeZone("Asia/Jerusalem");
    /**
     * The single server shared with AppHarness; tests read the saved event JSON and the request
     * log back from it.
     */
    private final ApiServer server = AppHarness.SERVER;

    @Test
    public void schedulesTheWavesAndSaves() throws Exception {
        // Seeding happens before the activity is built because the screen reads the dates while it
        // opens; later server changes need a pull-to-refresh to show.
        String phone = packageWithWaves(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openArriveTiming(main);

        // Each seeded SMS date is expected as 'HH:mm | dd.MM.yyyy', while the call date further
        // down shows the day only.
        assertEquals(withTime(day(10, 10)), text(main, R.id.dateSmsText1));
        assertEquals(withTime(day(20, 10)), text(main, R.id.dateSmsText2));
        assertEquals(withTime(weekday(30, 10)), text(main, R.id.dateNew3rdWaveText));
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(weekday(40, 12).getTime()), text(main, R.id.dateCallText));
        // The first wave's SMS preview keeps its {name} placeholder unfilled.
        assertTrue(text(main, R.id.smsTextPreviewWaveOne).startsWith("Hello {name}!"));
        // With calls in the package, the wave-4 categories are shown and the 'in' one starts
        // checked.
        assertEquals(View.VISIBLE, main.findViewById(R.id.wave_4_container).getVisibility());
        assertTrue(((CheckBox) main.findViewById(R.id.wave_4_in_cb)).isChecked());

        // Moves the first SMS from day 10 to day 12 through the date picker and then the time
        // picker, keeping its 10:00 hour.
        click(main, R.id.dateSms1);
        pickDay(main, day(12, 10));
        confirmTime(main);
        assertEquals(withTime(day(12, 10)), text(main, R.id.dateSmsText1));
        click(main, R.id.dateCall);
        pickDay(main, weekday(45, 12));
        // Tapping an already-checked category does not clear it.
        click(main, R.id.wave_4_in_category_layout);
        assertTrue(((CheckBox) main.findViewById(R.id.wave_4_in_cb)).isChecked());
        // Adds 'maybe' to wave 4 and selects all categories for wave 5; the saved request shows
        // these choices as [1,3] and [0,1,2,3].
        click(main, R.id.wave_4_maybe_category_layout);
        click(main, R.id.wave_5_all_category_layout);

        // Save first asks for confirmation in a call-duration dialog whose body names the first
        // SMS day, now 12 days from today.
        click(main, R.id.left_btn);
        Dialog duration = ShadowDialog.getLatestDialog();
        assertTrue(duration instanceof DialogCallWaveDuration);
        assertTrue(((TextView) duration.findViewById(R.id.tvBody)).getText().toString()
                .contains(new SimpleDateFormat("dd.MM.yyyy").format(day(12, 10).getTime())));
        // The rsvp request is sent only after this confirmation, and the success dialog follows
        // the server's answer.
        duration.findViewById(R.id.btSave).performClick();
        Dialog success = AppHarness.waitForDialog(ScheduleSuccessDialog.class);

        // The server holds what was sent: the moved first SMS and call dates, the untouched second
        // and sixth dates, and the chosen category lists.
        JsonObject rsvp = server.eventJson(phone).getAsJsonObject("rsvp_service");
        // parseDate returns milliseconds, so each date must match to the millisecond, which day()
        // allows by zeroing seconds and milliseconds.
        assertEquals(day(12, 10).getTimeInMillis(), (long) ApiServer.parseDate(rsvp.get("first_sms_date").getAsString()));
        assertEquals(day(20, 10).getTimeInMillis(), (long) ApiServer.parseDate(rsvp.get("second_sms_date").getAsString()));
        assertEquals(weekday(30, 10).getTimeInMillis(), (long) ApiServer.parseDate(rsvp.get("sixth_sms_date").getAsString()));
        assertEquals(weekday(45, 12).getTimeInMillis(), (long) ApiServer.parseDate(rsvp.get("call_date").getAsString()));
        assertEquals("[1,3]", rsvp.get("four_wave_types").getAsString());
        assertEquals("[0,1,2,3]", rsvp.get("fifth_wave_types").getAsString());
        // Dismissing the success dialog after a save from the screen's own button finishes the
        // activity; after a save from the leave-asking dialog it does not.
        success.findViewById(R.id.btSuccess).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void callWaveDayRulesShowTheirToasts() throws Exception {
        String phone = packageWithWaves(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openArriveTiming(main);
        // Kept so the end of the test can prove that none of the three refused picks changed the
        // shown call date.
        String before = text(main, R.id.dateCallText);

        // weekday(50, 12) is always Sunday to Thursday, so this loop advances 1 to 5 days to the
        // next Friday, e.g. 5 days from a Sunday.
        Calendar friday = weekday(50, 12);
        while (friday.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY) friday.add(Calendar.DAY_OF_YEAR, 1);
        click(main, R.id.dateCall);
        pickDay(main, friday);
        assertEquals(main.getString(R.string.error_timing_rsvp_3rd_wave_friday_saturday), ShadowToast.getTextOfLatestToast());
        click(main, R.id.dateCall);
        // Tomorrow is too close and is refused with the two-day message.
        pickDay(main, day(1, 12));
        assertEquals(main.getString(R.string.wave_3_error_2days), ShadowToast.getTextOfLatestToast());
        click(main, R.id.dateCall);
        // Day 30 is the day the sixth SMS is seeded on, and a call date there is refused with the
        // before-first-two message.
        pickDay(main, weekday(30, 12));
        assertEquals(main.getString(R.string.error_timing_rsvp_3rd_wave_before_first_two), ShadowToast.getTextOfLatestToast());
        assertEquals(before, text(main, R.id.dateCallText));

        // Within 48 hours of the calls the date can no longer be moved: the picker does not open.
        server.setWaveDate(phone, "call_date", day(1, 12).getTime());
        // Pull-to-refresh reloads the event from the server; the wait ends when the call date
        // shows tomorrow, formatted by day only.
        AppHarness.pullToRefresh(main.findViewById(R.id.preview_fragment_refresh_layout));
        AppHarness.waitFor("the reloaded screen", () -> text(main, R.id.dateCallText).equals(
                new SimpleDateFormat("dd.MM.yyyy").format(day(1, 12).getTime())));
        click(main, R.id.dateCall);
        assertEquals(main.getString(R.string.wave_3_error_48hours_ahead), ShadowToast.getTextOfLatestToast());
        // picker finds no date picker fragment, so it returns null.
        assertNull(picker(main, DatePickerDialog.class));
    }

    @Test
    public void waveOrderRulesShowTheirToasts() throws Exception {
        String phone = packageWithWaves(true);
        // Clearing the second SMS date and reloading the user leaves the screen with an empty date
        // slot.
        server.setWaveDate(phone, "second_sms_date", null);
        AppHarness.reloadUser(phone);
        // Size of the request log before the activity exists; the last check looks only at
        // requests made after this point.
        int requests = server.requestLog().size();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openArriveTiming(main);
        click(main, R.id.left_btn);
        // With a date missing, Save is refused locally with a toast.
        assertEquals(main.getString(R.string.error_timing_rsvp_enter_all_dates), ShadowToast.getTextOfLatestToast());

        server.setWaveDate(phone, "second_sms_date", day(20, 10).getTime());
        AppHarness.pullToRefresh(main.findViewById(R.id.preview_fragment_refresh_layout));
        AppHarness.waitFor("the reloaded screen", () -> text(main, R.id.dateSmsText2).equals(withTime(day(20, 10))));

        click(main, R.id.dateSms2);
        // Day 8 is before the first SMS on day 10.
        pickDay(main, day(8, 10));
        confirmTime(main);
        click(main, R.id.left_btn);
        assertEquals(main.getString(R.string.error_timing_rsvp_second_wave_before_first), ShadowToast.getTextOfLatestToast());

        click(main, R.id.dateSms2);
        // Day 33 is after the sixth SMS on weekday(30, 10), which is the case this toast names.
        pickDay(main, day(33, 10));
        confirmTime(main);
        click(main, R.id.left_btn);
        assertEquals(main.getString(R.string.error_timing_rsvp_third_wave_before_two), ShadowToast.getTextOfLatestToast());

        click(main, R.id.dateSms2);
        // Restores the valid second date so that only the call date is wrong: weekday(25, 12)
        // comes before the sixth SMS day.
        pickDay(main, day(20, 10));
        confirmTime(main);
        click(main, R.id.dateCall);
        pickDay(main, weekday(25, 12));
        click(main, R.id.left_btn);
        assertEquals(main.getString(R.string.error_timing_rsvp_3rd_wave_before_first_two), ShadowToast.getTextOfLatestToast());

        JsonObject rsvp = server.eventJson(phone).getAsJsonObject("rsvp_service");
        // The server still holds the seeded call date, and none of the refused saves sent an rsvp
        // POST.
        assertEquals(weekday(40, 12).getTimeInMillis(), (long) ApiServer.parseDate(rsvp.get("call_date").getAsString()));
        assertFalse(server.requestLog().subList(requests, server.requestLog().size()).stream()
                .anyMatch(r -> r.startsWith("POST events/me/rsvp")));
    }

    @Test
    public void leavingWithUnsavedDatesAsksFirst() throws Exception {
        // Without calls, only SMS waves are seeded and there is no call date.
        String phone = packageWithWaves(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openArriveTiming(main);
        click(main, R.id.dateSms2);
        pickDay(main, day(22, 10));
        confirmTime(main);

        // The changed second date is unsaved, so the menu button shows the save-before-exit dialog
        // instead of opening the menu.
        click(main, R.id.main_act_menu_btn);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof DialogSaveDataBeforeExit);
        assertFalse(main.getMainMenu().isMenuShowing());
        // Cancel drops the question and lets the menu open; toggle then closes it for the second
        // round.
        ask.findViewById(R.id.cancelBtn).performClick();
        idle();
        assertTrue(main.getMainMenu().isMenuShowing());
        main.getMainMenu().toggle();

        click(main, R.id.main_act_menu_btn);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again instanceof DialogSaveDataBeforeExit);
        // Save from this dialog sends the rsvp request, and after its success dialog is dismissed
        // the activity stays open.
        again.findViewById(R.id.saveBtn).performClick();
        Dialog success = AppHarness.waitForDialog(ScheduleSuccessDialog.class);
        JsonObject rsvp = server.eventJson(phone).getAsJsonObject("rsvp_service");
        assertEquals(day(22, 10).getTimeInMillis(), (long) ApiServer.parseDate(rsvp.get("second_sms_date").getAsString()));
        success.findViewById(R.id.btSuccess).performClick();
        assertFalse(main.isFinishing());
    }

    @Test
    public void noPackageLeavesAContactMeLead() throws Exception {
        String phone = AppHarness.newPhone();
        // The account gets a complete event but no package, so the menu entry opens the no-package
        // screen.
        AppHarness.loginWithCompleteEvent(phone, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.main_act_menu_btn);
        click(main, R.id.menu_arrive_timing);
        assertTrue(container(main) instanceof RsvpPreviewNoPackageFragment);

        click(main, R.id.btnContactMe);
        String thanks = main.getString(R.string.timing_rsvp_contact_me_successful);
        AppHarness.waitFor("the thank-you toast", () -> thanks.equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one lead is recorded, so the tap sends a single request.
        assertEquals(1, server.leadCount(phone));
    }

    @Test
    public void contactMeAnswersAfterTheScreenIsLeft() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.main_act_menu_btn);
        click(main, R.id.menu_arrive_timing);
        // Tapped without idling and left at once, so the answer arrives after the contact-me
        // screen is gone; its toast must still show.
        main.findViewById(R.id.btnContactMe).performClick();
        AppHarness.leaveForAboutUs(main);
        String thanks = main.getString(R.string.timing_rsvp_contact_me_successful);
        AppHarness.waitFor("the thank-you toast", () -> thanks.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.leadCount(phone));

        // The calls-package screen, its lead refused (the session has expired).
        main.loadOurProducs();
        main.getSupportFragmentManager().executePendingTransactions();
        // Replacing the in-app token makes the lead request fail, so the test waits for the
        // server-error toast instead of the thanks.
        UserManager.INSTANCE.setInAppToken("expired");
        main.findViewById(R.id.btnContactMe).performClick();
        AppHarness.leaveForAboutUs(main);
        AppHarness.waitFor("the error toast", () -> "שגיאה בשרת - אנא נסו שוב בעוד מספר דקות".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void savedWavesThenTheScreenLeftWithinTheSecond() throws Exception {
        String phone = packageWithWaves(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openArriveTiming(main);
        // Count of rsvp POSTs before Save; the wait passes once one more has been logged.
        int saves = saves();
        click(main, R.id.left_btn);
        AppHarness.waitFor("the save", () -> saves() > saves);
        // A real 100 ms pause, then the screen is left; idling two seconds of looper time runs any
        // delayed callback, and none of them may show ScheduleSuccessDialog.
        Thread.sleep(100);
        AppHarness.leaveForAboutUs(main);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ScheduleSuccessDialog);
    }

    // ---------------------------------------------------------------- steps

    /** A wedding with an SMS+calls package whose waves the service has proposed (wave 4/5 with or without). */
    private String packageWithWaves(boolean calls) throws Exception {
        // Seeds the whole account before any activity exists: event, package, each wave date, and
        // then reloadUser so the app's user data matches the server.
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        // The last argument is 100 when calls is true and 0 otherwise, and only in the first case
        // is a call date seeded.
        TestPackages.give(server, phone, 300, calls ? 100 : 0);
        server.setWaveDate(phone, "first_sms_date", day(10, 10).getTime());
        server.setWaveDate(phone, "second_sms_date", day(20, 10).getTime());
        server.setWaveDate(phone, "sixth_sms_date", weekday(30, 10).getTime());
        if (calls) server.setWaveDate(phone, "call_date", weekday(40, 12).getTime());
        // The fourth and fifth SMS dates are days 85 and 88, well after the other waves.
        server.setWaveDate(phone, "fourth_sms_date", day(85, 10).getTime());
        server.setWaveDate(phone, "fifth_sms_date", day(88, 10).getTime());
        AppHarness.reloadUser(phone);
        return phone;
    }

    /**
     * Opens the side menu, asserts that it showed and then closed after the tap, and casts the
     * container's fragment; a ClassCastException means the account got the no-package screen.
     */
    private static RsvpPreviewFragment openArriveTiming(MainActivity main) {
        click(main, R.id.main_act_menu_btn);
        assertTrue(main.getMainMenu().isMenuShowing());
        click(main, R.id.menu_arrive_timing);
        assertFalse(main.getMainMenu().isMenuShowing());
        return (RsvpPreviewFragment) container(main);
    }

    private static Fragment container(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_act_container);
    }

    /**
     * Months are passed from Calendar zero-based, as the picker's onDayOfMonthSelected also takes
     * them; OK applies the day, and idling lets the screen react, for SMS dates by opening the
     * time picker that confirmTime presses.
     */
    private static void pickDay(MainActivity main, Calendar day) {
        DatePickerDialog picker = picker(main, DatePickerDialog.class);
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getView().findViewById(R.id.mdtp_ok).performClick();
        idle();
    }

    /**
     * Accepts the time picker's preset, so the SMS keeps the hour it had (10:00 in these tests).
     */
    private static void confirmTime(MainActivity main) {
        picker(main, TimePickerDialog.class).getView().findViewById(R.id.mdtp_ok).performClick();
        idle();
    }

    /**
     * Searches only the activity's top-level fragments and returns the first of that type, or null
     * when none is added; this is how the test detects a picker that did not open.
     */
    private static <T extends Fragment> T picker(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /**
     * performClick returns true only when a click listener ran, so a view without one fails here;
     * idling then runs the posted work.
     */
    private static void click(MainActivity main, int id) {
        assertTrue(main.findViewById(id).performClick());
        idle();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int saves() {
        // Matches the rsvp POST exactly or followed by a space, so longer paths that start with
        // the same text are not counted.
        return (int) server.requestLog().stream().filter(r -> r.startsWith("POST events/me/rsvp ") || r.equals("POST events/me/rsvp")).count();
    }

    private static void idle() {
        // Runs every task already due on the paused main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String withTime(Calendar c) {
        // Produces the text the screen is expected to show, e.g. day(10, 10) gives '10:00 | '
        // followed by that day as dd.MM.yyyy.
        return new SimpleDateFormat("HH:mm | dd.MM.yyyy").format(c.getTime());
    }

    /** daysAhead days from today, at hour:00 Israel time. */
    private static Calendar day(int daysAhead, int hour) {
        Calendar c = Calendar.getInstance(IL);
        // Days are added to today's date before the clock fields are set, so day(1, 12) is noon
        // tomorrow whatever time the test runs.
        c.add(Calendar.DAY_OF_YEAR, daysAhead);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** As day(), moved on past a Friday or Saturday (calls are not made then). */
    private static Calendar weekday(int daysAhead, int hour) {
        Calendar c = day(daysAhead, hour);
        // A Friday moves two days to Sunday and a Saturday one day, so the result is always Sunday
        // to Thursday.
        while (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
            c.add(Calendar.DAY_OF_YEAR, 1);
        return c;
    }
}
