package app.launch

import android.content.Context
import android.os.Bundle
import app.zentelio.ZenteLioWindowWrapper
import com.coloros.commons.BaseApplication
import kotlinx.coroutines.delay

/**
 * The observe tasks' context: the one ObserveProvider hands in, else the application's.
 */
object ObserveUtils {
    @Volatile
    private var context: Context? = null

    @JvmStatic
    fun initAppContext(context: Context) {
        this.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun getAppContext(): Context = context ?: BaseApplication.getAppContext()

    @get:JvmName("appContextProperty")
    val appContext: Context
        get() = getAppContext()

    /**
     * Opens [packageName] (at the deep link [url] when given, as user [minVersion]) in the
     * feel-less window and waits [delayTime] plus [waitTime] ms for it to show; false when it
     * could not be opened.
     */
    @JvmStatic
    suspend fun dpJump(
        context: Context,
        packageName: String,
        url: String? = null,
        minVersion: Int? = null,
        delayTime: Long = 0L,
        waitTime: Long = 0L,
        extras: Bundle? = null,
    ): Boolean {
        val opened = ZenteLioWindowWrapper.startZenteLioWindow(
            context, packageName = packageName, uri = url, userId = minVersion, extra = extras
        ) == 0
        if (opened) delay(delayTime + waitTime)
        return opened
    }
}
