package keyset.config;

import com.google.crypto.tink.config.internal.TinkFipsUtil;

/**
 * Stateless; the check runs again on every call and nothing is cached here.
 */
public final class CryptoAvailability {
    // Delegates to the underlying crypto library's check.
    public static boolean isAvailable() {
        return TinkFipsUtil.fipsModuleAvailable();
    }
}
