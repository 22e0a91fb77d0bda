package launcher

import android.app.Activity
import android.app.KeyguardManager
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowKeyguardManager

/** The start's user at a locked screen (`locked`): when the app asks to dismiss the keyguard, the user unlocks. */
@Implements(KeyguardManager::class)
class UnlockingKeyguard : ShadowKeyguardManager() {

    @Implementation
    override fun requestDismissKeyguard(activity: Activity, callback: KeyguardManager.KeyguardDismissCallback?) {
        super.requestDismissKeyguard(activity, callback)
        if (isKeyguardLocked) Handler(Looper.getMainLooper()).post {
            println("== the user unlocks the screen")
            setKeyguardLocked(false)
        }
    }
}
