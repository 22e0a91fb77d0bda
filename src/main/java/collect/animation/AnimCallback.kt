/*
 * Serializable callback signalling that an animation has finished.
 */
package collect.animation

import java.io.Serializable

interface AnimCallback : Serializable {
    fun onFinish()
}
