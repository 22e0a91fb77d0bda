package com.coloros.commons.ixvitor.task

import k7.c_2

data class AppletConfig(@c_2("name") val name: String,
        @c_2("originId") val originId: String,
        @c_2("id") val id: String)
