/*
 * Builds settings list items for per-app features, one item for each package. A package name is
 * resolved into a label, an install flag and an icon, and the icon is redrawn with rounded corners
 * and a thin outline. Both bean builders first seed a per-package preference from switchOpen if
 * none is stored yet. They then pick a summary string and read the stored enabled state for the
 * item's checked flag. The key, title and icon follow the same pattern in both builders, differing
 * only in the key prefix and the preference methods used.
 */
package prisavan

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.coloros.commons.BaseApplication
import com.coloros.commons.utils.ResourceUtil
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.business.settings.data.AutoPrisaVanBean
import com.oplus.gleanerservice.prisavan.business.settings.data.LocalPackageInfo
import com.oplus.gleanerservice.prisavan.framework.ability.config.AutoPrisaVan
import app.prisavan.BitmapUtils
import app.prisavan.FlashAutoConfig
import app.prisavan.PackageInfoManager

/**
 * Draws the receiver into a dp_36 square bitmap and wraps it in a rounded-corner drawable. An
 * outline layer is stacked on top, and the result is a square of iconSize plus twice strokeWidth
 * per side. For example, a 100 px icon with a 2 px stroke gives a 104 px drawable, with the bitmap
 * inset 2 px on every edge.
 */
internal fun Drawable.createStrokedIcon(
    context: Context,
    strokeWidth: Int,
    strokeColor: Int,
    radius: Float,
): Drawable {
    val bitmapDrawable = this
    val iconSize = ResourceUtil.getDimensionPx(R.dimen.dp_36)
    val totalSize = iconSize + strokeWidth * 2
    // 1. 原 Drawable → Bitmap
    val bitmap = BitmapUtils.drawableToBitmap(bitmapDrawable, iconSize, iconSize)

    val roundedDrawable =
        RoundedBitmapDrawableFactory.create(context.resources, bitmap).apply {
            isCircular = false
            setCornerRadius(radius)
            setGravity(Gravity.FILL)
        }

    val strokeDrawable =
        object : Drawable() {
            private val paint =
                Paint().apply {
                    color = strokeColor
                    style = Paint.Style.STROKE
                    this.strokeWidth = strokeWidth.toFloat()
                    isAntiAlias = true
                }

            override fun draw(canvas: Canvas) {
                // A STROKE paint draws centred on the path, so the rectangle is inset by half the
                // width to keep the whole line inside 0..totalSize. For example, strokeWidth 2
                // gives a rectangle from 1 to totalSize-1; without the inset the outer half of the
                // line would be cut off.
                val half = strokeWidth / 2f
                val rect = RectF(
                    half,
                    half,
                    totalSize - half,
                    totalSize - half,
                )
                canvas.drawRoundRect(rect, radius, radius, paint)
            }

            // Alpha and colour filters are ignored, so changing them on the layer leaves the
            // outline unchanged.
            override fun setAlpha(alpha: Int) {}

            override fun setColorFilter(colorFilter: ColorFilter?) {}

            @Suppress("OVERRIDE_DEPRECATION")
            override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
        }

    // Layer 0 (the bitmap) is inset by strokeWidth on each side so it sits inside the border.
    // Layer 1 (the outline) is sized to the full square so its rectangle matches totalSize.
    return LayerDrawable(arrayOf(roundedDrawable, strokeDrawable)).apply {
        setBounds(0, 0, totalSize, totalSize)
        setLayerInset(
            0,
            strokeWidth,
            strokeWidth,
            strokeWidth,
            strokeWidth,
        )
        setLayerSize(1, totalSize, totalSize)
    }
}

/**
 * The receiver is a package name. The original icon is preferred, and getLocalIcon is queried only
 * when that returns null, because createStrokedIcon itself always returns a drawable. Both paths
 * get the same outline width, colour and corner radius.
 */
