/*
 * Keeps one process-wide binding to a remote OCR service and runs engine calls over it. init saves
 * the application context and calls bindEngine. onServiceConnected publishes the EngineConnection
 * and hands back the single semaphore permit that runAction waits on. runAction lazily creates
 * each engine whose bit is set in allowedEngineTypes, caches it on the connection and passes the
 * engines to an EngineAction lambda, such as the one in ocrWithConfig. Remote callbacks are posted
 * through UiDispatcher as dispatcher Runnables. binderDied and onServiceDisconnected clear the
 * connection, so the next runAction binds again.
 */
package app.ocr2;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import aidl.ClassifyEngine;
import aidl.ClassifyStubAdapter;
import aidl.DetEngine;
import aidl.DetStubAdapter;
import aidl.OcrEngine;
import aidl.OcrService;
import aidl.OcrStubAdapter;
import aidl.PaddleEngine;
import aidl.PaddleStubAdapter;

import com.oplus.ocrservice.ClassifyLabel;
import com.oplus.ocrservice.DetResult;
import com.oplus.ocrservice.OcrResult;
import com.oplus.ocrservice.PaddleResult;

import util.OcrLog;
import util.ServiceIntents;
import util.UiDispatcher;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 封装桥接类
 */
public class OcrClient {
    /**
     * Monitor held for every write to connection, boundConnection and the cached engine fields,
     * and around each releaseSemaphore call.
     */
    public final Object lock = new Object();

    /**
     * 结果回调，通过 setListener 设置
     */
    public OcrListener listener;

    /**
     * 提供给调用方的回调函数
     */
    public interface OcrListener {
        /**
         * Called from OcrResultDispatcher.run, which reads the listener when it runs, not when the
         * result was posted.
         */
        void onResult(OcrResult result);
        void onError(int errorCode, String msg);
    }

    /**
     * 当前使用引擎的名称
     */
    public String youtuEngineName = "youtu";
    /**
     * Each name is passed to its create*Engine call only while that engine is not cached, so a
     * change applies only to engines created afterwards.
     */
    public String shangtangEngineName = "shangtang";
    public String baiduEngineName = "baidu";
    public final String detEngineName = "self-dependent";

    /**
     * 允许使用的引擎，用 按位与 的方式
     */
    public int allowedEngineTypes = -1;

    /**
     * Bits tested against allowedEngineTypes in runAction, in this order. The default -1 has every
     * bit set, so all four engines are created. Flags 5 (1 | 4) create only ocrEngine and
     * paddleEngine, and flags 0 create none.
     */
    public static final byte TEXT_RECOGNITION_YOUTU_ENGINE = 1;
    public static final byte CLASSIFY_SHANGTANG_ENGINE = 1 << 1;
    public static final byte TEXT_RECOGNITION_BAIDU_ENGINE = 1 << 2;
    public static final byte SELF_DETERMINED = 1 << 3;

