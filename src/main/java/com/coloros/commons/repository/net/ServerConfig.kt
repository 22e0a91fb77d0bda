package com.coloros.commons.repository.net

import android.content.pm.PackageManager
import com.coloros.commons.BaseApplication

/**
 * The servers' base URL is the app's meta-data DEFAULT_OVERSEAS_PORTAL (in runs and tests a
 * stand-in server on this machine); without it, the placeholder. RetrofitUtil reads it once, when
 * it first builds its clients.
 *
 * The key is split into string pieces only to keep lines short. The pieces are joined in order, so
 * editing any piece changes the key.
 */
class ServerConfig {

    companion object {
        val baseUrl: String
            get() = BaseApplication.contextOrNull?.let {
                it.packageManager.getApplicationInfo(it.packageName, PackageManager.GET_META_DATA)
                    .metaData?.getString("DEFAULT_OVERSEAS_PORTAL")
            }?.takeIf { it.isNotEmpty() } ?: "https://api.example"
        val publicKey: String = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5OWAJLmpn0UkwxopYWwG" +
                "AeVT2PwMls6cIS5u3TV2r82hSgwQZ1igUNHAAHy0iSA/K/XMj0YikgsahQGXsSdj" +
                "41x8PJfGVpDP3c3y3nyhE7Z/w0OOfxe1KglacNklFHuBQ+nE62beaW3ybcUD8+Jy" +
                "GOR9wnflxQ9o70hPTrp4H/hFWI3nWksmlUbPDkImFNSOBmTLlOhzQEO1oRQbYjtN" +
                "lbo/vrMoH5cywevPucT0VWr3nGoKvbTRaTK6dndOlsldbBYwV9pnrndjecsDRujR" +
                "SzTeG+RoviWapVoFS+NZo4hyXe83pTxS5aztqcKQX+Ko2VdCL2ZbqCuBlvLioVPa" +
                "2wIDAQAB"
    }
}
