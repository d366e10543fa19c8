// Start of the app under Robolectric, its host here (run by stubs/start.sh, not by the tests):
// the host's part and no more. The user approves the permissions, Android creates and binds the
// location service and opens the activities the app starts (a new user leaves the registration
// screen with back), the GPS gives one fix a second from a route file ("lat,lon,speed km/h,
// bearing[,button pressed]"), the http proxy points the app's fixed URLs at the server stand-in,
// and the main looper runs in real time. Each second it prints what the main screen shows; at the
// end it saves target/main-screen.png.
package beltedex.com.iroadcloud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteLauncher extends AppHost {
    private int toasts;

    @Test
    public void drive() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("opened MainActivity");
        int second = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("route", "stubs/route.txt")))) {
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split(",");
            fix(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]), java.lang.Float.parseFloat(f[3]));
            if (f.length > 4) {
                System.out.println("driver presses " + f[4].trim());
                main.findViewById(app.getResources().getIdentifier(f[4].trim(), "id", app.getPackageName())).performClick();
            }
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                openStarted();
            }
            System.out.println(status(main, ++second));
        }
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/main-screen.png");
    }

    private void openStarted() throws Exception {
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            if (intent.getComponent() == null) {
                System.out.println("asked " + intent.getAction() + ": the host approves");
                continue;
            }
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
            System.out.println("opened " + type.getSimpleName());
            if (activity instanceof iRoadCloudRegistrationActivity) {
                activity.onBackPressed();
                System.out.println("back: left " + type.getSimpleName());
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static String status(MainActivity main, int second) {
        boolean alert = main.findViewById(R.id.alert_red).getVisibility() == View.VISIBLE;
        ImageView ambus = main.findViewById(R.id.ambus);
        int icon = ambus.getVisibility() == View.VISIBLE ? shadowOf(ambus.getDrawable()).getCreatedFromResId() : 0;
        List<?> markers = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "mMap"), "markers");
        return String.format("%3ds  speed %3s km/h  heading %3s  %-28s  like %-3s unlike %-3s  markers %d%s", second,
                text(main, R.id.speed), text(main, R.id.direction),
                alert ? "RED ALERT " + text(main, R.id.distance) + " m" + (icon != 0 ? ", " + main.getResources().getResourceEntryName(icon) + " icon" : "") : "no alert",
                main.findViewById(R.id.ButtonLike).isEnabled() ? "on" : "off",
                main.findViewById(R.id.ButtonUnlike).isEnabled() ? "on" : "off", markers.size(),
                main.findViewById(R.id.thanks).getVisibility() == View.VISIBLE ? "  THANKS" : "");
    }
}
