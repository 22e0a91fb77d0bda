package entity.extraction;

import quatebex.IAIMessenger;

import com.oplus.aiunit.core.FramePackage;

import error.AiErrorCode;

import log.AiLog;

import vf.n_2;
import vf.o_2;

/**
 * Receives frames pushed back for requests that carry this messenger, and hands them to the
 * client's handleFrame.
 */
public final class MessengerCallback extends IAIMessenger.Stub {
    public final CloudEntityExtractionClient client;

    public MessengerCallback(CloudEntityExtractionClient client) {
        super();
        this.client = client;
    }

    @Override
    public int send(FramePackage framePackage) {
        CloudEntityExtractionClient client = this.client;
        Object result;
        try {
            n_2.a_2 companion = n_2.b;
            // A null frame is skipped and still answered with kErrorNone.
            if (framePackage != null) {
                CloudEntityExtractionClient.access$dispatchFrame(client, framePackage);
            }
            result = n_2.b(AiErrorCode.kErrorNone.getValue());
        } catch (Throwable z) {
            n_2.a_2 companion2 = n_2.b;
            result = n_2.b(o_2.a(z));
        }
        Throwable th = n_2.d(result);
        if (th != null) {
            AiLog.errorWithCause("CloudEntityExtractionClient", "IAIMessenger send exception", th);
        }
        Integer processFail = AiErrorCode.kErrorProcessFail.getValue();
        return ((Number) (n_2.f(result) ? processFail : result)).intValue();
    }
}
