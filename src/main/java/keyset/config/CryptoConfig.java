package keyset.config;

import b7.e_2;

import c7.t1_2;

import d7.k_2;

import java.security.GeneralSecurityException;

import u6.c_2;

/**
 * 注册加解密相关的一系列所需方案 （V1.0.0版本、V1.1.0版本、最新版本）的类
 */
//加解密相关方案版本 ( v1_0_0 v1_1_0 default）
@Deprecated
public final class CryptoConfig {
    /**
     * Each config chains its entries with p and is tagged by r with its name; the three differ
     * only in which entries and which name they use.
     */
    @Deprecated
    public static final t1_2 v1_0_0Config = t1_2.F().p(c_2.c).p(k_2.i).r("TINK_1_0_0").build();
    @Deprecated
    public static final t1_2 v1_1_0Config = t1_2.F().p(c_2.d).p(k_2.j).p(t6.b_2.b).p(f7.c_2.c).r("TINK_1_1_0").build();
    @Deprecated
    public static final t1_2 defaultConfig = t1_2.F().p(c_2.e).p(k_2.k).p(t6.b_2.c).p(f7.c_2.d).r("TINK").build();

    //注册加解密相关的一系列所需方案的方法
    public static void registerConfigs() throws GeneralSecurityException {
        t6.b_2.a();
        c_2.b();
        e_2.a();
        k_2.b();
        f7.c_2.b();
    }
}
