/* Stand-in for the AI unit SDK's compat check: whether the older OCR service (the fallback when the
 * OCR unit is missing) is installed, i.e. whether a service answers its action. */
package compat;

import android.content.Context;
import android.content.Intent;

import com.oplus.ocrservice.OcrServiceHost;

public final class CompatChecker {
    private CompatChecker() {
    }

    public static boolean isSupported(Context context) {
        return !context.getPackageManager()
                .queryIntentServices(new Intent(OcrServiceHost.ACTION), 0).isEmpty();
    }
}
