/*
 * Connects to an audio-jack device through an AudioManager base. With no arguments, doConnect
 * probes: it looks up two known device types in configList, builds an AudioAgent for the first one
 * found, asks the device for its type and switches agents if the answer names the other; with
 * neither configured it tries the bundled DovilaSDKInterface at two baud settings and picks a
 * default config by the reported type. With arguments it maximises music volume and defers to
 * tryToConnect. The chosen agent is stored in agent, which the static setCmdPrefix also uses.
 */
package com.cylalix.audio.manage;

import android.content.Context;
import android.util.Log;

import com.cylalix.audio.driver.D.DovilaSDKInterface;
import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.audio.manage.util.AgentUtil;
import com.cylalix.audio.manage.util.XmlUtil;

public class AudioManager_ICBC extends AudioManager<Boolean, Context, Object> {
    public static String TAG = "AudioManager_ICBC";

    @Override
    public boolean doConnect(String connectArgs) {

        // Without connect arguments, probe the known device configurations, then the default SDK
        if (connectArgs == null) {
            Log.d(TAG, "<><><><><><><><><><>1 deviceInfo:" + connectArgs);
            try {
                // A missing or empty config list ends probing before any agent is built.
                if (configList == null) {
                    return false;
                }
                if (configList.size() <= 0) {
                    return false;
                }

                // Both lookups skip configs marked as default SDK, so only device-specific entries
                // count here.
                MobileConfig tmpConfig71623 = getConfigByArgs("A10071623");
                MobileConfig tmpConfig71142 = getConfigByArgs("A100071142");
                String pn = "";
                if (tmpConfig71623 != null) {
                    Log.e(TAG, "<><><><><><><><><><>71623:");
                    AudioAgent audioAgent = new AudioAgent(tmpConfig71623);
                    AgentUtil.runnableConfigs(audioAgent, tmpConfig71623);
                    pn = AgentUtil.queryDeviceInfo(audioAgent);
                    Log.e(TAG, "pn:" + pn);
                    agent = audioAgent;
                    // The first agent stays in place unless the device reports the second type and
                    // a config for it exists; then the first agent's audio is shut down before the
                    // second one is built and started.
                    if (pn.equals("A10071623")) {
                        AgentUtil.setUpMobileConfig(audioAgent);
                    } else {
                        if (pn.equals("A100071142") && tmpConfig71142 != null) {
                            audioAgent.uninitAudio();
                            audioAgent = new AudioAgent(tmpConfig71142);
                            audioAgent.initAudio();
                            AgentUtil.setUpMobileConfig(audioAgent);
                            agent = audioAgent;
                        }
                    }
                    // Any non-empty answer counts as connected, even one matching neither type, in
                    // which case agent keeps the first agent without setUpMobileConfig; a null
                    // answer throws at equals and ends in the outer catch as false.
                    if (!pn.equals("")) {
                        return true;
                    }
                    return false;
                } else if (tmpConfig71142 != null) {
                    Log.e(TAG, "<><><><><><><><><><>71142:");
                    AudioAgent audioAgent = new AudioAgent(tmpConfig71142);
                    AgentUtil.runnableConfigs(audioAgent, tmpConfig71142);
                    pn = AgentUtil.queryDeviceInfo(audioAgent);
                    Log.e(TAG, "pn:" + pn);
                    agent = audioAgent;
                    if (!pn.equals("")) {
                        return true;
                    }
                    return false;
                } else {
                    Log.e(TAG, "<><><><><><><><><><>default:");
                    // No device-specific config exists, so the bundled SDK is tuned directly:
                    // minimum amplitude 3000 and amplitude decoding off.
                    DovilaSDKInterface.setMinAvailableAmplitude(3000);
                    DovilaSDKInterface.setEnableAmpDecode(false);
                    // Tries baud setting 3 first; an empty reply or a null one falls through to
                    // the second attempt with setting 0.
                    if (DovilaSDKInterface.changeBaudrate(3)) {
                        Log.e(TAG, "<><><><><><><><><><>14700:");
                        pn = AgentUtil.queryDeviceInfo();
                        if (pn != null) {
                            // The agent is replaced even when pn is empty, so a failed attempt
                            // still leaves this agent in place.
                            agent = new AudioAgent(XmlUtil.getDefaultDeviceConfig(configList, pn));
                            try {
                                agent.setEnableAmpDecode(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!pn.equals("")) {
                                return true;
                            }
                        }
                    }
                    if (DovilaSDKInterface.changeBaudrate(0)) {
                        Log.e(TAG, "<><><><><><><><><><>3675:");
                        pn = AgentUtil.queryDeviceInfo();
                        if (pn != null) {
                            agent = new AudioAgent(XmlUtil.getDefaultDeviceConfig(configList, pn));
                            try {
                                agent.setEnableAmpDecode(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!pn.equals("")) {
                                return true;
                            }
                            // At the last baud setting an empty reply means no device was found.
                            return false;
                        }
                    }
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        Log.e(TAG, "<><><><><><><><><><>else deviceInfo:" + connectArgs);
        // Raises the music stream to its maximum with no UI flags before trying the given
        // arguments with a 3000 timeout.
        android.media.AudioManager audioManager = (android.media.AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC), 0);
        return tryToConnect(connectArgs, 3000);
    }

    /**
     * Returns the first entry whose device type equals deviceinfo and is not a default-SDK entry,
     * skipping entries without a type; null when the list is absent or nothing matches.
     */
    public MobileConfig getConfigByArgs(String deviceinfo) {
        if (configList != null) {
            for (int i = 0; i < configList.size(); i++) {
                MobileConfig m = configList.get(i);
                if(m.getDeviceType() == null)
                {
                    continue;
                }
                if (m.getDeviceType().equals(deviceinfo) && !m.isDefaultSDK()) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Does nothing until doConnect or another caller has set agent.
     */
    public static void setCmdPrefix(boolean use) {
        if (agent != null) {
            agent.setCmdPrefix(use);
        }
    }
}
