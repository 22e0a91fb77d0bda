package com.coloros.commons.ixvitor.task

import k7.c_2

data class BaseConfig<T>(@c_2("version") val version: Int,
        @c_2("type") val type: Int,
        @c_2("config") val config: List<T>)
