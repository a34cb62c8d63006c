/*
 * Reads an audio configuration XML with SAX and keeps only the mobile entries whose model
 * attribute matches the running device's Build.MODEL. startElement clears the text buffer, opens a
 * new MobileConfig at a matching mobile tag and records the version attribute. characters fills
 * the buffer. endElement copies the buffer into the config field named by the closing tag and adds
 * the config to configList when that mobile element closes. The caller reads the results through
 * the getters after parsing ends. The parse state is kept in public fields.
 */
package com.cylalix.audio.config.D;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileCfgHandler2 extends DefaultHandler {
    /**
     * Gets a config each time a matching mobile element closes, so a model listed twice gives two
     * entries. Nothing is ever removed from it.
     */
    public List configList;
    /**
     * Created at each mobile start tag whose model equals Build.MODEL. It stays null when no entry
     * matches, and it keeps the last match after its element closes.
     */
    public MobileConfig config;
    public String text = "";
    public boolean inMobile = false;
    public static final String TAG = "MobileCfgHandler";
    public String version;
    public boolean inVersion = false;
    public String immediate;
    public boolean inImmediate = false;

    public MobileCfgHandler2() {
        // init the config list
        configList = new ArrayList();
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Only return the config of the current mobile model
     *
     * @return the config
     */
    public MobileConfig getConfig() {
        return config;
    }

    /**
     * return the configs parsed for the current mobile model
     *
     * @return the configList
     */
    public List getConfigList() {
        return configList;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void endDocument() {
    }

    /**
     * Each call appends to text, which is cleared at each element start, so an element's character
     * data is kept whole when it arrives in more than one chunk. Nothing is captured until a
     * matching mobile element has been seen.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        if (config != null) {
            text += new String(ch, start, length);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // SAX parsers that are not namespace-aware report an empty localName, so the qualified
        // name is used in its place.
        if (localName == null || localName.length() == 0) localName = qName;
        // Clearing at every start tag means the text read at an end tag is only what followed the
        // most recent start tag.
        text = "";
        String model = Build.MODEL;
        // The match is exact and case-sensitive: the model attribute must equal Build.MODEL
        // character for character.
        if ("mobile".equals(localName)
                && model.equals(attributes.getValue("model"))) {
            config = new MobileConfig();
            config.setModel(attributes.getValue("model"));
            inMobile = true;

            System.out.println("SAX PARSE ");


        }
        if ("version".equals(localName)) {
            // The version comes from the attribute rather than the element text, and a later
            // version element overwrites it.
            version = attributes.getValue("version");
            inVersion = true;
        }
        if ("immediate".equals(localName)) {
            inImmediate = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName == null || localName.length() == 0) localName = qName;
        // Child values are copied only between the matching mobile start and end tags; same-named
        // elements outside it are ignored. Each branch stores the raw text untrimmed, so
        // surrounding whitespace stays in the value.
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

                System.out.println( text);
                config.setDeviceType(text);
                text = "";
            } else if (config != null && "mobile".equals(localName)) {
                // config itself is not cleared here, so getConfig still returns the object just
                // added to the list.
                inMobile = false;
                // Add config to configList
                configList.add(config);
            }
        }
        if (inVersion && "version".equals(localName)) {
            inVersion = false;
        }
        // immediate goes to the config only inside the matching mobile element.
        if (inImmediate && "immediate".equals(localName)) {
            // no config when the current model is not listed
            if (inMobile && config != null) {
                config.setImmediate(text);
            }
            text = "";
            inImmediate = false;
        }
    }
}
