package prisavan.cater

import order.OrderStatus

/*
 * The words the pickup card takes for an order's state, drink and temperature, from the
 * extraction's wording (Chinese or English).
 */

enum class CaterOrderState(val status: String) {
    PREPARING("preparing"),
    READY("ready"),
    COMPLETED("completed"),
    CANCELLED("cancelled"),
    UNKNOWN("unknown"),
}

enum class DrinkType(val status: String) {
    COFFEE("coffee"),
    TEA("tea"),
    OTHER("other"),
}

enum class DrinkTemperature(val status: String) {
    HOT("hot"),
    ICED("iced"),
    UNKNOWN("unknown"),
}

fun orderStatusOf(value: String?): CaterOrderState = when {
    value.isNullOrEmpty() -> CaterOrderState.UNKNOWN
    value == OrderStatus.PREPARING.value || value.equals("preparing", true) -> CaterOrderState.PREPARING
    value == OrderStatus.READY.value || value.equals("ready", true) -> CaterOrderState.READY
    value == OrderStatus.COMPLETED.value || value.equals("completed", true) -> CaterOrderState.COMPLETED
    value == OrderStatus.CANCELLED.value || value.equals("cancelled", true) -> CaterOrderState.CANCELLED
    else -> CaterOrderState.UNKNOWN
}

fun drinkTypeOf(value: String?): DrinkType = when {
    value == null -> DrinkType.OTHER
    value.contains("咖啡") || value.contains("coffee", true) -> DrinkType.COFFEE
    value.contains("茶") || value.contains("tea", true) -> DrinkType.TEA
    else -> DrinkType.OTHER
}

fun drinkTemperatureOf(value: String?): DrinkTemperature = when {
    value == null -> DrinkTemperature.UNKNOWN
    value.contains("热") || value.contains("hot", true) -> DrinkTemperature.HOT
    value.contains("冰") || value.contains("iced", true) -> DrinkTemperature.ICED
    else -> DrinkTemperature.UNKNOWN
}
