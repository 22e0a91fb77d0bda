/*
 * Predicate over weak listener references: true when the referent was collected or is the very
 * same instance as the given callback.
 */
package detect

import quatebex.QuateBexListener
import java.lang.ref.WeakReference

class CallbackRefFilter(private val callback: QuateBexListener) : Function1<WeakReference<QuateBexListener?>, Boolean> {

    override fun invoke(it: WeakReference<QuateBexListener?>): Boolean {
        val quateBexListener = it.get()

        if ( quateBexListener != null ){
            return quateBexListener === callback
        }else{
            return true
        }
    }

}
