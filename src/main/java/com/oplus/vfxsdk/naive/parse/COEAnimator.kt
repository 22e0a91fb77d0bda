/*
 * Splits an indexed path such as "a.b.[2].c" into "a.b", "2" and "c".
 */
package com.oplus.vfxsdk.naive.parse

val INDEX_REGEX = Regex("^(.+)\\.\\[(\\d+)\\]\\.([^.]*)$")
