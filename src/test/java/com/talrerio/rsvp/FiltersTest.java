/*
 * Tests the guest-list filter screen in its two uses: opened from the all-guests list and from the
 * screen that seats guests at a table. wedding() seeds the shared stub server with three guests
 * and reloads the user. Each test then opens the filter, clicks rows, and hands RESULT_OK back to
 * the opener with returnTo. Rows are read after forcing a layout tall enough for every adapter
 * position to have a view holder, and the guest names shown are compared with the expected
 * subsets.
 */
package com.talrerio.rsvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.talrerio.rsvp.ui.activities.AllGuestsListActivity;
import com.talrerio.rsvp.ui.activities.FilterSelectActivity;
import com.talrerio.rsvp.ui.activities.MainActivity;
import com.talrerio.rsvp.ui.tables.fragments.FragmentAddGuestsToTable;
import com.talrerio.rsvp.ui.tables.fragments.FragmentTableGuests;
import com.talrerio.rsvp.ui.tables.fragments.FragmentTables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ApiServer;

/** Jobs F1 and F2: filtering the guest list (FilterSelectActivity in its two modes). */
@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

    private static final ApiServer SERVER = AppHarness.SERVER;

    /** A signed-in wedding: Avi (Noa's side, Family, coming), Bella (Noa's, no relation, maybe), Chen (Dan's, Family, no answer). */
    private static String wedding() throws Exception {
        String phone = AppHarness.newPhone();
        AppHarness.loginWithCompleteEvent(phone, 2);
        // The relation's id is assigned by the server, so it is looked up by name.
        long family = relationId(phone, "Family");
        // Guest numbers reuse the host's digits after its first four characters, plus a final 1, 2
        // or 3, so each guest's number is distinct within the test and across tests.
        String digits = phone.substring(4);
        // addGuest returns the new guest's id, which is passed straight on to set that guest's
        // answer.
        SERVER.setGuestAnswer(SERVER.addGuest(phone, "Avi Cohen", "0521" + digits + "1", 2, 0, 1, family), 1, 2);
        SERVER.addGuest(phone, "Bella Levi", "0521" + digits + "2", 1, 3, 1, 0);
        SERVER.addGuest(phone, "Chen Mor", "0521" + digits + "3", 3, 0, 2, family);
        // The guests were written to the server directly, so the user is reloaded for the app to
        // see them.
        AppHarness.reloadUser(phone);
        return phone;
    }

    private static long relationId(String phone, String name) {
        for (JsonElement r : SERVER.relationsJson(phone))
            if (r.getAsJsonObject().get("name").getAsString().equals(name))
                return r.getAsJsonObject().get("id").getAsLong();
        throw new AssertionError("no relation " + name);
    }

    private static Fragment current(ActivityController<MainActivity> main) {
        // Idling first lets pending fragment transactions run, so the container holds the fragment
        // that is showing now.
        ShadowLooper.idleMainLooper();
        return main.get().getSupportFragmentManager().findFragmentById(R.id.main_act_container);
    }

    /** The rows of a list after laying it out: each row's view. */
    private static List<View> rowViews(RecyclerView list) {
        // A 20000 px tall layout gives every adapter position a view holder; with fewer laid out,
        // findViewHolderForAdapterPosition would return null for the rest.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        return rows;
    }

    /** The texts of the given view on each row (guest names, filter names). */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rowViews(list)) {
            TextView text = row.findViewById(id);   // null on rows of the other kind (expandable lists)
            // Adding null keeps each text at its row's position, so an index here is also an index
            // into rowViews.
            texts.add(text == null ? null : text.getText().toString());
        }
        return texts;
    }

    private static void click(RecyclerView list, int textId, String text, int clickId) {
        List<String> texts = texts(list, textId);
        assertTrue(text + " in " + texts, texts.contains(text));
        // indexOf picks the first matching row. With duplicate texts such as "Family (1)", that is
        // the one under the first side.
        rowViews(list).get(texts.indexOf(text)).findViewById(clickId).performClick();
    }

    /** The filter screen returns RESULT_OK to the activity that opened it (main hands it on to its fragment). */
    private static void returnTo(ActivityController<? extends Activity> main, Activity filter) {
        assertTrue("filter screen closed", filter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // The result is delivered between pause and resume, as Android does when the opener comes
        // back to the front.
        main.pause();
        // The filter's own starting intent stands in for the request that opened it.
        shadowOf(main.get()).receiveResult(filter.getIntent(), Activity.RESULT_OK, null);
        main.resume();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void filterTheGuestListBySideAndRelation() throws Exception {
        wedding();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        current(main).requireView().findViewById(R.id.rsvpBtn1).performClick();
        ActivityController<AllGuestsListActivity> all = Robolectric.buildActivity(AllGuestsListActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        RecyclerView guests = all.get().findViewById(R.id.GuestRecycleview);
        View header = all.get().findViewById(R.id.list_header);

        header.performClick();
        FilterSelectActivity filter = AppHarness.next(all.get(), FilterSelectActivity.class);
        RecyclerView filters = filter.findViewById(R.id.recyclerView);
        String guestsOf = RuntimeEnvironment.getApplication().getString(R.string.invitees_of) + " ";
        // Each side lists its relations below it, and "No category" is the group of a guest with
        // relation 0. The second column sums each group's fourth addGuest argument: all 2+1+3=6,
        // first side 2+1=3, no category 1, its Family 2, and second side 3.
        assertEquals(Arrays.asList("All guests (3) ", guestsOf + "Noa (2)", "No category (1)", "Family (1)", guestsOf + "Dan (1)", "Family (1)"),
                texts(filters, R.id.textRsvpGiftName));
        assertEquals(Arrays.asList("6 guests", "3 guests", "1 guests", "2 guests", "3 guests", "3 guests"), texts(filters, R.id.txtRsvpGiftGuestNum));
        // The first "Family (1)" row belongs to the first side, so only that side's Family guest
        // remains.
        click(filters, R.id.textRsvpGiftName, "Family (1)", R.id.giftSelectLayout);
        returnTo(all, filter);
        assertEquals(Arrays.asList("Avi Cohen"), texts(guests, R.id.guestName));
        // After filtering, the header shows the chosen side and relation, and the count of 2 from
        // that one guest.
        assertEquals("Noa | Family (1)", ((TextView) all.get().findViewById(R.id.textView4)).getText().toString());
        assertEquals("2 guests", ((TextView) all.get().findViewById(R.id.textView5)).getText().toString());

        header.performClick();
        filter = AppHarness.next(all.get(), FilterSelectActivity.class);
        click(filter.findViewById(R.id.recyclerView), R.id.textRsvpGiftName, guestsOf + "Noa (2)", R.id.giftSelectLayout);
        returnTo(all, filter);
        assertEquals(Arrays.asList("Avi Cohen", "Bella Levi"), texts(guests, R.id.guestName));

        header.performClick();
        filter = AppHarness.next(all.get(), FilterSelectActivity.class);
        // The "All guests" text ends with a space, which must be matched exactly.
        click(filter.findViewById(R.id.recyclerView), R.id.textRsvpGiftName, "All guests (3) ", R.id.giftSelectLayout);
        returnTo(all, filter);
        assertEquals(Arrays.asList("Avi Cohen", "Bella Levi", "Chen Mor"), texts(guests, R.id.guestName));
    }

    @Test
    public void filterTheTableGuestsByAnswerSideAndCategory() throws Exception {
        String phone = wedding();
        SERVER.addTable(phone, "Family", 1, 10);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.main_act_menu_btn).performClick();
        main.get().findViewById(R.id.menu_tables).performClick();
        // The wait ends once the tables fragment shows and its list has the one table added above.
        AppHarness.waitFor("the tables", () -> current(main) instanceof FragmentTables
                && ((RecyclerView) current(main).requireView().findViewById(R.id.rv)).getChildCount() == 1);
        ((RecyclerView) current(main).requireView().findViewById(R.id.rv)).getChildAt(0).findViewById(R.id.root).performClick();
        AppHarness.waitFor("the table's guests", () -> current(main) instanceof FragmentTableGuests);
        current(main).requireView().findViewById(R.id.btnAddGuests).performClick();
        AppHarness.waitFor("the guests to seat", () -> current(main) instanceof FragmentAddGuestsToTable);
        View screen = current(main).requireView();
        RecyclerView guests = screen.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("Avi Cohen", "Bella Levi", "Chen Mor"), texts(guests, R.id.guestName));

        // Each choice is a parent row index (0 for status, 2 for category) and the child text to
        // tap under it once that parent is expanded.
        String[][] choices = {{"status", "Maybe"}, {"category", "Family"}};   // parents: status, side, category
        List<List<String>> expected = Arrays.asList(Arrays.asList("Bella Levi"), Arrays.asList("Avi Cohen", "Chen Mor"));
        for (int i = 0; i < choices.length; i++) {
            screen.findViewById(R.id.rlFilter).performClick();
            FilterSelectActivity filter = AppHarness.next(main.get(), FilterSelectActivity.class);
            RecyclerView filters = filter.findViewById(R.id.rv);
            List<String> parents = texts(filters, R.id.tvFilterName);
            assertEquals(3, parents.size());
            // Expanding a parent inserts its child rows below it, so the child is then found by
            // its text rather than by a fixed index.
            rowViews(filters).get(i == 0 ? 0 : 2).findViewById(R.id.root).performClick();
            click(filters, R.id.tvInnerFilterName, choices[i][1], R.id.clChildRoot);
            returnTo(main, filter);
            // Only the guest marked maybe passes the status filter, while the Family filter keeps
            // the two guests with that relation.
            assertEquals(choices[i][1], expected.get(i), texts(guests, R.id.guestName));
        }

        screen.findViewById(R.id.rlFilter).performClick();
        FilterSelectActivity filter = AppHarness.next(main.get(), FilterSelectActivity.class);
        RecyclerView filters = filter.findViewById(R.id.rv);
        rowViews(filters).get(1).findViewById(R.id.root).performClick();
        List<View> sides = rowViews(filters);
        // Expanding the side parent inserts its two sides under it: status, side, the two sides,
        // then category.
        assertEquals("three parents and two sides", 5, sides.size());
        sides.get(2).findViewById(R.id.clChildRoot).performClick();
        returnTo(main, filter);
        List<String> side = texts(guests, R.id.guestName);
        // The test does not fix which side comes first, so either side's guests are accepted.
        assertTrue(side.toString(), side.equals(Arrays.asList("Avi Cohen", "Bella Levi")) || side.equals(Arrays.asList("Chen Mor")));

        screen.findViewById(R.id.rlFilter).performClick();
        filter = AppHarness.next(main.get(), FilterSelectActivity.class);
        // Clicking this layout clears the filter, and all three guests are listed again.
        filter.findViewById(R.id.filterSelectLayout).performClick();
        returnTo(main, filter);
        assertEquals(Arrays.asList("Avi Cohen", "Bella Levi", "Chen Mor"), texts(guests, R.id.guestName));
    }
}
