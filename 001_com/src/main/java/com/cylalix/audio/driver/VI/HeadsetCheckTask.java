/*
 * Runs the check that DovilaSDKInterface.handleHeadSet submits to its executor. After 1.5 s, audio
 * is restarted, the prefix is switched off, the timeout is shortened and performAutoCheck runs.
 * Prefix and a 3000 ms timeout are then restored, and only RESULT_SUCCESS yields true.
 */
package com.cylalix.audio.driver.VI;

import android.app.Activity;
import android.content.Context;

import com.cylalix.audio.driver.core.VI.DovilaApi;

import java.util.concurrent.Callable;

public class HeadsetCheckTask extends Activity implements Callable{
	public Context context;
	public HeadsetCheckTask(Context context)
	{
		this.context = context;
	}
	
	public Boolean runHeadsetCheck()
	{
		try
		{
			// 等待接口稳定
			Thread.sleep(1500);			
			
			// 重新初始化音频
			DovilaSDKInterface.uninitAudio();
			DovilaSDKInterface.initAudio();

            int  resultState;
            try
            {
            DovilaApi.setCmdPrefix(false);              // 关闭指令前缀
			DovilaApi.setTimeOut(1000);                 // 检测时超时时间缩短为1秒
            
			// If shutdownNow interrupts the earlier sleep, this task ends with
			// InterruptedException, and handleHeadSet's get() reports it as the cause of an
			// ExecutionException.
			resultState = DovilaSDKInterface.performAutoCheck(context);
            }
            finally
            {
    		
			// 恢复超时时间
			DovilaApi.setTimeOut(3000);
            // Prefix and timeout are restored whether or not performAutoCheck returns normally.
            DovilaApi.setCmdPrefix(true);               // 恢复指令前缀
            }

            switch(resultState)
            {
            case DovilaSDKInterface.RESULT_NOT_ENABLED:
            	return false;
            	
            case DovilaSDKInterface.RESULT_FAILED:
            	return false;

            case DovilaSDKInterface.RESULT_SUCCESS:            	
            	return true;
            	
            default:
            	return false;
            }			
		}
		catch(Throwable e)
		{
			throw rethrow(e);
		}
	}

	@Override
	public Object call() 
	{
		return runHeadsetCheck();
	}

	// 不声明受检异常而将其原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
