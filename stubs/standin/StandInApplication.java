/*
 * The application under Robolectric with the stand-ins in place (robolectric.properties names
 * it): the sample media of stubs/media copied to the device's storage, the media store provider
 * registered, and the remote "JspSmartRF" switched on and in range.
 */
package standin;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;

public class StandInApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        File folder = MediaStoreProvider.folder();
        folder.mkdirs();
        for (File file : new File("stubs/media").listFiles()) {
            try {
                Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        JspSmartRemote.reset();
    }
}
