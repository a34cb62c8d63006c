/*
 * Collects per-device audio settings from an XML document for the device this code runs on, using
 * SAX callbacks. startElement clears the shared text buffer, and when a <mobile> element's model
 * attribute equals Build.MODEL it creates a MobileConfig and sets inMatchedMobile. characters
 * appends text to currentText once a config exists. endElement copies the buffered text of each
 * known child element into that config, and the closing </mobile> adds it to configs. Callers read
 * getConfigs() and getVersion() after the parse has finished.
 */
package com.cylalix.audio.config.VI;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileConfigHandler extends DefaultHandler {
    public static final String TAG = "MobileCfgHandler";
    /**
     * Holds the matched MobileConfig objects in document order. If several <mobile> entries carry
     * the same model, each one adds its own object.
     */
    public List configs;
    public String version;
    /**
     * Stays set after </mobile> closes, so getCurrentConfig returns the last matched entry, or
     * null when no entry matched.
     */
    public MobileConfig currentConfig;
    /**
     * Buffers the text of the innermost element. The parser may deliver one element's text over
     * several characters() calls.
     */
    public String currentText = "";
    public boolean inVersion = false;
    public boolean inImmediate = false;
    public String immediateValue;
    public boolean inMatchedMobile = false;

    public String getVersion() {
        return version;
    }

    public MobileConfig getCurrentConfig() {
        return currentConfig;
    }

    public List getConfigs() {
        return configs;
    }

    public MobileConfigHandler() {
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
        // Text is captured only after the first matching <mobile> starts. Each call appends to
        // currentText, which is cleared at each element start.
        if (currentConfig != null) {
            currentText += new String(ch, start, length);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // When the parser is not namespace-aware, localName arrives empty, so the qualified name
        // is used for every comparison below.
        if (localName.length() == 0) localName = qName;
        // Clearing the buffer here means an element's closing tag sees only the text after its
        // last child started. For <factory>ABC</factory>, endElement sees "ABC".
        currentText = "";
        String currentModel = Build.MODEL;
        // Only the <mobile> entry whose model matches this device is collected
        if ("mobile".equals(localName) && currentModel.equals(attributes.getValue("model"))) {
            currentConfig = new MobileConfig();
            currentConfig.setModel(attributes.getValue("model"));
            inMatchedMobile = true;
        }
        if ("version".equals(localName)) {
            // The version comes from the attribute, not from the element text, and is null when
            // that attribute is absent.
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
        if (localName.length() == 0) localName = qName;

        // Only children of the matching <mobile> are stored; children of entries for other models
        // fall through untouched. The values are passed on as raw strings, including any
        // surrounding whitespace.
        if (inMatchedMobile) {
            if (currentConfig != null && "factory".equals(localName)) {
                currentConfig.setFactory(currentText);
                currentText = "";
            } else if (currentConfig != null && "MinAmplitude".equals(localName)) {
                currentConfig.setMinAmplitude(currentText);
                currentText = "";
            } else if (currentConfig != null && "PCMBuffer".equals(localName)) {
                currentConfig.setPCMBuffer(currentText);
                currentText = "";
            } else if (currentConfig != null && "SampleRate".equals(localName)) {
                currentConfig.setSampleRate(currentText);
                currentText = "";
            } else if (currentConfig != null && "ResponseDelayFir".equals(localName)) {
                currentConfig.setResponseDelayFir(currentText);
                currentText = "";
            } else if (currentConfig != null && "Timeout".equals(localName)) {
                currentConfig.setTimeout(currentText);
                currentText = "";
            } else if (currentConfig != null && "PlayDelay".equals(localName)) {
                currentConfig.setPlayDelay(currentText);
                currentText = "";
            } else if (currentConfig != null && "InitTrackArgs".equals(localName)) {
                currentConfig.setInitTrackArgs(currentText);
                currentText = "";
            } else if (currentConfig != null && "_support_3675_only".equals(localName)) {
                currentConfig.set_support_3675_only(currentText);
                currentText = "";
            } else if (currentConfig != null && "MaxAmplitude".equals(localName)) {
                currentConfig.setMaxAmplitude(currentText);
                currentText = "";
            } else if (currentConfig != null && "ResponseDelay".equals(localName)) {
                currentConfig.setResponseDelay(currentText);
                currentText = "";
            } else if (currentConfig != null && "ResponsePreLength".equals(localName)) {
                currentConfig.setResponsePreLength(currentText);
                currentText = "";
            } else if (currentConfig != null && "PreLength".equals(localName)) {
                currentConfig.setPreLength(currentText);
                currentText = "";
            } else if (currentConfig != null && "EndLength".equals(localName)) {
                currentConfig.setEndLength(currentText);
                currentText = "";
            } else if (currentConfig != null && "deviceType".equals(localName)) {
                currentConfig.setDeviceType(currentText);
                currentText = "";
            } else if (currentConfig != null && "mobile".equals(localName)) {
                inMatchedMobile = false;
                configs.add(currentConfig);
            }
        }

        if (inVersion && "version".equals(localName)) {
            inVersion = false;
        }

        // No name in the chain above matches <immediate>, so it is handled here. The buffer is
        // cleared even outside a matching entry, so its text cannot carry over into the next
        // element.
        if (inImmediate && "immediate".equals(localName)) {
            // Goes to the config only inside the matching <mobile> element.
            if (inMatchedMobile && currentConfig != null) {
                currentConfig.setImmediate(currentText);
            }
            currentText = "";
            inImmediate = false;
        }
    }

}
