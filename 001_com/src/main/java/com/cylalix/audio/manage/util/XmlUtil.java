/*
 * Builds the list of MobileConfig candidates from the SDKs declared in the config.xml asset.
 * getSDKConfig reads the sdk entries with DOM. getMobileConfigs then loads each SDK's config class
 * and calls its getAllConfigInfo reflectively, turning each result into a MobileConfig.
 * addDefaultConfig appends one entry per SDK marked default, and getCurrentDeviceConfig and
 * getDefaultDeviceConfig pick one entry from the resulting list.
 */
package com.cylalix.audio.manage.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.audio.manage.model.SdkBean;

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

    /**
     * Asset file name read by getSDKConfig; it is a non-final static, so it can be changed before
     * parsing.
     */
    public static String XMLCONFIGS = "config.xml";

    public static List<SdkBean> getSDKConfig(Context context) {
        Log.d(TAG, "开始解析sdkConfig.xml");
        List<SdkBean> sdkConfigs = new ArrayList<SdkBean>();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputStream fis = IOUtils.getAssetsFileInputStream(context.getAssets(), XMLCONFIGS);
            Document document = db.parse(fis);
            Element rootElement = document.getDocumentElement();
            // Only direct children of the root are checked, so sdk elements nested deeper are not
            // found.
            NodeList sdkList = rootElement.getChildNodes();
            for (int j = 0; j < sdkList.getLength(); j++) {
                Node sdkNode = sdkList.item(j);
                String sdkNodeName = sdkNode.getNodeName();
                if (sdkNodeName != null && sdkNodeName.equals("sdk")) {
                    NodeList sdkChildNodes = sdkNode.getChildNodes();
                    SdkBean sdk = new SdkBean();
                    for (int k = 0; k < sdkChildNodes.getLength(); k++) {
                        Node sdkChild = sdkChildNodes.item(k);
                        String sdkChildName = sdkChild.getNodeName();
                        // Skips whitespace text nodes between elements; other node kinds, such as
                        // comments, match no branch below.
                        if (!sdkChildName.equals("#text")) {
                            if (sdkChildName.equals("package")) {
                                sdk.setPackName(getChildValue(sdkChild));
                            } else if (sdkChildName.equals("defaultSDK")) {
                                // The presence of defaultSDK alone marks the SDK as default, and
                                // its content is not read.
                                sdk.setDefaultSDK(true);
                            } else if (sdkChildName.equals("target")) {
                                sdk.setTarget(getChildValue(sdkChild));
                            } else if (sdkChildName.equals("config")) {
                                sdk.setConfig(getChildValue(sdkChild));
                            } else if (sdkChildName.equals("mobileConfig")) {
                                sdk.setMobileConfig(getChildValue(sdkChild));
                            }
                        }
                    }
                    // Every sdk element is added, even if it has no package or config child, so
                    // its fields may stay unset.
                    sdkConfigs.add(sdk);
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "总共有:" + sdkConfigs.size() + "个SDK");
        return sdkConfigs;
    }

    /**
     * Returns the first text child with plain spaces removed, so " com.a.b " becomes "com.a.b".
     * Tabs and newlines are kept, and an element without a text child gives null.
     */
    public static String getChildValue(Node child) {
        NodeList childs = child.getChildNodes();
        if (childs != null) {
            for (int i = 0; i < childs.getLength(); i++) {
                Node node = childs.item(i);
                if ("#text".equals(node.getNodeName())) {
                    return node.getNodeValue().replace(" ", "");
                }
            }
        }
        return null;
    }

    /**
     * 通过反射获取各个SDk中的配置信息中心中的配置信息，并封装成List返回
     */
    public static List<MobileConfig> getMobileConfigs(Context context, List<SdkBean> sdkConfigs) {
        List<MobileConfig> configs = new ArrayList<MobileConfig>();
        for (int i = 0; i < sdkConfigs.size(); i++) {
            SdkBean sdk = sdkConfigs.get(i);
            try {
                Class<?> clazz = Class.forName(sdk.getConfig());
                // The Class object is passed as the receiver, so getAllConfigInfo is invoked
                // statically. Indexes 0 and 3 are the codes that ParamsRecorder.getBaudrateString
                // maps to 3675 and 14700, and callMethod yields null if the method is missing or
                // fails.
                List<?> config3675 = (List<?>) ReflectUtils.callMethod("getAllConfigInfo", clazz, new Object[] { 0, context }, int.class, Context.class);
                List<?> config14700 = (List<?>) ReflectUtils.callMethod("getAllConfigInfo", clazz, new Object[] { 3, context }, int.class, Context.class);
                if (config3675 == null && config14700 == null) {
                    continue;
                }
                // At most one list is used per SDK: the 14700 results win when they are non-empty.
                // If both lists are empty, nothing is added.
                if (config14700 != null && config14700.size() > 0) {
                    Log.d(TAG, "发现14700参数");
                    addToConfigList(configs, config14700, sdk, clazz, 3);
                } else if (config3675 != null && config3675.size() > 0) {
                    Log.d(TAG, "发现3675参数");
                    addToConfigList(configs, config3675, sdk, clazz, 0);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return configs;
    }

    /**
     * 将SDK中的配置类中获取到的配置信息封装到mobileSettings用于配置mobileConfig
     *
     * @param configs
     * @param config
     * @param sdk
     * @param clazz
     * @param baudrateIndex
     */
    public static void addToConfigList(List<MobileConfig> configs, List<?> config, SdkBean sdk, Class<?> clazz,
                                        final int baudrateIndex) {
        // Each SDK object is copied into a new MobileConfig by BeanUtil.copyProperties, then
        // stamped with the SDK's class names, default flag and the given baud-rate index.
        for (int k = 0; k < config.size(); k++) {
            Object obj = config.get(k);
            MobileConfig mobileConfig = new MobileConfig();
            BeanUtil.copyProperties(mobileConfig, obj);
            mobileConfig.setTargetClass(sdk.getTarget());
            mobileConfig.setConfigClass(clazz.getName());
            mobileConfig.setDefaultSDK(sdk.isDefaultSDK());
            mobileConfig.setMobileConfigClass(sdk.getMobileConfig());
            mobileConfig.setBaudrate(baudrateIndex);
            configs.add(mobileConfig);
        }
    }

    /**
     * 将配置文件中的默认SDK添加到手机设置中
     *
     * @param context
     * @param sdk
     * @param configs
     * @return
     */
    public static List<MobileConfig> addDefaultConfig(Context context, List<SdkBean> sdk, List<MobileConfig> configs) {
        // Only a null configs list is checked, and sdk must not be null.
        if (configs == null) {
            return null;
        }
        for (int i = 0; i < sdk.size(); i++) {
            SdkBean defaultSDK = sdk.get(i);
            if (defaultSDK.isDefaultSDK()) {
                MobileConfig mobileConfig = new MobileConfig();
                mobileConfig.setTargetClass(defaultSDK.getTarget());
                mobileConfig.setConfigClass(defaultSDK.getConfig());
                mobileConfig.setDefaultSDK(defaultSDK.isDefaultSDK());
                mobileConfig.setMobileConfigClass(defaultSDK.getMobileConfig());
                // Placeholders carry only class names and the default flag. They are appended to
                // the caller's list, so the returned list is that same object.
                configs.add(mobileConfig);
            }
        }
        return configs;
    }

    /**
     * Takes the first default-SDK entry and overwrites it in place with this device's identity and
     * "n" in every tuning field. Because the object is shared, the change is visible in configs
     * too.
     */
    public static MobileConfig getDefaultDeviceConfig(List<MobileConfig> configs, final String deviceType) {
        if (configs == null)
            return null;
        for (int i = 0; i < configs.size(); i++) {
            MobileConfig config = configs.get(i);
            if (config.isDefaultSDK()) {
                config.deviceType = deviceType;
                config.factory = Build.MANUFACTURER;
                config.model = Build.MODEL;
                config.MinAmplitude = "n";
                config.PCMBuffer = "n";
                config.SampleRate = "n";
                config.ResponseDelayFir = "n";
                config.Timeout = "n";
                config.PlayDelay = "n";
                config.InitTrackArgs = "n";
                config._support_3675_only = "n";
                config.MaxAmplitude = "n";
                config.ResponseDelay = "n";
                config.ResponsePreLength = "n";
                config.PreLength = "n";
                config.EndLength = "n";
                config.immediate = "n";
                return config;
            }
        }
        return null;
    }

    public static MobileConfig getCurrentDeviceConfig(List<MobileConfig> configs, final String deviceType) {
        if (configs == null)
            return null;
        for (int i = 0; i < configs.size(); i++) {
            MobileConfig config = configs.get(i);
            // The first entry whose deviceType equals the argument exactly wins; entries with a
            // null deviceType never match.
            if (config.getDeviceType() != null && config.getDeviceType().equals(deviceType)) {
                return config;
            }
        }
        return null;
    }
}
