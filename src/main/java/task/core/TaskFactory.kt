/*
 * Maps task info to a task instance. Pickup-code and taxi info types are checked in that order and
 * get their built-in task classes. Every other type goes to ObserveManager.createTask, whose
 * result may be null.
 */
package task.core

import app.pickupcode.PickupCodeTask
import app.taxi.TaxiTask
import com.oplus.ixvitor.impl.pickupcode.PickupCodeTaskInfo
import com.oplus.ixvitor.impl.tttaxi.TTTaxiTaskInfo
import com.oplus.ixvitor.task.TaskInfo
import ixvitor.task.ObserveManager

/**
 * 任务工厂，根据任务信息创建对应的任务实例
 */
object TaskFactory {
    /**
     * 创建任务实例
     * @param taskInfo 任务信息
     * @return 任务实例
     */
    fun createTask(taskInfo: TaskInfo): Task<*>? {
        // 内置特殊任务类型
        if (taskInfo is PickupCodeTaskInfo) {
            return PickupCodeTask(taskInfo as PickupCodeTaskInfo);
        }
        if (taskInfo is TTTaxiTaskInfo) {
            return TaxiTask(taskInfo as TTTaxiTaskInfo);
        }
        return ObserveManager.createTask(taskInfo);
    }

}
