/*
 * A one-column matrix cursor that carries a Bundle of extras, so a Bundle can travel wherever a
 * Cursor is expected and be read back through getExtras.
 */
package cursor;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

public class BundleCursor extends MatrixCursor {
    public static final String[] columns = { "col" };
    public Bundle extras;

    public BundleCursor(String[] columnNames, Bundle bundle) {
        super(columnNames);
        // Makes a shallow copy, so later changes to the caller's bundle do not show through this
        // cursor.
        this.extras = new Bundle(bundle);
    }

    public static BundleCursor create(Bundle bundle) {
       return new BundleCursor(columns, bundle);
    }

    /**
     * Returns null for a null cursor; otherwise whatever that cursor's own getExtras gives.
     */
    public static Bundle extrasOf(Cursor cursor) {
        Bundle bundle = null;
        if (cursor != null) {
            return cursor.getExtras();
        }
        return bundle;
    }

    @Override
    public Bundle getExtras() {
        return this.extras;
    }
}
