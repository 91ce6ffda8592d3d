/*
 * Stand-in for the microphone recorder, as a Robolectric shadow: stop() writes the output file,
 * one byte for each second recorded (at least one), so the recording can be played back.
 */
package standin;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class MediaRecorderShadow extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(new byte[(int) Math.max(1, (SystemClock.uptimeMillis() - startedAt) / 1000)]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
