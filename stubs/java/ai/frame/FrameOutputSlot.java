/* Stand-in for the AI unit SDK's output slot: the FramePackage a unit answered with; getResult() is
 * the unit's JSON answer. */
package ai.frame;

import com.oplus.aiunit.core.FramePackage;

public class FrameOutputSlot {
    protected final AiContext aiContext;
    private FramePackage framePackage;

    public FrameOutputSlot(AiContext aiContext) {
        this.aiContext = aiContext;
    }

    public FramePackage getFramePackage() {
        return framePackage;
    }

    public void setFramePackage(FramePackage framePackage) {
        this.framePackage = framePackage;
    }

    public String getResult() {
        return framePackage == null ? null : framePackage.getString(FramePackage.KEY_JSON_RESULT);
    }
}
