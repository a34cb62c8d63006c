/*
 * Loads per-mode audio tuning values from XML (bundled assets or a caller-supplied string) and
 * caches them in static fields. It then pushes each value either to DovilaApi or, after
 * registerReflectionTarget, to same-named static methods of another class, setting up audio
 * communication in the 3675 or 14700 mode. loadMobileConfig parses an asset with
 * MobileConfigHandler and stores the result in config3675 or config14700. autoConfig,
 * autoConfigValidated and autoDetect pick or load one of those and hand it to doConfig or
 * validateConfig, which call the apply* setters in a fixed order and treat the string "n" as
 * "leave this parameter alone". Every member is static, and currentMode, configState, the cached
 * configs and the reflection switch are shared by all callers without synchronization.
 */
package com.cylalix.audio.config.II;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.driver.core.II.DovilaApi;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Dovila音频通信配置管理类
 * 负责加载音频配置文件、设置音频参数、自动检测通信模式等
 * 支持3675和14700两种模式
 */
public class DovilaConfig extends Activity {

	/** 配置执行状态码：成功 */
	public static final int RESULT_SUCCESS = 1;
	/** 配置执行状态码：失败 */
	public static final int RESULT_FAILED = -1;
	/** 配置执行状态码：未找到配置 */
	public static final int RESULT_NO_CONFIG = 2;
	/** 配置执行状态码：不支持的模式 */
	public static final int RESULT_UNSUPPORTED_MODE = -2;
	public static final boolean USE_LEGACY_DRIVER = false;
	public static final boolean USE_NATIVE_DRIVER = true;
	/** 是否通过反射调用目标类的方法 */
	public static boolean reflectionEnabled = false;
	/** 3675模式标识 */
	public static final int MODE_3675 = 0;
	/** 14700模式标识 */
	public static final int MODE_14700 = 3;
	/** 反射调用的目标类 */
	public static Class targetClass;
	/** 当前配置状态：-1=未配置 */
	public static int configState = -1;
	/** 当前配置模式 */
	public static int currentMode = MODE_3675;
	/** 3675模式的配置实例 */
	public static MobileConfig config3675 = null;
	/** 14700模式的配置实例 */
	public static MobileConfig config14700 = null;
	/** 3675配置文件路径 */
	public static final String CONFIG_3675_PATH = "II/mobileConfig3675.xml";
	/** 14700配置文件路径 */
	public static final String CONFIG_14700_PATH = "II/mobileConfig14700.xml";

	/**
	 * 加载并解析移动配置文件
	 * @param mode 配置模式（MODE_3675=3675模式，MODE_14700=14700模式）
	 * @param ctx 上下文环境
	 * @return 解析后的MobileConfig配置对象，模式不支持时返回null
	 */
	public static MobileConfig loadMobileConfig(int mode,Context ctx){
        // Parser, reader and handler are built fresh on every call, so each call re-reads the
        // asset and replaces the cached config for that mode even when one is already stored;
        // autoConfig checks the cache first to avoid this.
        SAXParserFactory spf;
        SAXParser sp;
        XMLReader xr;
        try {
	    	// AssetManager paths are relative to the app's assets folder, so both config paths
	    	// resolve to files under assets/II.
	    	AssetManager am = ctx.getAssets();
	        if(mode==MODE_3675){
	             //得到SAXParserFactory的实例
	             spf = SAXParserFactory.newInstance();
	             //得到SAXParser 的实例
	             sp = spf.newSAXParser();
	             //得到XMLReader的实例
	             xr = sp.getXMLReader();
	             MobileConfigHandler mh = new MobileConfigHandler();
	             //设置自定义的MobileConfigHandler
	             xr.setContentHandler(mh);	         
	             //读出xml文件并且解析
	             xr.parse(new InputSource(am.open(CONFIG_3675_PATH)));
	             // The cache is overwritten with the handler's result, which can replace a config
	             // stored earlier by loadConfigFromString.
	             config3675 = mh.getConfig();
	             
	             return config3675;
	        }else if(mode==MODE_14700){
	             //得到SAXParserFactory的实例
	             spf = SAXParserFactory.newInstance();
	             //得到SAXParser 的实例
	             sp = spf.newSAXParser();
	             //得到XMLReader的实例
	             xr = sp.getXMLReader();
	             MobileConfigHandler mh = new MobileConfigHandler();
	             //设置自定义的MobileConfigHandler
	             xr.setContentHandler(mh);
	             //读出xml文件并且解析
	             xr.parse(new InputSource(am.open(CONFIG_14700_PATH)));
	             config14700 = mh.getConfig();
	             return config14700;
	        }
	        // Reached only for a mode other than MODE_3675 or MODE_14700: nothing is parsed or
	        // cached and null is returned.
	        Log.d("DovilaConfig", "getConfigInfo finish...");
	        return null;
        } catch (Throwable t) {
              // Any failure (missing asset, parser setup, malformed XML) is rethrown unchanged, so
              // callers can receive a checked IOException or SAXException without a throws clause,
              // and the cache keeps its previous value.
              throw sneakyThrow(t);
        }
	}
	
