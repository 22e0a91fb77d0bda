/*
 * Keeps a reference-counted map from task key to an authority string, with every method
 * synchronized on the object. Each bind raises a key's count and records the newest authority,
 * while each unbind lowers the count. An entry is removed once its count drops to zero, so a key
 * stays mapped until it has been unbound as many times as it was bound.
 */
package app.task

import app.launch.ObserveLog

/**
 * 维护（taskKey -> 授权authority）的绑定关系
 */
object TaskAuthorityManager {

    /**
     * Both fields are mutable and both feed equals and hashCode, so an entry's hash changes on
     * every bind or unbind; here entries are kept only as map values.
     */
    class AuthorityEntry(var authority: String, var refCount: Int) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AuthorityEntry) return false
            return authority == other.authority && refCount == other.refCount
        }

        override fun hashCode(): Int {
            var result = authority.hashCode()
            result = 31 * result + refCount.hashCode()
            return result
        }

        override fun toString(): String {
            return "AuthorityEntry(authority=$authority, refCount=$refCount)"
        }
    }

    private const val TAG = "TaskAuthorityManager"

    //保存（taskKey -> 授权authority）的绑定关系
    private val authorities: HashMap<String, AuthorityEntry> = HashMap()

    /**
     * Rebinding a key with a different authority replaces it, logs a warning and still increments
     * the count. For example, bind(k, "a") followed by bind(k, "b") leaves "b" with refCount 2.
     */
    @Synchronized
    fun bind(taskKey: String, authority: String) {
        val entry = authorities[taskKey]
        if (entry == null) {
            authorities[taskKey] = AuthorityEntry(authority, 1)
            ObserveLog.d(TAG, "bind: taskKey=$taskKey authority=$authority refCount=1")
        } else {
            // 覆盖为最新 authority（一般不应变化）
            if (entry.authority != authority) {
                ObserveLog.w(
                    TAG,
                    "bind: authority changed for taskKey=$taskKey old=${entry.authority} new=$authority"
                )
                entry.authority = authority
            }
            entry.refCount += 1
            ObserveLog.d(TAG, "bind: taskKey=$taskKey authority=${entry.authority} refCount=${entry.refCount}")
        }
    }

    @Synchronized
    fun getAuthority(taskKey: String?): String? {
        if (taskKey.isNullOrEmpty()) return null
        return authorities[taskKey]?.authority
    }

    @Synchronized
    fun unbind(taskKey: String?) {
        if (taskKey.isNullOrEmpty()) return
        // Null, empty or unknown keys are ignored, so extra unbind calls after removal do nothing.
        val entry = authorities[taskKey] ?: return
        entry.refCount -= 1
        if (entry.refCount <= 0) {
            authorities.remove(taskKey)
            ObserveLog.d(TAG, "unbind: taskKey=$taskKey removed")
        } else {
            ObserveLog.d(TAG, "unbind: taskKey=$taskKey decremented refCount=${entry.refCount}")
        }
    }

}
