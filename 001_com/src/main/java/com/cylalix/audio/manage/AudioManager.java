/*
 * Connects an audio-jack device by keeping a list of per-phone configurations, choosing one for
 * the attached device and building a driver agent from it. The static fields hold the shared
 * state. init sets ctx and configList, and agent holds the active driver that the setters,
 * transCommand, cancel and disConnect forward to. init must run first, because scanConfigs,
 * downloadNetParams and every connect path read ctx and configList. Connecting runs connect →
 * doConnect → tryToConnect: the device name is queried at one baud code and then another, matched
 * against configList, and a driver is kept only after its communication test passes.
 */
package com.cylalix.audio.manage;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.cylalix.audio.driver.D.DovilaSDKInterface;
import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.audio.manage.util.AgentUtil;
import com.cylalix.audio.manage.util.ConfigUtils;
import com.cylalix.audio.manage.util.MobileCfgHandler;
import com.cylalix.audio.manage.util.ReflectUtils;
import com.cylalix.audio.manage.util.Utils;
import com.cylalix.audio.manage.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 音频管理器
 */
public class AudioManager<T, V, D> implements AudioManageInterface<Boolean, Context, Object> {
	public static String TAG = "AudioManager";

	public static final String TY71623 = "A10071623";
	public static final String TY71142 = "A100071142";
	public static String XMLCONFIGS = "config.xml";// SDK自带配置文件
	public static String MOBILECONFIGS = "mobileConfigs";// 本地存储配置文件
	/**
	 * Replaced as a whole by init, downloadNetParams and audioAutoFit, and appended to by
	 * audioAutoFit; tryToConnect and doConnect look device names up in it.
	 */
	public static List<MobileConfig> configList = null;// 当前可用配置
	/**
	 * Active driver. Null means not connected: the forwarding setters then do nothing,
	 * transCommand returns -11 and cancel returns false.
	 */
	public static AudioAgent agent = null;
	/**
	 * Set in doConnect's last stage to the driver built from the first config, after its
	 * parameters are reset and its audio is released.
	 */
	public static AudioAgent becomeAgent = null;
	/**
	 * Stored by init; downloadNetParams and checkAudioParamsExistingState return false while it is
	 * null.
	 */
	public static Context ctx;
	/**
	 * Minimum amplitude set on the SDK before each PN query and passed to AgentUtil.initDriver by
	 * audioAutoFit and by the named-device connect path.
	 */
	public static final int defaultAmp = 3000;

	/**
	 * 音频管理器的构造函数
	 *
	 */
	public AudioManager() {
	}

	/**
	 * 注册文件的保存规则
	 *
	 * @param clazz
	 *            包含保存接口的类
	 */
	public static void registerFileUtils(Class<?> clazz) {
		// With no connected agent the rule is dropped, not queued, so call this after a connect
		// succeeds; the same holds for the two setters below.
		if (agent != null) {
			agent.registerFileUtils(clazz);
		}
	}

	/**
	 * 设置文件保存模式
	 *
	 * @param type
	 *            保存模式
	 */
	public static void setFileSaveMode(int type) {
		if (agent != null) {
			agent.setFileSaveMode(type);
		}
	}

	/**
	 * 是否是带前缀的指令
	 *
	 * @param ismult
	 *            true:带前缀 false:不带前缀
	 */
	public static void setCmdPrefix(boolean ismult) {
		if (agent != null) {
			agent.setCmdPrefix(ismult);
		}
	}

	// //////////// AudioInterface start/////////////////
	/**
	 * 初始化音频参数
	 *
	 * @param cxt
	 *            上下文
	 * @param objects
	 *            可变参数列表
	 * @return 是否初始化完成
	 */
	@Override
	public Boolean init(Context cxt, Object... objects) {
		// ctx must be set before scanConfigs, which reads and writes the cache through it.
		ctx = cxt;
		// A null list is kept as is and only skips the logging, so a later connect finds no
		// configs.
		configList = scanConfigs(cxt);
		if (configList != null) {
			Log.d(TAG, "总共有" + configList.size() + "个配置");
			for (int i = 0; i < configList.size(); i++)
				Log.d(TAG, "配置" + i + ":" + configList.get(i));
		}

		// Returns true even when no configuration could be loaded.
		return true;
	}

