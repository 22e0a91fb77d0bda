package app.prisavan.tracking

import android.content.Context
import android.media.MediaPlayer
import com.coloros.commons.LogUtil

/**
 * Plays one short sound of the app's raw resources once, and frees the player when it ends.
 */
class SimpleSoundPlayer(private val context: Context, private val soundResId: Int) {

    fun play() {
        // create gives null when the sound cannot be opened; nothing is played then.
        val player = MediaPlayer.create(context, soundResId)
        if (player == null) {
            LogUtil.logWarn(TAG, "sound $soundResId cannot be played")
            return
        }
        player.setOnCompletionListener { it.release() }
        player.start()
    }

    companion object {
        private const val TAG = "SimpleSoundPlayer"
    }
}
