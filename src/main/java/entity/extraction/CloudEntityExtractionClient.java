/*
 * Sends image-based entity extraction, text-only voice extraction, stop and plugin-version
 * requests to an AI unit service, and reports the outcomes to one registered
 * EntityExtractionCallback. The constructor starts a thread that connects to the service with
 * connectionCallback, and a disconnect reaches the callback as an error. Each request builds an
 * EntityExtractionInputSlot, attaches the shared lazily created MessengerCallback, runs process
 * inside execute and then releases the slot. A result code other than kErrorNone goes to onError.
 * Frames the service sends back through the messenger reach handleFrame, which forwards either the
 * JSON result or the frame's error.
 */
package entity.extraction;

import quatebex.DetectLifecycle;
import quatebex.IAIMessenger;

import android.content.Context;
import android.graphics.Bitmap;

import client.BaseAiClient;

import com.oplus.aiunit.core.FramePackage;

import connection.AiServiceConnector;

import error.AiErrorCode;

import extractionslot.EntityExtractionInputSlot;
import extractionslot.EntityExtractionOutputSlot;

import ai.frame.FrameOutputSlot;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import log.AiLog;

import org.json.JSONException;

public final class CloudEntityExtractionClient extends BaseAiClient {
    public static final Companion companion = new Companion();
    /**
     * The single receiver for every result and error. It stays null until setCallback runs, and
     * every delivery path checks for null, so events that arrive before registration are only
     * logged or skipped.
     */
    public EntityExtractionCallback callback;

    /**
     * Creates one MessengerCallback on first access through access$getMessenger and returns that
     * same instance afterwards. Every request slot therefore hands the service the same messenger,
     * which routes frames to handleFrame.
     */
    public final Lazy messengerLazy;

    /**
     * Passed to AiServiceConnector.connect. A successful connection and a failed one are only
     * logged; only a disconnect reaches the client's callback.
     */
    public final DetectLifecycle connectionCallback = new DetectLifecycle() {
        @Override
        public void onConnected() {
            AiLog.info("CloudEntityExtractionClient", "ConnectionCallback: onServiceConnect");
        }

        @Override
        public void onConnectFailed(int errorCode) {
            AiLog.error("CloudEntityExtractionClient", "ConnectionCallback: onServiceConnectFailed");
        }

        @Override
        public void onDisconnected() {
            AiLog.error("CloudEntityExtractionClient", "ConnectionCallback: onServiceDisconnect");
            EntityExtractionCallback callback = CloudEntityExtractionClient.access$getCallback$p(CloudEntityExtractionClient.this);
            if (callback != null) {
                // A lost service is reported through the same onError path as request failures,
                // with a fixed code and message, so the callback's user needs no separate handling
                // for it.
                callback.onError(100100, "Aiunit service disconnect");
            }
        }
    };

    /**
     * Registers under the name passed to the base class, then connects on a new thread, so the
     * constructor returns without waiting for the connection to finish.
     */
    public CloudEntityExtractionClient(final Context context) {
        super(context, "cloud_entity_extraction");
        Intrinsics.checkNotNullParameter(context, "context");
        this.messengerLazy = LazyKt.lazy(new Function0<MessengerCallback>() {
            @Override
            public MessengerCallback invoke() {
                return new MessengerCallback(CloudEntityExtractionClient.this);
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                connectService(context, CloudEntityExtractionClient.this);
            }
        }).start();

    }

    /**
     * Static accessor that lets the anonymous connectionCallback read the current callback field.
     */
    public static final EntityExtractionCallback access$getCallback$p(CloudEntityExtractionClient entityExtractionClient) {
        return entityExtractionClient.callback;
    }

    /**
     * Static accessor that forces the lazy messenger. The cast holds because MessengerCallback
     * extends IAIMessenger.Stub.
     */
    public static final IAIMessenger access$getMessenger(CloudEntityExtractionClient entityExtractionClient) {
        return (IAIMessenger) entityExtractionClient.messengerLazy.getValue();
    }

    /**
     * Runs a PluginVersionCallback through execute and returns its Integer.
     * PluginVersionCallback.onFailure supplies 0.
     */
    public static final Integer access$getPluginVersion(CloudEntityExtractionClient entityExtractionClient) {
        return entityExtractionClient.execute(new PluginVersionCallback(entityExtractionClient));
    }

    /**
     * The bridge MessengerCallback.send uses to pass each non-null frame to handleFrame. A
     * JSONException thrown by the callback's onSuccess propagates back to send.
     */
    public static final void access$dispatchFrame(CloudEntityExtractionClient entityExtractionClient, FramePackage framePackage) throws JSONException {
        entityExtractionClient.handleFrame(framePackage);
    }

