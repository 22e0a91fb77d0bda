package app.extract

import android.view.SurfaceControl
import com.oplus.app.OplusWindowInfo

object ExtractUtils {
    /** The surfaces of the windows that [exclude] picks, for a capture that leaves them out. */
    fun List<OplusWindowInfo>.filterWindows(exclude: (OplusWindowInfo?) -> Boolean): Array<SurfaceControl> =
        filter(exclude).mapNotNull { it.mSurfaceControl }.toTypedArray()
}
