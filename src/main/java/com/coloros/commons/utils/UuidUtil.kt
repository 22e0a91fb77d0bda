/*
 * Each read of uuid returns a fresh random UUID with hyphens removed.
 */
package com.coloros.commons.utils

import java.util.UUID

internal object UuidUtil {

  val uuid: String
    get() = generateUuid()

  private fun generateUuid(): String {
    return UUID.randomUUID().toString().replace("-", "")
  }
}
