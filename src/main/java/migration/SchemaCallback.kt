package migration

import database.Database

internal interface SchemaCallback {
    /**
     * Does nothing by default; implementers override it only when needed.
     */
    fun onOpen(db: Database) {
    }
}
