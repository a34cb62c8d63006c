/*
 * Runs one device check on a worker thread: after a 1.5 second wait it restarts the audio streams,
 * probes with a one second timeout and the command prefix off, then restores the three second
 * timeout and prefix on every exit.
 */
package com.cylalix.audio.driver.III;

import android.app.Activity;
import android.content.Context;

import com.cylalix.audio.driver.core.III.DovilaApi;

import java.util.concurrent.Callable;

public class DovilaAutoCheckTask extends Activity implements Callable {

	public Context context;
	
	public DovilaAutoCheckTask(Context context){
		this.context = context;
	}
	
	public Boolean checkDevice(){
		try {
			//等待1.5秒后再检测
			Thread.sleep(1500);
			
			//重新初始化音频流
			DovilaSDKInterface.uninitAudio();
			DovilaSDKInterface.initAudio();
			// The prefix is turned off and the timeout shortened only for the probe.
			DovilaApi.setCmdPrefix(false);
			DovilaApi.setTimeOut(1000);
			
			if(DovilaSDKInterface.runAutoCheck(context) == DovilaSDKInterface.RESULT_SUCCESS){
				DovilaApi.setTimeOut(3000);
				DovilaApi.setCmdPrefix(true);
				return true;
			}else{
				DovilaApi.setTimeOut(3000);
				DovilaApi.setCmdPrefix(true);
				return false;
			}
		} catch (Throwable e) {
			// An interrupt during the wait arrives here as InterruptedException and is rethrown
			// unchecked, after the timeout and prefix are restored.
			DovilaApi.setTimeOut(3000);
			DovilaApi.setCmdPrefix(true);
			throw sneakyThrow(e);
		}
	}

	@Override
	public Object call() {
		// Returns checkDevice's Boolean; handleHeadSet submits this task to its one-thread
		// executor.
		return checkDevice();
	}

	/**
	 * 不经包装地重新抛出任意异常。
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
