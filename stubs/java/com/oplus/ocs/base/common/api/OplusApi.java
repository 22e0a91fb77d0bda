/* Stand-in for the capability-service SDK's client base: a client of one API, which the service
 * keeps in its cache under the API's client key until the client releases the key. */
package com.oplus.ocs.base.common.api;

import android.content.Context;

import com.oplus.ocs.base.internal.ClientSettings;

import java.util.HashMap;
import java.util.Map;

public abstract class OplusApi<O extends Api.ApiOptions, T> {
    private static final Map<Api.ClientKey, OplusApi<?, ?>> CACHE = new HashMap<>();
    private final Context context;
    private final Api<O> api;
    private final O options;
    private final ClientSettings settings;
    private final boolean authSwitchOn;

    protected OplusApi(Context context, Api<O> api, O options, ClientSettings settings, boolean authSwitchOn) {
        this.context = context;
        this.api = api;
        this.options = options;
        this.settings = settings;
        this.authSwitchOn = authSwitchOn;
    }

    public Context getContext() {
        return context;
    }

    public ClientSettings getClientSettings() {
        return settings;
    }

    public boolean isAuthSwitchOn() {
        return authSwitchOn;
    }

    protected void addThis2Cache() {
        synchronized (CACHE) {
            CACHE.put(api.getClientKey(), this);
        }
    }

    protected void releaseClientKey() {
        synchronized (CACHE) {
            if (CACHE.get(api.getClientKey()) == this) {
                CACHE.remove(api.getClientKey());
            }
        }
    }

    /** The client cached under an API's key, or null. */
    public static OplusApi<?, ?> cached(Api<?> api) {
        synchronized (CACHE) {
            return CACHE.get(api.getClientKey());
        }
    }
}
