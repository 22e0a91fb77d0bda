/*
 * Contract for entities that validate and write themselves, returning an Int status.
 */
package com.oplus.gleanerservice.prisavan.framework.entity

import androidx.annotation.Keep

@Keep
interface IEntity {
    fun write(): Int

    fun isValid(): Boolean
}
