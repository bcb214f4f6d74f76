/*
 * Starts the app the way the launcher would: it builds the manifest's launcher activity from its
 * launch intent, waits for it to start the next activity, builds that one and saves its drawn
 * window as a PNG. Native graphics mode and fixed screen qualifiers make the drawing real pixels
 * at a known size.
 */
package com.talrerio.rsvp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the app as a phone starts it, against the replacement API server:
 * the manifest's launcher activity, then the screen it opens, saved as target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Asks the shared server for its URL before anything else; the returned value is
        // discarded.
        AppHarness.SERVER.url();
        // The package manager answers from the manifest, so the intent names whichever activity is
        // the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(launcherClass(launch), launch).setup().get();
        // Robolectric does not launch started activities; the test only sees the splash's next
        // intent queued and then builds that activity itself.
        AppHarness.waitFor("the first screen", () -> org.robolectric.Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = org.robolectric.Shadows.shadowOf(splash).getNextStartedActivity();
        Activity first = Robolectric.buildActivity(launcherClass(next), next).setup().get();
        // Width stays 0 until a layout pass; at xxhdpi's factor of 3, the 360dp width is 1080
        // pixels.
        AppHarness.waitFor("layout", () -> first.getWindow().getDecorView().getWidth() > 0);
        View root = first.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start.png");
        // The path is relative to the working directory; mkdirs creates target/screenshots when it
        // is missing.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        System.out.println("Started " + first.getClass().getSimpleName() + "; screen saved to " + out.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcherClass(Intent intent) throws ClassNotFoundException {
        // Resolves the intent's component name to a class; the cast is unchecked, so a class that
        // is not an activity fails only when it is built.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }
}
