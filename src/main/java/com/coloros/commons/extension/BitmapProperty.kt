package com.coloros.commons.extension

/** A bitmap's size, for logs. */
data class BitmapProperty(val width: Int, val height: Int)
