/*
 * Combines detection lifecycle and listener callbacks, requiring error and completion handlers.
 */
package quatebex

interface DetectCallback : DetectLifecycle, QuateBexListener {
    override fun onError(err: Int)

    override fun onComplete()
}
