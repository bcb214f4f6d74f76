/*
 * Starts the app through the manifest's launch intent under Robolectric and checks what the splash
 * screen does next, which depends on the market version the shared stub server reports.
 * startLauncher resolves and launches the activity, and each test then waits on the splash screen
 * or the latest dialog. The server's app version is shared across tests, so a test that changes it
 * sets it back to 2.25.35 in a finally block. market feeds the version parser directly, without
 * starting any activity.
 */
package com.talrerio.rsvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.talrerio.rsvp.framewrok.models.AppVersionModel;
import com.talrerio.rsvp.framewrok.parsers.AppVersionParser;
import com.talrerio.rsvp.ui.activities.SplashActivity;
import com.talrerio.rsvp.ui.dialogs.UpdateAppDialog;
import com.talrerio.rsvp.ui.start_flow.EnterPhoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The manifest's launcher: the version check, then the phone sign-in for a user with no session. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Resolves the package's launch intent, fails unless it targets SplashActivity, and runs the
     * activity through setup (create, start, resume). The server URL is read first and its value
     * is dropped.
     */
    private static SplashActivity startLauncher() {
        AppHarness.SERVER.url();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    @Test
    public void launcherWithoutSessionOpensPhoneEntry() {
        SplashActivity splash = startLauncher();
        // The splash screen moves on asynchronously, so the test polls until it has started
        // another activity.
        AppHarness.waitFor("the phone sign-in", () -> shadowOf(splash).peekNextStartedActivity() != null);
        EnterPhoneActivity enterPhone = AppHarness.next(splash, EnterPhoneActivity.class);
        assertNotNull(enterPhone.findViewById(R.id.numpad_view));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void newerMarketVersionShowsUpdateDialog() {
        // The app compares the versions part by part: "2.25.36" is newer than 2.25.35.
        AppHarness.SERVER.setAppVersion("2.25.36");
        try {
            SplashActivity splash = startLauncher();
            AppHarness.waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateAppDialog);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertNotNull(dialog.findViewById(R.id.update_btn));
            // While the dialog is up, the splash screen has started nothing.
            assertNull(shadowOf(splash).peekNextStartedActivity());
            // It cannot be skipped: back leaves it open; "exit" closes the app.
            dialog.onBackPressed();
            assertTrue(dialog.isShowing());
            dialog.findViewById(R.id.exit_btn).performClick();
            // Runs the main-looper work queued by the click before checking that the dialog and
            // the splash screen are gone.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            assertTrue(splash.isFinishing());
        } finally {
            // Restored even when an assertion fails, so later tests see no newer market version.
            AppHarness.SERVER.setAppVersion("2.25.35");
        }
    }

    /** The market version against the app's 2.25.35, part by part, whatever the parts' lengths. */
    @Test
    public void marketVersionIsComparedPartByPart() {
        assertTrue(market("3.0").isNeedToUpdate());
        // Compared as numbers per part, 100 beats 25; compared as text, "100" would sort before
        // "25".
        assertTrue(market("2.100.0").isNeedToUpdate());
        assertFalse(market("2.25.35").isNeedToUpdate());
        // 9 is below 25 in the second part, though "9" sorts after "25" as text.
        assertFalse(market("2.9.99").isNeedToUpdate());
    }

    /**
     * Wraps the version in the server's JSON shape, {"android": version}, and parses it into the
     * model that makes the update decision.
     */
    private static AppVersionModel market(String version) {
        return new AppVersionParser().parseToSingle("{\"android\":\"" + version + "\"}");
    }
}
