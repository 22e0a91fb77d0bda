/*
 * Runs text recognition on a bitmap by one of two routes and wraps the outcome in OcrCompatResult.
 * recognizeInternal first asks UnitQuery whether the engine named by getEngine is available; if
 * so, it runs that engine synchronously through execute, with an optional language and a region
 * mask built from the given rectangles. Otherwise, when the caller asks for compat and the
 * constructor's support check passed, it falls back to the lazily created OcrClient and blocks up
 * to ten seconds for a ResultListener callback, converting its OcrResult with toOCRResult. The
 * result is null when neither route applies, the bitmap is rejected, or the fallback times out or
 * reports an error.
 */
package ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.oplus.aiunit.core.data.QueryData;
import com.oplus.aiunit.ocr.result.OCRItem;
import com.oplus.aiunit.ocr.result.OCRResult;
import com.oplus.aiunit.ocr.result.OcrCompatResult;
import com.oplus.ocrservice.OcrResult;

import ai.frame.FrameInputSlot;
import ai.frame.FrameOutputSlot;

import app.ocr.OcrDetector;
import app.ocr2.OcrClient;

import compat.CompatChecker;
import compat.CompatHook;

import error.AiErrorCode;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import log.AiLog;

import mask.RectMaskEncoder;

import org.json.JSONException;

import pipeline.OcrPipeline;

import query.UnitQuery;

import sdk.SdkConfigHolder;

public final class OcrCompatClient extends SdkConfigHolder<FrameInputSlot, OcrPipeline> {
    public static final Companion companion = new Companion();
    /**
     * Built by DetectorFactory on the first getDetector call, so the OcrClient singleton is not
     * initialised until then.
     */
    public final Lazy detector;
    /**
     * True only when CompatChecker reports support and hook installation did not throw; it gates
     * the fallback route.
     */
    public boolean initialized;

    public OcrCompatClient(Context context, OcrDetector detector) {
        super(context, detector, "OcrCompatClient");
        this.detector = LazyKt.lazy(new DetectorFactory(context));
        // Any throwable from the support check or hook install is caught, so construction does not
        // fail here; it only disables the fallback.
        try {
            this.initialized = CompatChecker.isSupported(context);
            if (CompatHook.enabled) {
                CompatHook.install();
            }
        } catch (Throwable th) {
            this.initialized = false;
            AiLog.error(getTag(), "init failure. " + th.getMessage());
        }
    }

    public static final class Companion {
        public Companion() {
        }
    }

    /**
     * Because compat is false, this never takes the fallback route and returns null whenever the
     * engine is unavailable.
     */
    public final OcrCompatResult recognize(Bitmap bitmap, List<? extends RectF> list) {
        // Compat mode, OCR flag and language stay at their defaults.
        return recognizeInternal(bitmap, list, false, true, null);
    }

    /**
     * Mask bits choose defaults: 4 forces compat to false, 8 forces ocrFlag to true, 16 forces
     * language to null; mask 28 therefore behaves like recognize.
     */
    public static OcrCompatResult recognizeDefaults$default(OcrCompatClient ocrCompatClient, Bitmap bitmap, List list, boolean compat, boolean ocrFlag, String language, int mask, Object marker) {
        if ((mask & 4) != 0) {
            compat = false;
        }

        return ocrCompatClient.recognizeInternal(bitmap, list, compat, (mask & 8) != 0 ? true : ocrFlag, (mask & 16) != 0 ? null : language);
    }

    public final OcrCompatResult recognizeInternal(final Bitmap bitmap, final List<? extends RectF> list, final boolean compat, final boolean ocrFlag, final String language) {
        try {
            AiLog.debug(getTag(), "SRW detector.name: " + getEngine().getName());
            // Availability is queried on every call, so successive calls can take different
            // routes.
            QueryData queryData = UnitQuery.query(getContext(), getEngine().getName(), getConfig());
            AiLog.debug(getTag(), "SRW queryData.isAvailable: " + queryData.isAvailable() + ", isCompat: " + compat);
            OcrCompatResult ocrCompatResult = null;
            if (queryData.isAvailable()) {
                ocrCompatResult = execute(new Action<OcrCompatResult>() {
                    @Override
                    public OcrCompatResult onError(AiErrorCode error, String reason) {
                        // Defers to the default error handling declared on Action.
                        return Action.super.onError(error, reason);
                    }

                    @Override
                    public OcrCompatResult run() throws JSONException {
                        String maskJson;
                        FrameInputSlot inputSlot = OcrCompatClient.this.getEngine().createInputSlot();
                        String str2 = language;
                        // When language is null the parameter is left unset on the input slot.
                        if (str2 != null) {
                            inputSlot.setParam("language", str2);
                        }
                        FrameOutputSlot output = OcrCompatClient.this.getEngine().createOutputSlot();
                        OcrPipeline outputSlot = (OcrPipeline) output;
                        // A non-zero return is treated as failure and yields a null result before
                        // any processing.
                        if (inputSlot.setTargetBitmap(bitmap) != 0) {
                            AiLog.debug(OcrCompatClient.this.getTag(), "SRW OcrCompatClient process error");
                            return null;
                        }
                        AiLog.debug(OcrCompatClient.this.getTag(), "SRW setTargetBitmap 0");
                        List<? extends RectF> list2 = list;
                        // A null or empty list sets no roi_rect_mask parameter; the encoder's JSON
                        // is also skipped if it comes back null.
                        if (list2 != null && (!list2.isEmpty())) {
                            maskJson = new RectMaskEncoder(list).toJson();
                            if (maskJson != null) {
                                AiLog.debug(OcrCompatClient.this.getTag(), "maskRectJson = " + maskJson);
                                inputSlot.setParam("roi_rect_mask", maskJson);
                            }
                        }
                        AiLog.debug(OcrCompatClient.this.getTag(), "SRW OcrCompatClient process");
                        // Fills outputSlot in place; the OCR result is read from it afterwards.
                        OcrCompatClient.this.getEngine().process(inputSlot, outputSlot);
                        OCRResult resultData = outputSlot.getOcrResult();
                        return new OcrCompatResult(resultData);
                    }
                });
            } else if (compat && this.initialized) {
                // A count of one lets either listener callback release the wait.
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                final Ref.ObjectRef<OcrResult> valueHolder = new Ref.ObjectRef<>();
                // The listener is installed before ocr starts so that a callback arriving
                // immediately still reaches this latch and holder.
                getDetector().setListener(new ResultListener(countDownLatch, valueHolder));
                getDetector().ocr(bitmap, 0, ocrFlag);
                // The await's boolean is ignored: after a timeout or onError the holder stays null
                // and null is returned.
                countDownLatch.await(10L, TimeUnit.SECONDS);
                OcrResult ocrResult = valueHolder.element;
                if (ocrResult != null) {
                    OCRResult toOCRResult = toOCRResult(ocrResult);
                    // Keeps the full recognised text alongside the per-item results.
                    String mText = ocrResult.mText;
                    ocrCompatResult = new OcrCompatResult(toOCRResult, mText);
                }
            }
            return ocrCompatResult;
        } catch (Throwable th) {
            // Rethrows any throwable, checked ones included, without wrapping it.
            throw sneakyThrow(th);
        }
    }

