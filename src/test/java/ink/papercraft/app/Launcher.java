/*
 * Starts the app as the launcher would: Robolectric drives MainActivity through create, start and
 * resume on the real manifest, with the stand-in core printing what it hears. A file path given as
 * -Dopen=<path> is handed in as an ACTION_VIEW intent, as another app would send it.
 */
package ink.papercraft.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        String path = System.getProperty("open", "");
        Intent intent = path.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path).getAbsoluteFile()));
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent)) {
            MainActivity activity = controller.setup().get();
            activity.ioExecutor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
