/* Stand-in for the key-management SDK's configuration: the environment and the service's public key. */
package com.andes.crypto.entity;

import com.andes.crypto.enums.EnvironmentType;

public final class ConfigureEntity {
    private final EnvironmentType environment;
    private final String publicKey;

    private ConfigureEntity(Builder builder) {
        this.environment = builder.environment;
        this.publicKey = builder.publicKey;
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
        private EnvironmentType environment = EnvironmentType.PRODUCT;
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
            if (publicKey == null || publicKey.isEmpty()) {
                throw new IllegalArgumentException("publicKey is required");
            }
            return new ConfigureEntity(this);
        }
    }
}