	/**
	 * 获取配置文件中的所有配置列表
	 * @param mode 配置模式
	 * @param ctx 上下文环境
	 * @return 所有配置信息的列表，模式不支持时返回null
	 */
	public static List getAllConfigInfo(int mode,Context ctx){
        // Same parsing as loadMobileConfig, but it returns the handler's getConfigs list and
        // leaves config3675 and config14700 untouched.
        SAXParserFactory spf;
        SAXParser sp;
        XMLReader xr;
        try {
	    	AssetManager am = ctx.getAssets();
	        if(mode==MODE_3675){
	             //得到SAXParserFactory的实例
	             spf = SAXParserFactory.newInstance();
	             //得到SAXParser 的实例
	             sp = spf.newSAXParser();
	             //得到XMLReader的实例
	             xr = sp.getXMLReader();
	             MobileConfigHandler mh = new MobileConfigHandler();
	             //设置自定义的MobileConfigHandler
	             xr.setContentHandler(mh);
	             //读出xml文件并且解析
	             xr.parse(new InputSource(am.open(CONFIG_3675_PATH)));
	             return mh.getConfigs();
	        }else if(mode==MODE_14700){
	             //得到SAXParserFactory的实例
	             spf = SAXParserFactory.newInstance();
	             //得到SAXParser 的实例
	             sp = spf.newSAXParser();
	             //得到XMLReader的实例
	             xr = sp.getXMLReader();
	             MobileConfigHandler mh = new MobileConfigHandler();
	             //设置自定义的MobileConfigHandler
	             xr.setContentHandler(mh);
	             //读出xml文件并且解析
	             xr.parse(new InputSource(am.open(CONFIG_14700_PATH)));
	             return mh.getConfigs();
	        }
	        // Unsupported mode: logs and returns null without opening any asset.
	        Log.d("DovilaConfig", "getConfigInfo finish...");
	        return null;
        } catch (Throwable t) {
              throw sneakyThrow(t);
        }
	}
	
	/**
	 * 执行自动配置（3675或14700模式）
	 * @param mode 配置模式（MODE_3675或MODE_14700）
	 * @param context 上下文环境
	 * @return 配置结果（RESULT_SUCCESS/RESULT_FAILED/RESULT_NO_CONFIG/RESULT_UNSUPPORTED_MODE）
	 */
	public static int autoConfig(int mode, Context context){
		// Uses the cached config for the mode and loads from assets only when none is cached; a
		// load failure is thrown from here, outside the try below, so it is never turned into
		// RESULT_NO_CONFIG.
		MobileConfig currentConfig = null;
		if(mode == MODE_3675){
			Log.d("DovilaConfig", "autoConfig 3675!");
			if(config3675 != null){
				currentConfig = config3675;
			}else{
				currentConfig = loadMobileConfig(mode, context);
			}
		}else if(mode == MODE_14700){
			Log.d("DovilaConfig", "autoConfig 14700!");
			if(config14700 != null){
				currentConfig = config14700;
			}else{
				currentConfig = loadMobileConfig(mode, context);
			}
		}else{
			// Any other mode resets configState to unconfigured and returns before currentMode or
			// the timeout is touched.
			configState = -1;
			return RESULT_UNSUPPORTED_MODE;
		}
		// currentMode is recorded before applying, so it changes even when the apply step later
		// fails.
		currentMode = mode;
		int result = RESULT_FAILED;
		// Configuration commands run with a 1000 ms timeout. The finally block restores 3000
		// unless a Timeout value from the config was applied.
		DovilaApi.setTimeOut(1000);
		try{
			if(currentConfig != null){
				result = doConfig(currentConfig);
			}else{
				configState = -1;
				result = RESULT_NO_CONFIG;
			}
		}catch(Exception e){
			// Exceptions from doConfig, such as NumberFormatException when a value is neither "n"
			// nor an integer, are reported as RESULT_NO_CONFIG rather than RESULT_FAILED.
			e.printStackTrace();
			configState = -1;
			result = RESULT_NO_CONFIG;
		}finally{
			// Example: success with Timeout "2000" leaves the 2000 set by applyTimeout in place,
			// while success with Timeout "n", or any failure, resets the timeout to 3000.
			if(result != RESULT_SUCCESS || currentConfig.getTimeout().equals("n")){
				DovilaApi.setTimeOut(3000);
			}
		}
		return result;
	}
	
