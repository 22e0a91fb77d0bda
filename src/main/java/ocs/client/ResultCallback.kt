/*
 * Reports an operation's outcome as either onSuccess with no data or onFailure with an integer
 * code.
 */
package ocs.client

interface ResultCallback {

    fun onSuccess()

    fun onFailure(code: Int)

}
