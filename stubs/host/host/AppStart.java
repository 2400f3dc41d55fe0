// Does the host's part (Android itself can't run here; Robolectric is the host, see README):
// starts the content-server stand-in, launches the activity the manifest names as launcher,
// lets the main looper run while the app's background requests finish, then prints the title,
// the rows on screen and any dialog, and saves a screenshot to target/start-screenshot.png.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Robolectric runs this as a test; NATIVE graphics mode makes draw() produce real pixels, and the
 * qualifiers fix the screen at 360x640 dp with xhdpi's scale of 2, so the decor view is laid out
 * at 720x1280 px.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The server must answer before the activity starts its requests; if something already
        // listens on its port this returns at once.
        ContentServer.startProcess();
        Context context = RuntimeEnvironment.getApplication();
        // A package whose manifest names no launcher activity gives null here, and the next line
        // then fails on getComponent().
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views are attached and measured before anything is read.
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // The main looper only runs posted tasks when idled, so 50 rounds of idle plus 100 ms
        // sleep give background work about 5 seconds to post results that then reach the views.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("Title: " + activity.getTitle());
        printRows(activity.getWindow().getDecorView(), "  ");
        // Only the most recently shown dialog is reported, and a dismissed one is skipped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // The title and message are looked up by the AppCompat alert layout's ids.
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText()
                    + " - " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
        View root = activity.getWindow().getDecorView();
        // Decor size after setup, 720x1280 here; a zero width or height would make createBitmap
        // throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        if (dialog != null && dialog.isShowing()) {
            View box = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(shot);
            // The dialog has its own window, so it is drawn centered over the activity: a 640x400
            // box on 720x1280 is shifted by (40, 440).
            canvas.translate((shot.getWidth() - box.getWidth()) / 2f, (shot.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        // The target directory must already exist, or opening the file fails.
        try (FileOutputStream out = new FileOutputStream("target/start-screenshot.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screenshot.png");
    }

    /**
     * Walks the view tree depth-first and prints each shown, non-empty TextView (buttons included)
     * with the same indent at every depth, giving a flat list; empty or hidden ones print nothing.
     */
    private static void printRows(View view, String indent) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printRows(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
