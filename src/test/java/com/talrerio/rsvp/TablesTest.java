package com.talrerio.rsvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.talrerio.rsvp.ui.activities.MainActivity;
import com.talrerio.rsvp.ui.tables.fragments.FragmentTables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Jobs H1-H6: seating tables (ui/tables), started from the side menu's tables entry. */
@RunWith(RobolectricTestRunner.class)
public class TablesTest {

    /** H1: welcome text without tables; then the tables with seated totals, sorted by number, and the SMS time header. */
    @Test
    public void tablesListWithTotalsAndHeader() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        MainActivity main = openTables();
        View welcome = current(main).getView().findViewById(R.id.tvWelcome);
        AppHarness.waitFor("welcome text", () -> welcome.getVisibility() == View.VISIBLE);

        long family = AppHarness.SERVER.addTable(phone, "Family", 5, 10);
        long friends = AppHarness.SERVER.addTable(phone, "Friends", 2, 8);
        long coming = AppHarness.SERVER.addGuest(phone, "Avi", "0501111111", 3, 0, 0, 0);
        AppHarness.SERVER.setGuestAnswer(coming, 1, 2);
        AppHarness.SERVER.seatGuest(coming, family);
        AppHarness.SERVER.seatGuest(AppHarness.SERVER.addGuest(phone, "Beni", "0502222222", 4, 0, 0, 0), family);
        AppHarness.SERVER.seatGuest(AppHarness.SERVER.addGuest(phone, "Carmel", "0503333333", 1, 0, 0, 0), friends);
        AppHarness.SERVER.givePackage(phone, 100, 0);
        Date smsTime = jerusalem(10, 10, 0).getTime();
        AppHarness.SERVER.setWaveDate(phone, "fourth_one_sms_date", smsTime);
        AppHarness.reloadUser(phone);

        clickMenuTables(main);
        RecyclerView rv = current(main).getView().findViewById(R.id.rv);
        AppHarness.waitFor("two table rows", () -> rv.getChildCount() == 2);
        assertEquals("Friends - table 2", text(rv.getChildAt(0), R.id.tvTableName));
        assertEquals("1 guests", text(rv.getChildAt(0), R.id.tvGuestNum));
        assertEquals("8 chairs", text(rv.getChildAt(0), R.id.tvChairNum));
        assertEquals("Family - table 5", text(rv.getChildAt(1), R.id.tvTableName));
        assertEquals("6 guests", text(rv.getChildAt(1), R.id.tvGuestNum));
        View header = current(main).getView().findViewById(R.id.header);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("Welcome! Your table number is {table_number}", text(header, R.id.tvInfo));
        assertEquals(new SimpleDateFormat("HH:mm | dd.MM.yyyy").format(smsTime), text(header, R.id.tvDateTiming));
    }

    // ---------------------------------------------------------------- steps

    private static MainActivity openTables() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickMenuTables(main);
        return main;
    }

    private static void clickMenuTables(MainActivity main) {
        main.findViewById(R.id.main_act_menu_btn).performClick();
        main.findViewById(R.id.menu_tables).performClick();
        AppHarness.waitFor("the tables screen", () -> current(main) instanceof FragmentTables && current(main).getView() != null);
    }

    private static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_act_container);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A day from today (Asia/Jerusalem, the app's zone) at hour:minute. */
    private static Calendar jerusalem(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
