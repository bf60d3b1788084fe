package se.evnotor.jp.alarmclock;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the launcher activity as a device would, prints the visible texts of each screen it opens and saves a
 * screenshot of each to target/screen-N.png; on a fresh install it goes through the intro to the alarm list.
 * Not a test: "mvn test" skips it, as the name does not match Surefire's default Test* / *Test patterns.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A fresh install is handed on to the intro: show each screen the app opens, and finish the intro as a user would
        for (int screen = 1; intent != null && screen <= 3; screen++) {
            Class<? extends Activity> shown = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(shown, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            Activity activity = controller.get();
            intent = shadowOf(activity).getNextStartedActivity();
            if (activity.isFinishing() && intent != null) {
                System.out.println(shown.getName() + " handed on to " + intent.getComponent().getClassName());
                continue;
            }
            System.out.println("Started " + shown.getName());
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            String file = "target/screen-" + screen + ".png";
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file + " (" + root.getWidth() + "x" + root.getHeight() + ")");
            View next = activity.findViewById(R.id.next_btn);
            for (int page = 0; next != null && intent == null && page < 10; page++) {
                next.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println(view.getClass().getSimpleName() + ": " + text.getText());
            } else if (text.getHint() != null) {
                System.out.println(view.getClass().getSimpleName() + " (hint): " + text.getHint());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
