/*
 * Launches mini programs and app deeplinks into a flexible window, after first registering an
 * extra bundle of window options for the activities the target app will start next. WeChat goes
 * through a content-provider call, and other packages go through ZenteLioWindowWrapper with a
 * deeplink. Both paths abort when registration fails. After a launch, a multi-instance status
 * check may hand the app to MatchContent.handleMultiApp.
 */
package app.launch

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.oplus.flexiblewindow.FlexibleWindowManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import app.zentelio.ZenteLioWindowManager
import app.zentelio.ZenteLioWindowWrapper

/**
 * 与支付宝、微信进行小程序采集联动跳转的辅助处理类
 */
object AppletStartUtils {
    /**
     * 小程序jump，交由微信小程序跳转处理
     *
     * @param context 上下文
     * @param appId 小程序ID
     */
    @JvmStatic
    suspend fun jumpApplet(
        context: Context,
        appId: String?,
        userId: Int,
        extraBundle: Bundle?,
    ): Boolean {
        // Always takes the WeChat provider path, passing appId as the mini-program URL.
        return jumpAppletWx(context, appId, userId, extraBundle)
    }

    @JvmStatic
    fun getStartActivity(packageName: String): String? {
        // Maps a package to the activity its launch is expected to open; unknown packages give
        // null, which registerNextActivity still passes on.
        val startActivity: String? = when (packageName) {
            "com.tencent.mm" -> "com.tencent.mm.ui.LauncherUI"
            "com.eg.android.AlipayGphone" -> "com.alipay.mobile.nebulax.xriver.activity.XRiverActivity\$XRiverLite"
            "com.teamtalk.im",
            "com.teamtalk.ims" -> "com.kdweibo.android.ui.fragment.HomeMainFragmentActivity"
            "com.sankuai.meituan" -> "com.meituan.android.pt.homepage.activity.MainActivity"
            "android.zhibo8" -> "android.zhibo8.ui.contollers.main.MainActivity"
            "com.example.myHtml_tt" -> "com.example.myHtml_tt.MainActivity"
            else -> null
        }
        ObserveLog.info("AppletStartUtils", "getStartActivity: $startActivity")
        return startActivity
    }

    /**
     * app跳转jump
     *
     * @param context 上下文
     * @param deeplink 小程序的跳转唯一标识
     */
    @JvmStatic
    fun jumpAppletDeeplink(
        context: Context,
        pkgName: String,
        deeplink: String?,
        userId: Int,
        extraBundle: Bundle?,
    ): Boolean {
        //跳转之前先注册
        if (!registerNextActivity(context, pkgName)) {
            ObserveLog.debug("AppletStartUtils", "no need dpjump for $pkgName")
            return false
        }
        // Runs only after registerNextActivity succeeded, so the options registered just before
        // apply to the activity this start opens.
        val res: Int = ZenteLioWindowWrapper.startZenteLioWindow(
            context,
            packageName = pkgName,
            uri = deeplink,
            extra = extraBundle
        )
        val openSucess: Boolean = (res == 0)
        // Multi-instance handling happens only after a successful open; a null status from the
        // check skips it.
        if (openSucess) {
            //检查多开状态
            MultiAppUtils.checkAppMultiStatus(context, pkgName, userId)?.let { it ->
                MatchContent.handleMultiApp(it)
            }
        }
        return openSucess
    }

    /**
     * 通过WXContentProvider拉起微信小程序
     */
    @JvmStatic
    suspend fun jumpAppletWx(
        context: Context,
        url: String?,
        userId: Int,
        extraBundle: Bundle?,
    ): Boolean {
        ObserveLog.debug("AppletStartUtils", "jumpAppletWx")
        // The user id is put into the caller's bundle before registration so it travels in the
        // options built from that bundle; with a null bundle it is dropped.
        extraBundle?.putInt("ixviTorUserId", userId)
        if (!registerNextActivity(context, "com.tencent.mm", extraBundle)) {
            ObserveLog.debug("AppletStartUtils", "no need dpjump")
            return false
        }
        val uri = Uri.parse("content://com.oplus.sceneservice.wxapi.provider.WXContentProvider")
        val bundle = Bundle()
        bundle.putString("uri", url)
        return try {
            // The provider call forwards the URL under the "uri" key; a null result fails the !!
            // check and is reported as false by the catch below.
            val res =
                context.contentResolver.call(uri, "pullWXMiniProgram", "arg", bundle)!!
            //检查多开状态
            MultiAppUtils.checkAppMultiStatus(context, "com.tencent.mm", userId)?.let { it ->
                delay(300)
                // Reached after a 300 ms suspend following the provider call; handleMultiApp also
                // gets the bundle carrying the user id.
                MatchContent.handleMultiApp(it, extraBundle)
            }
            ObserveLog.debug("AppletStartUtils", "jump applet:  ${res.getInt("code")}, ${res.getString("message")}")
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            ObserveLog.debug("AppletStartUtils", "小程序url为空:  $e")
            false
        }
    }

