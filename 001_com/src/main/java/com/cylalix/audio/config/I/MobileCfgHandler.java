/*
 * Parses an XML list of per-device audio settings with SAX and keeps only the "mobile" entries
 * whose model attribute equals this device's Build.MODEL. startElement clears the text buffer and
 * opens a MobileConfig when the model matches, characters appends element text to the buffer, and
 * endElement copies that text into the matching setter as each child element closes. Closing the
 * matching "mobile" element adds the config to the list. The handler must first be passed to a SAX
 * parser; only after parsing finishes do getConfigList, getCurrentConfig and getVersion hold
 * results.
 */
package com.cylalix.audio.config.I;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileCfgHandler extends DefaultHandler {
    // the mobile config list:
    public List configs;
    public static final String TAG = "MobileCfgHandler";
    // the current mobile config:
    public MobileConfig currentConfig;
    /**
     * Character data of the element being closed. Each characters() call appends to it; it is
     * cleared at each element start and after each value is stored.
     */
    public String text = "";
    /**
     * True only between the start and end of a matching "mobile" element; the setter chain in
     * endElement runs only while it is set.
     */
    public boolean inMobile = false;
    public boolean inVersion = false;
    public boolean inImmediate = false;
    /**
     * Read from the attribute of the "version" element, not from its text; a later "version"
     * element overwrites it.
     */
    public String version;
    public String pendingValue;

    public String getVersion() {
        return this.version;
    }

    public MobileConfig getCurrentConfig() {
        return this.currentConfig;
    }

    public List getConfigList() {
        return this.configs;
    }

    public MobileCfgHandler() {
        super();
        configs = new ArrayList();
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

        if (currentConfig != null) {
            text = text + new String(ch, start, length);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Without namespace support a parser may leave localName empty, so the qualified name is
        // used to match tags instead.
        if (localName == null || localName.length() == 0) localName = qName;
        // Each element starts with an empty buffer, so a value holds only the text that follows
        // its own start tag.
        text = "";
        String model = Build.MODEL;
        // only the entry for this device's model is collected
        if ("mobile".equals(localName)) {
            // An entry with no model attribute gives null here, which never equals the device
            // model, so it is skipped.
            if (model.equals(attributes.getValue("model"))) {
                currentConfig = new MobileConfig();
                currentConfig.setModel(attributes.getValue("model"));
                inMobile = true;
            }
        }
        if ("version".equals(localName)) {
            version = attributes.getValue("version");
            inVersion = true;
        }

        if ("immediate".equals(localName)) {
            inImmediate = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName == null || localName.length() == 0) localName = qName;
        // For example, with model "X" on a device "X", <SampleRate>44100</SampleRate> clears the
        // buffer at its start, appends "44100", and stores "44100" here; the text is stored
        // untrimmed.
        if (inMobile) {
            if (currentConfig != null && "factory".equals(localName)) {
                currentConfig.setFactory(text);
                text = "";
            } else if (currentConfig != null && "MinAmplitude".equals(localName)) {
                currentConfig.setMinAmplitude(text);
                text = "";
            } else if (currentConfig != null && "PCMBuffer".equals(localName)) {
                currentConfig.setPCMBuffer(text);
                text = "";
            } else if (currentConfig != null && "SampleRate".equals(localName)) {
                currentConfig.setSampleRate(text);
                text = "";
            } else if (currentConfig != null && "ResponseDelayFir".equals(localName)) {
                currentConfig.setResponseDelayFir(text);
                text = "";
            } else if (currentConfig != null && "Timeout".equals(localName)) {
                currentConfig.setTimeout(text);
                text = "";
            } else if (currentConfig != null && "PlayDelay".equals(localName)) {
                currentConfig.setPlayDelay(text);
                text = "";
            } else if (currentConfig != null && "InitTrackArgs".equals(localName)) {
                currentConfig.setInitTrackArgs(text);
                text = "";
            } else if (currentConfig != null && "_support_3675_only".equals(localName)) {
                currentConfig.set_support_3675_only(text);
                text = "";
            } else if (currentConfig != null && "MaxAmplitude".equals(localName)) {
                currentConfig.setMaxAmplitude(text);
                text = "";
            } else if (currentConfig != null && "ResponseDelay".equals(localName)) {
                currentConfig.setResponseDelay(text);
                text = "";
            } else if (currentConfig != null && "ResponsePreLength".equals(localName)) {
                currentConfig.setResponsePreLength(text);
                text = "";
            } else if (currentConfig != null && "PreLength".equals(localName)) {
                currentConfig.setPreLength(text);
                text = "";
            } else if (currentConfig != null && "EndLength".equals(localName)) {
                currentConfig.setEndLength(text);
                text = "";
            } else if (currentConfig != null && "deviceType".equals(localName)) {
                currentConfig.setDeviceType(text);
                text = "";
            } else if (currentConfig != null && "mobile".equals(localName)) {
                inMobile = false;
                configs.add(currentConfig);
            }
        }

        if (inVersion && "version".equals(localName)) {
            inVersion = false;
        }

        // The immediate text is stored outside the setter chain, but only when its element sits
        // inside a matching "mobile" element; otherwise the text is dropped.
        if (inImmediate && "immediate".equals(localName)) {
            // Applies only inside the matching mobile element.
            if (inMobile && currentConfig != null) {
                currentConfig.setImmediate(text);
            }
            text = "";
            inImmediate = false;
        }
    }

}
