package com.cylalix.bluetooth.manage.util;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
	
	/**
	 * 读取assets的文件
	 * @param assetManager 资源管理器
	 * @param fileName=asset目录下 包含子目录的文件名
	 * @param charset=字符集的名称
	 * @return 读取到的字符串。 
	 */
	public static StringBuffer getAssetsFileContent(AssetManager assetManager,String fileName,String charset) {
		StringBuffer stringBuffer = new StringBuffer();
		InputStream inputStream = null;
		try {
			inputStream =assetManager.open(fileName);
			byte[] b = new byte[1024];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int len = 0;
			while ((len = inputStream.read(b)) != -1) {
				// On a short read only len bytes are copied out and buffered. For example, a
				// 2500-byte file is read as 1024, 1024 and 452 bytes.
				if(len<1024){
					byte[] c=new byte[len];
					System.arraycopy(b, 0, c, 0, len);
					bos.write(c, 0, len);
				}else{
					bos.write(b, 0, len);
				}
				
			}
			stringBuffer.append(bos.toString(charset));
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if(inputStream!=null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return stringBuffer;
	}
	
	
	/**
	 * 打开assets的文件
	 * @param assetManager 资源管理器
	 * @param fileName=asset目录下 包含子目录的文件名
	 * @return 文件输入流, 打开失败时为null。 
	 */
	public static InputStream getAssetsFileInputStream(AssetManager assetManager,String fileName) {
		
		InputStream inputStream = null;
		try {
			inputStream =assetManager.open(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return inputStream;
	}

}
