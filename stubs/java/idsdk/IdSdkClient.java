// Stand-in for the device's standard id SDK (idsdk.IdSdkClient). Each id kind is a random UUID made
// once per device and kept in Android's secure settings (key "std_id_" + kind, e.g. std_id_OUID).
package idsdk;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import idtype.IdType;
import java.util.UUID;

public final class IdSdkClient {
    private final ContentResolver resolver;

    private IdSdkClient(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /** A client for the id kind asked for; each getter reads its own kind. */
    public static IdSdkClient obtain(Context context, IdType type) {
        return new IdSdkClient(context.getContentResolver());
    }

    public String getOUID() {
        return idOf(IdType.OUID);
    }

    public String getDUID() {
        return idOf(IdType.DUID);
    }

    private String idOf(IdType kind) {
        String key = "std_id_" + kind.name();
        synchronized (IdSdkClient.class) {
            String id = Settings.Secure.getString(resolver, key);
            if (id == null) {
                id = UUID.randomUUID().toString();
                Settings.Secure.putString(resolver, key, id);
            }
            return id;
        }
    }
}