	/**
	 * 与autoConfig相同，但只应用基本参数，不发送响应延迟相关命令
	 */
	public static int autoConfigValidated(int mode, Context context){
		// Cache lookup, result codes and the 1000/3000 timeout handling mirror autoConfig, so a
		// change to one usually has to be copied to the other.
		MobileConfig currentConfig = null;
		if(mode == MODE_3675){
			Log.d("DovilaConfig", "autoConfig 3675!");
			if(config3675 != null){
				currentConfig = config3675;
			}else{
				currentConfig = loadMobileConfig(mode, context);
			}
		}else if(mode == MODE_14700){
			Log.d("DovilaConfig", "autoConfig 14700!");
			if(config14700 != null){
				currentConfig = config14700;
			}else{
				currentConfig = loadMobileConfig(mode, context);
			}
		}else{
			configState = -1;
			return RESULT_UNSUPPORTED_MODE;
		}
		currentMode = mode;
		int result = RESULT_FAILED;
		DovilaApi.setTimeOut(1000);
		try{
			if(currentConfig != null){
				// validateConfig skips ResponseDelayFir and the closing ResponseDelay and
				// ResponsePreLength sends that doConfig performs.
				result = validateConfig(currentConfig);
			}else{
				configState = -1;
				result = RESULT_NO_CONFIG;
			}
		}catch(Exception e){
			e.printStackTrace();
			configState = -1;
			result = RESULT_NO_CONFIG;
		}finally{
			if(result != RESULT_SUCCESS || currentConfig.getTimeout().equals("n")){
				DovilaApi.setTimeOut(3000);
			}
		}
		return result;
	}
	
	/**
	 * 自动检测通信模式并应用相应配置
	 * 优先尝试14700模式，失败且配置允许时尝试3675模式
	 * @param ctx 上下文环境
	 * @return 检测配置结果
	 */
	public static int autoDetect(Context ctx){
		String model = Build.MODEL;
		boolean only3675Support = false;
		// The 14700 asset is always parsed first, which refreshes config14700; its
		// _support_3675_only flag decides whether the 3675 fallback is allowed at all.
		MobileConfig current = loadMobileConfig(MODE_14700, ctx);
		if(current != null){
			// The flag is true only for "s" in any letter case; if the 14700 config is null, the
			// flag stays false and the 3675 fallback below is skipped.
			only3675Support = "s".equals(current.get_support_3675_only().toLowerCase());
			// The default of 44100 applies when SampleRate is "n"; a value such as "48000" is
			// parsed and passed to initSDK instead.
			int sample = 44100;
			if(!"n".equals(current.getSampleRate())){
				sample = Integer.valueOf(current.getSampleRate());
			}
			DovilaApi.initSDK(MODE_14700, sample);
			// The SDK is initialised before the baud-rate switch, and only a true result commits
			// to 14700 and applies the config.
			boolean result = DovilaApi.changeBaudrate(MODE_14700);
			if(result){
				currentMode = MODE_14700;
				// Unlike autoConfig, doConfig runs here without the temporary 1000 ms timeout and
				// without catching exceptions.
				return doConfig(current);
			}
		}
		MobileConfig currentFor3675 = loadMobileConfig(MODE_3675, ctx);
		// 3675 is tried only when the 14700 config allowed it and the 3675 config gives a numeric
		// SampleRate, because this branch passes that rate to initSDK with no 44100 default.
		if(only3675Support && currentFor3675 != null && !"n".equals(currentFor3675.getSampleRate())){
			DovilaApi.initSDK(MODE_3675, Integer.valueOf(currentFor3675.getSampleRate()));
			boolean result = DovilaApi.changeBaudrate(MODE_3675);
			if(result){
				currentMode = MODE_3675;
				return doConfig(currentFor3675);
			}
		}
		// Both modes failed or were skipped: the SDK is left initialised for 14700 at 44100 and
		// the state is marked unconfigured.
		DovilaApi.initSDK(MODE_14700, 44100);
		configState = -1;
		return RESULT_NO_CONFIG;
	}
	
