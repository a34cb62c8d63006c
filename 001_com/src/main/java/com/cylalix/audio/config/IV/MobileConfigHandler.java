/*
 * Reads a mobile configuration XML document as a SAX handler and keeps only the settings for the
 * device this code runs on. startElement opens a MobileConfig only for a mobile element whose
 * model attribute equals Build.MODEL. characters collects element text into the shared text
 * buffer. When a known child element closes inside that entry, endElement copies the text into the
 * matching MobileConfig setter. The finished entry is appended to mobileConfigs, and the version
 * attribute of a version element is kept separately. No field is reset between parses, so reusing
 * an instance would carry over the previous document's results.
 */
package com.cylalix.audio.config.IV;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileConfigHandler extends DefaultHandler{
	public static final String TAG = "MobileCfgHandler";
	/**
	 * Last mobile entry matching this device. It stays non-null after its element closes, so it is
	 * what getMobileConfig returns, and it is null only when no entry matched.
	 */
	public MobileConfig mobileConfig;
	/**
	 * Character data of the current element. It is reset at every element start and after each
	 * field is stored.
	 */
	public String text="";
	/**
	 * True from the start to the end of a matched mobile element; child values are stored only
	 * while it is set.
	 */
	public boolean inMobile = false;
	public String version;
	public boolean isVersion = false;
	public String isImmediate;
	public boolean isimmediate = false;
	/**
	 * Matched entries in document order. Entries for other models are never added, so two entries
	 * for the same model give two items and getMobileConfig returns the second.
	 */
	public List mobileConfigs = new ArrayList();
	public String getVersion(){
		return version;
	}
	public MobileConfig getMobileConfig(){
		return mobileConfig;
	}
	public List getMobileConfigs(){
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
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// Text is collected only once a matching entry has been seen. SAX may deliver one
		// element's text over several calls, hence the concatenation.
		if(mobileConfig!=null)
			text += new String(ch, start, length);
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// A parser that is not namespace aware passes an empty localName, so the qualified name is
		// used instead.
		if (localName.length() == 0) localName = qName;
		// Clearing here drops the whitespace between elements, so each element's value starts
		// empty.
		text = "";
		String model = Build.MODEL;
		
		// A missing model attribute gives null, which never equals Build.MODEL, so such an entry
		// is skipped.
		if("mobile".equals(localName)) {
			// only the entry matching this device's model is read
			if(model.equals(attributes.getValue("model")))
			{
				mobileConfig = new MobileConfig();
				mobileConfig.setModel(attributes.getValue("model"));
				inMobile = true;
			}
		}
		if("version".equals(localName)) {
			// The version comes from the element's attribute, not its text, and a later version
			// element overwrites it.
			version=attributes.getValue("version");
			isVersion=true;
		}
		if("immediate".equals(localName))
		{
			isimmediate=true;
		}

	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.length() == 0) localName = qName;
		
		// Children of a non-matching mobile element are ignored here because inMobile stays false
		// for it.
		if(inMobile)
		{
			if(mobileConfig!=null&&"factory".equals(localName))
			{
				mobileConfig.setFactory(text);
				text = "";
			}
			else if(mobileConfig!=null&&"MinAmplitude".equals(localName))
			{
				mobileConfig.setMinAmplitude(text);
				text = "";
			}
			else if(mobileConfig!=null&&"PCMBuffer".equals(localName))
			{
				mobileConfig.setPCMBuffer(text);
				text = "";
			}
			else if(mobileConfig!=null&&"SampleRate".equals(localName))
			{
				mobileConfig.setSampleRate(text);
				text = "";
			}
			else if(mobileConfig!=null&&"ResponseDelayFir".equals(localName))
			{
				mobileConfig.setResponseDelayFir(text);
				text = "";
			}
			else if(mobileConfig!=null&&"Timeout".equals(localName))
			{
				mobileConfig.setTimeout(text);
				text = "";
			}
			else if(mobileConfig!=null&&"PlayDelay".equals(localName))
			{
				mobileConfig.setPlayDelay(text);
				text = "";
			}
			else if(mobileConfig!=null&&"InitTrackArgs".equals(localName))
			{
				mobileConfig.setInitTrackArgs(text);
				text = "";
			}
			else if(mobileConfig!=null&&"_support_3675_only".equals(localName))
			{
				mobileConfig.set_support_3675_only(text);
				text = "";
			}
			else if(mobileConfig!=null&&"MaxAmplitude".equals(localName))
			{
				mobileConfig.setMaxAmplitude(text);
				text = "";
			}
			else if(mobileConfig!=null&&"ResponseDelay".equals(localName))
			{
				mobileConfig.setResponseDelay(text);
				text = "";
			}
			else if(mobileConfig!=null&&"ResponsePreLength".equals(localName))
			{
				mobileConfig.setResponsePreLength(text);
				text = "";
			}
			else if(mobileConfig!=null&&"PreLength".equals(localName))
			{
				mobileConfig.setPreLength(text);
				text = "";
			}
			else if(mobileConfig!=null&&"EndLength".equals(localName))
			{
				mobileConfig.setEndLength(text);
				text = "";
			}
			else if(mobileConfig!=null&&"deviceType".equals(localName))
			{
				mobileConfig.setDeviceType(text);
				text = "";
			}
			else if(mobileConfig!=null&&"mobile".equals(localName))
			{
				// The entry is added only when its own end tag arrives. The next startElement
				// clears text, so it is not cleared here.
				inMobile = false;
				mobileConfigs.add(mobileConfig);
			}
		}
		 
		if(isVersion&&"version".equals(localName)) {
			isVersion = false;
		}
		// An immediate element applies only inside the matched mobile element.
		if(isimmediate&&"immediate".equals(localName)) {
			// Outside a matched entry the text is still cleared, so it cannot leak into the next
			// value.
			if(inMobile&&mobileConfig!=null)
				mobileConfig.setImmediate(text);
			text = "";
			isimmediate = false;
		}}
}
