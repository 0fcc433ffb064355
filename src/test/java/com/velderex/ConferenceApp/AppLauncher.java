package com.velderex.ConferenceApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import com.velderex.stubserver.StubServer;

/**
 * Not a unit test (its name matches no surefire include pattern): starts the stand-in API server
 * of stubs/server (unless one already runs on its port), starts the app the way the launcher would
 * (the manifest's MAIN/LAUNCHER activity), lets the main looper run while the first tab loads,
 * prints the visible view tree and saves a PNG of the window. Run with: mvn -q test -Plaunch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StubServer.ensureRunning();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        System.out.println("Launching " + intent.getComponent().flattenToShortString());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();

        // the answers of the server arrive on background threads: give them real time, then run them
        long millis = Long.getLong("launch.runMillis", 2000);
        for (long waited = 0; waited < millis; waited += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("Visible view tree of " + activity.getClass().getName() + ":");
        dump(root, 0);
        File out = new File(System.getProperty("launch.screenshot", "target/launch.png"));
        screenshot(root, out);

        // then the drawer, opened as the toolbar's menu button opens it
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Drawer:");
        dump(activity.findViewById(R.id.navigation_view), 1);
        screenshot(root, new File(out.getParentFile(), "launch-drawer.png"));
    }

    private static void screenshot(View root, File out) throws Exception {
        out.getAbsoluteFile().getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot " + root.getWidth() + "x" + root.getHeight() + " -> "
                + out.getAbsolutePath() + " (" + out.length() + " bytes)");
    }

    private static void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < depth; i++) line.append("  ");
        line.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                // ids generated at run time have no name
            }
        }
        line.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
