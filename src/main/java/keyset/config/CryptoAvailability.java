package keyset.config;

/**
 * Stateless; the check runs again on every call and nothing is cached here.
 */
public final class CryptoAvailability {
    // Delegates to the underlying crypto library's check.
    public static boolean isAvailable() {
        return s6.b_2.c();
    }
}