	public boolean initAudioResource() {
		try {
			Log.d(TAG, "准备初始化音频资源");

			Utils.setStreamMusicToMax(ctx);
			// Drops any current agent, then puts the static SDK back into a plain state: amplitude
			// decoding off, timeout 3000, command prefix on, audio released. Any exception gives
			// false.
			disConnect();
			DovilaSDKInterface.setEnableAmpDecode(false);
			DovilaSDKInterface.setTimeOut(3000);
			DovilaSDKInterface.setCmdPrefix(true);
			DovilaSDKInterface.uninitAudio();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean downloadNetParams(String configs) {
		try {
			List<MobileConfig> newList = null;
			if (ctx == null) {
				Log.d(TAG, "音频SDK未初始化");
				return false;
			}
			if (configList == null || configList.size() == 0) {
				Log.d(TAG, "当前无配置信息,准备保存网络下载的参数");
			} else {
				Log.d(TAG, "当前已有配置信息,准备更新成网络下载的参数");
			}
			if (configs == null || configs.trim().length() == 0) {
				Log.d(TAG, "网络下载的参数为空，更新配置失败");
				return false;
			} else {
				// Wraps the downloaded fragments in one root element, so several top-level config
				// elements parse as a single XML document.
				configs = "<allConfigs>" + configs + "</allConfigs>";
				Log.d(TAG, "准备获取所有参数数据");
				// getBytes uses the platform default charset for the parser input.
				newList = getAllConfigs(new ByteArrayInputStream(configs
						.getBytes()));
				// A null parse result leaves the in-memory list and the cache unchanged, and the
				// update reports failure.
				if (newList != null) {
					Log.d(TAG, "总共有" + newList.size() + "个配置");
					for (int i = 0; i < newList.size(); i++) {
						Log.d(TAG, "配置" + i + ":" + newList.get(i));
					}
					configList = newList;
				}

				// Returns true only when parsing succeeded and the directory check passes. If only
				// the check fails, configList has already been replaced in memory while the call
				// still reports false.
				if (newList != null && ConfigUtils.isCheckedDir(ctx)) {
					ConfigUtils.cacheConfig(ctx, newList, MOBILECONFIGS);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 自动适配设备参数
	 */
	public boolean audioAutoFit(Object... params) {
		String[] deviceInfo = null;
		try {
			disConnect();
			String devicePN;
			// With no PN given, the device is asked at two baud codes. doQueryDevicePN never
			// returns null but leaves element 0 null when both attempts fail, hence the element
			// checks.
			if (params == null || params.length < 1) {
				Log.d(TAG, "未指定设备PN,准备尝试发送指令获取设备PN");
				deviceInfo = doQueryDevicePN();
				if (deviceInfo == null || deviceInfo.length != 2
						|| deviceInfo[0] == null || deviceInfo[0].trim().length() <= 0) {
					Log.d(TAG, "获取设备PN失败，连接失败");
					return false;
				}
				devicePN = deviceInfo[0];
			} else {
				if (params.length < 1) {
					Log.d(TAG, "接口调用入参不正确,连接失败");
					return false;
				}
				// The first argument must be a String; anything else throws ClassCastException,
				// which the catch turns into false.
				devicePN = (String) params[0];
				Log.d(TAG, "传入的PN:" + devicePN);
			}

			// Re-reads the list from cache or bundled XML, so the lookup uses the persisted list
			// rather than whatever was in memory.
			configList = scanConfigs(ctx);
			if (configList == null) {
				return false;
			}

			MobileConfig tmpConfig = XmlUtil.getCurrentDeviceConfig(configList,
					devicePN);
			if (tmpConfig == null) {
				Log.d(TAG, "没有找到本机参数");
				// A PN passed in means the device has not been queried yet, so it is queried now
				// to learn the baud code; a PN found by querying above is reused.
				if (deviceInfo == null) {
					Log.d(TAG, "准备通讯获取设备参数");
					deviceInfo = doQueryDevicePN();
					if (deviceInfo == null || deviceInfo.length != 2
							|| deviceInfo[0] == null || deviceInfo[0].trim().length() <= 0) {
						Log.d(TAG, "查询设备信息失败");
						return false;
					} else {
						Log.d(TAG, "查询设备信息成功");
					}
				} else {
					Log.d(TAG, "准备设置查询PN成功时的参数");
				}
				String deviceName = deviceInfo[0];
				// deviceInfo[1] holds the baud code ("3" or "0") that doQueryDevicePN succeeded
				// with, and that code is stored on the new config.
				int baudRate = Integer.valueOf(deviceInfo[1]);
				// Releases the static SDK before a driver is initialised from a config; the
				// matched-config branch below does the same.
				DovilaSDKInterface.uninitAudio();
				if (deviceName == null || deviceName.equals("")) {
					return false;
				}

				Log.d(TAG, "准备保存配置");
				MobileConfig config = generateMobileConfig(deviceName, baudRate);
				if (config != null) {
					// Appended to the shared list, so later lookups in this session find the new
					// entry even if caching is skipped.
					configList.add(config);
					if (ConfigUtils.isCheckedDir(ctx)) {
						ConfigUtils.cacheConfig(ctx, configList, MOBILECONFIGS);
						Log.d(TAG, "配置保存成功");
					} else {
						Log.d(TAG, "配置保存失败");
					}
					agent = AgentUtil.initDriver(config, defaultAmp);
					AgentUtil.setUpMobileConfig(agent);
					return true;
				} else {
					Log.d(TAG, "配置信息生成失败");
				}
			} else {
				DovilaSDKInterface.uninitAudio();
				agent = AgentUtil.initDriver(tmpConfig, defaultAmp);
				AgentUtil.setUpMobileConfig(agent);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 生成机器指定配置
	 */
	private MobileConfig generateMobileConfig(String deviceName, int baudrate) {
		// Returns null when no list is loaded; audioAutoFit then logs a generation failure and
		// returns false.
		if (configList == null)
			return null;

		MobileConfig config = new MobileConfig();
		config.deviceType = deviceName;
		config.factory = Build.MANUFACTURER;
		config.model = Build.MODEL;
		// Every tuning field gets the same "n" marker; only the device type, the phone make and
		// model and the baud code carry real values.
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
		config.setBaudrate(baudrate);
		config.setDefaultSDK(false);
		// The device name selects the driver, config and mobile-config classes by name. Matching
		// ignores case, so "d100" picks the V classes. Any name not listed falls to the D classes
		// and is the only case marked as default SDK.
		if (deviceName.equalsIgnoreCase("D20063240")) {
			config.setTargetClass("com.cylalix.audio.driver.VI.DovilaSDKInterface");
			config.setConfigClass("com.cylalix.audio.config.VI.DovilaConfig");
			config.setMobileConfigClass("com.cylalix.audio.config.VI.MobileConfig");
		} else if (deviceName.equalsIgnoreCase(TY71623)) {
			config.setTargetClass("com.cylalix.audio.driver.I.DovilaSDKInterface");
			config.setConfigClass("com.cylalix.audio.config.I.DovilaConfig");
			config.setMobileConfigClass("com.cylalix.audio.config.I.MobileConfig");
		} else if (deviceName.equalsIgnoreCase("P20071220")) {
			config.setTargetClass("com.cylalix.audio.driver.II.DovilaSDKInterface");
			config.setConfigClass("com.cylalix.audio.config.II.DovilaConfig");
			config.setMobileConfigClass("com.cylalix.audio.config.II.MobileConfig");
		} else if (deviceName.equalsIgnoreCase(TY71142)) {
			config.setTargetClass("com.cylalix.audio.driver.III.DovilaSDKInterface");
			config.setConfigClass("com.cylalix.audio.config.III.DovilaConfig");
			config.setMobileConfigClass("com.cylalix.audio.config.III.MobileConfig");
		} else if (deviceName.equalsIgnoreCase("D60063314")) {
			config.setTargetClass("com.cylalix.audio.driver.IV.DovilaSDKInterface");
			config.setConfigClass("com.cylalix.audio.config.IV.DovilaConfig");
			config.setMobileConfigClass("com.cylalix.audio.config.IV.MobileConfig");
		}  else if (deviceName.equalsIgnoreCase("D100")) {
			config.setTargetClass("com.cylalix.audio.driver.V.DovilaSDKInterface");
			config.setConfigClass("com.cylalix.audio.config.V.DovilaConfig");
			config.setMobileConfigClass("com.cylalix.audio.config.V.MobileConfig");
		} else {
			config.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
			config.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
			config.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
			config.setDefaultSDK(true);
		}
		return config;
	}

	/**
	 * 先以14700、再以3675波特率查询设备PN，返回{PN, 波特率}
	 */
	private String[] doQueryDevicePN() {
		String userDeviceName = null;
		// The amplitude is set once and holds for both baud attempts.
		DovilaSDKInterface.setMinAvailableAmplitude(defaultAmp);
		String[] pn = new String[2];
		// Baud code 3 is tried first; the log calls it the 14700 attempt.
		int baudRate = 3;
		boolean result;
		result = DovilaSDKInterface.changeBaudrate(baudRate);
		if (result) {
			Log.e(TAG, "准备进行14700通讯:");
			userDeviceName = AgentUtil.queryDeviceInfo();
			if (userDeviceName != null && userDeviceName.trim().length() != 0) {
				pn[0] = userDeviceName;
				pn[1] = "" + baudRate;
				return pn;
			} else {
				Log.d(TAG, "14700查询设备PN失败，准备进行3675波特率查询");
			}
		}

		// Falls back to code 0, logged as 3675, when switching to code 3 failed or the name came
		// back blank.
		baudRate = 0;
		result = DovilaSDKInterface.changeBaudrate(baudRate);
		if (result) {
			Log.e(TAG, "准备进行3675通讯:");
			userDeviceName = AgentUtil.queryDeviceInfo();
			if (userDeviceName != null && userDeviceName.trim().length() != 0) {

				pn[0] = userDeviceName;
				pn[1] = "" + baudRate;
				return pn;
			} else {
				Log.d(TAG, "3675查询设备PN失败");
			}
		}
		// Both attempts failed: the array comes back with both entries null rather than as null,
		// so callers test pn[0].
		return pn;
	}

	/**
	 * 以pull方式解析输入流，解析结果不返回
	 */
	public static List<MobileConfig> pullParse(InputStream is)
			throws XmlPullParserException, IOException {
		List<Map<String,String>> list=new ArrayList<Map<String,String>>();
		Map<String,String> map=null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "utf-8");// 设置输入流 并指明编码方式
		int eventType=parser.getEventType();
		String TAG="pullParse";
		// nextText leaves the parser on the element's end tag, so the next() at the bottom of the
		// loop moves past it.
		while (eventType!=XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				Log.d(TAG,"开始解析文件");
				break;
			case XmlPullParser.START_TAG:
				if ("mobile".equals(parser.getName())) {
					map = new HashMap<String,String>();
				}
				if (map!=null) {
					if ("Name".equals(parser.getName())) {
						map.put("Name", parser.nextText());
					}
					if ("PhoneNo".equals(parser.getName())) {
						map.put("PhoneNo", parser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if ("Person".equals(parser.getName())) {
					list.add(map);
					map=null;
				}
				break;
			default:
				break;
			}
			eventType=parser.next();
		}
		Log.d(TAG,"文件解析完毕");
		return null;
	}

	/**
	 * 扫描配置文件
	 */
	private List<MobileConfig> scanConfigs(Context ctx) {
		// 优先从本地缓存文件读配置,没有缓存文件的时候从sdk的配置文件读取,缓存本地一份
		List<MobileConfig> mConfigList = null;
		// A cached object wins, so the bundled XML is read only when nothing is cached.
		Object object = ConfigUtils.readConfig(ctx, MOBILECONFIGS);
		if (object != null) {
			mConfigList = (List<MobileConfig>) object;
			Log.d(TAG, "已从本地库读取参数配置列表");
		} else {
			Log.d(TAG, "从sdk配置文件加载配置参数列表");
			List list = XmlUtil.getSDKConfig(ctx);
			mConfigList = XmlUtil.getMobileConfigs(ctx, list);
			// 添加默认配置
			XmlUtil.addDefaultConfig(ctx, list, mConfigList);
			// Caches only when the directory check passes; otherwise the bundled XML is parsed
			// again on the next scan.
			if (ConfigUtils.isCheckedDir(ctx))
				ConfigUtils.cacheConfig(ctx, mConfigList, MOBILECONFIGS);
		}
		return mConfigList;
	}

	/**
	 * 将网络下载的xml数据解析为MobileConfig集合
	 */
	public List<MobileConfig> getAllConfigs(InputStream file) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = null;
			parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// 不加载外部实体
			reader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			MobileCfgHandler handler = new MobileCfgHandler();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(file));
			// The handler builds the list while parse runs, so it is read only after parse
			// returns.
			List<MobileConfig> mList = handler.getConfigList();
			if (mList != null) {
				for (int i = 0; i < mList.size(); i++) {
					MobileConfig config = mList.get(i);
					// Same name-to-class mapping as generateMobileConfig. A config with a null
					// device type throws here, and the catch makes the whole call return null.
					if (config.getDeviceType().equalsIgnoreCase(
							"D20063240")) {
						config.setTargetClass("com.cylalix.audio.driver.VI.DovilaSDKInterface");
						config.setConfigClass("com.cylalix.audio.config.VI.DovilaConfig");
						config.setMobileConfigClass("com.cylalix.audio.config.VI.MobileConfig");
					} else if (config.getDeviceType().equalsIgnoreCase(
							TY71623)) {
						config.setTargetClass("com.cylalix.audio.driver.I.DovilaSDKInterface");
						config.setConfigClass("com.cylalix.audio.config.I.DovilaConfig");
						config.setMobileConfigClass("com.cylalix.audio.config.I.MobileConfig");
					} else if (config.getDeviceType().equalsIgnoreCase(
							"P20071220")) {
						config.setTargetClass("com.cylalix.audio.driver.II.DovilaSDKInterface");
						config.setConfigClass("com.cylalix.audio.config.II.DovilaConfig");
						config.setMobileConfigClass("com.cylalix.audio.config.II.MobileConfig");
					} else if (config.getDeviceType().equalsIgnoreCase(
							TY71142)) {
						config.setTargetClass("com.cylalix.audio.driver.III.DovilaSDKInterface");
						config.setConfigClass("com.cylalix.audio.config.III.DovilaConfig");
						config.setMobileConfigClass("com.cylalix.audio.config.III.MobileConfig");
					} else if (config.getDeviceType().equalsIgnoreCase(
							"D60063314")) {
						config.setTargetClass("com.cylalix.audio.driver.IV.DovilaSDKInterface");
						config.setConfigClass("com.cylalix.audio.config.IV.DovilaConfig");
						config.setMobileConfigClass("com.cylalix.audio.config.IV.MobileConfig");
					}  else if (config.getDeviceType().equalsIgnoreCase(
							"D100")) {
						config.setTargetClass("com.cylalix.audio.driver.V.DovilaSDKInterface");
						config.setConfigClass("com.cylalix.audio.config.V.DovilaConfig");
						config.setMobileConfigClass("com.cylalix.audio.config.V.MobileConfig");
					} else {
						config.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
						config.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
						config.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
						config.setDefaultSDK(true);
					}
				}
				// A catch-all entry with the D classes and no device type is appended after the
				// parsed ones, so two parsed entries give a list of three.
				MobileConfig defaultConfig = new MobileConfig();
				defaultConfig
						.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
				defaultConfig.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
				defaultConfig.setDefaultSDK(true);
				defaultConfig.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
				mList.add(defaultConfig);
			}
			return mList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any setup or parse error returns null, which downloadNetParams treats as failure.
		return null;
	}

	/**
	 * 连接设备
	 *
	 * @param deviceName
	 *            连接设备时传入的目标设备名,传入null或""时会尝试自动获取设备型号
	 * @return 是否连接上了设备
	 */
	@Override
	public synchronized boolean connect(Object deviceName) {
		Log.d(TAG, "STEP connect");
		// 音量调到最大
		Utils.setStreamMusicToMax(ctx);
		// Releases any current agent so each attempt starts with no driver.
		disConnect();
		// 重置设备参数
		AgentUtil.resetDeviceParams(null);
		boolean result = false;
		// A null or empty name means auto-detect through the two-baud query in doConnect.
		if (deviceName == null || deviceName.equals("")) {
			result = doConnect(null);
		} else {
			result = doConnect(deviceName.toString());
		}
		return result;
	}

	/**
	 * 连接指定的目标设备，deviceName为注册文件中的设备名称
	 */
	public boolean doConnect(String deviceName) {
		Log.d(TAG, "STEP doConnect");
		boolean result = false;
		if (deviceName == null) {
			try {
				Log.d(TAG, "STEP 标准库查询");
				DovilaSDKInterface.setMinAvailableAmplitude(defaultAmp);
				// First stage: switch the static SDK to code 3, query the name, release audio,
				// then let tryToConnect match it using the SDK's current minimum amplitude.
				result = DovilaSDKInterface.changeBaudrate(3);
				if (result) {
					Log.e(TAG, "STEP 14700:");
					String userDeviceName = AgentUtil.queryDeviceInfo();
					DovilaSDKInterface.uninitAudio();
					result = tryToConnect(userDeviceName,
							DovilaSDKInterface.getMinAmplitude());
					if (result) {
						return result;
					} else if (userDeviceName == null || userDeviceName.equals("")) {
						// 尝试3675
					} else {
						// The name is known but no config passed the test: getDefaultDeviceConfig
						// may supply a fallback, whose agent becomes current without a
						// communication test.
						MobileConfig defaultDeviceConfig = XmlUtil
								.getDefaultDeviceConfig(configList, userDeviceName);
						if (defaultDeviceConfig != null) {
							AudioAgent tmp = new AudioAgent(defaultDeviceConfig);
							tmp.initDovilaSDK();
							tmp.initAudio();
							agent = tmp;
							return true;
						} else {
							// 尝试3675
						}
					}
				}

				// Reached when code 3 failed to switch, returned no name, or had no fallback
				// config; the same steps repeat with code 0.
				result = DovilaSDKInterface.changeBaudrate(0);
				if (result) {
					Log.e(TAG, "STEP 3675:");
					String userDeviceName = AgentUtil.queryDeviceInfo();
					DovilaSDKInterface.uninitAudio();
					result = tryToConnect(userDeviceName,
							DovilaSDKInterface.getMinAmplitude());
					if (result) {
						return result;
					} else if (userDeviceName == null || userDeviceName.equals("")) {
					} else {
						MobileConfig defaultDeviceConfig = XmlUtil
								.getDefaultDeviceConfig(configList, userDeviceName);
						if (defaultDeviceConfig != null) {
							AudioAgent tmp = new AudioAgent(
									defaultDeviceConfig);
							tmp.initDovilaSDK();
							tmp.initAudio();
							agent = tmp;
							return true;
						}
					}
				}

				// 其他库查询
				Log.d(TAG, "STEP 其他库查询");
				DovilaSDKInterface.uninitAudio();
				Log.d(TAG, "采用其他驱动..");
				// The last stage needs at least two configs and a first entry that is not the
				// default SDK; that first entry is the only driver probed here.
				if (configList == null)
					return false;

				if (configList.size() < 2)
					return false;

				MobileConfig tmpConfig = configList.get(0);
				if (tmpConfig == null)
					return false;
				if (tmpConfig.isDefaultSDK())
					return false;

				AudioAgent tmpDriver = null;
				tmpDriver = AgentUtil.initDriver(tmpConfig, defaultAmp);
				String userDeviceName = AgentUtil.queryDeviceInfo(tmpDriver);
				Log.d(TAG, "其他驱动查询设备信息:" + userDeviceName);
				Log.d(TAG, "当前驱动的设备信息:" + tmpConfig.getDeviceType());

				// The probed driver is kept as agent when it reports its own device type, or a
				// non-empty name that configList has no match for. For a blank name, or a name
				// with its own config, it is reset, released and kept in becomeAgent, and
				// tryToConnect decides; for a blank name that gives false.
				if (!(tmpConfig.getDeviceType().equals(userDeviceName))
						&& (userDeviceName == null
								|| userDeviceName.equals("")
								|| XmlUtil.getCurrentDeviceConfig(configList,
										userDeviceName) != null)) {
					AgentUtil.resetDeviceParams(tmpDriver);
					tmpDriver.uninitAudio();
					becomeAgent = tmpDriver;
					result = tryToConnect(userDeviceName, defaultAmp);
				} else {
					agent = tmpDriver;
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			Utils.setStreamMusicToMax(ctx);
			// A named device skips querying and is matched directly with the default amplitude.
			result = tryToConnect(deviceName, defaultAmp);
		}
		return result;
	}

	public boolean tryToConnect(String deviceName, int amp) {
		Log.d(TAG, "STEP tryToConnect");
		if (deviceName == null || deviceName.equals("")) {
			return false;
		}
		boolean result = false;
		AudioAgent tmp = null;
		MobileConfig targetConfig = null;
		// With configList null, no driver is built and the result stays false.
		if (configList != null) {
			targetConfig = XmlUtil.getCurrentDeviceConfig(configList,
					deviceName);
			if (targetConfig == null) {
				Log.d(TAG, "没有找到本机参数");
				return result;
			} else {
				tmp = AgentUtil.initDriver(targetConfig, amp);
			}
		}
		if (tmp != null) {
			// agent is replaced and the mobile config applied only when the communication test
			// passes.
			result = AgentUtil.doCommTest(tmp);
			Log.d(TAG, "连接结果:" + result);
			if (result) {
				agent = tmp;
				AgentUtil.setUpMobileConfig(tmp);
			}
		}
		return result;
	}

	/**
	 * 断开SDK
	 */
	@Override
	public synchronized boolean disConnect() {
		// Resets the agent and turns auto-check on before disconnecting. If disconnect fails, the
		// agent is kept and false is returned, so a later call can retry. Having no agent counts
		// as already disconnected.
		if (agent != null) {
			agent.resetParams();
			agent.setAutoCheck(true);
			if (agent.disConnect(ctx)) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				agent = null;
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public synchronized int transCommand(byte[] cmdBytes, int cmdLength,
			byte[] retBytes, long maxTimeout) {
		if (agent != null) {
			return agent.transCommand(cmdBytes, cmdLength, retBytes, maxTimeout);
		}
		Log.d(TAG, "音频未初始化");
		// -11 signals that there is no agent; otherwise the agent's return value passes through
		// unchanged.
		return -11;
	}

	/**
	 * 取消通讯
	 */
	@Override
	public boolean cancel() {
		if (agent == null) {
			Log.d(TAG, "音频未初始化");
			return false;
		}
		try {
			// Stops amplitude decoding and zeroes the timeouts, then closes and reopens audio with
			// fixed pauses totalling 1000 ms before probing.
			agent.setEnableAmpDecode(false);
			agent.setMaxAmpDecodeTime(0);
			agent.setTimeOut(0);
			Thread.sleep(200);
			agent.uninitAudio();
			Thread.sleep(500);
			agent.initAudio();
			Thread.sleep(300);
			byte[] retbuf = new byte[300];
			// The probe is sent once with the prefix (tryInt is 1, timeout 300), then once without
			// it (timeout 1000); a return value of 2 or more counts as success.
			byte[] long_command = new byte[] { (byte) 0xf0, (byte) 0xbf, 0x00,
					0x00, 0x00 };
			int tryInt = 1;
			int data = -1;
			for (int i = 0; i < tryInt; i++) {
				data = agent
						.transCommand(long_command, long_command.length, retbuf,
								300);
				if (data >= 2) {
					return true;
				}
			}
			agent.setCmdPrefix(false);
			data = agent.transCommand(long_command, long_command.length, retbuf,
					1000);
			if (data >= 2) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Restores the prefix on every exit, including the early returns inside the try.
			agent.setCmdPrefix(true);
		}
		return false;
	}

	public boolean checkAudioParamsExistingState(String deviceName)
	{
		try {
			List<MobileConfig> mConfigList = null;
			if (ctx == null) {
				Log.d(TAG, "音频未初始化");
				return false;
			}
			// Re-scans instead of using configList, so the result reflects the persisted list.
			mConfigList = scanConfigs(ctx);
			if (mConfigList != null) {
				if (mConfigList.size() == 0) {
					return false;
				}

				for (int i = 0; i < mConfigList.size(); i++) {
					MobileConfig mobileConfig = mConfigList.get(i);
					// A null entry ends the search with false, even if a later entry would match.
					if (mobileConfig == null) {
						Log.d(TAG, "当前配置项为空");
						return false;
					}
					String configDeviceName = mobileConfig.getDeviceType();
					if (configDeviceName != null
							&& configDeviceName.equalsIgnoreCase(deviceName)) {
						return true;
					}
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object callMethod(Object[] reflectParams) {
		// Expects exactly four elements: a String, a target object, an argument array and a
		// parameter-type array. A wrong length gives null, and a bad cast or reflection error is
		// caught and also gives null.
		if (reflectParams == null || reflectParams.length != 4) {
			return null;
		}
		Object outParam = null;
		try {
			outParam = ReflectUtils.callMethod((String) reflectParams[0],
					reflectParams[1], (Object[]) reflectParams[2],
					(Class<?>[]) reflectParams[3]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outParam;
	}
	// //////////// AudioInterface end/////////////////
}
