/*
 * Defines a contract for launching activities: it builds an Intent from the input, parses the
 * result into output, and may return a synchronous result instead.
 */
package app.contract

import android.content.Context
import android.content.Intent

abstract class ActivityResultContract<I, O> {
    class ContractResult<T>(val value: T)

    open fun getSynchronousResult(context: Context, input: I): ContractResult<O>? {
        return null
    }

    abstract fun createIntent(context: Context, input: I): Intent
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}
