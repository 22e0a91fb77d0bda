package app.prisavan.animation

import android.content.Context
import com.oplus.app.OplusWindowInfo
import com.oplus.vfxsdk.naive.parse.COEView

/**
 * 采集动画系统参数配置接口
 *
 * 负责处理采集动画的参数配置，包括：文件名获取、渲染配置、动画完成回调
 */
interface CollectAnimConfigurator {

    /**
     * 获取配置文件名
     *
     * @return COE 文件名
     */
    fun getConfigFileName(): String

    /**
     * 应用渲染配置
     * 子类可覆写此方法以设置不同的渲染参数
     *
     * @param coeView CoeAnimView 实例
     */
    fun applyRenderConfig(coeView: COEView)

    /**
     * 获取场景动画数据列表
     * 子类实现以定义场景切换顺序和时间
     *
     * @return List<Pair<String, Long>>，场景名称与下一个场景的间隔时间
     */
    fun getSceneList(): List<Pair<String, Long>>

    /**
     * 获取圆角设置
     * 子类可覆写此方法以提供特定的圆角参数
     *
     * @param windowInfo 窗口信息
     * @return Pair<String, Any>，圆角参数名与值
     */
    fun getCornerRadiusSetting(windowInfo: OplusWindowInfo?): Pair<String, Any>?

    /**
     * 动画播放完成回调
     * 子类可覆写此方法以处理动画完成后的清理工作
     *
     * @param context Context
     */
    fun onAnimEnd(context: Context)
}
