/*
 * The start: the host's part, not the app's. Android's host here is Robolectric, so this starts the backend
 * stand-in in-process, points the app's clients at it, launches the manifest's launcher activity the way a
 * device would, prints the texts the screen shows and writes a PNG of it (Robolectric's native graphics) to
 * target/start-screen.png. Run it with `bash stubs/start.sh` (README).
 */
package standin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start();
        System.setProperty("mta.api.url", backend.url());
        System.setProperty("mta.persona.api.url", backend.url());
        System.setProperty("mta.payment.api.url", backend.url());
        System.setProperty("mta.s3.endpoint", backend.url());
        System.out.println("backend stand-in: " + backend.url());

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.jalrerel.student");
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window so that the views get laid out; the class comes from the launcher intent, so the
        // manifest decides which activity is started.
        ActivityController<?> controller = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class), launcher)
                .setup().visible();
        // Robolectric's main looper runs only when idled, so 100 rounds of idling with 20 ms
        // sleeps (about 2 seconds) let work posted from other threads, such as backend answers,
        // reach the screen before it is read.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = controller.get().getWindow().getDecorView();
        System.out.println("screen: " + controller.get().getClass().getName());
        print(root);

        // The decor view is measured and laid out at exactly 1080 by 1920 pixels, the size of the
        // bitmap, so the drawing fills the image.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen image: target/start-screen.png");
        backend.stop();
    }

    /**
     * Walks the view tree depth first: a view that is not VISIBLE is skipped together with all its
     * children, and every TextView subclass (buttons and edit texts too) with non-empty text is
     * printed under its simple class name.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
