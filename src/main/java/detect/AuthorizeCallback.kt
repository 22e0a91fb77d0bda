/*
 * Forwards authorization success to the manager; any failure code reports an authorize-fail error,
 * then releases the manager.
 */
package detect

import ocs.client.ResultCallback
import error.AiErrorCode

class AuthorizeCallback(private val manager: DetectManagerImpl) : ResultCallback {
    override fun onSuccess() {
        DetectManagerImpl.notifyAuthorizeSuccess(manager);
    }

    override fun onFailure(code: Int) {
        DetectManagerImpl.notifyError(manager, AiErrorCode.kErrorAuthorizeFail.value);
        manager.release();
    }
}
