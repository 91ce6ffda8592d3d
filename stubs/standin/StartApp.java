/*
 * The start: runs the app in Robolectric from its launcher activity, MainActivity, with the
 * stand-ins in place, and writes a picture of the screen it shows to target/start.png.
 * Run: mvn -q test -Dtest=StartApp
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.jiangsp.avrepeaterble.MainActivity;
import android.view.View;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The activity's window, then the privacy prompt over it (on a first start), centred.
        View screen = activity.getWindow().getDecorView();
        List<View> windows = new ArrayList<>(List.of(screen));
        if (ShadowDialog.getLatestDialog() != null) windows.add(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows) {
            canvas.save();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
