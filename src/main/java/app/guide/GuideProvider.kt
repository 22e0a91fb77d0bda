package app.guide

import app.guide2.GuidePageInfo

/**
 * 引导页面提供者接口
 * 定义引导页面数据的标准接口
 */
interface GuideProvider {
    
    /**
     * 获取引导页面列表
     * @return 引导页面信息列表
     */
    fun getGuides(): List<GuidePageInfo>
}
