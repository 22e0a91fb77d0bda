/*
 * Resolves user ids and the owner user handle through the wrapper API above T and the legacy class
 * otherwise; isOwnerUser builds on the other three methods by comparing the calling process's user
 * id with the owner handle's id.
 */
package com.coloros.commons.compats

import android.os.UserHandle
import com.coloros.commons.LogUtil
import com.coloros.commons.VersionUtil
import legacy.LegacyUserHandle

object UserHandleCompat {
    @JvmStatic
    fun getUserId(userHandle: UserHandle): Int = if (VersionUtil.isAboveT()) {
        com.oplus.wrapper.os.UserHandle(userHandle).identifier
    } else {
        LegacyUserHandle.getIdentifier(userHandle)
    }

    @JvmStatic
    fun isOwnerUser(): Boolean {
        return try {
            val ownerHandler = getOwnerHandle()
            val id: Int = getUserId(ownerHandler)
            val isInnerUser = getCurrentUserId() == id
            LogUtil.logDebug("UserHandleCompat", "isOwnerUser ownerid, = $id, check current user res = $isInnerUser")
            isInnerUser
        } catch (e:Throwable) {
            LogUtil.logErrorDetail("UserHandleCompat", "check User Handler Error")
            false
        }
    }

    @JvmStatic
    fun getCurrentUserId(): Int {
        return if (VersionUtil.isAboveT()){
            com.oplus.wrapper.os.UserHandle.myUserId()
        }else{
            LegacyUserHandle.myUserId()
        }
    }

    //返回机主用户。
    @JvmStatic
    fun getOwnerHandle(): UserHandle {
        return if (VersionUtil.isAboveT()) {
            com.oplus.wrapper.os.UserHandle.OWNER
        }else{
            LegacyUserHandle.OWNER
        }
    }
}
