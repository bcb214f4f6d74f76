/*
 * Drives the seating-tables screens in Robolectric against the shared stub server. It covers the
 * tables list and its header, the table-number SMS time, the add, edit and delete table form,
 * seating guests with search and filter, removing guests, and failures while the network is down.
 * Each test seeds the server through AppHarness.SERVER, calls reloadUser and then opens the screen
 * from the side menu, so the app reads that state. Results are checked both on screen and in the
 * server's JSON (tablesJson, eventJson, and guestJson through seatOf). Fragment changes and list
 * drawing happen asynchronously, so steps wait with screen, drawn and AppHarness.waitFor instead
 * of asserting at once.
 */
package com.talrerio.rsvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talrerio.rsvp.framewrok.repositiries.TablesRepositoryKt;
import com.talrerio.rsvp.framewrok.serverapi.abs.RemoteResponseString;
import com.talrerio.rsvp.ui.activities.FilterSelectActivity;
import com.talrerio.rsvp.ui.activities.MainActivity;
import com.talrerio.rsvp.ui.tables.fragments.FragmentAddGuestsToTable;
import com.talrerio.rsvp.ui.tables.fragments.FragmentAddTable;
import com.talrerio.rsvp.ui.tables.fragments.FragmentTableGuests;
import com.talrerio.rsvp.ui.tables.fragments.FragmentTables;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;
import stubserver.TestPackages;

/** Jobs H1-H6: seating tables (ui/tables), started from the side menu's tables entry. */
@RunWith(RobolectricTestRunner.class)
public class TablesTest {

    /** H1: welcome text without tables; then the tables with seated totals, sorted by number, and the SMS time header. */
    @Test
    public void tablesListWithTotalsAndHeader() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        // Opened before any table exists, so the list is empty and the welcome text appears.
        MainActivity main = openTables();
        View welcome = current(main).getView().findViewById(R.id.tvWelcome);
        AppHarness.waitFor("welcome text", () -> welcome.getVisibility() == View.VISIBLE);

        // addTable returns the new table's id; its arguments are name, number and chairs, as the
        // rows asserted below show.
        long family = AppHarness.SERVER.addTable(phone, "Family", 5, 10);
        long friends = AppHarness.SERVER.addTable(phone, "Friends", 2, 8);
        // Avi is added with 3 and then answers with 2; the Family row's 6 guests is Avi's 2 plus
        // Beni's 4, so an answered count replaces the invited one.
        long coming = AppHarness.SERVER.addGuest(phone, "Avi", "0501111111", 3, 0, 0, 0);
        AppHarness.SERVER.setGuestAnswer(coming, 1, 2);
        AppHarness.SERVER.seatGuest(coming, family);
        AppHarness.SERVER.seatGuest(AppHarness.SERVER.addGuest(phone, "Beni", "0502222222", 4, 0, 0, 0), family);
        AppHarness.SERVER.seatGuest(AppHarness.SERVER.addGuest(phone, "Carmel", "0503333333", 1, 0, 0, 0), friends);
        // A package and the table-number SMS time make the header appear, and reloadUser lets the
        // app see them.
        TestPackages.give(AppHarness.SERVER, phone, 100, 0);
        Date smsTime = jerusalem(10, 10, 0).getTime();
        AppHarness.SERVER.setWaveDate(phone, "fourth_one_sms_date", smsTime);
        AppHarness.reloadUser(phone);

