/*
 * Receives frames that the service pushes back through the IAIMessenger stub and passes each
 * non-null frame to the owning client's handleFrame. It answers kErrorNone when dispatch
 * completes, including for a null frame, and answers kErrorProcessFail, logging the cause, when
 * dispatch throws.
 */
package entity.extraction;

import quatebex.IAIMessenger;

import com.oplus.aiunit.core.FramePackage;

import error.AiErrorCode;

import log.AiLog;

public final class MessengerCallback extends IAIMessenger.Stub {
    public final CloudEntityExtractionClient client;

    public MessengerCallback(CloudEntityExtractionClient client) {
        super();
        this.client = client;
    }

    @Override
    public int send(FramePackage framePackage) {
        CloudEntityExtractionClient client = this.client;
        Integer result = null;
        Throwable th = null;
        try {
            if (framePackage != null) {
                CloudEntityExtractionClient.access$dispatchFrame(client, framePackage);
            }
            result = AiErrorCode.kErrorNone.getValue();
        } catch (Throwable z) {
            th = z;
        }
        if (th != null) {
            AiLog.errorWithCause("CloudEntityExtractionClient", "IAIMessenger send exception", th);
        }
        Integer processFail = AiErrorCode.kErrorProcessFail.getValue();
        return ((Number) (th != null ? processFail : result)).intValue();
    }
}
