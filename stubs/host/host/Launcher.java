/*
 * The host's part (Android's, here Robolectric's): brings up the server stand-in, starts the
 * manifest's launcher activity through the manifest's application class, lets the start-up work
 * finish, then prints what the main screen shows and writes target/screenshot.png.
 * Run: mvn -B test -Dtest=Launcher
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs under Robolectric's native graphics mode so that drawing the decor view gives real pixels;
 * start calls launch, which uses waitFor to run the looper until the seek bar's maximum is 14, and
 * only then reads views and takes the screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /** Starts the launcher activity as Android does and waits until the radar frames arrive. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        StubServer.ensureRunning();
        Application app = RuntimeEnvironment.getApplication();
        // Android asks the user for this permission while the app runs; here it is granted before
        // the activity starts, so no permission dialog appears.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        final SeekBar seek = (SeekBar) controller.get().findViewById(id(controller.get(), "time"));
        waitFor(() -> seek.getMax() == 14);
        return controller;
    }

    /** Runs the main looper, its clock following real time, until the condition holds; fails after 30 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // On a device the main looper runs by itself; Robolectric's looper advances only when
            // told to, so each pass moves it on by 20 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    public static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    public static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        View panel = ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getCustomView();
        System.out.println("Action bar panel: " + texts(panel, new ArrayList<String>()));
        ListView menu = (ListView) activity.findViewById(id(activity, "lv_menu"));
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            texts(menu.getAdapter().getView(i, null, menu), entries);
        }
        System.out.println("Menu: " + entries);
        for (String layer : new String[] { "ib_layer_temp", "ib_layer_meteonews", "ib_layer_flash", "ib_layer_cam" }) {
            ImageButton button = (ImageButton) activity.findViewById(id(activity, layer));
            System.out.println("Layer button " + layer + (button.isShown() ? " shown" : " hidden"));
        }
        SeekBar seek = (SeekBar) activity.findViewById(id(activity, "time"));
        System.out.println("Seek bar: 0.." + seek.getMax() + ", at " + seek.getProgress());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
