package work.store

/**
 * Keeps only id and state and drops every other WorkSpec field.
 */
fun WorkSpec.toIdAndState() = WorkSpecIdAndState(this.id, this.state)
