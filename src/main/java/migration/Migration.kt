/*
 * Base class for a database migration step between two schema versions.
 */
package migration

import androidx.sqlite.db.SupportSQLiteDatabase as Database

abstract class Migration(
    internal val startVersion: Int,
    internal val endVersion: Int
) {
    protected abstract fun migrate(db: Database)
}
