/*
 * Wraps an SDK whose classes are named only at runtime: the constructor resolves three classes
 * from a MobileConfig and builds a config object from it, and every other method forwards to
 * ReflectUtils.callMethod with a method name, one of those classes, the arguments and their
 * parameter types. The constructor must finish before anything else is called, since all calls use
 * the fields it fills. doConfig and transCommand both end by setting the SDK timeout back to 3000
 * ms, so a per-call timeout never outlives its call.
 */
package com.cylalix.audio.manage;

import android.content.Context;
import android.util.Log;

import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.audio.manage.util.BeanUtil;
import com.cylalix.audio.manage.util.ReflectUtils;

/**
 * Forwards calls by reflection to the SDK classes named in a MobileConfig.
 */
public class AudioAgent {
    public static final String TAG = "AudioAgent";
    /**
     * The configuration class that receives doConfig, while target receives every other forwarded
     * call; both stay null if the class names cannot be resolved.
     */
    public Class<?> config = null;
    public Class<?> target = null;
    public Class<?> targetMobileConfig = null;
    public Object mobileConfigInstance = null;

    /**
     * A ClassNotFoundException stops the steps at that point, so later fields keep their null
     * defaults and the object is still returned.
     */
    public AudioAgent(MobileConfig mobileConfig) {
        try {
            config = Class.forName(mobileConfig.getConfigClass());
            target = Class.forName(mobileConfig.getTargetClass());
            targetMobileConfig = Class.forName(mobileConfig.getMobileConfigClass());
            mobileConfigInstance = Class.forName(mobileConfig.getMobileConfigClass()).newInstance();
            // The instance is filled from the given MobileConfig, so its values follow whatever
            // properties BeanUtil copies between the two types.
            BeanUtil.copyProperties(mobileConfigInstance, mobileConfig);

            Thread.sleep(100);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void initDovilaSDK() {
        Log.d(TAG, "call initDovilaSDK");
        ReflectUtils.callMethod("initDovilaSDK", target, new Object[0]);
    }

    public void initSDK(int volume, int frequency) {
        Log.d(TAG, "call initDovilaSDK");
        ReflectUtils.callMethod("initSDK", target, new Object[]{volume, frequency}, new Class[]{int.class, int.class});

    }

    /**
     * Passes the filled config instance to the config class, declared with the targetMobileConfig
     * type, and reports success only when the result reads as the number 1.
     */
    public boolean doConfig() {
        boolean flag = false;
        try {
            Object rtn = ReflectUtils.callMethod("doConfig", config, new Object[]{mobileConfigInstance}, targetMobileConfig);
            // The result goes through its string form, so an Integer 1 or a String "1" both pass;
            // a non-numeric result such as "OK" throws NumberFormatException, which the catch
            // turns into false.
            if (rtn != null && Integer.valueOf(String.valueOf(rtn)).intValue() == 1) {
                flag = true;
                Log.d(TAG, "参数配置成功");
                Log.d(TAG, "参数:" + mobileConfigInstance.toString());
            } else
                Log.d(TAG, "参数配置失败");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success, failure or exception, leaving the SDK timeout at 3000 ms.
            setTimeOut(3000);
        }
        return flag;
    }

    public boolean disConnect(Context ctx) {
        Log.d(TAG, "call initDovilaSDK");
        uninitAudio();
        return true;
    }

    /**
     * Synchronized so that one exchange's timeout cannot be reset by another thread's call before
     * it finishes; returns -3 when the forwarded call throws.
     */
    public synchronized int transCommand(byte[] entity_bs, int maxRet, byte[] r_data, long millTimeOut) {
        int ret = -3;
        Log.d(TAG, "call transCommand");
        try {
            // The long is cast to int, so values above Integer.MAX_VALUE wrap; for example 5000
            // sets a 5000 ms timeout for this exchange only, after which finally restores 3000.
            setTimeOut((int) millTimeOut);
            // A null result fails unboxing with NullPointerException, which is caught and leaves
            // ret at -3.
            ret = (Integer) ReflectUtils.callMethod("transCommand", target, new Object[]{entity_bs, maxRet, r_data}, byte[].class, int.class, byte[].class);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setTimeOut(3000);
        }

        return ret;
    }

    public void setAutoCheck(boolean isAuto) {
        ReflectUtils.callMethod("setAutoCheck", target, new Object[]{isAuto}, boolean.class);
    }

    public void initAudio() {
        ReflectUtils.callMethod("initAudio", target, new Object[0]);
    }

    public void uninitAudio() {
        ReflectUtils.callMethod("uninitAudio", target, new Object[0]);
    }

    public void setCmdPrefix(boolean use) {
        ReflectUtils.callMethod("setCmdPrefix", target, new Object[]{use}, boolean.class);
    }

    public void setTimeOut(int mill) {
        ReflectUtils.callMethod("setTimeOut", target, new Object[]{mill}, int.class);
    }

    public void changeBaudrate(int value) {
        ReflectUtils.callMethod("changeBaudrate", target, new Object[]{value}, int.class);
    }

    public void setPlayDelay(int delay) {
        ReflectUtils.callMethod("setPlayDelay", target, new Object[]{delay}, int.class);
    }

    public void changeSampleRate(int rate) {
        ReflectUtils.callMethod("changeSampleRate", target, new Object[]{rate}, int.class);
    }

    public void setPreLength(int preLen) {
        ReflectUtils.callMethod("setPreLength", target, new Object[]{preLen}, int.class);
    }

    public void setEndLength(int endLen) {
        ReflectUtils.callMethod("setEndLength", target, new Object[]{endLen}, int.class);
    }

    public void setMinAvailableAmplitude(int minAvail) {
        ReflectUtils.callMethod("setMinAvailableAmplitude", target, new Object[]{minAvail}, int.class);
    }

    /**
     * Unlike most forwarders here, this one and setMaxAmpDecodeTime catch exceptions, so a failure
     * is only printed and does not reach the caller.
     */
    public void setEnableAmpDecode(boolean enable) {
        try {
            ReflectUtils.callMethod("setEnableAmpDecode", target, new Object[]{enable}, boolean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMaxAmpDecodeTime(long time) {
        try {
            ReflectUtils.callMethod("setMaxAmpDecodeTime", target, new Object[]{time}, long.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the lead and tail lengths to 100 and the minimum amplitude to 3000 through the
     * setters below.
     */
    public void resetParams() {
        setPreLength(100);
        setEndLength(100);
        setMinAvailableAmplitude(3000);
    }

    public boolean handleHeadSet(Context context, boolean isAutoHeadSetValue) {
        // A null result from the forwarded call throws NullPointerException when unboxed to
        // boolean.
        return (Boolean) ReflectUtils.callMethod("handleHeadSet", target, new Object[]{context, isAutoHeadSetValue}, Context.class, boolean.class);
    }

    public void registerFileUtils(Class<?> clazz) {
        ReflectUtils.callMethod("registerFileUtils", target, new Object[]{clazz}, Class.class);
    }

    public void setFileSaveMode(int mode) {
        ReflectUtils.callMethod("setFileSaveMode", target, new Object[]{mode}, int.class);
    }
}
