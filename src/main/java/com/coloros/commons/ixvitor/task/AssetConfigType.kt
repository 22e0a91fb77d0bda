/*
 * Carries the generic type BaseConfig<AppletConfig> so Gson can parse the asset JSON into it.
 */
package com.coloros.commons.ixvitor.task

import com.google.gson.reflect.TypeToken

class AssetConfigType : TypeToken<BaseConfig<AppletConfig>>()