        // Opening tables again from the menu yields a new fragment that loads the seeded data.
        clickMenuTables(main);
        RecyclerView rv = current(main).getView().findViewById(R.id.rv);
        drawn("two table rows", () -> rv.getChildCount() == 2);
        // Rows are sorted by table number, so Friends (table 2) comes before Family (table 5)
        // although it was added after it.
        assertEquals("Friends - table 2", text(rv.getChildAt(0), R.id.tvTableName));
        assertEquals("1 guests", text(rv.getChildAt(0), R.id.tvGuestNum));
        assertEquals("8 chairs", text(rv.getChildAt(0), R.id.tvChairNum));
        assertEquals("Family - table 5", text(rv.getChildAt(1), R.id.tvTableName));
        assertEquals("6 guests", text(rv.getChildAt(1), R.id.tvGuestNum));
        View header = current(main).getView().findViewById(R.id.header);
        assertEquals(View.VISIBLE, header.getVisibility());
        // The SMS text is shown with its {table_number} placeholder unfilled.
        assertEquals("Welcome! Your table number is {table_number}", text(header, R.id.tvInfo));
        assertEquals(new SimpleDateFormat("HH:mm | dd.MM.yyyy").format(smsTime), text(header, R.id.tvDateTiming));
    }

    /** H2: the table-number SMS time changed through the header's time picker. */
    @Test
    public void changeTableSmsTime() throws Exception {
        // The SMS is seeded for 10:00, ten days ahead.
        String phone = eventWithTableAndSmsTime(jerusalem(10, 10, 0).getTime());
        MainActivity main = openTables();
        View header = header(main);

        // Only the hour and minute change and the day stays ten days ahead, so the expected value
        // is jerusalem(10, 12, 15).
        pickTime(main, header, 12, 15);
        Date chosen = jerusalem(10, 12, 15).getTime();
        // serverSmsTime reads the stored date in milliseconds, so the server must hold exactly
        // 12:15:00.000 on that day.
        AppHarness.waitFor("the new time on the server", () -> chosen.getTime() == serverSmsTime(phone));
        AppHarness.waitFor("the new time in the header",
                () -> new SimpleDateFormat("HH:mm | dd.MM.yyyy").format(chosen).equals(text(header, R.id.tvDateTiming)));
    }

    /** H2 rules: not at or after the event's hour, not in the past; a sent wave's time cannot be changed. */
    @Test
    public void tableSmsTimeRules() throws Exception {
        Date future = jerusalem(10, 10, 0).getTime();
        String phone = eventWithTableAndSmsTime(future);
        MainActivity main = openTables();
        // 23:00 on the seeded day is refused as the event having already started.
        pickTime(main, header(main), 23, 0);
        assertEquals("The event has already started", ShadowToast.getTextOfLatestToast());

        // With yesterday's date stored, any picked time is in the past; clicking the menu again
        // rebuilds the screen so that it shows the new date.
        Date yesterday = jerusalem(-1, 10, 0).getTime();
        AppHarness.SERVER.setWaveDate(phone, "fourth_one_sms_date", yesterday);
        clickMenuTables(main);
        pickTime(main, header(main), 11, 0);
        assertEquals("This time has already passed", ShadowToast.getTextOfLatestToast());
        // The refused pick left the stored time unchanged.
        assertEquals(yesterday.getTime(), serverSmsTime(phone));

        // Marking wave 4_1 as queued shows the sent label, and tapping the time then adds no
        // fragment under the tag that pickTime looks up.
        AppHarness.SERVER.markWaveQueued(phone, "4_1", true);
        clickMenuTables(main);
        View header = header(main);
        assertEquals(View.VISIBLE, header.findViewById(R.id.tvWaveWasSent).getVisibility());
        header.findViewById(R.id.rlTiming).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Datepickerdialog"));
    }

    /** H3: a new table from the form, then on to seating guests at it. */
    @Test
    public void createTableThenSeatGuests() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        long avi = AppHarness.SERVER.addGuest(phone, "Avi", "0501111111");
        AppHarness.reloadUser(phone);
        MainActivity main = openTables();
        View welcome = current(main).getView().findViewById(R.id.tvWelcome);
        AppHarness.waitFor("welcome text", () -> welcome.getVisibility() == View.VISIBLE);

        // The form's add-guests button creates the table and moves on to the seating screen.
        current(main).getView().findViewById(R.id.btnAddTable).performClick();
        View form = screen(main, FragmentAddTable.class);
        fillTable(form, "Family", "3", "10");
        form.findViewById(R.id.btnAddGuests).performClick();

        View seating = screen(main, FragmentAddGuestsToTable.class);
        // The only table on the server, read once; its id is compared when the seating arrives.
        JsonObject table = AppHarness.SERVER.tablesJson(phone).get(0).getAsJsonObject();
        assertEquals("Family", table.get("name").getAsString());
        assertEquals(3, table.get("number").getAsInt());
        assertEquals(10, table.get("chairs").getAsInt());
        RecyclerView rv = seating.findViewById(R.id.recyclerView);
        drawn("the guest row", () -> rv.getChildCount() == 1);
        // Tapping the row selects the guest, and btnRight sends the seating.
        rv.getChildAt(0).performClick();
        seating.findViewById(R.id.btnRight).performClick();
        AppHarness.waitFor("the guest seated at the new table", () -> table.get("id").getAsLong() == seatOf(avi));
    }

    /** H3 errors: the form's rules send nothing; the server's refusal is shown; Save (chairs left empty) goes back to the list. */
    @Test
    public void tableFormErrors() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        AppHarness.SERVER.addTable(phone, "Family", 3, 10);
        MainActivity main = openTables();
        RecyclerView rv = current(main).getView().findViewById(R.id.rv);
        drawn("the table row", () -> rv.getChildCount() == 1);
        current(main).getView().findViewById(R.id.btnAddTable).performClick();
        View form = screen(main, FragmentAddTable.class);

        // Each row holds a name, a number and the expected toast; chairs are always 8, and none of
        // these cases reaches the server.
        String[][] cases = {
                {"", "", "Enter a table number and a table name"},
                {"Friends", "", "Enter a table number too"},
                {"", "4", "Enter a table name too"},
                {"Friends", "0", "The table number cannot be 0"}};
        for (String[] c : cases) {
            fillTable(form, c[0], c[1], "8");
            form.findViewById(R.id.btnAddGuests).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // Only the table seeded at the start exists, so the form sent nothing.
        assertEquals(1, AppHarness.SERVER.tablesJson(phone).size());

        // Number 3 belongs to the seeded table, so the server refuses and its message is shown as
        // a toast.
        fillTable(form, "Friends", "3", "8");
        form.findViewById(R.id.btnRight).performClick();
        AppHarness.waitFor("the server's refusal", () -> "Table number 3 already exists".equals(ShadowToast.getTextOfLatestToast()));

        // Save with empty chairs is accepted and returns to the list, where the new table comes
        // second, as number 4 after number 3.
        fillTable(form, "Friends", "4", "");
        form.findViewById(R.id.btnRight).performClick();
        AppHarness.waitFor("back to the tables list", () -> current(main) instanceof FragmentTables && current(main).getView() != null);
        RecyclerView list = current(main).getView().findViewById(R.id.rv);
        drawn("two table rows", () -> list.getChildCount() == 2);
        assertEquals("Friends - table 4", text(list.getChildAt(1), R.id.tvTableName));
        // Empty chairs are stored as JSON null rather than 0.
        assertTrue(AppHarness.SERVER.tablesJson(phone).get(1).getAsJsonObject().get("chairs").isJsonNull());
        assertFalse(main.isFinishing());
    }

    /** H3-H6 errors: a refusal whose body is empty gives no message, not a NullPointerException. */
    @Test
    public void emptyErrorBodyGivesNoMessage() {
        // A refusal with an empty body and status 502 yields null instead of a message.
        assertNull(TablesRepositoryKt.getErrorMessage(new RemoteResponseString(false, "", 502)));
    }

    /** H4: a table edited from its guests screen, then deleted (DialogDeleteTable), its guests unseated. */
    @Test
    public void editAndDeleteTable() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        long table = AppHarness.SERVER.addTable(phone, "Family", 5, 10);
        long avi = AppHarness.SERVER.addGuest(phone, "Avi", "0501111111");
        AppHarness.SERVER.seatGuest(avi, table);
        AppHarness.reloadUser(phone);
        MainActivity main = openTables();
        // The guests screen's title joins the name and number as the list does.
        View guests = openFirstTable(main);
        assertEquals("Family - table 5", text(guests, R.id.tvToolbarTitle));

        // On the guests screen, btnRight opens the same form filled with the table's values.
        guests.findViewById(R.id.btnRight).performClick();
        View form = screen(main, FragmentAddTable.class);
        assertEquals("Family", text(form, R.id.edtTableName));
        assertEquals("5", text(form, R.id.edtTableNumber));
        assertEquals("10", text(form, R.id.edtChairNumber));
        fillTable(form, "Cousins", "7", "12");
        // Saving the edit returns to the guests screen, whose title changes once the server has
        // answered.
        form.findViewById(R.id.btnRight).performClick();
        View back = screen(main, FragmentTableGuests.class);
        AppHarness.waitFor("the new title", () -> "Cousins - table 7".equals(text(back, R.id.tvToolbarTitle)));
        JsonObject saved = AppHarness.SERVER.tablesJson(phone).get(0).getAsJsonObject();
        assertEquals("Cousins", saved.get("name").getAsString());
        assertEquals(12, saved.get("chairs").getAsInt());

        // Opened again for an existing table, the form's add-guests button reads Delete table and
        // asks for confirmation in a dialog.
        back.findViewById(R.id.btnRight).performClick();
        View edit = screen(main, FragmentAddTable.class);
        assertEquals("Delete table", text(edit, R.id.btnAddGuests));
        edit.findViewById(R.id.btnAddGuests).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn).performClick();
        View list = screen(main, FragmentTables.class);
        // With no tables left the list shows the welcome text; the server has no tables and Avi is
        // unseated.
        AppHarness.waitFor("welcome text", () -> list.findViewById(R.id.tvWelcome).getVisibility() == View.VISIBLE);
        assertEquals(0, AppHarness.SERVER.tablesJson(phone).size());
        assertEquals(0, seatOf(avi));
    }

    /** H5: guests seated at a table, picked through the search box and the F2 status filter. */
    @Test
    public void seatGuestsWithSearchAndFilter() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        long table = AppHarness.SERVER.addTable(phone, "Family", 5, 10);
        long avi = AppHarness.SERVER.addGuest(phone, "Avi", "0501111111");
        // Avi and Carmel get answers and Beni none, so the status filter used below keeps only
        // Avi.
        AppHarness.SERVER.setGuestAnswer(avi, 1, 1);
        long beni = AppHarness.SERVER.addGuest(phone, "Beni", "0502222222");
        long carmel = AppHarness.SERVER.addGuest(phone, "Carmel", "0503333333");
        AppHarness.SERVER.setGuestAnswer(carmel, 2, 0);
        AppHarness.reloadUser(phone);
        MainActivity main = openTables();
        openFirstTable(main).findViewById(R.id.btnAddGuests).performClick();
        View seating = screen(main, FragmentAddGuestsToTable.class);
        RecyclerView rv = seating.findViewById(R.id.recyclerView);
        drawn("three guest rows", () -> rv.getChildCount() == 3);

        ((TextView) seating.findViewById(R.id.edtSearch)).setText("ben");
        drawn("the search result", () -> rv.getChildCount() == 1);
        assertEquals("Beni", text(rv.getChildAt(0), R.id.guestName));
        // Beni is selected and the search is cleared; his selection must survive the filter that
        // follows, since he ends up seated.
        rv.getChildAt(0).performClick();
        seating.findViewById(R.id.btnClearText).performClick();
        drawn("all guests again", () -> rv.getChildCount() == 3);

        // The filter opens FilterSelectActivity for a result; Robolectric does not start it, so
        // the test builds it from the recorded intent.
        seating.findViewById(R.id.rlFilter).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        FilterSelectActivity filters = Robolectric.buildActivity(FilterSelectActivity.class, request.intent).setup().get();
        RecyclerView groups = filters.findViewById(R.id.rv);
        drawn("the filter groups", () -> groups.getChildCount() == 3);
        // Tapping the first group expands its statuses below it, and tapping the first status, at
        // index 1, closes the filter with that choice.
        groups.getChildAt(0).findViewById(R.id.root).performClick();
        drawn("the statuses", () -> groups.getChildCount() > 3);
        groups.getChildAt(1).findViewById(R.id.clChildRoot).performClick();
        assertTrue(filters.isFinishing());
        // The result is delivered by hand, with the filter's result code and no data intent.
        shadowOf(main).receiveResult(request.intent, shadowOf(filters).getResultCode(), null);
        drawn("the coming guests", () -> rv.getChildCount() == 1);
        assertEquals("Avi", text(rv.getChildAt(0), R.id.guestName));
        // The category label names the chosen status with its count of 1.
        assertEquals("Coming (1)", text(seating, R.id.categoryName));
        rv.getChildAt(0).performClick();

        // Confirming seats both selected guests, Beni from the search and Avi from the filter;
        // Carmel was never selected.
        seating.findViewById(R.id.btnRight).performClick();
        View guests = screen(main, FragmentTableGuests.class);
        RecyclerView seated = guests.findViewById(R.id.rv);
        drawn("the two seated guests", () -> seated.getChildCount() == 2);
        assertEquals(table, seatOf(avi));
        assertEquals(table, seatOf(beni));
        assertEquals(0, seatOf(carmel));
    }

    /** H6: a table's guests with their total, and some removed from the table. */
    @Test
    public void tableGuestsAndRemoving() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        long table = AppHarness.SERVER.addTable(phone, "Family", 5, 10);
        long avi = AppHarness.SERVER.addGuest(phone, "Avi", "0501111111", 3, 0, 0, 0);
        AppHarness.SERVER.setGuestAnswer(avi, 1, 2);
        long beni = AppHarness.SERVER.addGuest(phone, "Beni", "0502222222", 4, 0, 0, 0);
        AppHarness.SERVER.seatGuest(avi, table);
        AppHarness.SERVER.seatGuest(beni, table);
        AppHarness.SERVER.addGuest(phone, "Carmel", "0503333333");
        AppHarness.reloadUser(phone);
        MainActivity main = openTables();
        View guests = openFirstTable(main);
        RecyclerView rv = guests.findViewById(R.id.rv);
        drawn("the two seated guests", () -> rv.getChildCount() == 2);
        // 6 is Avi's answered 2 plus Beni's invited 4.
        assertEquals("6 guests at this table", text(guests, R.id.tvTitle));

        // Row order is not assumed, so the row named Beni is picked.
        View beniRow = "Beni".equals(text(rv.getChildAt(0), R.id.guestName)) ? rv.getChildAt(0) : rv.getChildAt(1);
        // rlEditMode marks the row, and btnRemoveGuests removes the marked guests.
        beniRow.findViewById(R.id.rlEditMode).performClick();
        guests.findViewById(R.id.btnRemoveGuests).performClick();
        drawn("one guest left", () -> rv.getChildCount() == 1);
        // The total drops by Beni's 4 to Avi's 2.
        assertEquals("2 guests at this table", text(guests, R.id.tvTitle));
        assertEquals("Avi", text(rv.getChildAt(0), R.id.guestName));
        assertEquals(0, seatOf(beni));
        assertEquals(table, seatOf(avi));
    }

    /** H6 and H5 while the network is down: the failures are handled (no unhandled Rx error); the retried seating goes back once. */
    @Test
    public void removingAndSeatingWhenTheNetworkFails() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        long table = AppHarness.SERVER.addTable(phone, "Family", 5, 10);
        long avi = AppHarness.SERVER.addGuest(phone, "Avi", "0501111111");
        AppHarness.SERVER.seatGuest(avi, table);
        long beni = AppHarness.SERVER.addGuest(phone, "Beni", "0502222222");
        AppHarness.reloadUser(phone);
        MainActivity main = openTables();
        View guests = openFirstTable(main);
        RecyclerView seated = guests.findViewById(R.id.rv);
        drawn("the seated guest", () -> seated.getChildCount() == 1);
        // Collects errors that would otherwise reach RxJava's global handler, where a stream's
        // unhandled failure ends up.
        List<Throwable> unhandled = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(unhandled::add);
        // The previous URL, restored in finally so that later steps reach the server again.
        String url = System.getProperty("rsvp.api.url");
        View seating;
        try {
            // From here on, requests go to a port nothing listens on, so removal and seating fail.
            System.setProperty("rsvp.api.url", AppHarness.closedPortUrl());
            seated.getChildAt(0).findViewById(R.id.rlEditMode).performClick();
            guests.findViewById(R.id.btnRemoveGuests).performClick();
            // The progress bar hiding marks the end of the failed removal.
            AppHarness.waitFor("the failed removal", () -> main.findViewById(R.id.main_pb).getVisibility() == View.GONE);
            assertTrue(unhandled.toString(), unhandled.isEmpty());

            guests.findViewById(R.id.btnAddGuests).performClick();
            seating = screen(main, FragmentAddGuestsToTable.class);
            RecyclerView rv = seating.findViewById(R.id.recyclerView);
            drawn("the guest rows", () -> rv.getChildCount() > 0);
            // Selects Beni by name, whatever the row order.
            for (int i = 0; i < rv.getChildCount(); i++)
                if ("Beni".equals(text(rv.getChildAt(i), R.id.guestName))) rv.getChildAt(i).performClick();
            // Toast count before Save; one more toast means the failed seating was reported.
            int toasts = ShadowToast.shownToastCount();
            seating.findViewById(R.id.btnRight).performClick();
            AppHarness.waitFor("the failed seating", () -> ShadowToast.shownToastCount() > toasts);
        } finally {
            System.setProperty("rsvp.api.url", url);
            // null restores RxJava's default error handling.
            RxJavaPlugins.setErrorHandler(null);
        }
        // The same screen retries with the restored URL; the retry succeeds and goes back to the
        // guests screen only once, which the check after idling confirms.
        seating.findViewById(R.id.btnRight).performClick();
        AppHarness.waitFor("Beni seated", () -> table == seatOf(beni));
        screen(main, FragmentTableGuests.class);
        ShadowLooper.idleMainLooper();
        assertTrue(current(main) instanceof FragmentTableGuests);
        // The failed removal left Avi at the table.
        assertEquals(table, seatOf(avi));
    }

    /** H1 refreshed twice while the network is down: each failed refresh shows its error once. */
    @Test
    public void failedRefreshShowsItsErrorOnce() throws Exception {
        // The event has no tables, so the list shows only the welcome text.
        AppHarness.loginWithCompleteEvent(AppHarness.newPhone(), 2);
        MainActivity main = openTables();
        View welcome = current(main).getView().findViewById(R.id.tvWelcome);
        AppHarness.waitFor("welcome text", () -> welcome.getVisibility() == View.VISIBLE);
        String url = System.getProperty("rsvp.api.url");
        int toasts = ShadowToast.shownToastCount();
        try {
            System.setProperty("rsvp.api.url", AppHarness.closedPortUrl());
            SwipeRefreshLayout refresh = current(main).getView().findViewById(R.id.refreshLayout);
            // Each failed pull must add exactly one toast, so after the second pull the count is
            // two above the start, not three or four.
            for (int pull = 1; pull <= 2; pull++) {
                AppHarness.pullToRefresh(refresh);
                AppHarness.waitFor("the failed refresh", () -> !refresh.isRefreshing());
                assertEquals(toasts + pull, ShadowToast.shownToastCount());
            }
        } finally {
            System.setProperty("rsvp.api.url", url);
        }
    }

    // ---------------------------------------------------------------- steps
    /** A complete event with one table, a package and the table-number SMS at that time. */
    private static String eventWithTableAndSmsTime(Date smsTime) throws Exception {
        // Seeds everything before the activity exists and ends with reloadUser, so the opened
        // screen shows the table and the SMS time.
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        AppHarness.SERVER.addTable(phone, "Family", 5, 10);
        TestPackages.give(AppHarness.SERVER, phone, 100, 0);
        AppHarness.SERVER.setWaveDate(phone, "fourth_one_sms_date", smsTime);
        AppHarness.reloadUser(phone);
        return phone;
    }

    private static View header(MainActivity main) {
        View header = current(main).getView().findViewById(R.id.header);
        // The header appears only after the event data with the SMS time has loaded.
        AppHarness.waitFor("the header", () -> header.getVisibility() == View.VISIBLE);
        return header;
    }

    /** Taps the header's time, sets the picker's dial to hour:minute and presses OK. */
    private static void pickTime(MainActivity main, View header, int hour, int minute) {
        header.findViewById(R.id.rlTiming).performClick();
        ShadowLooper.idleMainLooper();
        // The time picker is registered under the tag Datepickerdialog, the same tag
        // tableSmsTimeRules checks to see that no picker opened.
        TimePickerDialog picker = (TimePickerDialog) main.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        View dialog = picker.getView();
        ((RadialPickerLayout) dialog.findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker))
                .setTime(new Timepoint(hour, minute));
        // OK applies the dial's time, and idling lets the screen's checks and toasts run.
        dialog.findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static long serverSmsTime(String phone) {
        JsonElement date = AppHarness.SERVER.eventJson(phone).getAsJsonObject("rsvp_service").get("fourth_one_sms_date");
        // A JSON null date reads as 0, which no seeded time equals.
        return date.isJsonNull() ? 0 : ApiServer.parseDate(date.getAsString());
    }

    /** The table a guest sits at on the server, 0 when none. */
    private static long seatOf(long guestId) {
        JsonArray seats = AppHarness.SERVER.guestJson(guestId).getAsJsonArray("event_guest_tables");
        // Only the first entry of event_guest_tables is read; an empty array gives 0, which the
        // tests treat as unseated.
        return seats.size() == 0 ? 0 : seats.get(0).getAsJsonObject().get("table_name_id").getAsLong();
    }

    /**
     * Sets name, number and chairs as text; an empty string leaves a field blank, which is what
     * the form's rules are tested with.
     */
    private static void fillTable(View form, String name, String number, String chairs) {
        ((TextView) form.findViewById(R.id.edtTableName)).setText(name);
        ((TextView) form.findViewById(R.id.edtTableNumber)).setText(number);
        ((TextView) form.findViewById(R.id.edtChairNumber)).setText(chairs);
    }

    /** Taps the first table row and returns the table guests screen. */
    private static View openFirstTable(MainActivity main) {
        RecyclerView rv = current(main).getView().findViewById(R.id.rv);
        // Waits until the list has drawn at least one row before tapping it.
        drawn("a table row", () -> rv.getChildCount() > 0);
        rv.getChildAt(0).performClick();
        return screen(main, FragmentTableGuests.class);
    }

    /** AppHarness.waitFor with the clock moving on, so that frames are drawn (a list's rows are laid out only then). */
    private static void drawn(String what, BooleanSupplier condition) {
        AppHarness.waitFor(what, () -> {
            // Each poll advances the looper clock by 16 ms, about one frame at 60 Hz, so layout
            // and drawing run between checks.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** Waits until the container shows that fragment with its view; returns the view. */
    private static View screen(MainActivity main, Class<? extends Fragment> type) {
        // Both the type and a created view are required, since a fragment can be in the container
        // before its view exists.
        AppHarness.waitFor(type.getSimpleName(), () -> type.isInstance(current(main)) && current(main).getView() != null);
        return current(main).getView();
    }


    /**
     * Builds MainActivity after the test's seeding, so the tables screen opens with that data.
     */
    private static MainActivity openTables() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickMenuTables(main);
        return main;
    }

    private static void clickMenuTables(MainActivity main) {
        // Remembering the current fragment makes the wait require a new FragmentTables instance,
        // so calling this while tables are already shown reloads the screen.
        Fragment before = current(main);
        main.findViewById(R.id.main_act_menu_btn).performClick();
        main.findViewById(R.id.menu_tables).performClick();
        AppHarness.waitFor("the tables screen",
                () -> current(main) instanceof FragmentTables && current(main) != before && current(main).getView() != null);
    }

    private static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_act_container);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A day from today (Asia/Jerusalem, the app's zone) at hour:minute. */
    private static Calendar jerusalem(int days, int hour, int minute) {
        // Like RsvpServiceTest's day() but with minutes; a negative count goes back, so -1 is
        // yesterday.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
