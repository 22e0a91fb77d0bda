package quatebex

import com.oplus.aiunit.core.data.AIConfig

/**
 * Every callback here is abstract, so implementers must define all six, including ones they
 * ignore. err in onResult carries the detection result.
 */
interface QuateBexListener {
    /**
     * 开启配置回调
     * */
    fun onStart()

    /**
     * 检查配置文件回调
     * @param config 配置文件
     * */
    fun onConfigChecked(config: AIConfig)

    /**
     * 开始检测回调
     * @param detectName 检测类型
     * */
    fun onDetectStart(detectName: String)

    /**
     * 检测结果回调
     * @param config 配置文件
     * @param err 检测结果
     *  */
    fun onResult(config: AIConfig, err: Int, msg: String)

    /**
     * 模型配置回调
     * @param config 配置
     * */
    fun onConfigUpdated(config: AIConfig)

    /**
     * 检测错误回调
     * @param detectName 检测类型
     * @param err 异常码
     * @param msg 异常信息
     */
    fun onDetectError(detectName: String, err: Int, msg: String)
}
