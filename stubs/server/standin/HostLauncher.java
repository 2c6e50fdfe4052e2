/*
 * The start. Stands in for the Android host launching the app: with the stand-in server up (StandIn),
 * it starts the activity of the manifest's launcher intent (SplashActivity) in Robolectric, runs the
 * main looper until that screen starts another (once the config is fetched and stored: PoliciesActivity
 * on a fresh install, else MainActivity),
 * starts that one and moves the first to the background, and writes a PNG of each screen reached
 * into a folder it prints (setting standin.screens, default target/screens).
 * Run: mvn -q test -Dtest=HostLauncher (left out of the normal test run).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostLauncher {
    private final File screens = new File(System.getProperty("standin.screens", "target/screens")).getAbsoluteFile();
    private int shots;

    @Test
    public void launch() throws Exception {
        StandIn.start();
        screens.mkdirs();
        System.out.println("screens: " + screens);

        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launcher == null) throw new AssertionError("the manifest has no launcher activity");
        ActivityController<? extends Activity> first = start(launcher);
        shoot(first.get());

        Intent next = null;
        for (int i = 0; i < 600 && next == null; i++) { // up to about 30 s
            idle(1);
            next = shadowOf(first.get()).getNextStartedActivity();
        }
        if (next == null) throw new AssertionError(first.get().getClass().getSimpleName() + " opened no other screen");
        first.pause();
        ActivityController<? extends Activity> second = start(next);
        first.stop().destroy();
        idle(40); // lets the screen's own requests come back
        shoot(second.get());
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("starting " + type.getName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper's due work, with a short sleep each time for the background threads. */
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void shoot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(screens, ++shots + "-" + activity.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
