/*
 * A Callable that DovilaSDKInterface.handleHeadSet submits after a plug-in: it waits, restarts
 * audio, and runs autoCheck3 with the command prefix off, returning true only for RESULT_SUCCESS.
 */
package com.cylalix.audio.driver.V;

import android.app.Activity;
import android.content.Context;

import com.cylalix.audio.driver.core.V.DovilaApi;

import java.util.concurrent.Callable;

/**
 * 耳机插入后检测硬件接入状态
 */
public class HeadSetCheckTask extends Activity implements Callable<Boolean> {
    public Context context;

    public HeadSetCheckTask(Context c) {
        this.context = c;
    }

    @Override
    public Boolean call() throws InterruptedException {
        // 检测前阻塞等待
        Thread.sleep(1500);
        // 重新初始化音频
        DovilaSDKInterface.uninitAudio();
        DovilaSDKInterface.initAudio();
        DovilaApi.setCmdPrefix(false);
        // 检测时通讯超时设为1000, 检测后恢复为3000
        DovilaApi.setTimeOut(1000);
        int errorCode;
        try {
            // The finally block sets the timeout to 3000 and turns the prefix back on even if
            // autoCheck3 throws.
            errorCode = DovilaSDKInterface.autoCheck3(this.context);
        } finally {
            DovilaApi.setTimeOut(3000);
            DovilaApi.setCmdPrefix(true);
        }
        switch (errorCode) {
            case DovilaSDKInterface.RESULT_TIMEOUT:
            case DovilaSDKInterface.RESULT_FAILED:
                return false;
            case DovilaSDKInterface.RESULT_SUCCESS:
                return true;
            default:
                return false;
        }
    }
}