	/**
	 * Applies every parameter whose value is not "n", in a fixed order. The first setter that
	 * returns false ends the call with RESULT_FAILED, leaving earlier settings applied and
	 * configState unchanged. A null value throws NullPointerException at equals, and a non-numeric
	 * one throws NumberFormatException at Integer.valueOf.
	 */
	public static int doConfig(MobileConfig currentConfig){
		if(!currentConfig.getMinAmplitude().equals("n")){
			if(!applyMinAmplitude(Integer.valueOf(currentConfig.getMinAmplitude()))){
				return RESULT_FAILED;
			}
		}
		// applyPcmBuffer and applyInitTrackArgs both re-initialise audio, so their place in this
		// order decides which values are set before and after each re-init.
		if(!currentConfig.getPCMBuffer().equals("n")){
			if(!applyPcmBuffer(Integer.valueOf(currentConfig.getPCMBuffer()))){
				return RESULT_FAILED;	
			}
		}
		if(!currentConfig.getSampleRate().equals("n")){
			if(!applySampleRate(Integer.valueOf(currentConfig.getSampleRate()))){
				return RESULT_FAILED;
			}
		}
		// ResponseDelayFir is sent once as a device command here, while ResponseDelay is sent
		// later, after all the local settings.
		if(!currentConfig.getResponseDelayFir().equals("n")){
			if(!applyResponseDelay(Integer.valueOf(currentConfig.getResponseDelayFir()))){
				return RESULT_FAILED;	
			}
		}
		// Applying Timeout here replaces the 1000 ms set by autoConfig, and autoConfig keeps it
		// afterwards because the value is not "n".
		if(!currentConfig.getTimeout().equals("n")){
		    if(!applyTimeout(Integer.valueOf(currentConfig.getTimeout()))){
		    	return RESULT_FAILED;
		    }
		}
		if(!currentConfig.getPlayDelay().equals("n")){
			if(!applyPlayDelay(Integer.valueOf(currentConfig.getPlayDelay()))){
				return RESULT_FAILED;	
			}
		}
		if(!currentConfig.getInitTrackArgs().equals("n")){
			if(!applyInitTrackArgs(Integer.valueOf(currentConfig.getInitTrackArgs()))){
				return RESULT_FAILED;
			}
		}
		if(!currentConfig.getMaxAmplitude().equals("n")){
			if(!applyMaxAmplitude(Integer.valueOf(currentConfig.getMaxAmplitude()))){
				return RESULT_FAILED;	
			}
		}
		// getPreLength raises any integer below 10 to "10" before this check, so "4" is applied as
		// 10; a non-numeric value passes through unchanged.
		if(!currentConfig.getPreLength().equals("n")){
			if(!applyPreLength(Integer.valueOf(currentConfig.getPreLength()))){
				return RESULT_FAILED;	
			}
		}

		if(!currentConfig.getEndLength().equals("n")){
			if(!applyEndLength(Integer.valueOf(currentConfig.getEndLength()))){
				return RESULT_FAILED;	
			}
		}
				
		wrapCommand(new byte[0]);
		// Runs twice, alternating ResponseDelay and ResponsePreLength. Their boolean results are
		// not checked, so failed sends here still end in RESULT_SUCCESS.
		for(int i=0;i<2;i++){
			if(!currentConfig.getResponseDelay().equals("n")){
				applyResponseDelay(Integer.valueOf(currentConfig.getResponseDelay()));
			}
			if(!currentConfig.getResponsePreLength().equals("n")){
				applyResponsePreLength(Integer.valueOf(currentConfig.getResponsePreLength()));
			}
		}
		// configState becomes success only on this path, and getConfigSnapshot returns data only
		// while it is not -1.
		configState = RESULT_SUCCESS;
		return RESULT_SUCCESS;
	}
	
	/**
	 * Same order and failure rules as doConfig, minus ResponseDelayFir and the closing response
	 * sends, so transCommand is never reached from here.
	 */
	public static int validateConfig(MobileConfig currentConfig){
		if(!currentConfig.getMinAmplitude().equals("n")){
			if(!applyMinAmplitude(Integer.valueOf(currentConfig.getMinAmplitude()))){
				return RESULT_FAILED;
			}
		}
		if(!currentConfig.getPCMBuffer().equals("n")){
			if(!applyPcmBuffer(Integer.valueOf(currentConfig.getPCMBuffer()))){
				return RESULT_FAILED;	
			}
		}
		if(!currentConfig.getSampleRate().equals("n")){
			if(!applySampleRate(Integer.valueOf(currentConfig.getSampleRate()))){
				return RESULT_FAILED;
			}
		}
		if(!currentConfig.getTimeout().equals("n")){
		    if(!applyTimeout(Integer.valueOf(currentConfig.getTimeout()))){
		    	return RESULT_FAILED;
		    }
		}
		if(!currentConfig.getPlayDelay().equals("n")){
			if(!applyPlayDelay(Integer.valueOf(currentConfig.getPlayDelay()))){
				return RESULT_FAILED;	
			}
		}
		if(!currentConfig.getInitTrackArgs().equals("n")){
			if(!applyInitTrackArgs(Integer.valueOf(currentConfig.getInitTrackArgs()))){
				return RESULT_FAILED;
			}
		}
		if(!currentConfig.getMaxAmplitude().equals("n")){
			if(!applyMaxAmplitude(Integer.valueOf(currentConfig.getMaxAmplitude()))){
				return RESULT_FAILED;	
			}
		}
		if(!currentConfig.getPreLength().equals("n")){
			if(!applyPreLength(Integer.valueOf(currentConfig.getPreLength()))){
				return RESULT_FAILED;	
			}
		}

		if(!currentConfig.getEndLength().equals("n")){
			if(!applyEndLength(Integer.valueOf(currentConfig.getEndLength()))){
				return RESULT_FAILED;	
			}
		}
		configState = RESULT_SUCCESS;
		return RESULT_SUCCESS;
	}
	
