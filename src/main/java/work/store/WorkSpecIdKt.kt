/*
 * Adds an extension that copies a WorkSpec's id and state into a WorkSpec.IdAndState.
 */
package work.store

import androidx.work.impl.model.WorkSpec
import androidx.work.impl.model.WorkSpec.IdAndState as WorkSpecIdAndState

fun WorkSpec.toIdAndState() = WorkSpecIdAndState(this.id, this.state)
