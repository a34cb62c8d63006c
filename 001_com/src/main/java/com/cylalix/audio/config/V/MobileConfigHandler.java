/*
 * SAX callbacks that pick, from a device list, the mobile elements whose model attribute equals
 * this device's Build.MODEL, and turn each one into a MobileConfig. startElement clears the shared
 * text buffer and opens an entry on a matching mobile tag, characters appends element text to that
 * buffer, and endElement copies the buffer into the field named by the closing tag. When the
 * mobile tag closes, endElement adds the entry to mobileConfigs. The version attribute of a
 * version element is recorded wherever that element appears.
 */
package com.cylalix.audio.config.V;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileConfigHandler extends DefaultHandler {
	public static final String TAG = "MobileCfgHandler";
	public MobileConfig mobileConfig;
	/**
	 * Text buffer shared by the three callbacks; it holds only the content of the innermost
	 * element, because every start tag resets it.
	 */
	public String text = "";
	public boolean inMobile = false;
	public String version;
	public boolean inVersion = false;
	public String pendingValue;
	public boolean inImmediate = false;
	/**
	 * Every matching mobile element that closes is added here, in document order; getMobileConfig
	 * returns the most recently opened one.
	 */
	public List mobileConfigs = new ArrayList();
	public String getVersion() {
		return version;
	}
	public MobileConfig getMobileConfig() {
		return mobileConfig;
	}
	public List getMobileConfigs() {
		return mobileConfigs;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}
	
	@Override
	public void endDocument() {
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		// Text is captured only once a matching mobile element has been seen. Each call appends
		// to text, which is cleared when an element starts.
		if(null != mobileConfig)
			text += new String(ch, start, length);
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Parsers that are not namespace aware pass an empty localName, so the qualified name is
		// used instead.
		if (localName.length() == 0) localName = qName;
		String tag = localName; 
		text = "";
		//check local model is in device list or not ?
		final String model = Build.MODEL;
		// An element without a model attribute passes null to equals, which gives false, so that
		// element is skipped.
		if ("mobile".equals(tag) && model.equals(attributes.getValue("model"))) {
			this.mobileConfig = new MobileConfig();
			this.mobileConfig.setModel(attributes.getValue("model"));
			inMobile = true;
		}
		if ("version".equals(tag)) {
			version = attributes.getValue("version");
			inVersion = true;
		}
		if ("immediate".equals(tag)) {
			inImmediate = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.length() == 0) localName = qName;
		String tag = localName; 
		// Only leaf tags named exactly as below are stored, and the match is case-sensitive; the
		// text of any other tag inside the mobile element is dropped when the next element starts.
		if (this.inMobile) {
			if (null != this.mobileConfig && "factory".equals(tag)) {
				this.mobileConfig.setFactory(text);
				text = "";
			} else if (null != this.mobileConfig && "MinAmplitude".equals(tag)) {
				this.mobileConfig.setMinAmplitude(text);
				text = "";
			} else if (null != this.mobileConfig && "PCMBuffer".equals(tag)) {
				this.mobileConfig.setPCMBuffer(text);
				text = "";
			} else if (null != this.mobileConfig && "SampleRate".equals(tag)) {
				this.mobileConfig.setSampleRate(text);
				text = "";
			} else if (null != this.mobileConfig && "ResponseDelayFir".equals(tag)) {
				this.mobileConfig.setResponseDelayFir(text);
				text = "";
			} else if (null != this.mobileConfig && "Timeout".equals(tag)) {
				this.mobileConfig.setTimeout(text);
				text = "";
			} else if (null != this.mobileConfig && "PlayDelay".equals(tag)) {
				this.mobileConfig.setPlayDelay(text);
				text = "";
			} else if (null != this.mobileConfig && "InitTrackArgs".equals(tag)) {
				this.mobileConfig.setInitTrackArgs(text);
				text = "";
			} else if (null != this.mobileConfig && "_support_3675_only".equals(tag)) {
				this.mobileConfig.set_support_3675_only(text);
				text = "";
			} else if (null != this.mobileConfig && "MaxAmplitude".equals(tag)) {
				this.mobileConfig.setMaxAmplitude(text);
				text = "";
			} else if (null != this.mobileConfig && "ResponseDelay".equals(tag)) {
				this.mobileConfig.setResponseDelay(text);
				text = "";
			} else if (null != this.mobileConfig && "ResponsePreLength".equals(tag)) {
				this.mobileConfig.setResponsePreLength(text);
				text = "";
			} else if (null != this.mobileConfig && "PreLength".equals(tag)) {
				this.mobileConfig.setPreLength(text);
				text = "";
			} else if (null != this.mobileConfig && "EndLength".equals(tag)) {
				this.mobileConfig.setEndLength(text);
				text = "";
			} else if (null != this.mobileConfig && "deviceType".equals(tag)) {
				this.mobileConfig.setDeviceType(text);
				text = "";
			} else if (null != this.mobileConfig && "mobile".equals(tag)) {
				this.inMobile = false;
				this.mobileConfigs.add(mobileConfig);
			}
		}
		if (inVersion && "version".equals(tag)) {
			inVersion = false;
		}
		// immediate goes only to the entry of the matching mobile element.
		if (inImmediate && "immediate".equals(tag)) {
			if (this.inMobile && null != this.mobileConfig)
				this.mobileConfig.setImmediate(text);
			text = "";
			inImmediate = false;
		}
	}
	
}
