/*
 * Holds one MediaPlayer in a static field; null means none.
 */
package mivofen.ir.app;

import android.media.MediaPlayer;

public class MediaPlayerManager {

    public   static   MediaPlayer mediaPlayer = null;

}
