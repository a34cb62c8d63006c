/*
 * Reads files from Android assets, either whole into a StringBuffer decoded with a given charset,
 * or as a raw stream.
 */
package com.cylalix.audio.manage.util;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
	/**
	 * It returns an empty buffer when the asset is missing or empty. An unknown charset name
	 * raises UnsupportedEncodingException, an IOException, which is caught, and the result is also
	 * empty.
	 */
	public static StringBuffer getAssetsFileContent(AssetManager manager, String csvPath ,String charset) {
		StringBuffer result = new StringBuffer();
		InputStream inputStream = null;
		try {
			inputStream = manager.open(csvPath);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int en = -1;
			while ((en = inputStream.read(b)) != -1) {
				content.write(b, 0, en);
			}
			// 读完后整体解码，避免多字节字符在缓冲区边界被截断
			if (content.size() > 0) {
				result.append(new String(content.toByteArray(), charset));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	
	/**
	 * The caller owns the returned stream and must close it. It returns null when the asset cannot
	 * be opened.
	 */
	public static InputStream getAssetsFileInputStream(AssetManager manager, String csvPath) {
		try {
			return  manager.open(csvPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
}
