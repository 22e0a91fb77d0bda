/*
 * Declares storage operations for WorkManager WorkSpec records keyed by string id: insert and
 * delete, state and output queries, lists for scheduling, unique-work lookups, and per-id counters
 * for run attempts, generation and stop reason. Many list queries return a nullable mutable list
 * whose elements may also be null, so callers must check both levels. observeHasUnfinished exposes
 * whether unfinished work exists as a Flow for callers that react to changes.
 */
package work.store

import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.impl.model.WorkSpec
import kotlinx.coroutines.flow.Flow

interface WorkSpecDao {

    fun insertWorkSpec(workSpec: WorkSpec)

    fun deleteById(id: String)

    fun getState(id: String): WorkInfo.State?

    fun getWorkSpec(id: String): WorkSpec?

    fun getEligibleWorkSpecs(schedulerLimit: Int): MutableList<WorkSpec?>?

    fun getUnscheduledWorkSpecs(maxLimit: Int): MutableList<WorkSpec?>?

    fun getRunningWorkSpecs(): MutableList<WorkSpec?>?

    fun getScheduledWorkSpecs(): MutableList<WorkSpec?>?

    fun getInfosForUniqueWork(name: String): MutableList<WorkSpec.IdAndState?>?

    fun getIdsForUniqueWork(name: String): MutableList<String?>?

    fun resetStartTime(id: String)

    fun updateState(state: WorkInfo.State, id: String): Int

    fun updatePeriodStart(id: String, startTime: Long): Int

    fun setLastEnqueueTime(id: String, enqueueTime: Long)

    fun setOutput(id: String, output: Data)

    fun getScheduledAfter(startingAt: Long): List<WorkSpec>

    fun getOutputsForWorkSpec(id: String): List<Data?>

    fun setStopReason(id: String, stopReason: Int)

    fun getStopReason(id: String): Int

    fun getRunAttemptCount(id: String): Int

    fun getGeneration(id: String): Int

    fun setGeneration(id: String, overrideGeneration: Int)

    fun countAllWorkSpecs(): Int

    fun countUnfinishedWork(): Int

    fun getAllWorkSpecs(): MutableList<WorkSpec?>?

    fun observeHasUnfinished(): Flow<Boolean>

}