fun String.buildLocalPackageInfo(): LocalPackageInfo {
    val context = BaseApplication.getAppContext()
    val originIcon = PackageInfoManager.getOriginalIcon(context, this)
    val realIcon = originIcon?.createStrokedIcon(
        context = context,
        strokeWidth = ResourceUtil.getDimensionPx(R.dimen.dp_third),
        strokeColor = ResourceUtil.getColor(R.color.icon_divider_color),
        radius = ResourceUtil.getDimensionPx(R.dimen.dp_8).toFloat(),
    )
    return LocalPackageInfo(
        label = PackageInfoManager.getAppLabel(context, this),
        icon =
            realIcon
                ?: PackageInfoManager
                    .getLocalIcon(context, this)
                    .createStrokedIcon(
                        context = context,
                        strokeWidth = ResourceUtil.getDimensionPx(R.dimen.dp_third),
                        strokeColor = ResourceUtil.getColor(R.color.icon_divider_color),
                        radius = ResourceUtil.getDimensionPx(R.dimen.dp_8).toFloat(),
                    ),
        isInstall = PackageInfoManager.isPackageInstalled(context, this),
    )
}

/**
 * Builds the item for the flash auto bill feature of this package.
 */
fun AutoPrisaVan.buildEltaRioBean(): AutoPrisaVanBean {
    val pkgInfo = this.packageName.buildLocalPackageInfo()
    // 初始化状态
    if (FlashAutoConfig.getEltaRioPref(this.packageName) == -1) {
        FlashAutoConfig.setEltaRioPref(this.packageName, if (this.switchOpen) 1 else 0)
    }
    var eltaRioSubTip: String? =
        this.settingsSubTitleText.takeIf { it.isNotEmpty() }
    if (eltaRioSubTip == null) {
        eltaRioSubTip =
            when (this.packageName) {
                "com.eg.android.AlipayGphone" ->
                    ResourceUtil.getStringById(R.string.recognize_no_support_ali_pages)
                "com.unionpay" ->
                    ResourceUtil.getStringById(R.string.recognize_no_support_unionpay_pages)
                "com.tencent.mm" ->
                    ResourceUtil.getStringById(R.string.recognize_success_pages)
                else ->
                    String.format(
                        ResourceUtil.getStringById(R.string.auto_bill_support_list),
                        pkgInfo.label ?: this.appName,
                    )
            }
    }
    return AutoPrisaVanBean(
        key = "flash_auto_bill" + this.packageName,
        icon = pkgInfo.icon,
        title = pkgInfo.label ?: this.appName,
        summary = eltaRioSubTip,
        packageName = this.packageName,
        isInstall = pkgInfo.isInstall,
        check = FlashAutoConfig.isEltaRioEnabled(this.packageName),
    )
}

/**
 * Same pattern as buildEltaRioBean, but for the auto collect preference and key prefix.
 */
fun AutoPrisaVan.buildAutoCollectBean(): AutoPrisaVanBean {
    val pkgInfo = this.packageName.buildLocalPackageInfo()
    // 初始化状态
    if (FlashAutoConfig.getAutoCollectPref(this.packageName) == -1) {
        FlashAutoConfig.setAutoCollectPref(this.packageName, if (this.switchOpen) 1 else 0)
    }
    // The summary comes from the string resource named by appSubTitleResName. If that lookup
    // yields null, the default collected-content string is used.
    val autoCollectSubTitle =
        ResourceUtil.getStringByName(appSubTitleResName) ?: ResourceUtil.getStringById(
            R.string.content_collected_auto_memory,
        )
    return AutoPrisaVanBean(
        key = "flash_auto_collect" + this.packageName,
        icon = pkgInfo.icon,
        title = pkgInfo.label ?: this.appName,
        summary = autoCollectSubTitle,
        packageName = this.packageName,
        isInstall = pkgInfo.isInstall,
        check = FlashAutoConfig.isAutoCollectEnabled(this.packageName),
    )
}
