package launcher

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Dialog
import android.app.KeyguardManager
import android.app.Service
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.webkit.WebView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemProperties
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors

/**
 * The app's start under Robolectric: boots the Application from the manifest, then starts the
 * component that `start.sh` names (see README) and prints what comes back. Not part of the test run.
 *
 * Arguments (one a line in the file that -Dlaunch.file names): kind, target, then for `provider`
 * the method and arg, then extras as key=value (key:int=, key:long=, key:bool= for other types).
 * kinds: activity (class or action), service (class or action; started), bind (service; a Messenger
 * gets `what` from the extra `what` and the other extras as data, with the reply Messenger as
 * `messenger`), provider (authority), broadcast and local-broadcast (action), accessibility (an
 * accessibility service: one event of the extra `eventType`, from `packageName`, of the view or
 * window `className`, with `text`), tap (the user taps the view showing that text: in a shown dialog,
 * else in the app's activity in front). An argument secure:NAME=VALUE sets that secure setting first,
 * system:NAME=VALUE that system setting, prop:NAME=VALUE that system property; package:NAME
 * installs another app (NAME@VERSION: of that version name), package:NAME/KEY=VALUE with that
 * meta-data (typed as extras); memory-app installs the memory app's stand-in (MemoryApp);
 * page:LINE|LINE shows a page with those lines first, page-html:FILE one with a WebView of that
 * file, at page-url:URL if given (page-component:PKG/CLASS names its activity); locked locks the
 * screen, which the user unlocks when the app asks (UnlockingKeyguard); qualifiers:Q gives the
 * device those resource qualifiers (a tablet: sw800dp-w800dp-h1280dp); grant:PERMISSION grants a
 * runtime permission (SYSTEM_ALERT_WINDOW: the overlay); key:intent=URI gives an Intent extra
 * (Intent.parseUri), key:component=PKG/CLASS a ComponentName; {files} in a value is the app's files
 * folder. A line `then` ends one start and begins the next, in the same app: its state, its running
 * and bound services and the page in front stay.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartedServices::class, RenderingWebView::class, UnlockingKeyguard::class])
class Launcher {

    /** The services running, as the host keeps them: created at their first start, destroyed when stopped. */
    private val running = mutableMapOf<ComponentName, ServiceController<out Service>>()
    /** The services bound, by the binder that their first bind gave, which a later bind gets again. */
    private val binders = mutableMapOf<ComponentName, IBinder?>()
    private val accessibilityServices = mutableMapOf<String, AccessibilityService>()
    /** The app's activities in this run (the start's, and those that the app started, created as the host creates them) until they finish. */
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private var startId = 0
    /** The app's activity in front: the newest one that has not finished. */
    private val front get() = activities.lastOrNull { !it.get().isFinishing }?.get()

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun launch() {
        ShadowLog.stream = System.out
        // the app's debug and info logs: its log switch, as a developer turns it on
        ShadowSystemProperties.override("persist.sys.assert.panic", "true")
        Settings.System.putInt(app.contentResolver, "log_switch_type", 1)
        val starts = File(System.getProperty("launch.file")!!).readLines()
            .fold(mutableListOf(mutableListOf<String>())) { starts, line ->
                starts.apply { if (line == "then") add(mutableListOf()) else last().add(line) }
            }
        starts.forEachIndexed { i, lines -> start(lines, first = i == 0) }
        println("== done")
    }

    /** One start: what it sets up on the device first, then the component it starts. */
    private fun start(lines: List<String>, first: Boolean) {
        val (settings, rest0) = lines.partition { it.startsWith("secure:") || it.startsWith("system:") || it.startsWith("prop:") }
        val (packages, rest1) = rest0.partition { it.startsWith("package:") }
        val (device, rest2) = rest1.partition { it in listOf("memory-app", "locked") || it.startsWith("page") || it.startsWith("qualifiers:") }
        val (grants, args) = rest2.partition { it.startsWith("grant:") }
        grants.map { it.removePrefix("grant:") }.forEach {
            shadowOf(app).grantPermissions(it)
            if (it == android.Manifest.permission.SYSTEM_ALERT_WINDOW) ShadowSettings.setCanDrawOverlays(true)
        }
        settings.forEach {
            val (name, value) = it.substringAfter(":").split("=", limit = 2)
            when {
                it.startsWith("prop:") -> ShadowSystemProperties.override(name, value)
                it.startsWith("system:") -> Settings.System.putString(app.contentResolver, name, value)
                else -> Settings.Secure.putString(app.contentResolver, name, value)
            }
        }
        packages.groupBy { it.removePrefix("package:").substringBefore("/") }.forEach { (nameAt, items) ->
            val name = nameAt.substringBefore("@")
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                versionName = nameAt.substringAfter("@", "").ifEmpty { null }
                applicationInfo = ApplicationInfo().apply {
                    packageName = name
                    metaData = extras(items.filter { "/" in it }.map { it.substringAfter("/") })
                }
            })
        }
        shadowOf(Looper.getMainLooper()).idle()
        val kind = args[0]
        val target = args[1]
        val rest = args.drop(2)
        if (first) installProviders()
        if ("memory-app" in device) MemoryApp.install(app)
        device.firstOrNull { it.startsWith("qualifiers:") }?.let { RuntimeEnvironment.setQualifiers(it.removePrefix("qualifiers:")) }
        if ("locked" in device) shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val component = device.firstOrNull { it.startsWith("page-component:") }?.removePrefix("page-component:")
        device.firstOrNull { it.startsWith("page:") }?.let { page ->
            MemoryApp.showPage(page.removePrefix("page:").split("|"), component)
        }
        device.firstOrNull { it.startsWith("page-html:") }?.let { page ->
            val url = device.firstOrNull { it.startsWith("page-url:") }?.removePrefix("page-url:")
            MemoryApp.showHtml(File(System.getProperty("launch.dir", ".")).resolve(page.removePrefix("page-html:")), component, url)
        }
        println("== started ${app.javaClass.name} (${app.packageName}); $kind $target")
        when (kind) {
            "activity" -> activity(target, extras(rest))
            "service" -> service(target, extras(rest))
            "bind" -> bind(target, extras(rest))
            "accessibility" -> accessibility(target, extras(rest))
            "provider" -> rest.getOrNull(1)?.takeUnless { "=" in it }.let { arg ->
                provider(target, rest[0], arg, extras(rest.drop(if (arg == null) 1 else 2)))
            }
            "broadcast" -> app.sendBroadcast(Intent(target).putExtras(extras(rest)))
            "local-broadcast" -> LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(target).putExtras(extras(rest)))
            "tap" -> tap(target)
            else -> error("unknown kind $kind")
        }
        idle()
        if (kind == "tap") front?.let(::printScreen)
        if (kind != "activity") printDialogs()
    }

    /** The user taps the view that shows `text`: in a shown dialog (the newest first), else in the app's activity in front. */
    private fun tap(text: String) {
        val roots = shownDialogs.reversed().map { it.window!!.decorView } + listOfNotNull(front?.window?.decorView)
        val view = roots.firstNotNullOfOrNull { root -> visibleViews(root).firstOrNull { it is TextView && it.text.toString() == text } }
            ?: error("nothing in front shows $text")
        // the tap lands on the view, or on the row around it that takes clicks
        generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable }?.performClick()
    }

    private fun extras(items: List<String>) = Bundle().apply {
        items.forEach { item ->
            val (key, raw) = item.split("=", limit = 2)
            val value = raw.replace("{files}", app.filesDir.path)
            when {
                key.endsWith(":int") -> putInt(key.removeSuffix(":int"), value.toInt())
                key.endsWith(":long") -> putLong(key.removeSuffix(":long"), value.toLong())
                key.endsWith(":bool") -> putBoolean(key.removeSuffix(":bool"), value.toBoolean())
                key.endsWith(":intent") -> putParcelable(key.removeSuffix(":intent"), Intent.parseUri(value, 0))
                key.endsWith(":component") -> putParcelable(key.removeSuffix(":component"), ComponentName.unflattenFromString(value))
                else -> putString(key, value)
            }
        }
    }

    private fun intentFor(target: String, extras: Bundle, resolve: (Intent) -> ComponentName?): Intent {
        val byClass = runCatching { Class.forName(target) }.getOrNull()
        val intent = if (byClass != null) Intent(app, byClass) else Intent(target).setPackage(app.packageName)
        if (byClass == null) intent.component = resolve(intent) ?: error("nothing answers $target")
        return intent.putExtras(extras)
    }

    @Suppress("UNCHECKED_CAST")
    private fun activity(target: String, extras: Bundle) {
        val intent = intentFor(target, extras) { i ->
            app.packageManager.resolveActivity(i, 0)?.activityInfo?.let { ComponentName(it.packageName, it.name) }
        }
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, intent).setup()
        idle()
        printScreen(controller.get())
        printDialogs()
        activities += controller
    }

    private fun printScreen(activity: Activity) {
        println("== screen of ${activity.javaClass.name}${if (activity.isFinishing) " (finished)" else ""}:")
        printTexts(activity.window.decorView)
    }

    private val shownDialogs get() = ShadowDialog.getShownDialogs().filter(Dialog::isShowing)

    private fun printDialogs() = shownDialogs.forEach { dialog ->
        println("== dialog:")
        printTexts(dialog.window!!.decorView)
    }

    private fun service(target: String, extras: Bundle) {
        app.startService(intentFor(target, extras) { i -> app.packageManager.resolveService(i, 0)?.serviceInfo?.let { ComponentName(it.packageName, it.name) } })
    }

    /** The host's part for the services the app starts and stops, and what else it starts. */
    @Suppress("UNCHECKED_CAST")
    private fun runStarted() {
        fun componentOf(intent: Intent) = intent.component
            ?: app.packageManager.resolveService(intent, 0)?.serviceInfo?.let { ComponentName(it.packageName, it.name) }
        while (StartedServices.STARTS.isNotEmpty()) {
            val intent = StartedServices.STARTS.remove()
            val component = componentOf(intent)
            if (component?.packageName != app.packageName) {
                println("== started outside the app: $intent")
                continue
            }
            val controller = running.getOrPut(component) {
                Robolectric.buildService(Class.forName(component.className) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (StartedServices.STOPS.isNotEmpty()) {
            componentOf(StartedServices.STOPS.remove())?.let { running.remove(it)?.destroy() }
        }
        running.filterValues { shadowOf(it.get()).isStoppedBySelf }.keys.forEach {
            println("== ${it.shortClassName} stopped itself")
            running.remove(it)?.destroy()
        }
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent ->
            println("== started activity: ${intent.toUri(0)}")
            val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.let { ComponentName(it.packageName, it.name) }
            if (component?.packageName == app.packageName) {
                val locked = app.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked
                val activity = Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, intent).setup().also { activities += it }.get()
                println("== ${activity.javaClass.simpleName} created${if (locked && shadowOf(activity).showWhenLocked) " over the lock screen" else ""}")
            }
        }
        activities.filter { it.get().isFinishing }.forEach {
            println("== ${it.get().javaClass.simpleName} finished")
            activities.remove(it.pause().stop().destroy())
        }
    }

    /** The host's part for an accessibility service: creates it once and hands it one event of `eventType`, `className`, `text`. */
    @Suppress("UNCHECKED_CAST")
    private fun accessibility(target: String, extras: Bundle) {
        val service = accessibilityServices.getOrPut(target) {
            Robolectric.buildService(Class.forName(target) as Class<AccessibilityService>).create().get()
        }
        service.onAccessibilityEvent(AccessibilityEvent(extras.getInt("eventType")).apply {
            packageName = extras.getString("packageName")
            className = extras.getString("className")
            extras.getString("text")?.let { text.add(it) }
        })
        idle()
        println("== enabled accessibility services: " + Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES))
    }

    @Suppress("UNCHECKED_CAST")
    private fun bind(target: String, extras: Bundle) {
        val intent = intentFor(target, Bundle()) { i -> app.packageManager.resolveService(i, 0)?.serviceInfo?.let { ComponentName(it.packageName, it.name) } }
        val binder = binders.getOrPut(intent.component!!) {
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            (running[intent.component]?.get() ?: Robolectric.buildService(cls, intent).create().get()).onBind(intent)
        }
        println("== bound: $binder")
        if (binder == null || !extras.containsKey("what")) return
        val reply = Messenger(Handler(Looper.getMainLooper()) { msg ->
            println("== reply what=${msg.what} arg1=${msg.arg1} data=${dump(msg.data)}")
            true
        })
        val message = Message.obtain(null, extras.getInt("what")).apply {
            data = Bundle(extras).apply {
                remove("what")
                putParcelable("messenger", reply)
            }
            obj = data
            replyTo = reply
        }
        Messenger(binder).send(message)
    }

    @Suppress("UNCHECKED_CAST")
    private fun provider(authority: String, method: String, arg: String?, extras: Bundle) {
        app.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
            ?: error("no provider for $authority")
        // from a binder thread, as another app's call comes; the main looper keeps running meanwhile
        val call = Executors.newSingleThreadExecutor().submit<Bundle?> {
            app.contentResolver.call(Uri.parse("content://$authority"), method, arg, extras)
        }
        while (!call.isDone) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        val result = call.get()
        println("== call $method -> ${result?.let(::dump)}")
    }

    /** As on a device, the manifest's providers are created before the component starts. */
    @Suppress("UNCHECKED_CAST")
    private fun installProviders() {
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
            runCatching { Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it) }
                .onFailure { e -> println("== provider ${it.name} not created: $e") }
        }
    }

    private fun dump(bundle: Bundle): String = bundle.keySet().sorted().joinToString(", ", "{", "}") { "$it=${bundle.get(it)}" }

    private fun printTexts(root: View) = visibleViews(root).forEach { view ->
        if (view is TextView && view.text.isNotBlank()) println("   ${view.javaClass.simpleName}: ${view.text}")
        if (view is WebView) println("   WebView: ${shadowOf(view).lastLoadedUrl}")
    }

    /** The view and those under it that show, in drawing order; a hidden view hides what it holds. */
    private fun visibleViews(view: View): Sequence<View> = if (view.visibility != View.VISIBLE) emptySequence() else sequence {
        yield(view)
        if (view is ViewGroup) (0 until view.childCount).forEach { yieldAll(visibleViews(view.getChildAt(it))) }
    }

    /** Lets the main looper, the started services and the background threads run for -Dlaunch.wait seconds (default 3). */
    private fun idle() {
        val end = System.currentTimeMillis() + (System.getProperty("launch.wait")?.toLongOrNull() ?: 3) * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            runStarted()
            Thread.sleep(50)
        }
    }
}
