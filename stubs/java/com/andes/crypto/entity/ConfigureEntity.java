// Stand-in for the vendor key-management SDK's configuration (com.andes.crypto): the environment
// and the service's public key, built as net.selvarel.KmsCrypto builds it.
package com.andes.crypto.entity;

import com.andes.crypto.enums.EnvironmentType;

public final class ConfigureEntity {
    private final EnvironmentType environment;
    private final String publicKey;

    private ConfigureEntity(Builder builder) {
        environment = builder.environment;
        publicKey = builder.publicKey;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public EnvironmentType getEnvironment() {
        return environment;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public static final class Builder {
        private EnvironmentType environment;
        private String publicKey;

        public Builder setEnvironment(EnvironmentType environment) {
            this.environment = environment;
            return this;
        }

        public Builder setPublicKey(String publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        public ConfigureEntity build() {
            return new ConfigureEntity(this);
        }
    }
}
