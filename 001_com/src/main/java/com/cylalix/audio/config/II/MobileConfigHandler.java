/*
 * Reads a device-configuration XML document in one SAX pass and keeps the settings of each mobile
 * element whose model attribute equals this device's Build.MODEL. startElement clears the text
 * buffer and raises the block flags. characters appends element text once a matching entry exists.
 * endElement hands the buffered text to the MobileConfig setter named by the closing tag, and
 * closing a matching mobile element appends its config to configs. config keeps the most recent
 * match, and version holds the version attribute of the last version element seen.
 */
package com.cylalix.audio.config.II;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileConfigHandler extends DefaultHandler {

    public static final String TAG = "MobileCfgHandler";

    /**
     * Every matching mobile entry, in document order; two entries for the same model give two
     * items, while config refers only to the second.
     */
    public List configs;
    /**
     * Stays null until a matching mobile element opens, which also keeps characters from buffering
     * any text before that point.
     */
    public MobileConfig config;
    /**
     * Text of the element being read; it is cleared on every opening tag, so at a leaf element's
     * closing tag it holds only that element's content.
     */
    public String text = "";
    /**
     * True only between the opening and closing tags of a mobile element whose model matched;
     * field tags outside such a block are ignored.
     */
    public boolean inMobileBlock = false;
    public String version;
    public boolean inVersionBlock = false;
    public String lastValue;
    public boolean inImmediateBlock = false;

    public MobileConfigHandler() {
        super();
        this.configs = new ArrayList();
    }

    public String getVersion() {
        return version;
    }

    public MobileConfig getConfig() {
        return config;
    }

    public List getConfigs() {
        return configs;
    }

    public void startDocument()
    throws SAXException {
        super.startDocument();
    }


    public void endDocument() {}


    /**
     * SAX may split one text node over several calls, so chunks are appended rather than assigned;
     * for example "44" then "100" build "44100".
     */
    public void characters(char[] ch, int start, int length)
    throws SAXException {
        super.characters(ch, start, length);

        if (config == null) {
            return;
        }
        text = text + new String(ch, start, length);
    }


    public void startElement(String uri, String localName, String qName, Attributes attributes)
    throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // A parser that is not namespace aware reports an empty localName, so the qualified name
        // is used to match tags in that case.
        if (localName == null || localName.length() == 0) localName = qName;
        text = "";
        String model = Build.MODEL;

        // Only the entry matching this device's model is picked up
        if ("mobile".equals(localName) && model.equals(attributes.getValue("model"))) {
            config = new MobileConfig();
            config.setModel(attributes.getValue("model"));
            inMobileBlock = true;
        }

        // The version comes from the attribute, so it is captured whether or not any mobile entry
        // matched the device.
        if ("version".equals(localName)) {
            version = attributes.getValue("version");
            inVersionBlock = true;
        }

        if ("immediate".equals(localName)) {
            inImmediateBlock = true;
        }
    }


    public void endElement(String uri, String localName, String qName)
    throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName == null || localName.length() == 0) localName = qName;

        // Each field tag's buffered text goes to its setter and the buffer is cleared; a tag with
        // no branch here, such as immediate, falls through to the checks below.
        if (inMobileBlock) {

            if ((config != null) && "factory".equals(localName)) {
                config.setFactory(text);
                text = "";
            }

            else if ((config != null) && "MinAmplitude".equals(localName)) {
                config.setMinAmplitude(text);
                text = "";
            }

            else if ((config != null) && "PCMBuffer".equals(localName)) {
                config.setPCMBuffer(text);
                text = "";
            }

            else if ((config != null) && "SampleRate".equals(localName)) {
                config.setSampleRate(text);
                text = "";
            }

            else if ((config != null) && "ResponseDelayFir".equals(localName)) {
                config.setResponseDelayFir(text);
                text = "";
            }

            else if ((config != null) && "Timeout".equals(localName)) {
                config.setTimeout(text);
                text = "";
            }

            else if ((config != null) && "PlayDelay".equals(localName)) {
                config.setPlayDelay(text);
                text = "";
            }

            else if ((config != null) && "InitTrackArgs".equals(localName)) {
                config.setInitTrackArgs(text);
                text = "";
            }

            else if ((config != null) && "_support_3675_only".equals(localName)) {
                config.set_support_3675_only(text);
                text = "";
            }

            else if ((config != null) && "MaxAmplitude".equals(localName)) {
                config.setMaxAmplitude(text);
                text = "";
            }

            else if ((config != null) && "ResponseDelay".equals(localName)) {
                config.setResponseDelay(text);
                text = "";
            }

            else if ((config != null) && "ResponsePreLength".equals(localName)) {
                config.setResponsePreLength(text);
                text = "";
            }

            else if ((config != null) && "PreLength".equals(localName)) {
                config.setPreLength(text);
                text = "";
            }

            else if ((config != null) && "EndLength".equals(localName)) {
                config.setEndLength(text);
                text = "";
            }

            else if ((config != null) && "deviceType".equals(localName)) {
                config.setDeviceType(text);
                text = "";
            }

            else if ((config != null) && "mobile".equals(localName)) {
                // Clearing the flag here means same-named field tags in later, non-matching
                // entries no longer overwrite this config.
                inMobileBlock = false;
                configs.add(config);
            }
        }

        if (inVersionBlock && "version".equals(localName)) {
            inVersionBlock = false;
        }

        // immediate applies only inside the matching mobile block.
        if (inImmediateBlock && "immediate".equals(localName)) {
            // The buffer and flag are cleared either way, so a stray immediate element's text
            // cannot carry over into the next field.
            if (inMobileBlock && config != null) {
                config.setImmediate(text);
            }
            text = "";
            inImmediateBlock = false;
        }
    }
}