    public final OcrClient getDetector() {
        Object value = this.detector.getValue();
        return (OcrClient) value;
    }

    /**
     * Copies the angle and, for each item, its text and parsed box; an empty item list yields
     * items set to null rather than an empty array.
     */
    public final OCRResult toOCRResult(OcrResult ocrResult) {
        OCRResult oCRResult = new OCRResult();
        oCRResult.angle = ocrResult.mAngle;
        int size = ocrResult.mItems.size();
        OCRItem[] oCRItemArr = new OCRItem[size];
        for (int i = 0; i < size; i++) {
            oCRItemArr[i] = new OCRItem();
            OCRItem oCRItem = oCRItemArr[i];
            if (oCRItem != null) {
                oCRItem.text = ocrResult.mItems.get(i).mText;
            }
            OCRItem oCRItem2 = oCRItemArr[i];
            if (oCRItem2 != null) {
                String mBoundingBox = ocrResult.mItems.get(i).mBoundingBox;
                oCRItem2.rect = parseBoundingBox(mBoundingBox);
            }
        }
        if (size == 0) {
            oCRResult.items = null;
        } else {
            oCRResult.items = oCRItemArr;
        }
        return oCRResult;
    }

    /**
     * Splits on commas and parses each piece, so "1.5,2,30,40" gives {1.5, 2.0, 30.0, 40.0}; the
     * array length equals the piece count, and a non-numeric piece throws NumberFormatException.
     */
    public final double[] parseBoundingBox(String str) {
        List parts = StringsKt.split(str, new String[]{","}, false, 0);
        double[] values = new double[parts.size()];
        int length = values.length;
        for (int i = 0; i < length; i++) {
            values[i] = Double.parseDouble((String) parts.get(i));
        }
        return values;
    }

    // Rethrows checked exceptions unchanged without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Lazy initialiser for the detector field: takes the OcrClient singleton, initialises it with
     * the stored context and adds bit 1 to its allowed engine types.
     */
    public static final class DetectorFactory extends Lambda<OcrClient> implements Function0<OcrClient> {
        public final Context context;

        public DetectorFactory(Context context) {
            super(0);
            this.context = context;
        }

        @Override
        public final OcrClient invoke() {
            OcrClient ocrClient = OcrClient.getInstance();
            ocrClient.init(this.context);
            // An allowed value of -1 is replaced by 1 rather than OR-ed; for example 2 becomes 3
            // while -1 becomes 1.
            ocrClient.setAllowedEngineTypes(ocrClient.getAllowedEngineTypes() != -1 ? 1 | ocrClient.getAllowedEngineTypes() : 1);
            return ocrClient;
        }
    }

    /**
     * Bridges the detector's asynchronous callbacks to the blocking wait in recognizeInternal
     * through the shared latch and holder.
     */
    public static final class ResultListener implements OcrClient.OcrListener {
        public final CountDownLatch latch;
        public final Ref.ObjectRef<OcrResult> holder;

        public ResultListener(CountDownLatch latch, Ref.ObjectRef<OcrResult> holder) {
            this.latch = latch;
            this.holder = holder;
        }

        @Override
        public void onError(int errorCode, String message) {
            // Releases the waiting thread without storing a result, so the caller sees null.
            this.latch.countDown();
        }

        @Override
        public void onResult(OcrResult result) {
            // Stored before countDown, so the thread released by the latch reads this result.
            this.holder.element = result;
            this.latch.countDown();
        }
    }
}
