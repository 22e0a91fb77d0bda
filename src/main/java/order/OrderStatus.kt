package order

/**
 * The state of a food or drink order, as the extraction words it.
 */
enum class OrderStatus(val value: String) {
    PREPARING("制作中"),
    READY("待取餐"),
    COMPLETED("已完成"),
    CANCELLED("已取消"),
}