    /**
     * instance is built when the JVM first initializes this holder, such as on the first
     * getInstance call.
     */
    public static class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        public static final OcrClient instance = new OcrClient();
    }

    /**
     * 定义了引擎中的相关的函数需要实现的接口，生成lambda
     */
    public interface EngineAction<R> {
        /**
         * Gets the engines cached on the current connection. One whose bit was never set is null,
         * while one created under earlier flags stays non-null. A RemoteException thrown here
         * becomes errorRet in runAction.
         */
        R invoke(OcrEngine OcrEngine, ClassifyEngine ClassifyEngine, PaddleEngine paddleEngine, DetEngine detEngine)
        throws RemoteException;
    }

    public static OcrClient getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 核心的逻辑实现
     */
    public final class EngineConnection implements ServiceConnection {
        /**
         * Volatile because runAction reads it without holding lock.
         */
        public volatile OcrService service;

        /**
         * Created lazily by runAction under lock and reused on this connection until
         * clearConnection nulls them.
         */
        public OcrEngine ocrEngine;
        public ClassifyEngine classifyEngine;
        public PaddleEngine paddleEngine;
        public DetEngine detEngine;

        /**
         * Drops the binder and all cached engines so the next runAction binds and creates them
         * again. The shared connection is cleared only if it is still this one, so a stale
         * callback cannot wipe a newer connection.
         */
        public final void clearConnection() {
            synchronized (lock) {
                service = null;
                ocrEngine = null;
                classifyEngine = null;
                paddleEngine = null;
                detEngine = null;
                if (connection == this) {
                    connection = null;
                }
                // Clearing boundConnection lets the next bindEngine issue a new bindService
                // instead of returning 0. A connection reaches unbindService here only while it is
                // the bound one, so at most once.
                if (boundConnection == this) {
                    boundConnection = null;
                    appContext.unbindService(this);
                }
            }
        }

        /**
         * 回调函数，将结果分发到 UiDispatcher
         */
        public final OcrStubAdapter.OcrListenerStub ocrListenerAdapter =
            new OcrStubAdapter.OcrListenerStub() {
                @Override
                public void onResult(final OcrResult ocrResult) {
                    // Each callback is wrapped in a Runnable and handed to UiDispatcher.post
                    // rather than run in place.
                    UiDispatcher.post(new OcrResultDispatcher(OcrClient.this, ocrResult));
                }

                @Override
                public void onError(final int errorCode, final String errorMsg) {
                    UiDispatcher.post(new OcrErrorDispatcher(OcrClient.this, errorCode, errorMsg));
                }
            };

        public final ClassifyStubAdapter.ClassifyListenerStub classifyListenerAdapter =
                new ClassifyStubAdapter.ClassifyListenerStub() {
                    @Override
                    public void onClassifyResult(final ClassifyLabel[] labelResult) {
                        // ClassifyResultDispatcher.run does nothing, so these labels reach no
                        // listener.
                        UiDispatcher.post(new ClassifyResultDispatcher(OcrClient.this, labelResult));
                    }

                    @Override
                    public void onError(final int errorCode, final String errorMsg) {
                        UiDispatcher.post(new ClassifyErrorDispatcher(OcrClient.this, errorCode, errorMsg));
                    }
                };

        public final PaddleStubAdapter.PaddleListenerStub paddleListenerAdapter =
            new PaddleStubAdapter.PaddleListenerStub() {
                @Override
                public void onPaddleResult(final PaddleResult paddleResult) {
                    // PaddleResultDispatcher.run only logs, so the result is not delivered.
                    UiDispatcher.post(new PaddleResultDispatcher(OcrClient.this, paddleResult));
                }
            };

        public final DetStubAdapter.DetListenerStub detListenerAdapter =
            new DetStubAdapter.DetListenerStub() {
                @Override
                public void onDetResult(final DetResult result) {
                    // DetResultDispatcher.run likewise only logs.
                    UiDispatcher.post(new DetResultDispatcher(OcrClient.this, result));
                }
            };

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            OcrLog.info("OcrClient", "Connect Service Successful! Connected to " + name);
            // Publishing connection and releasing the permit under lock wakes a runAction waiting
            // in its second tryAcquire. If linkToDeath fails, the connection stays usable but gets
            // no death notice.
            synchronized (lock) {
                service = OcrService.OcrServiceStub.asInterface(serviceBinder);
                connection = this; // 连接成功后赋值
                releaseSemaphore();// 连接完成后直接释放信号量
                try {
                    // Every connection links the same outer deathRecipient, and binderDied acts on
                    // whatever connection the field holds when it fires.
                    service.asBinder().linkToDeath(deathRecipient, /* flags */ 0);
                } catch (RemoteException e) {
                    OcrLog.warn("OcrClient", "linkToDeath exception: " + e.getMessage());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            OcrLog.debug("OcrClient", "Asked to disconnect from " + name);
            // clearConnection also unbinds, so service returns only when a later runAction or init
            // calls bindEngine.
            clearConnection();
        }
    }

    /**
     * Volatile; runAction reads it once into a local and uses that snapshot.
     */
    public volatile EngineConnection connection;
    /**
     * Connection whose bindService returned true, set before onServiceConnected runs. Non-null
     * while connection is null means a bind is pending. Used only under lock.
     */
    private EngineConnection boundConnection;
    /**
     * Set by init. bindEngine returns -1 while it is null.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    public void setListener(OcrListener listener) {
        // Not synchronized. Dispatchers read this field when they run, and a null listener drops
        // the callback.
        this.listener = listener;
    }

    public final IBinder.DeathRecipient deathRecipient =
        new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                try {
                    OcrLog.warn( "OcrClient", "before availablePermits: " +  semaphore.availablePermits());

                    synchronized (lock) {
                        // Releasing before clearConnection wakes a runAction in its second
                        // tryAcquire, which may still read the old connection.
                        releaseSemaphore();
                    }

                    OcrLog.warn( "OcrClient", "after availablePermits: " +  semaphore.availablePermits());
                    // Snapshot, so the checks and calls below use one connection even if another
                    // thread replaces the field.
                    EngineConnection c = connection;
                    if (c != null) {
                        OcrService service = c.service;
                        if (service != null) {
                            // 移除死亡通知监听
                            OcrLog.warn( "OcrClient", "unlinkToDeath");
                            service.asBinder().unlinkToDeath(deathRecipient, 0);
                        }
                        c.clearConnection();
                    }
                } catch (Exception e){
                    // Any Exception here, from unlinkToDeath, clearConnection or the logging, is
                    // only logged.
                    OcrLog.error( "OcrClient", e.getMessage());
                }
            }
        };

    /**
     * Holds a single permit that runAction takes and onServiceConnected or binderDied hands back.
     */
    public final Semaphore semaphore = new Semaphore(1);

    /**
     * Releases only when no permit is free, so the count never exceeds 1: 0 becomes 1, and a
     * second call at 1 does nothing. Every caller holds lock, so two releasers cannot both see 0.
     */
    public final void releaseSemaphore() {
        if (semaphore.availablePermits() <= 0) {
            semaphore.release();
            OcrLog.warn("OcrClient","releaseSemaphore, current thread: " + Thread.currentThread().getId());
        }
    }

    /**
     * Returns 1 if already connected, -1 without a context or intent, and 0 once bindService is
     * issued. connection is set only in onServiceConnected; calls made before then wait on the
     * bind already issued.
     */
    public final int bindEngine() {
        synchronized (lock) {
            if (connection != null) {
                OcrLog.debug( "OcrClient", "connectToEngine has connected, return");
                return 1;
            }

            // A bind was issued and onServiceConnected has not run yet. Returning 0 avoids a
            // second bindService and makes runAction wait.
            if (boundConnection != null) {
                return 0;
            }

            if (appContext == null) {
                OcrLog.error( "OcrClient", "mContext is null, return");
                return -1;
            }

            Intent explicitIntent = ServiceIntents.createExplicitIntent(appContext);
            if (explicitIntent == null) {
                OcrLog.debug( "OcrClient", "explicitIntent is null");
                return -1;
            }

            final EngineConnection baseConnection = new EngineConnection();
            // 异步回调
            if (appContext.bindService(explicitIntent, baseConnection, Context.BIND_AUTO_CREATE | 0x200)) {
                // If bindService returns false, boundConnection stays null but 0 is still
                // returned. runAction then waits up to 3 s, and a later call tries to bind again.
                boundConnection = baseConnection;
            }
            return 0;
        }
    }

    public void init(Context context) {
        // The application context, not the caller's, goes into the static field. bindEngine's
        // result is ignored, since runAction calls it again.
        appContext = context.getApplicationContext();
        OcrLog.debug("OcrClient", "init(), exe connectToEngine()");

        // 绑定服务
        bindEngine();
    }

    /**
     * Trace of a first call: the permit is taken (1 to 0). bindEngine issues bindService and
     * returns 0. The second tryAcquire waits until onServiceConnected releases (0 to 1) and takes
     * the permit again, and the release below restores 1. When already connected, bindEngine
     * returns 1 and the wait is skipped. The worst case waits about 6 s. logCommand must be
     * non-null, since concat is called on it.
     */
    public final Object runAction(EngineAction action, Boolean errorRet, String logCommand) {
        OcrLog.debug("OcrClient", "runAction()");

        OcrLog.debug("OcrClient", "connectToEngineSync connecting...");
        try  {
            // The result is ignored: after 3 s without the permit, or on interrupt, execution
            // continues anyway.
            final boolean start = semaphore.tryAcquire(3L, TimeUnit.SECONDS);
            OcrLog.debug("OcrClient", "connectToEngineSync start acquire " + start);
        } catch (InterruptedException e) {
            OcrLog.exception("OcrClient", "connectToEngineSync mSemaphore.tryAcquire() exception: ", e);
        }

        // Only 0 (a bind pending or just issued) waits. A -1 means no connection existed, so the
        // null check below fails.
        if (bindEngine() == 0) {
            try  {
                // Waits for onServiceConnected or binderDied to release. A timeout falls through
                // to the connection check.
                final boolean end = semaphore.tryAcquire(3L, TimeUnit.SECONDS);
                OcrLog.debug("OcrClient", "connectToEngineSync end acquire " + end);
            } catch (InterruptedException e) {
                OcrLog.exception("OcrClient", "runAction(), mSemaphore.tryAcquire() exception: ", e);
            }
        }

        synchronized (lock) {
            releaseSemaphore();
        }
        EngineConnection connectionRef = connection;
        if (connectionRef == null) {
            OcrLog.warn("OcrClient", logCommand.concat(" failed: not bind to OCR engine"));
            return errorRet;
        }
        OcrLog.debug( "OcrClient", "exe mServiceConnection.runAction()");
        try {
            OcrService ocrService = connectionRef.service;
            // clearConnection nulls service on the same object, so a snapshot taken before a
            // disconnect can have no service.
            if (ocrService == null) {
                OcrLog.warn("OcrClient", logCommand.concat(" failed: not connected to OCR service"));
                return errorRet;
            }

            boolean failed;
            // Blocks run in this order. The first engine that cannot be created returns errorRet,
            // and later engines are not created on that call.
            if ((allowedEngineTypes & TEXT_RECOGNITION_YOUTU_ENGINE) != 0) {
                // 如果允许使用TEXT_RECOGNITION_YOUTU_ENGINE，去生成
                synchronized (lock) {
                    // Created under lock so concurrent actions create each engine once per
                    // connection. The check below reads the field without lock.
                    if (connectionRef.ocrEngine == null) {
                        connectionRef.ocrEngine = ocrService.createOcrEngine(youtuEngineName);
                    }
                }
                // 生成失败返回失败。
                failed = connectionRef.ocrEngine == null;
                if (failed) {
                    OcrLog.warn("OcrClient", logCommand + " failed: not generate to OCR engine:" + youtuEngineName);
                    return errorRet;
                }
            }

            if ((allowedEngineTypes & CLASSIFY_SHANGTANG_ENGINE) != 0) {
                // 如果允许使用CLASSIFY_SHANGTANG_ENGINE，去生成
                synchronized (lock) {
                    if (connectionRef.classifyEngine == null) {
                        connectionRef.classifyEngine = ocrService.createClassifyEngine(shangtangEngineName);
                    }
                }
                // 生成失败返回失败。
                failed = connectionRef.classifyEngine == null;
                if (failed) {
                    OcrLog.warn("OcrClient", logCommand + " failed: not generate to Classify engine:" + shangtangEngineName);
                    return errorRet;
                }
            }

            if ((allowedEngineTypes & TEXT_RECOGNITION_BAIDU_ENGINE) != 0) {
                // 如果允许使用TEXT_RECOGNITION_BAIDU_ENGINE，去生成
                synchronized (lock) {
                    if (connectionRef.paddleEngine == null) {
                        connectionRef.paddleEngine = ocrService.createPaddleEngine(baiduEngineName);
                    }
                }
                // 生成失败返回失败。
                failed = connectionRef.paddleEngine == null;
                if (failed) {
                    OcrLog.warn("OcrClient", logCommand + " failed: not generate to Paddle engine:" + baiduEngineName);
                    return errorRet;
                }
            }

            if ((allowedEngineTypes & SELF_DETERMINED) != 0) {
                // 如果允许使用自定义引擎，去生成
                synchronized (lock) {
                    if (connectionRef.detEngine == null) {
                        connectionRef.detEngine = ocrService.createDetEngine(detEngineName);
                    }
                }
                // 生成失败返回失败。
                failed = connectionRef.detEngine == null;
                if (failed) {
                    OcrLog.warn("OcrClient", logCommand + " failed: not generate to det engine:" + detEngineName);
                    return errorRet;
                }
            }

            // All four fields are passed, including engines created earlier whose bit is now
            // clear.
            return action.invoke(connectionRef.ocrEngine, connectionRef.classifyEngine, connectionRef.paddleEngine, connectionRef.detEngine);
        } catch (RemoteException e) {
            OcrLog.exception("OcrClient", logCommand.concat(" failed"), e);
            return errorRet;
        }
    }

    public boolean ocr(final Bitmap ocrBitmap, int ocrType, boolean ioUseHighQuality) {
        return ocrWithConfig(ocrBitmap, ocrType, ioUseHighQuality, ioUseHighQuality);
    }

    public boolean ocrWithConfig(
        final Bitmap ocrBitmap,
        final int ocrType,
        final boolean ioUseHighQuality,
        final boolean qualityDetection) {
        return (boolean) runAction((OcrEngine, ClassifyEngine, paddleEngine, DetEngine) -> {
            // This check runs inside the action, so a null or recycled bitmap still goes through
            // binding and engine creation first.
            if (ocrBitmap == null || ocrBitmap.isRecycled()) {
                OcrLog.warn("OcrClient", "ocrBitmap is null or recycle!");
                return false;
            }

            // Re-read only for ocrListenerAdapter. After a reconnect it can differ from the
            // connection whose engine was passed in.
            EngineConnection c = connection;
            if (c == null) {
                OcrLog.warn("OcrClient", "ocr connection is null!");
                return false;
            }
            if (OcrEngine == null) {
                OcrLog.warn("OcrClient", "ocr ocrEngine is null!");
                return false;
            }

            // (true, any) calls recognizeWithQuality with true. (false, true) calls it with false.
            // (false, false) calls recognize.
            if (ioUseHighQuality || qualityDetection) {
                OcrEngine.recognizeWithQuality(ocrBitmap, ocrType, ioUseHighQuality, c.ocrListenerAdapter);
            } else {
                OcrEngine.recognize(ocrBitmap, ocrType, false, c.ocrListenerAdapter);
            }
            // true means the request was sent. The result arrives later through
            // ocrListenerAdapter, OcrResultDispatcher and listener.onResult.
            return true;
        }, false, "ocr");
    }

    /**
     * Synchronized on this, not on lock; runAction reads the field under neither.
     */
    public synchronized int getAllowedEngineTypes() {
        return allowedEngineTypes;
    }

    /**
     * Applies from the next runAction. Cached engines stay cached after their bit is cleared.
     */
    public synchronized void setAllowedEngineTypes(int flags) {
        OcrLog.debug("OcrClient", "setAllowedEngineTypes flags:" + flags);
        allowedEngineTypes = flags;
    }

}
