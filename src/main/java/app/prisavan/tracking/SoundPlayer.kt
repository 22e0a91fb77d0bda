package app.prisavan.tracking

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.SoundPool
import com.coloros.commons.LogUtil

/**
 * Plays one short sound (the collect animation's) from a raw resource through a SoundPool, holding
 * transient audio focus; a play asked for before the sound has loaded starts once it has.
 */
class SoundPlayer(private val context: Context) {
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    private val soundPool = SoundPool.Builder().setMaxStreams(1).setAudioAttributes(attributes).build()
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(attributes)
        .build()

    @Volatile
    private var soundId = 0

    @Volatile
    private var loaded = false

    @Volatile
    private var playPending = false

    init {
        soundPool.setOnLoadCompleteListener { _, _, status ->
            loaded = status == 0
            if (loaded && playPending) play()
        }
    }

    fun loadSound(resId: Int) {
        soundId = soundPool.load(context, resId, 1)
    }

    fun requestAudioFocusAndPlay() {
        if (audioManager.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            LogUtil.logWarn(TAG, "no audio focus, no sound")
            return
        }
        if (loaded) play() else playPending = true
    }

    private fun play() {
        playPending = false
        soundPool.play(soundId, 1f, 1f, 1, 0, 1f)
    }

    fun release() {
        audioManager.abandonAudioFocusRequest(focusRequest)
        soundPool.release()
    }

    companion object {
        private const val TAG = "SoundPlayer"
    }
}
