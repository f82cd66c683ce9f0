/*
 * The start command: Robolectric plays the phone. It starts the API stand-in on loopback, grants
 * the app's permissions, launches the launcher activity (Splash) as a phone does, lets the app run
 * until the home screen shows, writes a PNG of each screen to target/screens and prints which
 * screen it is on. Run it with: mvn -q test -Dtest=StartApp
 */
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mineren.app.activity.Main;
import com.mineren.app.activity.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer.start(android.net.Uri.parse(app.getString(com.mineren.app.R.string.api_base)).getPort());
        shadowOf(app).grantPermissions(Splash.permissions);
        // A phone has a device id; Robolectric's has none until one is given.
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5f3a9c0d2b7e4a61");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, launch).setup();
        // Registered, Splash shows its logo for three seconds before it moves on.
        runUntil(() -> splash.get().findViewById(com.mineren.app.R.id.imageView).getVisibility() == View.VISIBLE, 15000);
        runFor(1000);
        show(splash.get(), "1-splash");
        Intent next = runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000)
                ? shadowOf(app).getNextStartedActivity() : null;
        if (next == null) throw new AssertionError("Splash did not move on");

        ActivityController<Main> main = Robolectric.buildActivity(Main.class, next).setup();
        RecyclerView feed = null;
        for (int i = 0; i < 200 && (feed == null || feed.getAdapter() == null || feed.getAdapter().getItemCount() == 0); i++) {
            runFor(100);
            feed = main.get().findViewById(com.mineren.app.R.id.recyclerView);
        }
        runFor(3000);
        show(main.get(), "2-main");
        System.out.println("home feed: " + (feed == null || feed.getAdapter() == null ? 0 : feed.getAdapter().getItemCount()) + " sections");
    }

    private static void show(Activity activity, String name) throws IOException {
        runFor(500);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + activity.getClass().getSimpleName() + " -> " + file);
    }

    private static void runFor(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static boolean runUntil(BooleanSupplier done, long millis) {
        for (long t = 0; t < millis && !done.getAsBoolean(); t += 50) runFor(50);
        return done.getAsBoolean();
    }
}
