/*
 * Sets up a frame detector for OCR by supplying the unit id, the frame sizes, a pipeline and
 * extras that carry the chosen OCR type. process checks the first input frame: if it is RGB and
 * the AI unit lacks support for it, an error code is set on the package. The call then always goes
 * on to super.process.
 */
package app.ocr;

import android.content.Context;
import android.os.Bundle;

import com.oplus.aiunit.core.FramePackage;
import com.oplus.aiunit.core.FrameUnit;

import log.AiLog;

import ai.frame.FrameDetector;
import ai.frame.FrameInputSlot;
import ai.frame.FrameOutputSlot;

import pipeline.OcrPipeline;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import aiunit.AiUnitSupport;

import error.AiErrorCode;
import types.ImageFormat;

public final class OcrDetector extends FrameDetector<FrameInputSlot, OcrPipeline> {
    public static final OcrDetectorCompanion companion = new OcrDetectorCompanion();

    @Override
    public OcrPipeline createPipeline() {
        return new OcrPipeline(this);
    }

    public OcrDetector(Context context, String str) {
        super(context, str);
    }

    /**
     * Queries AiUnitSupport on every call rather than caching the answer. It needs the base
     * class's mContext to be non-null.
     */
    public final boolean isRgbSupported() {
        Context context = this.mContext;
        Intrinsics.checkNotNullExpressionValue(context, "mContext");
        return AiUnitSupport.isSupported(context, 400003);
    }


    /**
     * Stays 0 until setOcrType is called, and is read only when getExtras builds the bundle.
     */
    public int ocrType;

    public final void setOcrType(int i) {
        this.ocrType = i;
    }

    @Override
    public int[] getFrameSizes() {
        return new int[]{1024, 1024, 3072, 4096};
    }

    @Override
    public int getUnitId() {
        return 153;
    }

    @Override
    public Bundle getExtras() {
        // Starts from the base class's bundle, so its keys are kept, and adds ocrType as it is at
        // call time. setOcrType must therefore run before the extras are read.
        Bundle bundle = super.getExtras();
        Intrinsics.checkNotNullExpressionValue(bundle, "getExtras(...)");
        bundle.putInt("ai::key::ocr::ocr_type", this.ocrType);
        return bundle;
    }

    @Override
    public void process(FrameInputSlot iSlot, FrameOutputSlot oSlot, FramePackage framePackage) {
        Intrinsics.checkNotNullParameter(iSlot, "iSlot");
        Intrinsics.checkNotNullParameter(oSlot, "oSlot");
        Intrinsics.checkNotNullParameter(framePackage, "framePackage");
        // Only unit 0 is checked. A missing unit, or any format other than RGB, skips the check.
        FrameUnit unit = iSlot.getUnit(0);
        if (unit != null && unit.getFormat() == ImageFormat.RGB.getValue() && !isRgbSupported()) {
            AiLog.warn("OcrDetector", "ocr for format rgb not support on current AIUnit!");
            framePackage.setResultCode(AiErrorCode.kErrorAIUnitVersionNotSupported);
        }
        super.process(iSlot, oSlot, framePackage);
    }

    /**
     * Has no members of its own. The constructor that takes a DefaultConstructorMarker just calls
     * the no-argument one.
     */
    public static final class OcrDetectorCompanion {
        public OcrDetectorCompanion(DefaultConstructorMarker marker) {
            this();
        }

        public OcrDetectorCompanion() {}
    }
}
