package keyset.config;

import com.google.crypto.tink.daead.DeterministicAeadConfig;
import com.google.crypto.tink.hybrid.HybridConfig;
import com.google.crypto.tink.prf.PrfConfig;
import com.google.crypto.tink.proto.RegistryConfig;
import com.google.crypto.tink.signature.SignatureConfig;
import com.google.crypto.tink.streamingaead.StreamingAeadConfig;

import java.security.GeneralSecurityException;

/**
 * 注册加解密相关的一系列所需方案 （V1.0.0版本、V1.1.0版本、最新版本）的类
 */
//加解密相关方案版本 ( v1_0_0 v1_1_0 default）
@Deprecated
public final class CryptoConfig {
    /**
     * Each config chains its entries with mergeFrom and is tagged by setConfigName with its name; the three differ
     * only in which entries and which name they use.
     */
    @Deprecated
    public static final RegistryConfig v1_0_0Config = RegistryConfig.newBuilder().mergeFrom(HybridConfig.TINK_1_0_0).mergeFrom(SignatureConfig.TINK_1_0_0).setConfigName("TINK_1_0_0").build();
    @Deprecated
    public static final RegistryConfig v1_1_0Config = RegistryConfig.newBuilder().mergeFrom(HybridConfig.TINK_1_1_0).mergeFrom(SignatureConfig.TINK_1_1_0).mergeFrom(DeterministicAeadConfig.TINK_1_1_0).mergeFrom(StreamingAeadConfig.TINK_1_1_0).setConfigName("TINK_1_1_0").build();
    @Deprecated
    public static final RegistryConfig defaultConfig = RegistryConfig.newBuilder().mergeFrom(HybridConfig.LATEST).mergeFrom(SignatureConfig.LATEST).mergeFrom(DeterministicAeadConfig.LATEST).mergeFrom(StreamingAeadConfig.LATEST).setConfigName("TINK").build();

    //注册加解密相关的一系列所需方案的方法
    public static void registerConfigs() throws GeneralSecurityException {
        DeterministicAeadConfig.register();
        HybridConfig.register();
        PrfConfig.register();
        SignatureConfig.register();
        StreamingAeadConfig.register();
    }
}
