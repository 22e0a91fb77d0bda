/*
 * Stand-in for the older OCR service (another app on the device), as a service of this app that
 * answers ACTION. Its text engine finds the text lines of the bitmap (the AI unit stand-in's
 * TextRegions) and answers each as a box; the lines are found, not read, so their text is empty.
 * With quality check, a bitmap too small to hold text is refused. Under Robolectric a bound
 * service is not created by bindService: a run or test hands this service's binder to Robolectric
 * for ACTION.
 */
package com.oplus.ocrservice;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.IBinder;

import com.oplus.aiunit.core.TextRegions;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import aidl.ClassifyEngine;
import aidl.DetEngine;
import aidl.OcrEngine;
import aidl.OcrService;
import aidl.OcrStubAdapter;
import aidl.PaddleEngine;

public class OcrServiceHost extends Service {
    public static final String ACTION = "com.oplus.ocrservice.action.OCR_SERVICE";
    public static final int ERROR_LOW_QUALITY = 1;
    private static final int MIN_SIDE = 16;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private final OcrEngine textEngine = new OcrEngine() {
        @Override
        public void recognize(Bitmap bitmap, int ocrType, boolean highQuality, OcrStubAdapter.OcrListenerStub listener) {
            worker.execute(() -> listener.onResult(read(bitmap)));
        }

        @Override
        public void recognizeWithQuality(Bitmap bitmap, int ocrType, boolean highQuality, OcrStubAdapter.OcrListenerStub listener) {
            worker.execute(() -> {
                if (bitmap.getWidth() < MIN_SIDE || bitmap.getHeight() < MIN_SIDE) {
                    listener.onError(ERROR_LOW_QUALITY, "image too small for text");
                } else {
                    listener.onResult(read(bitmap));
                }
            });
        }
    };

    private final OcrService.OcrServiceStub binder = new OcrService.OcrServiceStub() {
        @Override
        public OcrEngine createOcrEngine(String name) {
            return textEngine;
        }

        @Override
        public ClassifyEngine createClassifyEngine(String name) {
            return new ClassifyEngine() {
            };
        }

        @Override
        public PaddleEngine createPaddleEngine(String name) {
            return new PaddleEngine() {
            };
        }

        @Override
        public DetEngine createDetEngine(String name) {
            return new DetEngine() {
            };
        }
    };

    static OcrResult read(Bitmap bitmap) {
        OcrResult result = new OcrResult();
        for (Rect r : TextRegions.lines(bitmap)) {
            OcrResult.Item item = new OcrResult.Item();
            item.mBoundingBox = String.format(Locale.ROOT, "%d,%d,%d,%d,%d,%d,%d,%d",
                    r.left, r.top, r.right, r.top, r.right, r.bottom, r.left, r.bottom);
            result.mItems.add(item);
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }
}
