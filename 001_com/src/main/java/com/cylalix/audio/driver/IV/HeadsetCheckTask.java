/*
 * Callable that DovilaSDKInterface's executor runs for handleHeadSet. After a 1.5 s wait it
 * restarts audio, turns the command prefix off and runs runAutoCheck. It then restores a 3000 ms
 * timeout and the prefix, and maps the result code to true only for RESULT_SUCCESS.
 */
package com.cylalix.audio.driver.IV;

import android.app.Activity;
import android.content.Context;

import com.cylalix.audio.driver.core.IV.DovilaApi;

import java.util.concurrent.Callable;

public class HeadsetCheckTask extends Activity implements Callable<Boolean>
{
    public Context context;

    public HeadsetCheckTask(Context context)
    {
        this.context = context;
    }

    public Boolean checkHeadset() throws InterruptedException
    {
        // The sleep can be interrupted, so shutdownNow from a disconnect can end the task here
        // with InterruptedException before audio is touched.
        Thread.sleep(1500L);
        DovilaSDKInterface.uninitAudio();
        DovilaSDKInterface.initAudio();
        DovilaApi.setCmdPrefix(false);
        DovilaApi.setTimeOut(1000);
        int result;
        try
        {
            result = DovilaSDKInterface.runAutoCheck(this.context);
        }
        finally
        {
            // The 3000 ms timeout and the command prefix are restored after the check, however it
            // ends.
            DovilaApi.setTimeOut(3000);
            DovilaApi.setCmdPrefix(true);
        }
        switch (result)
        {
        case DovilaSDKInterface.RESULT_SUCCESS:
            return true;
        case DovilaSDKInterface.RESULT_FAILED:
            return false;
        case DovilaSDKInterface.RESULT_DISABLED:
        default:
            return false;
        }
    }

    @Override
    public Boolean call() throws Exception
    {
        return checkHeadset();
    }
}
