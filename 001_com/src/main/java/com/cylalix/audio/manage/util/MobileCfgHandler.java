/*
 * Parses a per-model configuration document with SAX, keeping only the mobile elements whose model
 * attribute equals this device's Build.MODEL. The parser calls startElement, characters and
 * endElement in order, and these share the text buffer temp and the flag that marks being inside a
 * matching mobile element. At each child's end tag the buffered text goes into the matching
 * MobileConfig. At the mobile end tag that config is added to configList. The version attribute is
 * recorded separately, and the getters are meant to be read once parsing has finished.
 */
package com.cylalix.audio.manage.util;

import android.os.Build;

import com.cylalix.audio.manage.model.MobileConfig;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析MobileConfig配置文件
 * 
 */
public class MobileCfgHandler extends DefaultHandler {

	public static final String TAG = "MobileCfgHandler";

	/**
	 * Text of the element now being read; it is reset at every start tag, so at a leaf's end tag
	 * it holds only that leaf's text, possibly gathered over several characters calls.
	 */
	public String temp = "";
	public boolean flag = false;// 当前是否处于与本机型匹配的mobile节点内

	/**
	 * A second matching mobile element replaces this reference, while configList keeps both; after
	 * parsing it points at the last match.
	 */
	public MobileConfig mCfg;// 保存当前的信息
	/**
	 * Taken from the version attribute of a version element; if there are several, the last one
	 * wins.
	 */
	public String version;// 保存当前的版本号
	public boolean flagVer = false;//标记
	public String immediate;
	public boolean flagImmediate = false;//标记
	public List<MobileConfig> configList = new ArrayList<MobileConfig>();// 保存信息

	public String getVersion() {
		return version;
	}

	public MobileConfig getmCfg() {
		return mCfg;
	}

	public List<MobileConfig> getConfigList() {
		return configList;
	}

	public MobileCfgHandler() {
		super();
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// Text is captured only after a matching mobile node has been seen. Each call appends to
		// temp, which is cleared at each element start.
		if (mCfg != null) {
			temp += new String(ch, start, length);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// A parser that is not namespace-aware may report an empty localName, so qName is used and
		// the name checks below work either way.
		if (localName == null || localName.length() == 0) localName = qName;
		temp = "";

		String model = Build.MODEL;
		
		// Mobile elements for other models create nothing, and their children are ignored because
		// flag stays false.
		if ("mobile".equals(localName)&&model.equals(attributes.getValue("model"))) {
			mCfg = new MobileConfig();
			mCfg.setModel(attributes.getValue("model"));
			flag = true;
		}
		
		if ("version".equals(localName)){
			this.version = attributes.getValue("version");
			flagVer = true;
		}
		
		if ("immediate".equals(localName)){
			flagImmediate = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName == null || localName.length() == 0) localName = qName;
		// Child values are stored only between a matching mobile start tag and its end tag;
		// unknown child names fall through every branch.
		if (flag) {

			// Each branch copies the raw text, untrimmed, into one field and clears the buffer so
			// it cannot leak into the next element.
			if (mCfg != null && "factory".equals(localName)) {
				mCfg.setFactory(temp);
				temp = "";
			} else if (mCfg != null
					&& "MinAmplitude".equals(localName)) {
				mCfg.setMinAmplitude(temp);
				temp = "";
			} else if (mCfg != null
					&& "PCMBuffer".equals(localName)) {
				mCfg.setPCMBuffer(temp);
				temp = "";
			} else if (mCfg != null
					&& "SampleRate".equals(localName)) {
				mCfg.setSampleRate(temp);
				temp = "";
			} else if (mCfg != null
					&& "ResponseDelayFir".equals(localName)) {
				mCfg.setResponseDelayFir(temp);
				temp = "";
			} else if (mCfg != null && "Timeout".equals(localName)) {
				mCfg.setTimeout(temp);
				temp = "";
			} else if (mCfg != null
					&& "PlayDelay".equals(localName)) {
				mCfg.setPlayDelay(temp);
				temp = "";
			} else if (mCfg != null
					&& "InitTrackArgs".equals(localName)) {
				mCfg.setInitTrackArgs(temp);
				temp = "";
			} else if (mCfg != null
					&& "_support_3675_only".equals(localName)) {
				mCfg.set_support_3675_only(temp);
				temp = "";
			} else if (mCfg != null
					&& "MaxAmplitude".equals(localName)) {
				mCfg.setMaxAmplitude(temp);
				temp = "";
			} else if (mCfg != null
					&& "ResponseDelay".equals(localName)) {
				mCfg.setResponseDelay(temp);
				temp = "";
			} else if (mCfg != null
					&& "ResponsePreLength".equals(localName)) {
				mCfg.setResponsePreLength(temp);
				temp = "";
			} else if (mCfg != null
					&& "PreLength".equals(localName)) {
				mCfg.setPreLength(temp);
				temp = "";
			} else if (mCfg != null
					&& "EndLength".equals(localName)) {
				mCfg.setEndLength(temp);
				temp = "";
			}else if (mCfg != null
					&& "deviceType".equals(localName)) {
				mCfg.setDeviceType(temp);
				temp = "";
			} else if (mCfg != null
					&& "mobile".equals(localName)) {
				flag = false;
				configList.add(mCfg);
			}
		}
		
		if(flagVer){
			if("version".equals(localName)){
				flagVer = false;
			}
		}
		
		// An immediate element writes into mCfg only inside the matching mobile node.
		if(flagImmediate){
			// The immediate flag is cleared at its end tag even outside a matching mobile element,
			// so it cannot carry over to a later one.
			if("immediate".equals(localName)){
				if (flag && mCfg != null) {
					mCfg.setImmediate(temp);
				}
				temp = "";
				flagImmediate = false;
			}
		}
		
	}
}
