package app.launch

import android.content.Context
import com.coloros.commons.BaseApplication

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
}