	/**
	 * Returns null while configState is -1. Otherwise it re-parses the asset for currentMode and
	 * returns eight values in this order: MinAmplitude, PCMBuffer, SampleRate, ResponseDelayFir,
	 * Timeout, PlayDelay, InitTrackArgs, MaxAmplitude.
	 */
	public static String[] getConfigSnapshot(Context ctx){
		if(configState != -1){
			if(currentMode == MODE_3675){
				// Re-parsing replaces the cached config, so the snapshot reflects the asset file,
				// not a config loaded from a string.
				MobileConfig current = loadMobileConfig(MODE_3675, ctx);
				return new String[]{current.getMinAmplitude(), current.getPCMBuffer(), current.getSampleRate(),
						current.getResponseDelayFir(), current.getTimeout(), current.getPlayDelay(), current.getInitTrackArgs(),
						current.getMaxAmplitude()};
			}else{
				// Any mode other than MODE_3675 is read as 14700 here.
				MobileConfig current = loadMobileConfig(MODE_14700, ctx);
				return new String[]{current.getMinAmplitude(), current.getPCMBuffer(), current.getSampleRate(),
						current.getResponseDelayFir(), current.getTimeout(), current.getPlayDelay(), current.getInitTrackArgs(),
						current.getMaxAmplitude()};
			}
		}
		return null;
	}
	
	/**
	 * 获取配置文件版本摘要
	 * @param ctx 上下文环境
	 * @return 版本信息字符串
	 */
	public static String getConfigSummary(Context ctx){
        // Always reads the 3675 asset, whatever currentMode is; the handler's version is converted
        // to a String by concatenation, and nothing is cached.
        SAXParserFactory spf;
        SAXParser sp;
        XMLReader xr;
        try {
        	AssetManager am = ctx.getAssets();
             //得到SAXParserFactory的实例
             spf = SAXParserFactory.newInstance();
             //得到SAXParser 的实例
             sp = spf.newSAXParser();
             //得到XMLReader的实例
             xr = sp.getXMLReader();
             MobileConfigHandler mh = new MobileConfigHandler();
             //设置自定义的MobileConfigHandler
             xr.setContentHandler(mh);
             //读出xml文件并且解析
             xr.parse(new InputSource(am.open(CONFIG_3675_PATH)));
             return mh.getVersion()+"";
        } catch (Throwable t) {
              throw sneakyThrow(t);
        }
	}
	
	/**
	 * 从XML字符串加载配置
	 * @param configStr XML格式的配置字符串
	 * @param mode 配置模式
	 * @param ctx 上下文环境
	 */
	public static void loadConfigFromString(String configStr,int mode,Context ctx){
        // Parses caller-supplied XML instead of an asset, stores the result as the cached config
        // for the mode, and applies it at once when the config asks for it.
        SAXParserFactory spf;
        SAXParser sp;
        XMLReader xr;
        try {
             //得到SAXParserFactory的实例
             spf = SAXParserFactory.newInstance();
             //得到SAXParser 的实例
             sp = spf.newSAXParser();
             //得到XMLReader的实例
             xr = sp.getXMLReader();
             //禁止解析外部实体
             try {
                 // External general and parameter entities are switched off before parsing
                 // caller-supplied text. A parser that does not recognise or support a feature
                 // throws a SAXException subclass, which is ignored so that parsing continues with
                 // the parser's defaults.
                 xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                 xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
             } catch (SAXException se) {
                 //解析器不支持该特性时忽略
             }
             MobileConfigHandler mh = new MobileConfigHandler();
             //设置自定义的MobileConfigHandler
             xr.setContentHandler(mh);
             //读出xml字符串并且解析
             StringReader sr = new StringReader(configStr);
             xr.parse(new InputSource(sr));
             // currentMode is set for any mode, even one that is neither 3675 nor 14700, and in
             // that case the parsed config is dropped.
             currentMode = mode;
             if(mode == MODE_3675){
				 config3675 = mh.getConfig();
				 // Only the exact, case-sensitive string "true" triggers autoConfig, which then
				 // finds this config in the cache instead of reading the asset.
				 if(config3675 != null && config3675.getImmediate().equals("true")){
				     autoConfig(MODE_3675,ctx);
				 }
			 }else if(mode == MODE_14700){
				 config14700 = mh.getConfig();
				 if(config14700 != null && config14700.getImmediate().equals("true")){
				     autoConfig(MODE_14700, ctx);
				 }
			 }
        } catch (Throwable t) {
              throw sneakyThrow(t);
        } 
	}
	
