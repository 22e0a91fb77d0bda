package com.oplus.ixvitor.navi

import android.content.Context
import androidx.annotation.Keep

/**
 * 导航动作的统一抽象。
 *
 * 约定：
 * - navigate() 本身是挂起方法，结果通过 callBack 返回。
 */
@Keep
abstract class INavigator<I : INavigator.In, O : INavigator.Out> {

    /**
     * 导航输入。
     *
     * 输入里携带目标 package、对应的 context 以及 userId。
     */
    @Keep
    abstract class In {
        abstract val context: Context
        abstract val packageName: String
        abstract val userId: Int?
    }

    /**
     * 导航输出。
     *
     * [success] 表示导航是否成功。
     */
    @Keep
    abstract class Out {
        /**
         * Mutable so an implementation can set it after creating the output.
         */
        abstract var success: Boolean
    }

    /** 执行导航动作，并把结果交给 [callBack]。 */
    abstract suspend fun navigate(param: I, callBack: (O?) -> Unit)
}
