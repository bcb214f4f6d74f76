/*
 * Drives sign-in through the UI: the launcher's version check, the phone screen with its terms
 * checkbox, contacts disclosure and number pad, the SMS code screen, and push-token registration.
 * The helpers chain: openCodeScreen calls openPhoneScreen, which calls startLauncher; showNumPad
 * and type then press the pad's buttons. Results are checked on the shared stub server, through
 * its request log, stored users, codes and devices, and on the UserManager singleton. Asynchronous
 * steps are awaited with waitFor.
 */
package com.talrerio.rsvp;

import static com.talrerio.rsvp.AppHarness.SERVER;
import static com.talrerio.rsvp.AppHarness.next;
import static com.talrerio.rsvp.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.talrerio.rsvp.framewrok.managers.UserManager;
import com.talrerio.rsvp.gcm.GCMIntentService;
import com.talrerio.rsvp.ui.activities.MainActivity;
import com.talrerio.rsvp.ui.dialogs.DialogCheckAppVersion;
import com.talrerio.rsvp.ui.dialogs.DialogContactsDisclousure;
import com.talrerio.rsvp.ui.dialogs.ReadTosDialog;
import com.talrerio.rsvp.ui.signup.ActivityAddEventType;
import com.talrerio.rsvp.ui.start_flow.EnterPhoneActivity;
import com.talrerio.rsvp.ui.start_flow.ValidatePasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** Jobs A3-A5 and A7: version check, phone sign-in with its SMS code, push-token registration. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Pad button ids indexed by digit value, so type maps a character c to DIGITS[c - '0']. A
     * character outside '0' to '9' gives an index outside 0..9 and throws.
     */
    private static final int[] DIGITS = {R.id.numpad_btn_0, R.id.numpad_btn_1, R.id.numpad_btn_2, R.id.numpad_btn_3,
            R.id.numpad_btn_4, R.id.numpad_btn_5, R.id.numpad_btn_6, R.id.numpad_btn_7, R.id.numpad_btn_8, R.id.numpad_btn_9};

    @Test
    public void failedVersionCheckShowsRetryThatAsksAgain() throws Exception {
        String serverUrl = SERVER.url();
        int closedPort;
        // A socket opened on port 0 gets a free port from the system. Closing it at once leaves a
        // port with nothing listening, so a version check sent there fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Only the port in the API URL changes, for example ":8080/" becomes ":54321/".
        System.setProperty("rsvp.api.url", serverUrl.replace(":" + SERVER.port() + "/", ":" + closedPort + "/"));
        Activity splash;
        try {
            splash = startLauncher();
            // The wait stays inside the try so the failed check runs against the closed port. The
            // finally then points the app back at the working server before the retry.
            waitFor("the retry dialog", () -> ShadowDialog.getLatestDialog() instanceof DialogCheckAppVersion);
        } finally {
            System.setProperty("rsvp.api.url", serverUrl);
        }
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // Baseline count of version checks, so the retry can be shown to add exactly one.
        int checks = count("GET service/app_version");

        Dialog retry = ShadowDialog.getLatestDialog();
        retry.findViewById(R.id.btnRetry).performClick();
        // The retry asks again against the restored URL, succeeds and moves on to the phone
        // screen.
        waitFor("the phone screen", () -> shadowOf(splash).peekNextStartedActivity() != null);

        assertFalse(retry.isShowing());
        assertEquals(checks + 1, count("GET service/app_version"));
        next(splash, EnterPhoneActivity.class);
    }

    @Test
    public void phoneAndConsentsRequestAccessAndOpenCodeScreen() throws Exception {
        String phone = AppHarness.newPhone();

        ValidatePasswordActivity codeScreen = openCodeScreen(phone);

        String shown = ((TextView) codeScreen.findViewById(R.id.phone_number_text)).getText().toString();
        // The screen shows the number split 3-3-rest, so 0521234567 ends as 052-123-4567. endsWith
        // allows any prefix before it.
        assertTrue(shown, shown.endsWith(phone.substring(0, 3) + "-" + phone.substring(3, 6) + "-" + phone.substring(6)));
        assertTrue(SERVER.hasUser(phone));
        assertNotNull(SERVER.codeFor(phone));
    }

    @Test
    public void phoneScreenRefusesUncheckedTermsAndInvalidPhone() throws Exception {
        EnterPhoneActivity enter = openPhoneScreen();

        // Pressing start before the terms box is checked opens the terms dialog instead of the
        // pad.
        enter.findViewById(R.id.btn_start).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ReadTosDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();

        showNumPad(enter);
        // showNumPad has already checked the box, so this click clears it, and typing brings the
        // terms dialog back.
        enter.findViewById(R.id.welcome_act_tos_cb).performClick();
        type(enter, "0123456789");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ReadTosDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();

        // Once the box is checked again, the privacy note shows and next can be pressed. The
        // number is then rejected with a toast, no screen opens and no user is created on the
        // server.
        enter.findViewById(R.id.welcome_act_tos_cb).performClick();
        assertEquals(View.VISIBLE, enter.findViewById(R.id.cl_about_privacy).getVisibility());
        enter.findViewById(R.id.btn_next).performClick();

        assertEquals(enter.getString(R.string.error_invalid_phone), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(enter).peekNextStartedActivity());
        assertFalse(SERVER.hasUser("0123456789"));
    }

    @Test
    public void smsCodeLogsInRegistersDeviceAndOpensEventTypeForNewUser() throws Exception {
        String phone = AppHarness.newPhone();
        ValidatePasswordActivity codeScreen = openCodeScreen(phone);
        String code = SERVER.codeFor(phone);

        // Picks a code that cannot match: 2222 when the real code is 1111, otherwise 1111.
        type(codeScreen, code.equals("1111") ? "2222" : "1111");
        waitFor("the server's error", () -> "Wrong code".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(codeScreen).peekNextStartedActivity());

        String dashed = phone.substring(0, 3) + "-" + phone.substring(3, 6) + "-" + phone.substring(6);
        codeScreen.findViewById(R.id.resend_btn).performClick();
        String resent = codeScreen.getString(R.string.code_verify_code_resent_successfull);
        waitFor("the resend", () -> resent.equals(ShadowToast.getTextOfLatestToast()));
        // Resend posts request_access again; exactly one logged line starts with this dashed form
        // of the phone.
        assertEquals(1, count("POST auth/events/request_access phone=" + dashed));

        // Four backspaces clear the four digits of the wrong code before the real one is typed.
        for (int i = 0; i < 4; i++) codeScreen.findViewById(R.id.numpad_btn_backspace).performClick();
        type(codeScreen, code);
        waitFor("the next screen", () -> shadowOf(codeScreen).peekNextStartedActivity() != null);

        next(codeScreen, ActivityAddEventType.class);
        assertNotNull(UserManager.INSTANCE.getInAppToken());
        assertEquals(phone, UserManager.INSTANCE.getCurrentUser().getPhone());
        // Device registration follows login asynchronously, so the test polls the server for it.
        waitFor("the device on the server", () -> "Android".equals(SERVER.deviceOf(phone).get("device_type")));
        assertTrue(SERVER.requestLog().contains("GET events/me/guests"));
    }

    @Test
    public void smsCodeOpensMainForCompleteEvent() throws Exception {
        String phone = AppHarness.newPhone();
        // The event is created before login; with it, the code screen opens MainActivity rather
        // than the event-type screen.
        SERVER.createCompleteEvent(phone, null, 2);
        ValidatePasswordActivity codeScreen = openCodeScreen(phone);

        type(codeScreen, SERVER.codeFor(phone));
        waitFor("the next screen", () -> shadowOf(codeScreen).peekNextStartedActivity() != null);

        Intent main = shadowOf(codeScreen).peekNextStartedActivity();
        // Masks the flags so only the CLEAR_TASK bit is compared; other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        next(codeScreen, MainActivity.class);
    }

    @Test
    public void newPushTokenIsPostedAsTheDevice() throws Exception {
        String phone = AppHarness.newPhone();
        // The token is posted for the signed-in user, so a session is set up first.
        AppHarness.loginAs(phone);
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();

        service.onNewToken("fcm-token-" + phone);

        // onNewToken returns before the post completes, so the test polls for the server's copy.
        waitFor("the token on the server", () -> ("fcm-token-" + phone).equals(SERVER.deviceOf(phone).get("device_token")));
        assertEquals("Android", SERVER.deviceOf(phone).get("device_type"));
        assertEquals("fcm-token-" + phone, UserManager.INSTANCE.getDeviceToken());
    }

    /** The app as the phone starts it: the manifest's launcher activity, version check and all. */
    private static Activity startLauncher() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the manifest at run time, so the cast cannot be checked.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(type, launch).setup().get();
    }

    private static EnterPhoneActivity openPhoneScreen() throws Exception {
        Activity splash = startLauncher();
        // The splash screen moves on only after its version check, hence the wait.
        waitFor("the phone screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return next(splash, EnterPhoneActivity.class);
    }

    /** From the launcher to the code screen: the number pad brought up, the phone typed and sent. */
    private static ValidatePasswordActivity openCodeScreen(String phone) throws Exception {
        EnterPhoneActivity enter = openPhoneScreen();
        showNumPad(enter);
        type(enter, phone);
        // The privacy note shows once a phone is typed, before next is pressed.
        assertEquals(View.VISIBLE, enter.findViewById(R.id.cl_about_privacy).getVisibility());
        enter.findViewById(R.id.btn_next).performClick();
        waitFor("the code screen", () -> shadowOf(enter).peekNextStartedActivity() != null);
        // The phone screen finishes itself when it opens the code screen.
        assertTrue(enter.isFinishing());
        return next(enter, ValidatePasswordActivity.class);
    }

    /** Terms and consent accepted, contacts allowed: the number pad comes up. */
    private static void showNumPad(EnterPhoneActivity enter) {
        // Order matters: the box must be checked before start is pressed, or start opens the terms
        // dialog, as phoneScreenRefusesUncheckedTermsAndInvalidPhone shows.
        enter.findViewById(R.id.welcome_act_tos_cb).performClick();
        enter.findViewById(R.id.btn_start).performClick();
        Dialog disclosure = ShadowDialog.getLatestDialog();
        assertTrue(disclosure instanceof DialogContactsDisclousure);
        disclosure.findViewById(R.id.cb_consent).performClick();
        disclosure.findViewById(R.id.btn_ok).performClick();
        // The request code is taken from the activity's own permission request, so the result
        // passed in below is matched to it.
        int requestCode = shadowOf(enter).getLastRequestedPermission().requestCode;
        // Taking the prompt intent off the queue here keeps it out of the callers' later
        // peekNextStartedActivity checks, which look for the app's next screen.
        shadowOf(enter).getNextStartedActivity();   // the system's permission prompt
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Robolectric shows no permission dialog, so the grant and the result callback are both
        // done by hand. The pad shows only after the callback.
        enter.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, enter.findViewById(R.id.numpad_view).getVisibility());
    }

    private static void type(Activity activity, String digits) {
        for (char c : digits.toCharArray()) activity.findViewById(DIGITS[c - '0']).performClick();
    }

    /**
     * Counts log lines by prefix, so lines that continue after the given request text are counted
     * too.
     */
    private static int count(String request) {
        int n = 0;
        for (String line : SERVER.requestLog()) if (line.startsWith(request)) n++;
        return n;
    }
}
