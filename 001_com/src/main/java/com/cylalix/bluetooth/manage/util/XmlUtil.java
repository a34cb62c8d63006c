/*
 * Builds the Bluetooth config beans for the running device model from XML asset files, and caches
 * them through ConfigUtils. getCurrentModelList tries the cache first. On a miss, getBtConfig runs
 * loadSingleFile over each file in the btConfig asset folder, which reads matching mobile elements
 * via getChildValue, and a non-empty result is written back to the cache.
 */
package com.cylalix.bluetooth.manage.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.cylalix.bluetooth.util.ConfigUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlUtil {
	public static final String TAG = "XmlUtil";
	public static String XMLDIR = "btConfig";
	public static String XMLCONFIGS = XMLDIR+"/default.xml";

	public static List<BtConfigBean> getBtConfig(Context context) {
		Log.d(TAG, "开始解析btConfig");
		ArrayList<BtConfigBean> list = new ArrayList<BtConfigBean>();
		try {
			// Listed names are relative, so the folder is prefixed to each one; a listing failure
			// still returns the empty list, never null.
			String[] files = context.getAssets().list(XMLDIR);
			if(files != null && files.length > 0) {
				for(int i= 0; i< files.length; i++) {
					Log.d(TAG, "加载文件:"+files[i]);
					loadSingleFile(context, list, XMLDIR +"/"+files[i]);
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 解析单个配置文件，将与当前机型匹配的配置加入列表
	 */
	public static void loadSingleFile(Context context,
			ArrayList<BtConfigBean> list, String path) {
		try {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
		InputStream is = IOUtils.getAssetsFileInputStream(context.getAssets(), path);
		Document dt = db.parse(is);
		Element element = dt.getDocumentElement();
		NodeList deviceList = element.getChildNodes();
		// Only the root's direct children count. A mobile element matches when its model attribute
		// equals Build.MODEL ignoring case, e.g. model="abc" on a device reporting ABC, and the
		// attribute's own spelling is what gets stored.
		for (int i = 0; i < deviceList.getLength(); i++) {
			Node node = deviceList.item(i);
			String nodeName = node.getNodeName();
			if (nodeName != null && nodeName.equals("mobile")) {
				NodeList mobileList = node.getChildNodes();
				Node attrs = node.getAttributes().getNamedItem("model");
				if(attrs != null && attrs.getNodeValue().equalsIgnoreCase(android.os.Build.MODEL) ) {
					BtConfigBean bcb = new BtConfigBean();
					bcb.setModel(attrs.getNodeValue());
					// 得到内容值
					for (int j = 0; j < mobileList.getLength(); j++) {
						Node item = mobileList.item(j);
						String mNodeName = item.getNodeName();
						// Child elements other than deviceType, factory and connType are ignored,
						// and a missing one leaves that bean field unset.
						if (!mNodeName.equals("#text")) {
							if (mNodeName.equals("deviceType")) {
								bcb.setDeviceType(getChildValue(item));
							} else if (mNodeName.equals("factory")) {
								bcb.setFactory(getChildValue(item));
							} else if (mNodeName.equals("connType")) {
								bcb.setConnType(getChildValue(item));
							}
						}
					}
					list.add(bcb);
				}
			}
		}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first text child with its spaces removed, e.g. " ab c " gives "abc"; tabs and
	 * newlines stay, and null means the element has no text child.
	 */
	public static String getChildValue(Node node) {
		NodeList children = node.getChildNodes();
		if(children != null) {
			for(int i = 0; i< children.getLength(); i++) {
				Node item = children.item(i);
				String ciName = item.getNodeName();
				if("#text".equals(ciName)) {
					String nodeValue = item.getNodeValue();
					String value = nodeValue.replace(" ", "");
					return value;
				}
			}
		}
		return null;
	}

	public static List<BtConfigBean> getCurrentModelList(Context context) {
		// The cached object is cast to the list type unchecked; readConfig returns null for a
		// missing or unreadable file, which falls through to the asset path.
		Object configs = ConfigUtils.readConfig(context, ConfigUtils.MOBILECONFIGS);
		if(configs != null) {
			List<BtConfigBean> list = (List<BtConfigBean>)configs;
			Log.d(TAG, "已从本地库读取参数配置列表");
			return list;
		} else {
			Log.d(TAG, "从sdk配置文件加载配置参数列表");
			List<BtConfigBean> btConfig = getBtConfig(context);
			List<BtConfigBean> result = new ArrayList<BtConfigBean>();
			for(int i = 0; i < btConfig.size(); i++){
				BtConfigBean bean = (BtConfigBean) btConfig.get(i);
				// This check is case-sensitive, so a bean whose model differs from Build.MODEL
				// only in letter case passes loadSingleFile but is dropped here.
				if(Build.MODEL.equals(bean.getModel())) {
					result.add(bean);
				}
			}
			// An empty result is not cached, so a device with no matching entry re-reads the
			// assets on every call.
			if(result.size() > 0 && ConfigUtils.isCheckedDir(context)) {
				ConfigUtils.cacheConfig(context, result, ConfigUtils.MOBILECONFIGS);
			}
			return result;
		} 
	}
	

}
