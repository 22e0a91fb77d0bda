package util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/** The explicit intent that binds the OCR service, or null when no service answers its action. */
public final class ServiceIntents {
    public static final String ACTION_OCR_SERVICE = "com.oplus.ocrservice.action.OCR_SERVICE";

    private ServiceIntents() {
    }

    public static Intent createExplicitIntent(Context context) {
        Intent implicit = new Intent(ACTION_OCR_SERVICE);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(implicit, 0);
        if (services == null || services.size() != 1) {
            OcrLog.warn("ServiceIntents", "services for " + ACTION_OCR_SERVICE + ": "
                    + (services == null ? 0 : services.size()));
            return null;
        }
        ResolveInfo service = services.get(0);
        return new Intent(implicit).setComponent(
                new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name));
    }
}
