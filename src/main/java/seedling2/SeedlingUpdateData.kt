package seedling2

/**
 * Pantanal / 卡片更新协议使用的数据类型。
 */

data class SeedlingUpdateData (
    val cardId: Int,
    val data: String,
    val compress: Int,
    val forceUpdate: Boolean = true,
)
