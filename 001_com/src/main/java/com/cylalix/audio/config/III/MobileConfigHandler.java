/*
 * Parses a device-config XML document through SAX and keeps only the mobile element whose model
 * attribute equals this device's Build.MODEL. startElement clears the text buffer and, on a
 * matching mobile, creates a fresh MobileConfig. characters then adds character data to the
 * buffer. endElement copies the buffer into the field named by the closing tag, and on the closing
 * mobile tag it adds the entry to mobiles. After the parser has run the handler, callers read the
 * results through getConfig, getMobiles and getVersion.
 */
package com.cylalix.audio.config.III;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileConfigHandler extends DefaultHandler {
	
	public static final String TAG = "MobileCfgHandler";
	
	/**
	 * Holds only the character data since the most recent element start. Elements are therefore
	 * read correctly only when they contain text alone; any nested tag resets what came before it.
	 */
	public String text = "";
	public String version; 
	public MobileConfig config;
	public boolean inMobile = false;
	public boolean inVersion = false; 
	public String lastValue;
	public boolean inImmediate=false;
	/**
	 * Raw list of each matched entry in document order; every match is a new MobileConfig
	 * instance.
	 */
	public List mobiles = new ArrayList();
	
	public String getVersion() { return version; }
	public MobileConfig getConfig() { return config; }
	public List getMobiles() {
		return mobiles;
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
		if (config != null) {
			// Each call appends to text, which is cleared at each element start, and nothing is
			// kept until a matching entry has begun.
			text += new String(ch, start, length);
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// A parser without namespace support can report an empty localName, so the qualified name
		// is used in its place.
		if (localName == null || localName.length() == 0) localName = qName;
		text = "";
	      
		String currentModel = Build.MODEL;
		// Only the entry matching this device's model is collected
		if ("mobile".equals(localName)) {
			
			// A mobile element with no model attribute yields null here and never matches.
			if (currentModel.equals(attributes.getValue("model"))) {
				config = new MobileConfig();
				config.setModel(attributes.getValue("model"));
				inMobile = true;
			}
		}
		
		if ("version".equals(localName)) {
			// Read from any version element, inside or outside a matching entry; a later one
			// overwrites an earlier one.
			version = attributes.getValue("version");
			inVersion = true;
		}
		
		if ("immediate".equals(localName))
			inImmediate=true;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName == null || localName.length() == 0) localName = qName;
		
		// Closing tags of a non-matching entry fall through here, because inMobile is set only for
		// a match.
		if (inMobile) {
			if (config != null && "factory".equals(localName)) {
				config.setFactory(text);
				text = "";
			} else if (config != null && "MinAmplitude".equals(localName)) {
				config.setMinAmplitude(text);
				text = "";
			} else if (config != null && "PCMBuffer".equals(localName)) {
				config.setPCMBuffer(text);
				text = "";
			} else if (config != null && "SampleRate".equals(localName)) {
				config.setSampleRate(text);
				text = "";
			} else if (config != null && "ResponseDelayFir".equals(localName)) {
				config.setResponseDelayFir(text);
				text = "";
			} else if (config != null && "Timeout".equals(localName)) {
				config.setTimeout(text);
				text = "";
			} else if (config != null && "PlayDelay".equals(localName)) {
				config.setPlayDelay(text);
				text = "";
			} else if (config != null && "InitTrackArgs".equals(localName)) {
				config.setInitTrackArgs(text);
				text = "";
			} else if (config != null && "_support_3675_only".equals(localName)) {
				config.set_support_3675_only(text);
				text = "";
			} else if (config != null && "MaxAmplitude".equals(localName)) {
				config.setMaxAmplitude(text);
				text = "";
			} else if (config != null && "ResponseDelay".equals(localName)) {
				config.setResponseDelay(text);
				text = "";
			} else if (config != null && "ResponsePreLength".equals(localName)) {
				config.setResponsePreLength(text);
				text = "";
			} else if (config != null && "PreLength".equals(localName)) {
				config.setPreLength(text);
				text = "";
			} else if (config != null && "EndLength".equals(localName)) {
				config.setEndLength(text);
				text = "";
			} else if (config != null && "deviceType".equals(localName)) {
				config.setDeviceType(text);
				text = "";
			} else if(config != null && "mobile".equals(localName)) {
				// config is not cleared here, so it keeps the last matching entry.
				inMobile = false;
				mobiles.add(config);
			}
		}
		
		if (inVersion && "version".equals(localName)) {						
			inVersion = false;
		}
		if(inImmediate && "immediate".equals(localName)) {
			// The immediate element is not handled in the chain above, so it is stored here and
			// only inside a matching entry. For example, <immediate>true</immediate> within that
			// entry sets immediate to "true".
			if (inMobile && config != null) config.setImmediate(text);
			text = "";
			inImmediate = false;
		}
	}

}
