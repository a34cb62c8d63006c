/*
 * A Callable that handleHeadSet runs on the single-thread executor: it waits 1500 ms, restarts
 * audio, and runs autoCheck2 with the command prefix off. Its finally block restores a 3000 ms
 * timeout and turns the prefix back on even if autoCheck2 throws, and only RESULT_SUCCESS maps to
 * true.
 */
package com.cylalix.audio.driver.II;

import android.app.Activity;
import android.content.Context;

import com.cylalix.audio.driver.core.II.DovilaApi;

import java.util.concurrent.Callable;

public class HeadsetCheckTask extends Activity implements Callable {
    public Context context;

    public HeadsetCheckTask(Context context) {
        this.context = context;
    }


    public Boolean runCheck() {
        try {

            Thread.sleep(1500);
            // 重新开启解码操作
            DovilaSDKInterface.uninitAudio();
            DovilaSDKInterface.initAudio();

            DovilaApi.setCmdPrefix(false);
            DovilaApi.setTimeOut(1000);
            int result;
            try {
                result = DovilaSDKInterface.autoCheck2(context);
            } finally {
                DovilaApi.setTimeOut(3000);
                DovilaApi.setCmdPrefix(true);
            }
            switch (result) {
                case DovilaSDKInterface.RESULT_SUCCESS:
                    return true;
                case DovilaSDKInterface.RESULT_FAILED:
                    return false;
                case DovilaSDKInterface.RESULT_TIMEOUT:
                    return false;
                default:
                    return false;
            }
        } catch (InterruptedException e) {
            // An interrupt during the sleep, such as one from shutdownNow in handleHeadSet(false),
            // leaves here unchecked and reaches the waiting caller wrapped in an
            // ExecutionException.
            throw sneakyThrow(e);
        }
    }

    @Override
    public Object call() {
        return runCheck();
    }

    // 不声明地抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
