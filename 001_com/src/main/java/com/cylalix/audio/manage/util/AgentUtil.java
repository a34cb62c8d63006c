/*
 * Drives an AudioAgent, or the static DovilaSDKInterface when no agent exists, through setup,
 * reset, link testing and device identification. Most operations turn the command prefix off and
 * change timeouts while they work. A finally block then restores the prefix to true and the
 * timeout to 3000, so a failure does not leave the channel in a changed state. initDriver builds
 * and configures an agent from a MobileConfig and applies runnableConfigs. The two queryDeviceInfo
 * paths send the shared cmd bytes and extract a part number from the first TLV of a response that
 * ends in status 0x90 0x00.
 */
package com.cylalix.audio.manage.util;

import android.util.Log;

import com.cylalix.audio.driver.D.DovilaSDKInterface;
import com.cylalix.audio.manage.AudioAgent;
import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.utils.tlv.libs.TLV;
import com.cylalix.utils.tlv.libs.TLVParser;

public class AgentUtil {
	public static final String TAG = "AgentUtil";
	/**
	 * One shared parser serves both device-info paths. It is static and built once, so its key
	 * bytes apply to every response.
	 */
	public static TLVParser parser = new TLVParser(new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08 });
	/**
	 * Shared and mutable, this array is sent unchanged by both query methods. Writing into it
	 * would change every later query.
	 */
	public static byte[] cmd = new byte[] {(byte) 0xFE, 0x01, 0x01, 0x03, 0x00  };

	/**
	 * The baudrate is applied without conditions. Each string setting is skipped when it is null
	 * or equals "n", and is otherwise parsed with Integer.valueOf. A non-numeric value throws
	 * NumberFormatException out of this method, and any settings after it are not applied.
	 */
	public static void runnableConfigs(AudioAgent agent, MobileConfig config) {
		if ((agent == null) || (config == null)) {
			return;
		}
		agent.changeBaudrate(config.getBaudrate());

		if ((config.getMinAmplitude() != null) && (!config.getMinAmplitude().equals("n"))) {
			agent.setMinAvailableAmplitude(Integer.valueOf(config.getMinAmplitude()));
		}

		if ((config.getSampleRate() != null) && (!config.getSampleRate().equals("n"))) {
			agent.changeSampleRate(Integer.valueOf(config.getSampleRate()));
		}

		if ((config.getPlayDelay() != null) && (!config.getPlayDelay().equals("n"))) {
			agent.setPlayDelay(Integer.valueOf(config.getPlayDelay()));
		}

		if ((config.getMaxAmplitude() != null) && (!config.getMaxAmplitude().equals("n"))) {
			agent.setMaxAmpDecodeTime(Integer.valueOf(config.getMaxAmplitude()));
		}

		// getPreLength has already raised values below 10 to "10". The length is then applied only
		// when it is above 100. For example, "50" is ignored, while "150" calls setPreLength(150).
		if ((config.getPreLength() != null) && (!config.getPreLength().equals("n"))) {
			int preLen = Integer.valueOf(config.getPreLength());
			if (preLen > 100) {
				agent.setPreLength(preLen);
			}
		}
	}

	/**
	 * The null-agent branch uses the static SDK interface, which needs its own timeout call. The
	 * agent branch passes a 200 ms timeout on each transCommand instead.
	 */
	public static void resetDeviceParams(AudioAgent agent) {
		
		if(agent == null) {
			try {
				// 初始默认接口
				DovilaSDKInterface.setEnableAmpDecode(false);
				DovilaSDKInterface.initAudio();
				// 重置默认前后长度
				byte response[] = Utils.buildResponseDelayCommand(300);
				byte[] outBuff3 = Utils.buildResponsePreLengthCommand(100);
				byte[] outBuff = new byte[300];

				// The reset commands are sent without the command prefix. The finally block
				// restores it, even when building or sending a command throws.
				DovilaSDKInterface.setCmdPrefix(false);
				DovilaSDKInterface.setTimeOut(200);
				DovilaSDKInterface.transCommand(response, response.length, outBuff);
				DovilaSDKInterface.transCommand(outBuff3, outBuff3.length, outBuff);
				
				DovilaSDKInterface.setPreLength(100);
				DovilaSDKInterface.setEndLength(100);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// 重置默认超时
				DovilaSDKInterface.setTimeOut(3000);
				// 恢复命令前缀
				DovilaSDKInterface.setCmdPrefix(true);
				// 恢复默认接口
				DovilaSDKInterface.uninitAudio();
			}
			
			return ;
		}
		
		try {
			// 初始默认接口
			agent.initAudio();
			// 重置默认前后长度
			byte response[] = Utils.buildResponseDelayCommand(300);
			byte[] outBuff3 = Utils.buildResponsePreLengthCommand(100);
			byte[] outBuff = new byte[300];

			agent.setCmdPrefix(false);
			agent.transCommand(response, response.length, outBuff, 200);
			agent.transCommand(outBuff3, outBuff3.length, outBuff, 200);

			agent.setPreLength(100);
			agent.setEndLength(100);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			agent.setTimeOut(3000);
			agent.setCmdPrefix(true);
			agent.uninitAudio();
		}

	}

	/**
	 * Runs doConfig with the prefix off and a 10 ms timeout. It returns false when the agent is
	 * null or doConfig throws. The prefix and the 3000 ms timeout are restored in either case.
	 */
	public static boolean setUpMobileConfig(AudioAgent agent) {
		if (agent != null) {
			try {
				agent.setCmdPrefix(false);
				agent.setTimeOut(10);
				boolean isDone = agent.doConfig();
				return isDone;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				agent.setCmdPrefix(true);
				agent.setTimeOut(3000);
			}
		}
		return false;
	}

	/**
	 * The order matters. The SDK is initialised before audio, and the baudrate and amplitude floor
	 * are set before runnableConfigs, which sets the baudrate again and may raise the amplitude
	 * floor. mixiAudio is overridden if the config has a numeric MinAmplitude.
	 */
	public static AudioAgent initDriver(MobileConfig mobileConfig, int mixiAudio) {
		AudioAgent audioAgent = new AudioAgent(mobileConfig);
		audioAgent.initDovilaSDK();
		audioAgent.initAudio();
		if (!mobileConfig.isDefaultSDK()) {
			Log.d(TAG, "切换至波特率" + mobileConfig.getBaudrate());
			audioAgent.changeBaudrate(mobileConfig.getBaudrate());
			audioAgent.setMinAvailableAmplitude(mixiAudio);
			audioAgent.setAutoCheck(false);
			runnableConfigs(audioAgent, mobileConfig);
		}
		return audioAgent;
	}

	
	/**
	 * Tries two probe commands, from Utils.getByteCmd(0) and getByteCmd(4). It returns true on the
	 * first response whose last two bytes are 0x90 0x00. Responses shorter than 2 bytes are
	 * skipped, and the result is false when neither probe succeeds.
	 */
	public static boolean doCommTest(AudioAgent agent){
		try {
			agent.setCmdPrefix(false);

			for (int i = 0; i < 2; i++) {
				byte command[] = Utils.getByteCmd(i * 4);
				byte[] outBuff = new byte[300];
				int result = agent.transCommand(command, command.length, outBuff, 3000);
				String hexOutBuff = Utils.bytesToHexString(outBuff, result);
				System.out.println("response结果:" + hexOutBuff);
				if (result < 2) {
					continue;
				}
				// 获取命令执行是否成功的标识
				byte statusBytes[] = new byte[2];
				statusBytes[0] = outBuff[result - 2];
				statusBytes[1] = outBuff[result - 1];

				// 状态字为9000表示通信成功
				if (statusBytes[0] == (byte) 0x90 && statusBytes[1] == (byte) 0x00) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			agent.setCmdPrefix(true);
		}
		return false;
	}

	/**
	 * Restarts audio with an uninit followed by an init, then queries with a 1500 ms timeout. It
	 * returns an empty string when no usable answer arrives or an exception occurs.
	 */
	public static String queryDeviceInfo(){
		StringBuffer sb = new StringBuffer();
		try {
			DovilaSDKInterface.uninitAudio();
			DovilaSDKInterface.initAudio();
			DovilaSDKInterface.setCmdPrefix(false);
			DovilaSDKInterface.setTimeOut(1500);
			DovilaSDKInterface.setEnableAmpDecode(false);
			byte[] outBuffer = new byte[300];
			doQueryDeviceInfoByDefault(sb, outBuffer);
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			DovilaSDKInterface.setTimeOut(3000);
			DovilaSDKInterface.setCmdPrefix(true);
		}
		return sb.toString();
	}
	
	public static void doQueryDeviceInfoByDefault(StringBuffer sb,byte[] outBuff){
		for (int i = 0; i < 2; ++i) {
			int length = DovilaSDKInterface.transCommand(cmd, cmd.length, outBuff);
			// -112 is (byte) 0x90, so this accepts only responses that end in 0x90 0x00 and carry
			// at least one byte before that status word.
			if ((length <= 2) || (outBuff[(length - 2)] != -112) || (outBuff[(length - 1)] != 0)) {
				continue;
			}

			// The two status bytes are stripped off before TLV parsing.
			byte[] respBuff = new byte[length - 2];
			System.arraycopy(outBuff, 0, respBuff, 0, length - 2);
			TLV[] tlvs = parser.getTLVs(respBuff);

			if ((tlvs == null) || (tlvs.length == 0)) {
				Log.d(TAG, "设备类型不全！");
				continue;
			}
			// 第一个TLV的数据为PN，去掉空格
			if ((tlvs != null) && (tlvs[0].getData() != null) && (tlvs[0].getData().length > 0)) {
				String pn = new String(tlvs[0].getData()).replaceAll(" ", "");
				sb.append(pn);
				Log.d(TAG, "PN:" + pn);
				return;
			}
		}
	}
	
	/**
	 * The same query as the static version, but through the agent, with a 1000 ms timeout per
	 * command. It does not change the agent's default timeout.
	 */
	public static String queryDeviceInfo(AudioAgent agent){
		StringBuffer sb = new StringBuffer();
		try {
			agent.uninitAudio();
			agent.initAudio();
			agent.setCmdPrefix(false);
			byte[] outBuffer = new byte[300];
			doQueryDeviceInfo(agent, sb, outBuffer);
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			agent.setCmdPrefix(true);
		}
		
		return sb.toString();
	}
	
	public static void doQueryDeviceInfo(AudioAgent agent,StringBuffer sb,byte[] outBuff){
		for (int i = 0; i < 2; ++i) {
			int length = agent.transCommand(cmd, cmd.length, outBuff, 1000);
			if ((length <= 2) || (outBuff[(length - 2)] != -112) || (outBuff[(length - 1)] != 0)) {
				continue;
			}

			byte[] respBuff = new byte[length - 2];
			System.arraycopy(outBuff, 0, respBuff, 0, length - 2);
			TLV[] tlvs = parser.getTLVs(respBuff);

			if ((tlvs == null) || (tlvs.length == 0)) {
				Log.d(TAG, "设备类型不全！");
				continue;
			}
			// 第一个TLV的数据为PN，去掉空格
			if ((tlvs != null) && (tlvs[0].getData() != null) && (tlvs[0].getData().length > 0)) {
				String pn = new String(tlvs[0].getData()).replaceAll(" ", "");
				sb.append(pn);
				Log.d(TAG, "PN:" + pn);
				return;
			}
		}
	}
}
