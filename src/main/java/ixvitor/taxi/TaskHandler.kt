package ixvitor.taxi

import android.content.Context
import app.taxi.TaxiTask
import com.oplus.ixvitor.impl.tttaxi.TTTaxiSchema

abstract class TaskHandler {
    abstract fun parseSchema(content: String): TTTaxiSchema

    /**
     * Called when an observation of the task ends; defaults to false, nothing to do.
     */
    open fun onObserveEnd(context: Context, task: TaxiTask): Boolean = false

    abstract suspend fun handleNaviAppBeKilled(context: Context, task: TaxiTask): Boolean

    abstract suspend fun handleNaviAppInBackgroundAlive(context: Context, task: TaxiTask): Boolean
}