    /**
     * A frame whose result code is anything other than kErrorNone goes to onError with the frame's
     * own message. Otherwise the string stored under package::json_result goes to onSuccess. With
     * no callback set, an error frame is only logged and a success frame is ignored.
     */
    public final void handleFrame(FramePackage framePackage) throws JSONException {
        int errCode = framePackage.resultCode();
        if (errCode != AiErrorCode.kErrorNone.getValue()) {
            String errMsg = framePackage.resultMessage();
            AiLog.error("CloudEntityExtractionClient", "send: errCode = " + errCode + ", errMsg = " + errMsg);
            EntityExtractionCallback entityExtractionCallback = this.callback;
            if (entityExtractionCallback != null) {
                entityExtractionCallback.onError(errCode, errMsg);
                return;
            }
            return;
        }
        String json = framePackage.getString("package::json_result");
        EntityExtractionCallback entityExtractionCallback2 = this.callback;
        if (entityExtractionCallback2 != null) {
            // A success frame with no json_result string fails this check and throws
            // NullPointerException. MessengerCallback.send catches it and answers
            // kErrorProcessFail.
            Intrinsics.checkNotNull(json);
            entityExtractionCallback2.onSuccess(json);
        }
    }

    /**
     * Static so that the constructor's thread can call it. connectionCallback is already set here
     * because field initializers run before the constructor body starts the thread.
     */
    public static final void connectService(Context context, CloudEntityExtractionClient thisRef) {
        Intrinsics.checkNotNullParameter(context, "$context");
        Intrinsics.checkNotNullParameter(thisRef, "this$0");
        AiServiceConnector.connect(context, thisRef.connectionCallback);
    }

    /**
     * Replaces any earlier callback. Null is rejected, so this method cannot unregister a
     * callback.
     */
    public final void setCallback(final EntityExtractionCallback entityExtractionCallback) {
        Intrinsics.checkNotNullParameter(entityExtractionCallback, "entityExtractionCallback");
        this.callback = entityExtractionCallback;
    }

    /**
     * The start and stop methods are synchronized on the client, so only one of them builds and
     * sends a slot at a time. The method returns true only when process returns kErrorNone. The
     * failure paths in onFailure and run both report to the callback and return false.
     */
    public final synchronized Boolean startEntityExtract(final Bitmap bitmap, final String text, final String extra) {
        // Only bitmap and text are checked, so extra may be null.
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        Intrinsics.checkNotNullParameter(text, "text");
        Boolean bool;
        bool = execute(new BaseAiClient.Task<Boolean>() {

            @Override
            public Boolean onFailure(AiErrorCode code, String msg) {
                Intrinsics.checkNotNullParameter(code, "code");
                Intrinsics.checkNotNullParameter(msg, "msg");
                AiLog.error("CloudEntityExtractionClient", "startEntityExtract failure: errCode = " + code + ", errMsg = " + msg);
                EntityExtractionCallback callback = CloudEntityExtractionClient.this.callback;
                if (callback != null) {
                    callback.onError(code.getValue(), msg);
                }
                return false;
            }

            @Override
            public Boolean run() {
                AiLog.info("CloudEntityExtractionClient", "startEntityExtract");
                EntityExtractionInputSlot request = new EntityExtractionInputSlot(CloudEntityExtractionClient.this);
                FrameOutputSlot frameOutputSlot = new EntityExtractionOutputSlot(CloudEntityExtractionClient.this);
                // The plugin version is fetched by a nested execute before the input is filled, so
                // each image request makes two process calls. If PluginVersionCallback.onFailure
                // is used, 0 is passed in and the extraction still goes ahead.
                Integer valueOf = access$getPluginVersion(CloudEntityExtractionClient.this);
                AiLog.info("CloudEntityExtractionClient", "startEntityExtract： pluginVersion = " + valueOf);
                request.setEntityExtractInput(bitmap, text, extra, valueOf);
                // The shared messenger gives the service its route back to handleFrame for result
                // frames.
                request.setMessenger(CloudEntityExtractionClient.access$getMessenger(CloudEntityExtractionClient.this));
                int resultCode = process(request, frameOutputSlot);
                AiLog.info("CloudEntityExtractionClient", "startEntityExtract: resultCode = " + resultCode);
                // Only the input slot is released. The output slot is read afterwards for the
                // error message.
                request.release();
                boolean result = false;
                if (resultCode != AiErrorCode.kErrorNone.getValue()) {
                    FramePackage framePackage = frameOutputSlot.getFramePackage();
                    // The output slot may hold no frame package, and then onError receives a null
                    // message.
                    String errMsg = framePackage != null ? framePackage.resultMessage() : null;
                    AiLog.error("CloudEntityExtractionClient", "startEntityExtract: errCode = " + resultCode + ", errMsg = " + errMsg);
                    EntityExtractionCallback callback = CloudEntityExtractionClient.this.callback;
                    if (callback != null) {
                        callback.onError(resultCode, errMsg);
                    }
                } else {
                    result = true;
                }
                return result;
            }
        });
        return bool;
    }

