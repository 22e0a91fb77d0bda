/*
 * Base for personal-info entities: write() logs, then converts the subclass through
 * toPersonalInfo() and returns the write() result of that PersonalInfo, so subclasses supply only
 * the conversion.
 */
package com.oplus.gleanerservice.prisavan.framework.entity.personal

import androidx.annotation.Keep

import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.framework.entity.IEntity
import com.oplus.gleanerservice.prisavan.framework.entity.PersonalInfo

@Keep
abstract class BasePersonalInfo : IEntity {
    companion object {
        private const val TAG = "BasePersonalInfo"
    }

    abstract fun toPersonalInfo(): PersonalInfo
    override fun write(): Int {
        LogUtil.logDebug(TAG, "write personal info")
        return toPersonalInfo().write()
    }
}
