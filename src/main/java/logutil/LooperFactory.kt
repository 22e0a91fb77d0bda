/*
 * Supplies the common looper, which TraceUtils creates once on first use.
 */
package logutil

internal val COMMON_LOOPER = { SdkUtils.createLooper("UTrace.Sdk.CommonLooper") }
