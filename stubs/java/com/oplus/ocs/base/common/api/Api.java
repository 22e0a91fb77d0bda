/* Stand-in for the capability-service SDK's API descriptor (com.oplus.ocs.base): an API's name, the
 * builder of its clients and the key its clients are cached under. */
package com.oplus.ocs.base.common.api;

public final class Api<O extends Api.ApiOptions> {
    private final String name;
    private final AbstractClientBuilder<?, O> builder;
    private final ClientKey clientKey;

    public interface ApiOptions {
        final class NoOptions implements ApiOptions {
        }
    }

    public interface Client {
    }

    public abstract static class AbstractClientBuilder<C extends Client, O extends ApiOptions> {
    }

    public static final class ClientKey {
    }

    public Api(String name, AbstractClientBuilder<?, O> builder, ClientKey clientKey) {
        this.name = name;
        this.builder = builder;
        this.clientKey = clientKey;
    }

    public String getName() {
        return name;
    }

    public AbstractClientBuilder<?, O> getBuilder() {
        return builder;
    }

    public ClientKey getClientKey() {
        return clientKey;
    }
}
