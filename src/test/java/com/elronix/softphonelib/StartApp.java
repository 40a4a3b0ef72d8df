/*
 * Runs as a program of its own. main hands the class to JUnitCore, whose single test adds phone
 * contacts from a semicolon-separated file and configures a server when the server property is
 * given. It then launches the main activity, settles, prints the visible view tree and saves a PNG
 * of the window. The exit status is 0 only when the run succeeded, with failure traces on standard
 * error.
 */
package com.elronix.softphonelib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README: mvn -q -Prun test [-Dserver=ADDRESS]): starts the app under
 * Robolectric as Android would, prints the screen and renders it to target/screen.png.
 * Not matched by surefire's includes, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(StartApp.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        // Only lines that do not start with # and have exactly three fields, name;number;flag, are
        // used, and a flag of "1" sets addContact's third argument; all other lines are ignored.
        for (String line : Files.readAllLines(Paths.get("src/test/resources/contacts.txt"))) {
            String[] f = line.split(";");
            if (!line.startsWith("#") && f.length == 3) Host.addContact(f[0], f[1], f[2].equals("1"));
        }
        String server = System.getProperty("server", "");
        // Without the server property, no server, Wi-Fi or permissions are set up, and the app
        // shows whatever first screen that gives.
        if (!server.isEmpty()) {
            Host.configure(server);
            Host.wifi(true);
            Host.grantAll();
        }
        Activity a = Host.launch().get();
        // A long settle lets start-up work reach its screen before the screen is printed.
        Host.settle(1500);
        View root = a.getWindow().getDecorView();
        System.out.println("=== " + a.getResources().getResourceEntryName(SoftPhoneActivity.iLastView)
                + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        dump(root, 0);
        // In native graphics mode, draw fills the bitmap with real pixels; a root of zero width or
        // height would make createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== rendered to target/screen.png");
    }

    private static void dump(View v, int depth) {
        // Views that are not VISIBLE are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
        // Only positive ids are looked up, and an id with no resource name is left off instead of
        // stopping the dump.
        if (v.getId() > 0) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Exception ignored) {
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), depth + 1);
        }
    }
}
