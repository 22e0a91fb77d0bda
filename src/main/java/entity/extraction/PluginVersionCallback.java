/*
 * Asks the service for the plugin version that startEntityExtract attaches to each image request.
 * run marks an input slot as a version request, attaches the client's shared messenger, calls
 * process and reads the version from the output slot; onFailure logs and returns 0. The result
 * code from process is only logged, so run returns the output slot's version whether or not
 * process succeeded.
 */
package entity.extraction;

import client.BaseAiClient;

import error.AiErrorCode;

import extractionslot.EntityExtractionInputSlot;
import extractionslot.EntityExtractionOutputSlot;

import kotlin.jvm.internal.Intrinsics;

import log.AiLog;

public final class PluginVersionCallback implements BaseAiClient.Task<Integer> {
    public final CloudEntityExtractionClient client;

    public PluginVersionCallback(CloudEntityExtractionClient client) {
        super();
        this.client = client;
    }

    @Override
    public Integer onFailure(AiErrorCode code, String msg) {
        Intrinsics.checkNotNullParameter(code, "code");
        Intrinsics.checkNotNullParameter(msg, "msg");
        AiLog.error("CloudEntityExtractionClient", "getPluginVersion failure: errCode = " + code + ", errMsg = " + msg);
        return 0;
    }

    @Override
    public Integer run() {
        AiLog.info("CloudEntityExtractionClient", "getPluginVersion");
        EntityExtractionInputSlot request = new EntityExtractionInputSlot(client);
        EntityExtractionOutputSlot outputSlot = new EntityExtractionOutputSlot(client);
        request.setPluginVersionRequest();
        request.setMessenger(CloudEntityExtractionClient.access$getMessenger(client));
        int resultCode = client.process(request, outputSlot);
        AiLog.info("CloudEntityExtractionClient", "getPluginVersion: resultCode = " + resultCode);
        // The version is read before release, and only the input slot is released.
        int result = outputSlot.getPluginVersion();
        request.release();
        return result;
    }
}
