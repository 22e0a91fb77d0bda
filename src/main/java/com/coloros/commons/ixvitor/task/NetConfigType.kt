/*
 * Carries BaseConfig<AppletConfig> as a Gson type for parsing the network config string.
 */
package com.coloros.commons.ixvitor.task

import com.google.gson.reflect.TypeToken

class NetConfigType : TypeToken<BaseConfig<AppletConfig>>()
