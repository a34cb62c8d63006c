/*
 * Holds the UUID strings that BleGattCallback matches during service discovery, so they must be
 * set before a connection reaches onServicesDiscovered. Service and characteristic strings are
 * compared, ignoring case, with UUID.toString(), which uses the dashed hexadecimal form. The
 * descriptor string goes through UUID.fromString.
 */
package com.cylalix.tyblelib.configs;

public class UuidConfig {

    /**
     * 设备的服务UUID
     */
    public static String serviceUuid1 = "";

    /**
     * A service matching either serviceUuid1 or serviceUuid2 is searched for characteristics. When
     * both match, the service seen later overwrites the characteristics found earlier.
     */
    public static String serviceUuid2 = "";
    /**
     * 设备的读特征UUID
     */
    public static String readCharUuid = "";

    /**
     * 设备的写特征UUID
     */
    public static String writeCharUuid = "";

    /**
     * 开启读特征通知时用到的描述符UUID
     */
    public static String descriptorUuid = "";

    public static String getDescriptorUuid() {
        return descriptorUuid;
    }

    public static void setDescriptorUuid(String descriptorUuid) {
        UuidConfig.descriptorUuid = descriptorUuid;
    }

    public static String getServiceUuid1() {
        return serviceUuid1;
    }

    public static void setServiceUuid1(String serviceUuid) {
        UuidConfig.serviceUuid1 = serviceUuid;
    }

    public static String getServiceUuid2() {
        return serviceUuid2;
    }

    public static void setServiceUuid2(String serviceUuid2) {
        UuidConfig.serviceUuid2 = serviceUuid2;
    }

    public static String getReadCharUuid() {
        return readCharUuid;
    }

    public static void setReadCharUuid(String readCharUuid) {
        UuidConfig.readCharUuid = readCharUuid;
    }

    public static String getWriteCharUuid() {
        return writeCharUuid;
    }

    public static void setWriteCharUuid(String writeCharUuid) {
        UuidConfig.writeCharUuid = writeCharUuid;
    }
}
