/*
 * Runs one delayed auto check as a Callable for the executor in DovilaSDKInterface: call sleeps
 * 1500 ms, restarts audio, runs runAutoCheck with the command prefix off and a 1000 timeout, and
 * turns its result code into a Boolean.
 */
package com.cylalix.audio.driver.I;

import android.app.Activity;
import android.content.Context;

import com.cylalix.audio.driver.core.I.DovilaApi;

import java.util.concurrent.Callable;

public class AutoCheckTask extends Activity implements Callable
{
	public Context context;

	public AutoCheckTask(Context cx) {
		this.context = cx;
	}

	public Boolean runDelayedCheck() {
		try {
			// wait, then restart audio before checking
			Thread.sleep(1500);
			DovilaSDKInterface.uninitAudio();
			DovilaSDKInterface.initAudio();

			DovilaApi.setCmdPrefix(false);
			DovilaApi.setTimeOut(1000);
			int state;
			try {
				state = DovilaSDKInterface.runAutoCheck(context);
			} finally {
				DovilaApi.setTimeOut(3000);
				DovilaApi.setCmdPrefix(true);
			}

			// Only RESULT_SUCCESS gives true.
			switch (state) {
				case DovilaSDKInterface.RESULT_DISABLED:
					return false;
				case DovilaSDKInterface.RESULT_FAILED:
					return false;
				case DovilaSDKInterface.RESULT_SUCCESS:
					return true;
				default:
					// should never arrive here
					return false;
			}

		} catch (InterruptedException e) {
			// An interrupt, such as the one from shutdownNow, leaves as the InterruptedException
			// itself.
			throw AutoCheckTask.<RuntimeException>rethrow(e);
		}
	}

	@Override
	public Object call() {
		return runDelayedCheck();
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
