/* Stand-in for the device's direct-find service result (com.oplus.direct): the bundle of one answer
 * ("package_name", and "result_data" or "result_error"). */
package com.oplus.direct;

import android.os.Bundle;

public class OplusDirectFindResult {
    private final Bundle bundle;

    public OplusDirectFindResult(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
