package app.observe.config

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field has a default, so absent keys give 0 or an empty string. method, param and linkTo
 * stay null.
 */
data class PickupCodeCssQuery(
    // CSS查询类型
    @SerializedName("query_type")
    val queryType: Int = 0,
    // 结果类型
    @SerializedName("result_type")
    val resultType: Int = 0,
    // CSS查询 Key
    @SerializedName("key") val key: String = "",
    // CSS 一级标签
    @SerializedName("label") val label: String = "",
    // CSS 二级标签
    @SerializedName("tag") val tag: String = "",
    // CSS 属性节点
    @SerializedName("attr") val attr: String = "",
    // CSS 方法节点
    @SerializedName("method") val method: String? = null,
    // CSS 方法参数
    @SerializedName("param") val param: String? = null,
    // CSS 关联节点
    @SerializedName("link_to") val linkTo: String? = null
) : Serializable
