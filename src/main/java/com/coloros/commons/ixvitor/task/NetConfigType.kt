package com.coloros.commons.ixvitor.task

import q7.a_2

class NetConfigType : a_2<BaseConfig<AppletConfig>>()
