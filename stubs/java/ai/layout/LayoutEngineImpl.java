/* Stand-in for the AI unit SDK's layout detector: the client side of the layout unit
 * ("layout_detection") of the AI unit service; its answer is {"result": [boxes]}. */
package ai.layout;

import android.content.Context;

import ai.frame.FrameDetector;
import ai.frame.FrameInputSlot;
import ai.frame.FrameOutputSlot;

public class LayoutEngineImpl<I extends FrameInputSlot> extends FrameDetector<I, FrameOutputSlot> {
    public static final String UNIT_NAME = "layout_detection";

    public LayoutEngineImpl(Context context) {
        super(context, UNIT_NAME);
    }

    @Override
    public FrameOutputSlot createPipeline() {
        return new FrameOutputSlot(this);
    }
}