    /**
     * Follows the same flow as startEntityExtract but takes no bitmap and fetches no plugin
     * version, so it makes a single process call. extra is not checked and may be null.
     */
    public final synchronized Boolean startVoiceExtract(final String text, final String extra) {
        Intrinsics.checkNotNullParameter(text, "text");
        Boolean bool;
        bool = execute(new BaseAiClient.Task<Boolean>() {

            @Override
            public Boolean onFailure(AiErrorCode code, String msg) {
                Intrinsics.checkNotNullParameter(code, "code");
                Intrinsics.checkNotNullParameter(msg, "msg");
                AiLog.error("CloudEntityExtractionClient", "startVoiceExtract failure: errCode = " + code + ", errMsg = " + msg);
                EntityExtractionCallback callback = CloudEntityExtractionClient.this.callback;
                if (callback != null) {
                    callback.onError(code.getValue(), msg);
                }
                return false;
            }

            @Override
            public Boolean run() {
                AiLog.info("CloudEntityExtractionClient", "startVoiceExtract");
                EntityExtractionInputSlot request = new EntityExtractionInputSlot(CloudEntityExtractionClient.this);
                FrameOutputSlot frameOutputSlot = new EntityExtractionOutputSlot(CloudEntityExtractionClient.this);
                request.setVoiceExtractInput(text, extra);
                request.setMessenger(CloudEntityExtractionClient.access$getMessenger(CloudEntityExtractionClient.this));
                int resultCode = process(request, frameOutputSlot);
                AiLog.info("CloudEntityExtractionClient", "startVoiceExtract: resultCode = " + resultCode);
                request.release();
                boolean result = false;
                if (resultCode != AiErrorCode.kErrorNone.getValue()) {
                    FramePackage framePackage = frameOutputSlot.getFramePackage();
                    String errMsg = framePackage != null ? framePackage.resultMessage() : null;
                    AiLog.error("CloudEntityExtractionClient", "startVoiceExtract: errCode = " + resultCode + ", errMsg = " + errMsg);
                    EntityExtractionCallback callback = CloudEntityExtractionClient.this.callback;
                    if (callback != null) {
                        callback.onError(resultCode, errMsg);
                    }
                } else {
                    result = true;
                }
                return result;
            }
        });
        return bool;
    }

    /**
     * Sends a request marked by setStopExtraction through the same slot and messenger path. A true
     * result means only that process returned kErrorNone. Failures reach the callback in the same
     * way as for the start methods.
     */
    public final synchronized Boolean stopEntityExtraction() {
        Boolean bool;
        bool = execute(new BaseAiClient.Task<Boolean>() {

            @Override
            public Boolean onFailure(AiErrorCode code, String msg) {
                Intrinsics.checkNotNullParameter(code, "code");
                Intrinsics.checkNotNullParameter(msg, "msg");
                AiLog.error("CloudEntityExtractionClient", "stopEntityExtraction failure: errCode = " + code + ", errMsg = " + msg);
                EntityExtractionCallback callback = CloudEntityExtractionClient.this.callback;
                if (callback != null) {
                    callback.onError(code.getValue(), msg);
                }
                return false;
            }

            @Override
            public Boolean run() {
                AiLog.info("CloudEntityExtractionClient", "stopEntityExtract");
                EntityExtractionInputSlot request = new EntityExtractionInputSlot(CloudEntityExtractionClient.this);
                FrameOutputSlot frameOutputSlot = new EntityExtractionOutputSlot(CloudEntityExtractionClient.this);
                request.setStopExtraction();
                request.setMessenger(CloudEntityExtractionClient.access$getMessenger(CloudEntityExtractionClient.this));
                int resultCode = process(request, frameOutputSlot);
                AiLog.info("CloudEntityExtractionClient", "stopEntityExtraction: resultCode = " + resultCode);
                request.release();
                boolean result = false;
                if (resultCode != AiErrorCode.kErrorNone.getValue()) {
                    FramePackage framePackage = frameOutputSlot.getFramePackage();
                    String errMsg = framePackage != null ? framePackage.resultMessage() : null;
                    AiLog.error("CloudEntityExtractionClient", "stopEntityExtraction: errCode = " + resultCode + ", errMsg = " + errMsg);
                    EntityExtractionCallback callback = CloudEntityExtractionClient.this.callback;
                    if (callback != null) {
                        callback.onError(resultCode, errMsg);
                    }
                } else {
                    result = true;
                }
                return result;
            }
        });
        return bool;
    }

    @Override
    public int[] getBufferSizes() {
        return new int[]{1024, 1024, 3072, 3072, 8192, 8192};
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
