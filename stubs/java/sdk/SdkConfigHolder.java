/*
 * Stand-in for the AI unit SDK's engine client base: a client that runs frames on one detector.
 * execute() runs an action and turns a missing unit or a thrown exception into the action's
 * onError (whose default answers null).
 */
package sdk;

import android.content.Context;

import com.oplus.aiunit.core.ConfigPackage;
import com.oplus.aiunit.core.UnitHost;

import ai.frame.FrameDetector;
import ai.frame.FrameInputSlot;
import ai.frame.FrameOutputSlot;
import error.AiErrorCode;
import log.AiLog;

public class SdkConfigHolder<I extends FrameInputSlot, O extends FrameOutputSlot> {
    private final Context context;
    private final FrameDetector<I, O> engine;
    private final String tag;
    private final ConfigPackage config = new ConfigPackage();

    public interface Action<T> {
        T run() throws Exception;

        default T onError(AiErrorCode error, String reason) {
            return null;
        }
    }

    public SdkConfigHolder(Context context, FrameDetector<I, O> engine, String tag) {
        this.context = context;
        this.engine = engine;
        this.tag = tag;
    }

    public Context getContext() {
        return context;
    }

    public FrameDetector<I, O> getEngine() {
        return engine;
    }

    public ConfigPackage getConfig() {
        return config;
    }

    public String getTag() {
        return tag;
    }

    public <T> T execute(Action<T> action) {
        if (!UnitHost.supports(engine.getName())) {
            return action.onError(AiErrorCode.kErrorUnitNotSupported, engine.getName() + " is not on this device");
        }
        try {
            return action.run();
        } catch (Exception e) {
            AiLog.error(tag, "execute failure: " + e.getMessage());
            return action.onError(AiErrorCode.kErrorProcessFail, String.valueOf(e.getMessage()));
        }
    }
}
