/*
 * Thread that sends its phone description through ADIPlugin.uploadUnsupportPhone and logs the
 * returned string; start() keeps the upload off the caller's thread.
 */
package com.cylalix.adiplugins;

import android.util.Log;

public final class UnsupportPhoneUploader extends Thread {
	public final String phoneInfo;

	public UnsupportPhoneUploader(String phoneInfo) {
		super();
		this.phoneInfo = phoneInfo;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		String tempResStr = ADIPlugin
				.uploadUnsupportPhone(
						"1",
						phoneInfo,
						"http://203.0.113.10:5001/DeviceConfigsServer/uploadUnsupportPhone");
		Log.d(ADIPlugin.getLogTag(), "上传音频连接失败的手机信息到服务器：" + tempResStr);
	}

}
