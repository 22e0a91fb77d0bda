/*
 * Wraps an OplusApi client registered under a shared Api descriptor, passing the app package name
 * and versionCode in ClientSettings and authSwitchOn to the base constructor. addToCache and
 * releaseKey only forward to the base-class methods.
 */
package ocs.client

import android.content.Context
import com.oplus.ocs.base.common.api.Api
import com.oplus.ocs.base.common.api.OplusApi
import com.oplus.ocs.base.internal.ClientSettings

class OcsClient(context: Context, authSwitchOn: Boolean, private val versionCode: Int) :
    OplusApi<Api.ApiOptions.NoOptions, OcsClient>(
        context,
        API,
        null,
        ClientSettings(context.packageName, versionCode, arrayListOf()),
        authSwitchOn
    ) {


    fun addToCache(){
        addThis2Cache()
    }

    fun releaseKey(){
        releaseClientKey()
    }

    companion object {
        /**
         * Every OcsClient shares this one Api, built with OcsClientBuilder and a new ClientKey.
         */
        private val API: Api<Api.ApiOptions.NoOptions> = Api("OcsClient.API", OcsClientBuilder(), Api.ClientKey())
    }


}
