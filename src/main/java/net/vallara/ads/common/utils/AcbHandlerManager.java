/*
 * Lazily builds one shared set of handlers: one on the main looper and two on background
 * HandlerThreads started in the constructor. getInstance() uses double-checked locking on the
 * volatile field, so the threads are created once, on first use. runOnMainThread and
 * checkMainThread compare the caller's looper with the main looper to choose between running
 * inline or posting, and between throwing or logging.
 */
package net.vallara.ads.common.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The SDK's handlers: the main handler, the controller handler (its own thread, see
 * ControllerThread) and the default work handler for background work such as config refresh.
 */
public class AcbHandlerManager {
    private static volatile AcbHandlerManager instance;

    private final Handler mainHandler;
    private final Handler controllerHandler;
    private final Handler defaultWorkHandler;

    public static AcbHandlerManager getInstance() {
        if (instance == null) {
            synchronized (AcbHandlerManager.class) {
                if (instance == null) {
                    instance = new AcbHandlerManager();
                }
            }
        }
        return instance;
    }

    private AcbHandlerManager() {
        mainHandler = new Handler(Looper.getMainLooper());
        // getLooper() blocks until the started thread has prepared its looper, so each handler is
        // usable when the constructor returns; nothing here ever quits these threads.
        HandlerThread controllerThread = new HandlerThread("AcbAds-Controller");
        controllerThread.start();
        controllerHandler = new Handler(controllerThread.getLooper());
        HandlerThread workThread = new HandlerThread("AcbAds-Work");
        workThread.start();
        defaultWorkHandler = new Handler(workThread.getLooper());
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public Handler getControllerHandler() {
        return controllerHandler;
    }

    public Handler getDefaultWorkHandler() {
        return defaultWorkHandler;
    }

    /**
     * Runs inline when called on the main thread, otherwise posts to the main handler.
     */
    public void runOnMainThread(Runnable runnable) {
        // On the main thread the work finishes before this method returns; from any other thread
        // it is only queued, and the call returns at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Off the main thread this throws in debug mode and logs the message otherwise.
     */
    public void checkMainThread(String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Debug mode fails fast with the message; otherwise the call only logs and continues.
            if (AcbLog.isDebugging()) {
                throw new IllegalStateException(message);
            }
            AcbLog.e(message);
        }
    }
}
