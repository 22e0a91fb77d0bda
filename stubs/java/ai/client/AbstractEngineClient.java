/* Stand-in for the AI unit SDK's engine client (the same role as SdkConfigHolder, under the names
 * its Kotlin callers use): the client's first type argument is the input slot its engine makes. */
package ai.client;

import android.content.Context;

import ai.frame.FrameDetector;
import ai.frame.FrameInputSlot;
import ai.frame.FrameOutputSlot;
import sdk.SdkConfigHolder;

public abstract class AbstractEngineClient<I extends FrameInputSlot, O extends FrameOutputSlot>
        extends SdkConfigHolder<I, O> {
    protected final String TAG;

    public interface Callback<T> {
        T run();
    }

    public AbstractEngineClient(Context context, FrameDetector<I, O> engine, String tag) {
        super(context, engine, tag);
        TAG = tag;
        engine.setInputSlotClass(FrameDetector.typeArgument(getClass(), AbstractEngineClient.class));
    }

    public FrameDetector<I, O> engine() {
        return getEngine();
    }

    public O runTask(Callback<O> callback) {
        return execute(callback::run);
    }
}
