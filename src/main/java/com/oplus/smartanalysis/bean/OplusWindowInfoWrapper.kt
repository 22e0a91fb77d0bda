/*
 * Wraps an OplusWindowInfo so that equality and hashing depend only on the package name.
 */
package com.oplus.smartanalysis.bean

import com.oplus.app.OplusWindowInfo

class OplusWindowInfoWrapper(info: OplusWindowInfo) : OplusWindowInfo(info) {
    override fun equals(other: Any?): Boolean {
        // 抽取包名比较
        return if (other is OplusWindowInfo) {
            other.packageName == packageName
        } else {
            false
        }
    }

    /**
     * Hashes the package name alone, in line with equals.
     */
    override fun hashCode(): Int {
        return packageName.hashCode()
    }
}
