/*
 * Stand-in for Android's native media player, as a Robolectric shadow: a file that exists gets
 * media info whose duration comes from its size (one byte, one second), and the playback params
 * (the speed) are kept instead of the native call, which returns null under Robolectric.
 */
package standin;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class MediaPlayerShadow extends ShadowMediaPlayer {
    private PlaybackParams playbackParams = new PlaybackParams().setSpeed(1.0f);

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        File file = new File(path);
        if (file.isFile()) {
            addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) file.length() * 1000, 0));
        }
        super.setDataSource(path);
    }

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return playbackParams;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        playbackParams = params;
    }
}
