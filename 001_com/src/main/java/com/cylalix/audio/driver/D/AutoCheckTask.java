/*
 * Runs reader detection as a Callable that can be submitted to an executor. After a 1.5 s pause it
 * restarts audio and runs runAutoCheck with the command prefix off. It then reduces the integer
 * result to a Boolean. A finally block sets the SDK timeout back to 3000 ms and the prefix back
 * on, whether the check returns or throws.
 */
package com.cylalix.audio.driver.D;

import android.app.Activity;
import android.content.Context;

import com.cylalix.audio.driver.core.D.DovilaApi;

import java.util.concurrent.Callable;

public class AutoCheckTask extends Activity implements Callable {

    public Context context;

    public AutoCheckTask(Context context) {
        this.context = context;
    }

    public Boolean runCheck() {
        try {
            // An interrupt during this pause or later in the try is rethrown unwrapped below, so
            // the caller's future sees the InterruptedException itself.
            Thread.sleep(1500);

            DovilaSDKInterface.uninitAudio();
            DovilaSDKInterface.initAudio();

            // Prefix off and 300 ms apply only until runAutoCheck sets its own timeout. The values
            // below are restored however runAutoCheck ends.
            DovilaApi.setCmdPrefix(false);
            DovilaApi.setTimeOut(300);

            int res;
            try {
                res = DovilaSDKInterface.runAutoCheck(context);
            } finally {
                DovilaApi.setTimeOut(3000);
                DovilaApi.setCmdPrefix(true);
            }


            // Only RESULT_SUCCESS maps to true; RESULT_DISABLED, RESULT_FAILED and any other code
            // give false.
            switch (res) {
                case DovilaSDKInterface.RESULT_DISABLED:
                    return false;
                case DovilaSDKInterface.RESULT_FAILED:
                    return false;
                case DovilaSDKInterface.RESULT_SUCCESS:
                    return true;
                default:
                    return false;
            }
        } catch (InterruptedException e1) {
            // 中断异常不做处理，原样抛给调用者
            throw AutoCheckTask.<RuntimeException>sneakyThrow(e1);
        }

    }

    @Override
    public Object call() {
        return runCheck();
    }

    /**
     * 不经包装地抛出任意异常（包括检查型异常）。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
