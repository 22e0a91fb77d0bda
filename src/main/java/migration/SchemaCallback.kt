/*
 * Optional hook, empty by default, invoked with the database when it opens.
 */
package migration

import androidx.sqlite.db.SupportSQLiteDatabase as Database

internal interface SchemaCallback {
    fun onOpen(db: Database) {
    }
}