    /**
     * 注册下一次Activity启动时携带的额外Bundle
     */
    @JvmStatic
    fun registerNextActivity(context: Context, pkgName: String, afterBundle : Bundle? = null): Boolean {
        // Only the first registration's result, for com.coloros.sceneservice and the mapped start
        // activity, decides the return value. The two WeChat registrations and the multi-app
        // chooser registration are logged but ignored. Any exception yields false.
        return try {
            val startActivity = getStartActivity(pkgName)
            ObserveLog.info("AppletStartUtils", "registerNextActivity startActivity: $startActivity")
            // One options bundle, built from afterBundle, is reused for all registrations below,
            // each with the same 300L argument.
            val option = ZenteLioWindowManager.buildOptions(context, afterBundle)
            var result = FlexibleWindowManager.getInstance().registerExtraBundleForNextActivityStart(
                "com.coloros.sceneservice",
                startActivity,
                option,
                300L
            )
            ObserveLog.info("AppletStartUtils", "registerNextActivity: callPkg = com.coloros.sceneservice, startActivity = $startActivity, extra bundle: $option, result = $result")
            val extraRes = FlexibleWindowManager.getInstance().registerExtraBundleForNextActivityStart(
                "com.tencent.mm",
                "com.tencent.mm.plugin.base.stub.WXBizEntryActivity",
                option,
                300L
            )
            ObserveLog.info("AppletStartUtils", "registerNextActivity: callPkg = com.tencent.mm, startActivity = com.tencent.mm.plugin.base.stub.WXBizEntryActivity, extra bundle: $option, extraRes = $extraRes")
            val webchateRes = FlexibleWindowManager.getInstance().registerExtraBundleForNextActivityStart(
                "com.tencent.mm",
                "com.tencent.mm.ui.LauncherUI",
                option,
                300L
            )
            ObserveLog.info("AppletStartUtils", "registerNextActivity: callPkg = com.tencent.mm, startActivity = com.tencent.mm.ui.LauncherUI, extra bundle: $option, extraRes = $webchateRes")
            //注册多开态注册
            if (MultiAppUtils.isMultiOpen(pkgName)) {
                val callingPkg = pkgName
                val fourPage = "com.oplus.multiapp.chooser.MultiAppResolverActivity"
                val fourRes = FlexibleWindowManager.getInstance().registerExtraBundleForNextActivityStart(
                    callingPkg,
                    fourPage,
                    option,
                    300L
                )
                ObserveLog.info("AppletStartUtils", "registerNextActivity: callPkg = $callingPkg, startActivity = $fourPage, extra bundle: $option, result = $fourRes")
            }
            ObserveLog.info("AppletStartUtils", "registerNextActivity, extra bundle: $option, result = $result")
            result
        } catch (e: Throwable) {
            ObserveLog.info("AppletStartUtils", "registerNextActivity error ${e.message}")
            false
        }
    }

    /**
     * app跳转或小程序jump，微信走单独的跳转逻辑
     *
     * @param context 上下文
     * @param appId 小程序ID
     */
    @JvmStatic
    suspend fun jumpAppletForPackage(
        context: Context,
        pkgName: String,
        appId: String?,
        userId: Int,
        extraBundle: Bundle?,
    ): Boolean {
        // For WeChat appId is treated as a mini-program URL; for any other package it is passed on
        // as the deeplink.
        return if (pkgName == "com.tencent.mm") {
            jumpAppletWx(context, appId, userId, extraBundle)
        } else {
            jumpAppletDeeplink(context, pkgName, appId, userId, extraBundle)
        }
    }
}
