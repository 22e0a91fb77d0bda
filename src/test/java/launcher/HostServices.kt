package launcher

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric's bindService reaches no service by itself. This does the host's part for the
 * services of the manifest: a bind by component or by one of their actions connects to a binder that
 * creates the service, and asks it for its own binder, on first use.
 */
object HostServices {

    fun bindAll(app: Application) {
        val services = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services.orEmpty()
        services.forEach { info ->
            val component = ComponentName(app.packageName, info.name)
            val binder = LazyBinder { create(component) }
            shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
            shadowOf(app.packageManager).getIntentFiltersForService(component).forEach { filter ->
                filter.actionsIterator().forEach { action ->
                    listOf(Intent(action), Intent(action).setPackage(app.packageName)).forEach {
                        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(it, component, binder)
                    }
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun create(component: ComponentName): IBinder? {
        val intent = Intent().setComponent(component)
        val cls = Class.forName(component.className) as Class<Service>
        return Robolectric.buildService(cls, intent).create().get().onBind(intent)
    }

    private class LazyBinder(create: () -> IBinder?) : Binder() {
        private val target by lazy(create)

        override fun queryLocalInterface(descriptor: String) = target?.queryLocalInterface(descriptor)

        override fun getInterfaceDescriptor() = target?.interfaceDescriptor

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
            target?.transact(code, data, reply, flags) ?: false
    }
}
