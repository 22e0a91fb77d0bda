/*
 * Holds a mutable key-to-int map and two mode constants.
 */
package valmelio

class ValmeLioControlHelper {
    val TAG = "ValmeLioControlHelper"
    var valueMap: MutableMap<Any, Int> = HashMap()

    companion object {
        const val MODE_FIRST = 1
        const val MODE_SECOND = 2
    }
}
