/*
 * Stand-in for the AI unit SDK's input slot: the frame a client hands to a unit, its units (bitmaps)
 * and string parameters. process() packs them into the FramePackage that goes to the unit; a frame
 * without a unit is refused (kErrorInvalidParam).
 */
package ai.frame;

import android.graphics.Bitmap;

import com.oplus.aiunit.core.FramePackage;
import com.oplus.aiunit.core.FrameUnit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import error.AiErrorCode;

public class FrameInputSlot {
    protected final AiContext aiContext;
    private final List<FrameUnit> units = new ArrayList<>();
    private final Map<String, String> params = new LinkedHashMap<>();

    public FrameInputSlot(AiContext aiContext) {
        this.aiContext = aiContext;
    }

    public AiContext getAiContext() {
        return aiContext;
    }

    /** Clears the units of the last frame; parameters stay. */
    public void prepare() {
        units.clear();
    }

    public void setParam(String key, String value) {
        params.put(key, value);
    }

    public void addFrameUnit(FrameUnit unit) {
        units.add(unit);
    }

    public FrameUnit getUnit(int index) {
        return index < units.size() ? units.get(index) : null;
    }

    /** The bitmap as the frame's only unit "input_0"; non-zero when there is no usable bitmap. */
    public int setTargetBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return AiErrorCode.kErrorInvalidParam.getValue();
        }
        prepare();
        addFrameUnit(new FrameUnit(bitmap, "input_0"));
        return AiErrorCode.kErrorNone.getValue();
    }

    /** The bitmap through shared memory: shared as it is, or a copy of its pixels. */
    public void setSharedMemoryInput(Bitmap bitmap, boolean shareBitmap) {
        addFrameUnit(new FrameUnit(shareBitmap ? bitmap : bitmap.copy(bitmap.getConfig(), false), "input_0"));
    }

    public FramePackage process() {
        FramePackage framePackage = new FramePackage();
        framePackage.getUnits().addAll(units);
        for (Map.Entry<String, String> param : params.entrySet()) {
            framePackage.putString(param.getKey(), param.getValue());
        }
        if (units.isEmpty() && requiresFrame()) {
            framePackage.setResultCode(AiErrorCode.kErrorInvalidParam);
        }
        return framePackage;
    }

    protected boolean requiresFrame() {
        return true;
    }

    public void release() {
        units.clear();
    }
}
