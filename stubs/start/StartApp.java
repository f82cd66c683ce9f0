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
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mineren.app.Host;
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

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        Host.phone();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, launch).setup();
        // Registered, Splash shows its logo for three seconds before it moves on.
        Host.runUntil(() -> splash.get().findViewById(com.mineren.app.R.id.imageView).getVisibility() == View.VISIBLE, 15000);
        Host.runFor(1000);
        show(splash.get(), "1-splash");
        Intent next = Host.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000)
                ? shadowOf(app).getNextStartedActivity() : null;
        if (next == null) throw new AssertionError("Splash did not move on");

        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        Host.runUntil(() -> sections(main) > 0, 20000);
        Host.runFor(3000);
        show(main, "2-main");
        System.out.println("home feed: " + sections(main) + " sections");
    }

    private static int sections(Main main) {
        RecyclerView feed = main.findViewById(com.mineren.app.R.id.recyclerView);
        return feed == null || feed.getAdapter() == null ? 0 : feed.getAdapter().getItemCount();
    }

    private static void show(Activity activity, String name) throws IOException {
        Host.runFor(500);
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
}