	/**
	 * 获取配置代码版本号
	 * @return 版本号字符串
	 */
	public static String getVersion(){
		return "V1.00.00.B1172";
	}
	
	/**
	 * 注册反射调用目标，之后的参数设置通过反射调用该类的静态方法
	 * @param clz 目标类的Class对象
	 */
	public static void registerReflectionTarget(Class clz){
		// Both fields are set together; every apply* method then looks up a same-named method
		// declared directly on clz instead of calling DovilaApi.
		reflectionEnabled = true;
		targetClass = clz;
	}
	
	public static void clearReflectionTarget(){
		// Sends all later apply* calls back to DovilaApi.
		reflectionEnabled = false;
		targetClass = null;
	}
	
	/**
	 * 设置最小可用振幅
	 * @param value 振幅值
	 * @return 设置成功返回true
	 */
	public static boolean applyMinAmplitude(int value){
		// Exceptions are printed and swallowed, so callers see only the boolean, which is false
		// whenever the call threw.
		boolean success = false;
		try{
			if(!reflectionEnabled){
				//使用DovilaApi设置振幅
				DovilaApi.setMinAvailableAmplitude(value);
			} else if(reflectionEnabled){
				//通过反射调用设置振幅
				Method method = targetClass.getDeclaredMethod("setMinAvailableAmplitude", new Class[]{int.class});
				// Method.invoke ignores its receiver for static methods, so passing the Class
				// object works only when the target method is static; otherwise the call throws,
				// and the exception is caught and turned into false.
				method.invoke(targetClass,new Object[]{value});
			}
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * 设置PCM缓冲区参数
	 * @param value 缓冲区参数值
	 * @return 设置成功返回true
	 */
	public static boolean applyPcmBuffer(int value){
		// Stores the new buffer argument, then tears audio down and brings it back up; a throw at
		// any step returns false with the earlier steps already done.
		boolean success = false;
		try {
			if(!reflectionEnabled){
				DovilaApi.setInitBufferArgs(value);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			} else if(reflectionEnabled){
				Method method = null;
				
				// Makes the same three calls in the same order through reflection; each name must
				// be declared on targetClass with exactly these parameter types, or
				// NoSuchMethodException makes the result false.
				method = targetClass.getDeclaredMethod("setInitBufferArgs", new Class[]{int.class});
				method.invoke(targetClass,new Object[]{value});
				
				method = targetClass.getDeclaredMethod("uninitAudio", new Class[]{});
				method.invoke(targetClass,new Object[]{});
				
				method = targetClass.getDeclaredMethod("initAudio", new Class[]{});
				method.invoke(targetClass,new Object[]{});
			}
			
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * 设置音频采样率
	 * @param value 采样率（如44100）
	 * @return 设置成功返回true
	 */
	public static boolean applySampleRate(int value){
		// Only the sample rate changes here; unlike the buffer setters, no audio re-initialisation
		// follows.
		boolean success = false;
		try {
			if(!reflectionEnabled){
				DovilaApi.changeSampleRate(value);
			} else if(reflectionEnabled){
				Method method = null;
				method = targetClass.getDeclaredMethod("changeSampleRate", new Class[]{int.class});
				method.invoke(targetClass,new Object[]{value});
			}
			
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}

	/**
	 * 设置响应延迟（发送0xC6命令）
	 * @param value 延迟时间值
	 * @return 设置成功返回true
	 */
	public static boolean applyResponseDelay(int value){
		// Sends a frame built in place by fillCommandHeader with type byte 0 and collects the
		// reply in a buffer of the same size.
		System.out.println("call setResponseDelay("+value+")");
		int result = 0;
		byte commandLen = 0x00;
		// commandLen is 0, so both buffers are 0 + 5 + 2 = 7 bytes: five header bytes plus two
		// value bytes.
		byte[] commandData = new byte[commandLen + 5 + 2];
		byte[] commandRst = new byte[commandLen + 5 + 2];
		// Example: value 300 gives the value bytes 0x01 0x2C, and value 100 gives 0x00 0x64.
		fillCommandHeader(commandData, 0, value);
		try {
			if(!reflectionEnabled){
				result = DovilaApi.transCommand(commandData, commandData.length, commandRst);
			} else if(reflectionEnabled){
				Method method = null;
				method = targetClass.getDeclaredMethod("transCommand", new Class[]{byte[].class,int.class,byte[].class});
				Object obj=method.invoke(targetClass,new Object[]{commandData,commandData.length,commandRst});
				// The boxed Integer from the reflective call is unboxed; a null return would
				// throw, be caught, and give false.
				result=(Integer)obj;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		// Success means transCommand returned a positive count; zero or a negative result counts
		// as failure.
		if(result > 0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 设置超时时间
	 * @param value 超时时间（毫秒）
	 * @return 设置成功返回true
	 */
	public static boolean applyTimeout(int value){
		// Replaces DovilaApi's timeout, which autoConfig also sets around its apply step; whether
		// this value survives is decided in autoConfig's finally block.
		boolean success = false;
		try {
			if(!reflectionEnabled){
				//使用DovilaApi设置超时
				DovilaApi.setTimeOut(value);
			} else if(reflectionEnabled){
				//通过反射调用setTimeOut方法设置超时
				Method method = null;
				method = targetClass.getDeclaredMethod("setTimeOut", new Class[]{int.class});
				method.invoke(targetClass,new Object[]{value});
			}
			
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * 设置播放延迟
	 * @param value 延迟时间
	 * @return 设置成功返回true
	 */
	public static boolean applyPlayDelay(int value){
		// Same pattern as the other setters: a direct call or a reflective static call, with any
		// exception reduced to false.
		boolean success = false;
		try {
			if(!reflectionEnabled){
				//使用DovilaApi设置播放延迟
				DovilaApi.setPlayDelay(value);
			} else if(reflectionEnabled){
				//通过反射调用设置播放延迟
				Method method = null;
				method = targetClass.getDeclaredMethod("setPlayDelay", new Class[]{int.class});
				method.invoke(targetClass,new Object[]{value});
			}
			
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * 设置初始化轨道参数
	 * @param value 轨道参数值
	 * @return 设置成功返回true
	 */
	public static boolean applyInitTrackArgs(int value){
		// Mirrors applyPcmBuffer with the track buffer argument: store, uninit, init, in that
		// order, so each call repeats a full audio re-initialisation.
		boolean success = false;
		try {
			if(!reflectionEnabled){
				//重新初始化音频缓冲区
				DovilaApi.setInitTrackBufferArgs(value);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			} else if(reflectionEnabled){
				//通过反射重新初始化音频缓冲区
				Method method = null;
				method = targetClass.getDeclaredMethod("setInitTrackBufferArgs", new Class[]{int.class});
				method.invoke(targetClass,new Object[]{value});
				
				method = targetClass.getDeclaredMethod("uninitAudio", new Class[]{});
				method.invoke(targetClass,new Object[]{});
				
				method = targetClass.getDeclaredMethod("initAudio", new Class[]{});
				method.invoke(targetClass,new Object[]{});
			}
			
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * 设置最大振幅
	 * @param value 振幅值
	 * @return 设置成功返回true
	 */
	public static boolean applyMaxAmplitude(int value){
		// Follows the applyMinAmplitude pattern, with the reflective lookup on
		// setMaxAmplitude(int).
		boolean success = false;
		try {
			if(!reflectionEnabled){
				DovilaApi.setMaxAmplitude(value);
			} else if(reflectionEnabled){
				Method method = null;
				method = targetClass.getDeclaredMethod("setMaxAmplitude", new Class[]{int.class});
				method.invoke(targetClass,new Object[]{value});
			}
			
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * 设置前置数据长度
	 * @param value 前置长度值
	 * @return 设置成功返回true
	 */
	public static boolean applyPreLength(int value){
		// When called from doConfig or validateConfig, the value has already been raised to at
		// least 10 by MobileConfig.getPreLength.
		boolean success = false;
		try {
			if(!reflectionEnabled){
				DovilaApi.setPreLength(value);
			} else if(reflectionEnabled){
				Method method = null;
				method = targetClass.getDeclaredMethod("setPreLength", new Class[]{int.class});
				method.invoke(targetClass,new Object[]{value});
			}
			
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * 设置尾部数据长度
	 * @param value 尾部长度值
	 * @return 设置成功返回true
	 */
	public static boolean applyEndLength(int value){
		// Unlike PreLength, EndLength gets no minimum before it reaches here.
		boolean success = false;
		try {
			if(!reflectionEnabled){
				DovilaApi.setEndLength(value);
			} else if(reflectionEnabled){
				Method method = null;
				method = targetClass.getDeclaredMethod("setEndLength", new Class[]{int.class});
				method.invoke(targetClass,new Object[]{value});
			}
			
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}
			
	/**
	 * 发送0xC7命令设置响应前导长度
	 * @param value 响应前导长度值
	 * @return 设置成功返回true
	 */
	public static boolean applyResponsePreLength(int value){
		
		// Sends the 7-byte frame from buildResponsePreLengthFrame; the reply buffer is 256 + 4 =
		// 260 bytes, larger than the 7 used by applyResponseDelay.
		System.out.println("call setResponsePreLength("+value+")");
		int result = 0;
		byte[] commandRst = new byte[256+4];
		byte[] commandData = buildResponsePreLengthFrame(value);
		try {
			if(!reflectionEnabled){
				result = DovilaApi.transCommand(commandData, commandData.length, commandRst);
			} else if(reflectionEnabled){
				Method method = null;
				method = targetClass.getDeclaredMethod("transCommand", new Class[]{byte[].class,int.class,byte[].class});
				Object obj=method.invoke(targetClass,new Object[]{commandData,commandData.length,commandRst});
				result=(Integer)obj;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		// Same success rule as applyResponseDelay: only a positive transCommand result counts.
		if(result > 0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 构建响应前导长度命令帧数据包（F0 C7）
	 * @param value 长度值
	 * @return 构建好的字节数组命令帧
	 */
	public static byte[] buildResponsePreLengthFrame(int value) {
		// The array holds 1 + 1 + 2 + 1 + 2 = 7 bytes: two fixed lead bytes, two zero bytes, a
		// byte of 2 for the two value bytes that follow, and a two-byte big-endian value.
		byte[] command = new byte[1 + 1 + 2 + 1 + 2];
		command[0] = (byte) 0xF0;
		command[1] = (byte) 0xC7;
		command[2] = 0x00;
		command[3] = 0x00;
		command[4] = 0x02;
		// Values below 255 keep the high byte 0, and 255 and above are split big-endian, so 1000
		// becomes 0x03 0xE8. Bits above 16 are dropped, so 70000 is sent as 0x11 0x70, and a
		// negative value such as -1 becomes 0x00 0xFF.
		if (value < 255) {
			command[5] = 0x00;
			command[6] = (byte) value;
		} else {
			command[5] = (byte) (value >> 8 & 0xFF);
			command[6] = (byte) (value & 0xFF);
		}
		return command;
	}
	
	/**
	 * 构建响应延迟命令帧数据包（F0 C6）
	 * @param value 延迟值
	 * @return 构建好的字节数组命令帧
	 */
	public static byte[] buildResponseDelayFrame(int value) {
		// Same layout and value encoding as buildResponsePreLengthFrame, differing only in the
		// second byte; fillCommandHeader writes the same bytes in place when its type argument is
		// 0.
		byte[] command = new byte[1 + 1 + 2 + 1 + 2];
		command[0] = (byte) 0xF0;
		command[1] = (byte) 0xC6;
		command[2] = 0x00;
		command[3] = 0x00;
		command[4] = 0x02;
		if (value < 255) {
			command[5] = 0x00;
			command[6] = (byte) value;
		} else {
			command[5] = (byte) (value >> 8 & 0xFF);
			command[6] = (byte) (value & 0xFF);
		}
		return command;
	}
	
	/**
	 * 包装命令数据为完整命令帧（F0 C3）
	 * @param data 原始命令数据
	 * @return 包装后的命令帧
	 */
	public static byte[] wrapCommand(byte[] data){
		// Builds a five-byte header followed by data copied as is. The length byte is a cast, so
		// 300 bytes of data give a length byte of 44 while all 300 bytes are still copied; empty
		// data gives a 5-byte frame with length 0.
		byte[] command = new byte[1 + 1 + 2 + 1 + data.length];
		command[0] = (byte) 0xF0;
		command[1] = (byte) 0xC3;
		command[2] = 0x00;
		command[3] = 0x00;
		command[4] = (byte) data.length;
		for(int i=0;i<data.length;i++){
			command[5+i] = data[i];
		}
		return command;
	}
	
	/**
	 * Prints 0 and reads or changes none of the configuration state.
	 */
	public static void main(String [] argus){
		int index = 0;
		System.out.print(index);
	}

	/**
	 * 填充响应延迟命令帧（F0 C6）
	 * @param command 命令字节数组
	 * @param cmdType 写入第4个字节的值
	 * @param value 命令值
	 */
	public static void fillCommandHeader(byte[] command, int cmdType, int value){
		// Writes the first seven bytes of command in place, so the array must hold at least 7 or
		// an ArrayIndexOutOfBoundsException is thrown; only byte 3 differs from
		// buildResponseDelayFrame, taking cmdType instead of 0.
		byte cmdStart = -16; // F0
		byte cmdHead = -58; // C6
		byte checkFlag = 2;
		command[0] = cmdStart;
		command[1] = cmdHead;
		command[2] = 0;
		command[3] = (byte) cmdType;
		command[4] = checkFlag;
		// Same value encoding as the frame builders: below 255 the high byte is 0, otherwise the
		// value is split big-endian with bits above 16 dropped.
		if(value < 255){
			command[5] = 0;
			command[6] = (byte) value;
		}else {
			command[5] = (byte) (value >> 8 & 0xFF);
			command[6] = (byte) (value & 0xFF);
		}
	}

	/**
	 * 不声明受检异常地重新抛出异常
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At each call site T is inferred as RuntimeException and the cast is erased, so the
		// original Throwable, checked or not, is thrown unchanged. The RuntimeException return
		// type lets callers write throw sneakyThrow(t), so the compiler sees that path end.
		throw (T) thrown;
	}
}
