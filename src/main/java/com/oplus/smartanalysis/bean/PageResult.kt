/*
 * Holds what was extracted from one app page: text, links, media details, scene and entry path.
 * Every field defaults to an empty string or an empty image list, so an unfilled result is all
 * empty. The companion gives string error codes, and hasAnyNonEmptyField tells whether any content
 * was collected.
 */
package com.oplus.smartanalysis.bean

/**
 * As a data class, equals, hashCode and copy cover every constructor property listed here.
 */
data class PageResult (
    var stamp: String = "",
    var id: String = "",
    /**
     * 当前APP的包名
     */
    var package_name: String = "",
    var title: String = "",
    var url: String = "",
    var content: String = "",
    var html: String = "",
    var subTitle: String = "",
    var deeplink: String = "",
    var cover: String = "",
    var type: String = "", // image video
    var images: MutableList<String> = mutableListOf(),
    var error: String = "", // 当图文型的content部分抽取失败时，需要在此位置记录。
    var storeName: String = "",
    var brand: String = "",
    var filePath: String = "",
    var scene: String = "", // appScene
    var enterPath: String = "", //appEnterPath
    var videoUrl: String = "",
    var videoDuration: String = "",
    var videoSize: String = "",
    var audioUrl: String = "",
    var audioDuration: String = "",
    var audioSize: String = "",
    var imgInfo: String = "", // retrieveVisibleImage: the visible images' info from view extraction
) {
    /**
     * The codes are strings rather than ints, the same type as the error field.
     */
    companion object {
        // 其它异常
        const val ERROR_UNKNOWN = "203"
        // 链接页规则不匹配
        const val ERROR_VERSION_INCOMPATIBLE = "207"
        // 未查询到对应node
        const val ERROR_NOT_FOUND_VIEW = "206"
        // 页面无可见图片
        const val ERROR_NO_VISIBLE_IMAGES = "205"
        // 规则获取失败
        const val ERROR_GET_RULE_FAILED = "208"
        // 文件写入失败
        const val ERROR_IMAGE_WRITE_FAILED = "209"
        // 超过最大限制
        const val ERROR_EXCEED_MAX_LIMIT = "213"
        // app 版本不匹配
        const val ERROR_APP_VERSION_INCOMPATIBLE = "214"
    }

    /**
     * 返回true,表示有内容可用,否则返回false
     */
    fun hasAnyNonEmptyField(): Boolean{
        // Returns true at the first non-empty field. stamp is not checked, so a result that has
        // only a stamp gives false. For example, if every string is empty but images holds one
        // path, the result is true.
        return id.isNotEmpty() || package_name.isNotEmpty() || title.isNotEmpty()
                || url.isNotEmpty() || content.isNotEmpty() || html.isNotEmpty()
                || subTitle.isNotEmpty() || deeplink.isNotEmpty() || cover.isNotEmpty()
                || type.isNotEmpty() || error.isNotEmpty() || storeName.isNotEmpty()
                || brand.isNotEmpty() || filePath.isNotEmpty() || scene.isNotEmpty() || enterPath.isNotEmpty()
                || videoUrl.isNotEmpty() || videoDuration.isNotEmpty() || videoSize.isNotEmpty()
                || audioUrl.isNotEmpty() || audioDuration.isNotEmpty() || audioSize.isNotEmpty()
                || images.isNotEmpty() || imgInfo.isNotEmpty()
    }
}
