package com.talrerio.rsvp;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;

import com.talrerio.rsvp.framewrok.caches.GuestCache;
import com.talrerio.rsvp.framewrok.managers.UserManager;
import com.talrerio.rsvp.framewrok.models.Guest;
import com.talrerio.rsvp.framewrok.models.User;
import com.talrerio.rsvp.framewrok.parsers.GuestParser;
import com.talrerio.rsvp.framewrok.parsers.UserParser;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/** The replacement API server, started once per test sandbox, and the few steps every job test takes. */
public final class AppHarness {

    public static final ApiServer SERVER = startServer();
    private static final AtomicInteger PHONES = new AtomicInteger(100000);

    private AppHarness() {
    }

    private static ApiServer startServer() {
        try {
            ApiServer server = ApiServer.start(0);
            System.setProperty("rsvp.api.url", server.url());
            return server;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A phone number no other test uses, in the form the app sends ("05xxxxxxxx"), valid for the app's phone checks. */
    public static String newPhone() {
        return "0542" + PHONES.incrementAndGet();
    }

    /** Signs in as the app does after validate_code: token kept, user and guests parsed into the caches. */
    public static User loginAs(String phone) throws Exception {
        UserManager.INSTANCE.setInAppToken(SERVER.login(phone));
        return reloadUser(phone);
    }

    /** A user whose event is complete (both hosts, date, place) of the given type, signed in. */
    public static User loginWithCompleteEvent(String phone, int eventType) throws Exception {
        UserManager.INSTANCE.setInAppToken(SERVER.createCompleteEvent(phone, null, eventType));
        return reloadUser(phone);
    }

    /** A signed-in user whose event has its type and both hosts' names (as the detail screens leave it). */
    public static void hostsNamed(String phone, int eventType) throws Exception {
        loginAs(phone);
        Map<String, String> me = new HashMap<>();
        me.put("event_type", String.valueOf(eventType));
        me.put("user_1_name", "Noa");
        me.put("user_1_surname", "Levi");
        me.put("user_2_name", "Dan");
        me.put("user_2_surname", "Levi");
        me.put("user_2_is_male", "true");
        SERVER.updateMe(phone, me);
        reloadUser(phone);
    }

    /** Reads the user and the guests from the server through the app's own parsers. */
    public static User reloadUser(String phone) throws Exception {
        User user = new UserParser().parseToSingle(SERVER.userJson(phone).toString());
        UserManager.INSTANCE.setCurrentUser(user);
        for (Guest guest : new ArrayList<>(GuestCache.getInstance().getAllObjects()))
            GuestCache.getInstance().removeObjectById(guest.getId());
        new GuestParser().parseToList(SERVER.guestsJson(phone).toString());
        return user;
    }

    /** Runs the main looper until the condition holds; the app's requests run on real threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * As waitFor, for tests that pause frames (ShadowChoreographer.setPaused(true)) because a shown
     * ProgressBarView animates without end: each step moves the clock 20 ms, so the frame that
     * lifts a pending layout pass (which holds back every post to the main looper) runs.
     */
    public static void waitForPaced(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The activity that the given one started last, created and shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()))
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** What a pull on a SwipeRefreshLayout does: the spinner shows and the layout's listener runs. */
    public static void pullToRefresh(androidx.swiperefreshlayout.widget.SwipeRefreshLayout layout) throws Exception {
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Runs the main looper with its clock moving on (for delayed posts) until a dialog of that type shows. */
    public static android.app.Dialog waitForDialog(Class<? extends android.app.Dialog> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!(type.isInstance(org.robolectric.shadows.ShadowDialog.getLatestDialog())
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing())) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + type.getSimpleName());
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** The user opens About us from the side menu, leaving the screen shown before. */
    public static void leaveForAboutUs(com.talrerio.rsvp.ui.activities.MainActivity main) {
        main.findViewById(R.id.main_act_menu_btn).performClick();
        main.findViewById(R.id.menu_about_us).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
    }

    /** The API address with a port that nothing listens on: every request fails as with no network. */
    public static String closedPortUrl() throws java.io.IOException {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return SERVER.url().replace(":" + SERVER.port() + "/", ":" + socket.getLocalPort() + "/");
        }
    }
}
