package ixvitor.taxi

import android.content.Context
import app.taxi.TaxiTask
import com.oplus.ixvitor.impl.tttaxi.TTTaxiSchema

abstract class TaskHandler {
    abstract fun parseSchema(content: String): TTTaxiSchema

    /**
     * Defaults to false, so every task runs unless a subclass overrides this.
     */
    open fun shouldSkip(context: Context, task: TaxiTask): Boolean = false

    abstract suspend fun waitForTaskReady(context: Context, task: TaxiTask): Boolean

    abstract suspend fun waitForTaskDone(context: Context, task: TaxiTask): Boolean
}
