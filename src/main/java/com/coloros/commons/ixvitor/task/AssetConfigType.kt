package com.coloros.commons.ixvitor.task

import q7.a_2

class AssetConfigType : a_2<BaseConfig<AppletConfig>>()
