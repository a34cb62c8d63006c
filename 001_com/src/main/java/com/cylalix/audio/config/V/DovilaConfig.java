/*
 * Loads per-device audio settings from XML assets or a supplied XML string and pushes them to the
 * audio driver. loadConfig parses the asset for MODE_3675 or MODE_14700 with MobileConfigHandler
 * and caches the entry in config3675 or config14700. autoConfig, autoCheck and autoDetect take a
 * cached or freshly loaded entry and hand it to doConfig or validateConfig, which apply each field
 * not equal to "n" through the set* methods. Those call DovilaApi directly or, after setDelegate,
 * the method of the same name on delegateClass by reflection. The outcome is kept in the static
 * configState and activeMode, which getConfigValues reads.
 */
package com.cylalix.audio.config.V;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.driver.core.V.DovilaApi;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DovilaConfig extends Activity {

	/**
	 * Starts at RESULT_FAILED, so getConfigValues returns null until doConfig or validateConfig
	 * reaches its end.
	 */
	public static int configState = -1;  //标识配置结果
	public static final int RESULT_FAILED = -1;
	public static final int RESULT_OK = 1;
	public static final int RESULT_NO_CONFIG = 2;
	/**
	 * Returned by autoConfig and autoCheck for a mode other than the two below; it is never stored
	 * in configState.
	 */
	public static final int ERROR_UNSUPPORTED_MODE = -2;
	public static final boolean FLAG_ON = true;
	public static final boolean FLAG_OFF = false;
	/**
	 * When set, each setter calls the method of the same name as its DovilaApi call on
	 * delegateClass instead of DovilaApi.
	 */
	public static boolean delegateEnabled = FLAG_OFF;
	public static Class delegateClass;
	public static final int MODE_3675 = 0;
	public static final int MODE_14700 = 3;
	/**
	 * Set by autoConfig, autoCheck, applyConfigXml and by autoDetect once a baud-rate change
	 * succeeds; getConfigValues uses it to pick the asset.
	 */
	public static int activeMode = MODE_3675;
	/**
	 * Filled by loadConfig and applyConfigXml. It is null when nothing matched this device, and
	 * autoConfig then reloads from the asset.
	 */
	public static MobileConfig config3675;
	public static MobileConfig config14700;
	



	    public static final String CONFIG_3675_PATH = "V/mobileConfig3675.xml";
	    public static final String CONFIG_14700_PATH = "V/mobileConfig14700.xml";
	    /**
	     * Parses the mode's asset afresh on every call and returns the last entry matching this
	     * device's model, or null when none matches. The result also replaces the mode's cache.
	     * Any other mode logs and returns null, and parse or I/O errors are rethrown unchecked.
	     */
	    public static MobileConfig loadConfig(int mode, Context context){
	    	AssetManager am = context.getAssets();

	    	if (mode == MODE_3675){
	    		try{
		    		SAXParserFactory factory = SAXParserFactory.newInstance();
			    	SAXParser parser = factory.newSAXParser();
			    	XMLReader xmlReader = parser.getXMLReader();

			    	MobileConfigHandler handler = new MobileConfigHandler();
					xmlReader.setContentHandler(handler);
			    	xmlReader.parse(new InputSource(am.open(CONFIG_3675_PATH)));

			    	config3675 = handler.getMobileConfig();
			    	return config3675;
		    	}catch(Throwable e){
		    		throw sneakyThrow(e);
		    	}
	    	}else if(mode == MODE_14700){
	    		try{
		    		SAXParserFactory factory = SAXParserFactory.newInstance();
			    	SAXParser parser = factory.newSAXParser();
			    	XMLReader xmlReader = parser.getXMLReader();

			    	MobileConfigHandler handler = new MobileConfigHandler();
					xmlReader.setContentHandler(handler);
			    	xmlReader.parse(new InputSource(am.open(CONFIG_14700_PATH)));

			    	config14700 = handler.getMobileConfig();
			    	return config14700;
		    	}catch(Throwable e){
		    		throw sneakyThrow(e);
		    	}
	    	}
	    	Log.d("DovilaConfig", "getConfigInfo finish...");
	    	return null;
	    }
		    
	    /**
	     * Same parse as loadConfig, but returns every entry matching this device's model (an empty
	     * list when none match) and leaves the caches untouched. It returns null only for an
	     * unknown mode.
	     */
	    public static List getAllConfigInfo(int mode, Context context){
	    	AssetManager am = context.getAssets();
	    	List configList = null;
	    	if (mode == MODE_3675){
	    		try{
		    		SAXParserFactory factory = SAXParserFactory.newInstance();
			    	SAXParser parser = factory.newSAXParser();
			    	XMLReader xmlReader = parser.getXMLReader();

			    	MobileConfigHandler handler = new MobileConfigHandler();
					xmlReader.setContentHandler(handler);
			    	xmlReader.parse(new InputSource(am.open(CONFIG_3675_PATH)));

			    	configList = handler.getMobileConfigs();
			    	return configList;
		    	}catch(Throwable e){
		    		throw sneakyThrow(e);
		    	}
	    	}else if(mode == MODE_14700){
	    		try{
		    		SAXParserFactory factory = SAXParserFactory.newInstance();
			    	SAXParser parser = factory.newSAXParser();
			    	XMLReader xmlReader = parser.getXMLReader();

			    	MobileConfigHandler handler = new MobileConfigHandler();
					xmlReader.setContentHandler(handler);
			    	xmlReader.parse(new InputSource(am.open(CONFIG_14700_PATH)));

			    	configList = handler.getMobileConfigs();
			    	return configList;
		    	}catch(Throwable e){
		    		throw sneakyThrow(e);
		    	}
	    	}
	    	Log.d("DovilaConfig", "getConfigInfo finish...");
	    	return null;
	    }
	  
	    
	    //自动进行数据包、延迟等信息配置
	    public static int autoConfig(int mode, Context context){
	    	// Every path through the try block below replaces this starting value.
	    	int ret = -1;
	    	MobileConfig mc = null;
	    	// The cached entry is preferred, so a config installed by applyConfigXml is the one
	    	// applied; only a null cache triggers a reload from the asset.
	    	if (mode == MODE_3675) {
	    		Log.d("DovilaConfig","autoConfig 3675!");
	    		if (config3675 == null) {
	    			mc = loadConfig(mode, context);
	    		} else {
	    			mc = config3675;
	    		}
	    	} else if (mode == MODE_14700) {
	    		Log.d("DovilaConfig","autoConfig 14700!");
	    		if (config14700 == null) {
	    			mc = loadConfig(mode, context);
	    		} else {
	    			mc = config14700;
	    		}
	    	} else {
	    		configState = RESULT_FAILED;
	    		// An unsupported mode returns before activeMode or the driver timeout is touched.
	    		return ERROR_UNSUPPORTED_MODE;
	    	}

			activeMode = mode;
			// The transport timeout is 1000 while settings are sent. The finally block sets it to
			// 3000 unless doConfig applied a Timeout value.
			DovilaApi.setTimeOut(1000);
	    	try{
	    		if (mc != null){
	    			// A non-numeric field makes Integer.valueOf throw inside doConfig, and the
	    			// catch below turns that into RESULT_NO_CONFIG.
	    			ret = doConfig(mc);
	    		}else{
	    			configState = RESULT_FAILED;
	    			ret = RESULT_NO_CONFIG;
	    		}
	    	}catch(Exception e){
	    		e.printStackTrace();
	    		configState = RESULT_FAILED;
	    		ret = RESULT_NO_CONFIG;
	    	}finally {
				// When mc is null, ret is RESULT_NO_CONFIG, so the left test is already true and
				// mc.getTimeout() is never reached. Example: with RESULT_OK and Timeout "500", the
				// 500 set by doConfig stays; with Timeout "n" the driver gets 3000.
				if (ret != RESULT_OK || mc.getTimeout().equals( "n" )) DovilaApi.setTimeOut(3000);
			}
	    	return ret;
	    }

	// like autoConfig, but without sending the response delay settings
	public static int autoCheck(int mode, Context context){
		int ret = -1;
		MobileConfig mc = null;
		if (mode == MODE_3675) {
			Log.d("DovilaConfig","autoConfig 3675!");
			if (config3675 == null) {
				mc = loadConfig(mode, context);
			} else {
				mc = config3675;
			}
		} else if (mode == MODE_14700) {
			Log.d("DovilaConfig","autoConfig 14700!");
			if (config14700 == null) {
				mc = loadConfig(mode, context);
			} else {
				mc = config14700;
			}
		} else {
			configState = RESULT_FAILED;
			return ERROR_UNSUPPORTED_MODE;
		}

		activeMode = mode;
		DovilaApi.setTimeOut(1000);
		try{
			if (mc != null){
				// validateConfig does not reset configState first, so a failing step here leaves
				// configState at its value from the previous run.
				ret = validateConfig(mc);
			}else{
				configState = RESULT_FAILED;
				ret = RESULT_NO_CONFIG;
			}
		}catch(Exception e){
			e.printStackTrace();
			configState = RESULT_FAILED;
			ret = RESULT_NO_CONFIG;
		}finally {
			if (ret != RESULT_OK || mc.getTimeout().equals( "n" )) DovilaApi.setTimeOut(3000);
		}
		return ret;
	}

		/**
		 * Tries MODE_14700 first and falls back to MODE_3675 only if the 14700 entry allows it.
		 * Unlike autoConfig it always reloads the assets and does not catch exceptions from
		 * doConfig.
		 */
		public static int autoDetect(Context context){
	    	MobileConfig mc = null;
	    	int ret = -1;
	    	String model = Build.MODEL;
	    	boolean support3675Only = FLAG_OFF;
	    	
	    	mc = loadConfig(MODE_14700, context);
	    	if(mc!=null) {
	    		// The comparison ignores case, so "S" or "s" enables the 3675 fallback. With no
	    		// 14700 entry the flag stays off and 3675 is never tried.
	    		if ("s".equals(mc.get_support_3675_only().toLowerCase()))
		    		support3675Only = FLAG_ON;
	    		// Example: SampleRate "n" keeps 44100, while SampleRate "48000" initialises the
	    		// SDK at 48000.
	    		int rate = 44100;
    			if (!"n".equals(mc.getSampleRate())) rate = Integer.valueOf(mc.getSampleRate());
	    		DovilaApi.initSDK(MODE_14700, rate);
	    		// A successful baud-rate change commits to this mode and returns doConfig's result
	    		// without trying 3675.
	    		if(DovilaApi.changeBaudrate(MODE_14700)){
	    			activeMode = MODE_14700;
	    			return doConfig(mc);
	    		}
	    	}

	    	mc = loadConfig(MODE_3675, context);
	    	if (support3675Only && mc != null) {
	    		// The 3675 fallback also needs an explicit SampleRate; with "n" it is skipped,
	    		// whereas the 14700 path defaults to 44100.
	    		if (!"n".equals(mc.getSampleRate())) {
					DovilaApi.initSDK(MODE_3675, Integer.valueOf(mc.getSampleRate()));
		    		if (DovilaApi.changeBaudrate(MODE_3675)) {
	    				activeMode = MODE_3675;
		    			ret = doConfig(mc);
		    			return ret;
		    		}
				}
	    	}
	    	
	    	// When neither mode could be applied, the SDK is re-initialised at MODE_14700 and
	    	// 44100 before RESULT_NO_CONFIG is reported.
	    	DovilaApi.initSDK(MODE_14700, 44100);
			configState = RESULT_FAILED;
			ret = RESULT_NO_CONFIG;
    		return ret;
	    }
	    
	    
	    //进行各项配置，
	    public static int doConfig(MobileConfig mc){
	    	// Marked failed up front, so any early return below leaves RESULT_FAILED; only
	    	// reaching the end sets RESULT_OK.
	    	configState = RESULT_FAILED;
	    	
	    	//AMPLITUDE
	    	if (! mc.getMinAmplitude().equals( "n" )) {
                // Fields equal to "n" are skipped, and any other value must parse as a decimal
                // int. The first setter that returns false ends the sequence with RESULT_FAILED,
                // so the later settings are not sent.
                if ( ! setMinAmplitude( Integer.valueOf(mc.getMinAmplitude()) )) return RESULT_FAILED;
            }

			//PCM BUFFER
			if (! mc.getPCMBuffer().equals( "n" )) {
				if ( ! setPcmBuffer( Integer.valueOf(mc.getPCMBuffer()) )) return RESULT_FAILED;
			}

			//SAMPLE RATE
			if (! mc.getSampleRate().equals( "n" )) {
				if ( ! setSampleRate( Integer.valueOf(mc.getSampleRate()) )) return RESULT_FAILED;
			}

			//RESPONSE DELAY
			if (!mc.getResponseDelayFir().equals( "n" )) {
				// ResponseDelayFir goes out as the same response-delay command as ResponseDelay
				// below, but earlier and with its failure checked.
				if (!setResponseDelay3( Integer.valueOf(mc.getResponseDelayFir()) )) return RESULT_FAILED;
			}

			//TIME OUT
			if (!mc.getTimeout().equals( "n" )) {
				// A successful Timeout here makes autoConfig's finally block keep this value
				// instead of 3000.
				if (!setTimeout( Integer.valueOf(mc.getTimeout()) )) return RESULT_FAILED;
			}
			
			//PLAY DELAY
			if (!mc.getPlayDelay().equals( "n" )) {
				if (!setPlayDelay( Integer.valueOf(mc.getPlayDelay()) )) return RESULT_FAILED;
			}
			
			//INIT TRACK ARGS
			if (!mc.getInitTrackArgs().equals( "n" )) {
				if (!setInitTrackArgs( Integer.valueOf(mc.getInitTrackArgs()) )) return RESULT_FAILED;
			}
			
			//MAX AMPLITUDE
			if (!mc.getMaxAmplitude().equals( "n" )) {
				if (!setMaxAmplitude( Integer.valueOf(mc.getMaxAmplitude()) )) return RESULT_FAILED;
			}
			
			//PRE & END LENGTH
			if (!mc.getPreLength().equals( "n" )) {
				if (!setPreLength( Integer.valueOf(mc.getPreLength()) )) return RESULT_FAILED;
			}
			if (!mc.getEndLength().equals( "n" )) {
				if (!setEndLength( Integer.valueOf(mc.getEndLength()) )) return RESULT_FAILED;
			}
			
			
			byte[] s1 = new byte[0];
			wrapPayload(s1);
			
			// Both response commands are sent twice and their return values are ignored, so a
			// failed send still ends in RESULT_OK.
			for (int i=0; i<2; i++) {
				
				if (!mc.getResponseDelay().equals("n")) {
					setResponseDelay3( Integer.valueOf(mc.getResponseDelay()) );
				}
				if (!mc.getResponsePreLength().equals("n")) {
					setResponsePreLength3( Integer.valueOf(mc.getResponsePreLength()) );
				}
			}

	    	configState = RESULT_OK;
	    	return RESULT_OK;
	    }



	//进行各项配置，
	public static int validateConfig(MobileConfig mc){

		//AMPLITUDE
		if (! mc.getMinAmplitude().equals( "n" )) {
			// Same checks and order as doConfig, without ResponseDelayFir and the response delay
			// and pre-length commands; configState changes only on success.
			if ( ! setMinAmplitude( Integer.valueOf(mc.getMinAmplitude()) )) return RESULT_FAILED;
		}

		//PCM BUFFER
		if (! mc.getPCMBuffer().equals( "n" )) {
			if ( ! setPcmBuffer( Integer.valueOf(mc.getPCMBuffer()) )) return RESULT_FAILED;
		}

		//SAMPLE RATE
		if (! mc.getSampleRate().equals( "n" )) {
			if ( ! setSampleRate( Integer.valueOf(mc.getSampleRate()) )) return RESULT_FAILED;
		}

		//TIME OUT
		if (!mc.getTimeout().equals( "n" )) {
			if (!setTimeout( Integer.valueOf(mc.getTimeout()) )) return RESULT_FAILED;
		}

		//PLAY DELAY
		if (!mc.getPlayDelay().equals( "n" )) {
			if (!setPlayDelay( Integer.valueOf(mc.getPlayDelay()) )) return RESULT_FAILED;
		}

		//INIT TRACK ARGS
		if (!mc.getInitTrackArgs().equals( "n" )) {
			if (!setInitTrackArgs( Integer.valueOf(mc.getInitTrackArgs()) )) return RESULT_FAILED;
		}

		//MAX AMPLITUDE
		if (!mc.getMaxAmplitude().equals( "n" )) {
			if (!setMaxAmplitude( Integer.valueOf(mc.getMaxAmplitude()) )) return RESULT_FAILED;
		}

		//PRE & END LENGTH
		if (!mc.getPreLength().equals( "n" )) {
			if (!setPreLength( Integer.valueOf(mc.getPreLength()) )) return RESULT_FAILED;
		}
		if (!mc.getEndLength().equals( "n" )) {
			if (!setEndLength( Integer.valueOf(mc.getEndLength()) )) return RESULT_FAILED;
		}

		configState = RESULT_OK;
		return RESULT_OK;
	}
	    
	    /*
	     * 获取系统当前配置状态，这个状态是系统自动配置的结果，获取成功返回当前配置数组；
	     * 获取失败，返回null；
	     * 获取当前的配置数组之前，应该已经运行过autoconfig();
	     */
	    public static String[] getConfigValues(Context context){
	    	// configState starts at RESULT_FAILED, so this returns null until a configuration run
	    	// has completed.
	    	if(configState==RESULT_FAILED)
	    		return null;
	    	MobileConfig mc;
	    	if (activeMode == MODE_3675) {
	    		// This reloads the asset instead of reading the cache, so values installed by
	    		// applyConfigXml are not reported, and the cache is overwritten with the asset
	    		// entry.
	    		mc = loadConfig(MODE_3675, context);
	    		String[] configs=new String[8];
	    		configs[0] = mc.getMinAmplitude();
	    		configs[1] = mc.getPCMBuffer();
	    		configs[2] = mc.getSampleRate();
	    		configs[3] = mc.getResponseDelayFir();
	    		configs[4] = mc.getTimeout();
	    		configs[5] = mc.getPlayDelay();
	    		configs[6] = mc.getInitTrackArgs();
	    		configs[7] = mc.getMaxAmplitude();
	    		return configs;
	    	} else {
	    		// Any activeMode other than MODE_3675 reads the 14700 asset.
	    		mc = loadConfig(MODE_14700, context);
	    		String[] configs=new String[8];
	    		configs[0] = mc.getMinAmplitude();
	    		configs[1] = mc.getPCMBuffer();
	    		configs[2] = mc.getSampleRate();
	    		configs[3] = mc.getResponseDelayFir();
	    		configs[4] = mc.getTimeout();
	    		configs[5] = mc.getPlayDelay();
	    		configs[6] = mc.getInitTrackArgs();
	    		configs[7] = mc.getMaxAmplitude();
	    		return configs;
			}
	    }

	    /*
	     * 获取使用的配置文件的版本号
	     */
	    public static String readConfigVersion(Context context){
	        AssetManager  am = context.getAssets();
	        MobileConfigHandler handler;
	        try{
	    	SAXParserFactory factory = SAXParserFactory.newInstance();
	    	SAXParser parser = factory.newSAXParser();
	    	XMLReader xmlReader = parser.getXMLReader();

	    	handler = new MobileConfigHandler();
			xmlReader.setContentHandler(handler);
	    	// Always reads the 3675 asset, whatever mode is active.
	    	xmlReader.parse(new InputSource(am.open(CONFIG_3675_PATH)));
	    	}catch(Throwable e){
	    		throw sneakyThrow(e);
	    	}
	    	
	    	// String concatenation turns a missing version element into the text "null" instead of
	    	// a null reference.
	    	return "" + handler.getVersion();
	    }

	    /*
	     * 立即应用最新的设置，如果配置文件里设置了“立即生效”，将立即生效；
	     * 请注意，如果不是配置文件设置了立即生效，则该函数不会生效；
	     */
	    public static void applyConfigXml(String xmlConfig, int mode, Context context){
	        try{
		    	SAXParserFactory factory = SAXParserFactory.newInstance();
		    	SAXParser parser = factory.newSAXParser();
		    	XMLReader xmlReader = parser.getXMLReader();
		    	// external entities in the given XML resolve to nothing
		    	xmlReader.setEntityResolver(new EntityResolver() {
		    		@Override
		    		public InputSource resolveEntity(String publicId, String systemId) {
		    			return new InputSource(new StringReader(""));
		    		}
		    	});
		    	
		    	MobileConfigHandler handler = new MobileConfigHandler();
				xmlReader.setContentHandler(handler);
		    	StringReader reader = new StringReader(xmlConfig);
		    	xmlReader.parse(new InputSource(reader));
		    	
		    	// activeMode is updated before the mode is checked, so an unsupported mode still
		    	// changes it while leaving the caches alone.
		    	activeMode = mode;
		    	if (mode == MODE_3675) {
		    		// The cache is replaced even by null when the XML has no entry for this
		    		// device, so the next autoConfig falls back to the asset.
		    		config3675 = handler.getMobileConfig();
		    		// Only an immediate value of exactly "true" applies the settings now;
		    		// otherwise they wait for the next autoConfig.
		    		if(config3675 != null && config3675.getImmediate().equals("true")){ 
		    			autoConfig(MODE_3675, context);
		    		}
		    	} else if (mode == MODE_14700) {
		    		config14700 = handler.getMobileConfig();
		    		if (config14700 != null && config14700.getImmediate().equals("true")){ 
		    			autoConfig(MODE_14700, context);
		    		}
		    	} else {
		    		return;
		    	}
	    	}catch(Throwable e){
	    		throw sneakyThrow(e);
	    	}
	    }
	    
	    /** 获取当前库的版本号 * */
	    public static String getVersion(){
		return "V1.00.00.B1172";
	    }
	   
	/**
	 * Delegate methods are looked up with getDeclaredMethod, so they must be declared on that
	 * class itself. They must be static, since the Class object is passed as the receiver. Any
	 * lookup or call error makes the setter return false.
	 */
	public static void setDelegate(Class clazz){
		delegateEnabled = FLAG_ON;
		delegateClass = clazz;
	}

	public static void clearDelegate(){
		delegateEnabled = FLAG_OFF;
		delegateClass = null;
	}

	/**
	 * Fills the first seven bytes of cmd, which must hold at least seven. Bytes 5 and 6 carry
	 * length big-endian: 300 gives 0x01 0x2C and 20 gives 0x00 0x14; a value above 65535 keeps
	 * only its low 16 bits.
	 */
	public static void fillCommandHeader(byte[] cmd, int port, int length){
		cmd[0] = (byte)0xf0;
		cmd[1] = (byte)0xc6;
		cmd[2] = 0;
		cmd[3] = (byte)port;
		cmd[4] = 2;
		if (length<255){
			cmd[5] = 0;
			cmd[6] = (byte)length;		
		}else{
			cmd[5] = (byte)(length>>8 &0xff);
			cmd[6] = (byte)(length &0xff);
		}
	}
	
	/**
	 * Each setter returns false on any exception from the driver or from reflection, and true
	 * otherwise.
	 */
	public static boolean setMinAmplitude(int amplitude){
    	try{
			if(!delegateEnabled)
	    		DovilaApi.setMinAvailableAmplitude(amplitude);
			else if (delegateEnabled){
				Method method = delegateClass.getDeclaredMethod("setMinAvailableAmplitude",int.class);
				method.invoke(delegateClass, amplitude);
			}
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
	
	public static boolean setPcmBuffer(int PbSize){
    	try{
			if(!delegateEnabled){
	    		// The buffer argument is stored before audio is torn down and initialised again.
	    		DovilaApi.setInitBufferArgs(PbSize);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio(); 
			}else if (delegateEnabled){
				Method method = delegateClass.getDeclaredMethod("setInitBufferArgs",int.class);
				method.invoke(delegateClass, PbSize);
				method = delegateClass.getDeclaredMethod("uninitAudio");
				method.invoke(delegateClass);
				method = delegateClass.getDeclaredMethod("initAudio");
				method.invoke(delegateClass);
			}
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
	
	public static boolean setSampleRate(int sampleRate){
    	try{
			if(!delegateEnabled)
	    		DovilaApi.changeSampleRate(sampleRate);
			else if (delegateEnabled){
				Method method = delegateClass.getDeclaredMethod("changeSampleRate",int.class);
				method.invoke(delegateClass, sampleRate);
			}
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
	
	public static boolean setResponseDelay3(int delayTime){
		System.out.println("call setResponseDelay("+delayTime+")");
		boolean setOk = FLAG_OFF;
		byte[] delayCommand = new byte[7]; //指令总长7
		byte[] respBuf = new byte[7];

		// The frame matches buildResponseDelayFrame(delayTime): port 0 and the delay in bytes 5
		// and 6.
		fillCommandHeader(delayCommand, 0, delayTime);
		int ret = 0;
    	try{
			if(!delegateEnabled) {
				ret = DovilaApi.transCommand(delayCommand, delayCommand.length, respBuf); 
			}else if (delegateEnabled){
				Method method = delegateClass.getDeclaredMethod("transCommand", new Class[] { byte[].class,int.class,byte[].class });
				Object object = method.invoke(delegateClass, delayCommand, delayCommand.length, respBuf);
				// The delegate's transCommand must return an int; the boxed result is unboxed
				// here.
				ret = (Integer) object;
			}
        	// Only a positive result from transCommand counts as success; zero or a negative value
        	// returns false without an exception.
        	if (ret > 0) setOk = FLAG_ON;
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    	return setOk;
    }
	
	public static boolean setTimeout(int timeOut){
    	try{
			if(!delegateEnabled) {
				DovilaApi.setTimeOut(timeOut);
			}else if (delegateEnabled){
				Method method = delegateClass.getDeclaredMethod("setTimeOut", new Class[]{int.class});
				method.invoke(delegateClass,timeOut);
			}
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
	
	public static boolean setPlayDelay(int pDelay){
    	try{
			if(!delegateEnabled)
	    		DovilaApi.setPlayDelay(pDelay); 
			else if (delegateEnabled){
				Method method = delegateClass.getDeclaredMethod("setPlayDelay",int.class);
				method.invoke(delegateClass,pDelay);
			}
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
	
	public static boolean setInitTrackArgs(int buffSize){
    	try{
			if(!delegateEnabled) {
	    		DovilaApi.setInitTrackBufferArgs(buffSize);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio(); 
			}else if (delegateEnabled){
				Method method = delegateClass.getDeclaredMethod("setInitTrackBufferArgs",new Class[]{int.class});
				method.invoke(delegateClass,buffSize );
				method = delegateClass.getDeclaredMethod("uninitAudio");
				method.invoke(delegateClass);
				method = delegateClass.getDeclaredMethod("initAudio");
				method.invoke(delegateClass);
			}
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
	
	public static boolean setMaxAmplitude(int ampl){
    	try{
			if(!delegateEnabled) {
				DovilaApi.setMaxAmplitude(ampl); 
			}else if (delegateEnabled){
				Method method = delegateClass.getDeclaredMethod("setMaxAmplitude",new Class[]{int.class});
				method.invoke(delegateClass,ampl);
			}
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
	
	public static boolean setPreLength(int preLen){
    	try{
			if(!delegateEnabled) {
				DovilaApi.setPreLength(preLen);
			}else if (delegateEnabled){
				Method method = delegateClass.getDeclaredMethod("setPreLength",new Class[]{int.class});
				method.invoke(delegateClass,preLen);
			}
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
	
	public static boolean setEndLength(int endLen){
    	try{
			if(!delegateEnabled) {
				DovilaApi.setEndLength(endLen);
			}else if (delegateEnabled){
				Method method = delegateClass.getDeclaredMethod("setEndLength",new Class[]{int.class});
				method.invoke(delegateClass,endLen);
			}
			
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
	
	public static boolean setResponsePreLength3(int RPLen){
		System.out.println("call setResponsePreLength("+RPLen+")");
		boolean setOk = FLAG_OFF;
		// The reply buffer is 260 bytes here, against 7 in setResponseDelay3.
		byte[] respBuf = new byte[260];

		byte[] RplCommand = buildResponsePreLengthFrame(RPLen);
		
		int ret = 0;
    	try{
			if(!delegateEnabled) {
				ret = DovilaApi.transCommand(RplCommand, RplCommand.length, respBuf);
			}else if (delegateEnabled){
				Method method = delegateClass.getDeclaredMethod("transCommand", new Class[]{byte[].class,int.class,byte[].class});
				Object object = method.invoke(delegateClass, RplCommand, RplCommand.length, respBuf);
				ret = (Integer) object;
			}
        	if (ret > 0) setOk = FLAG_ON;
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    	return setOk;
    }
	
	/*
	 * 构造设置返回数据包前音时指令
	 * */
	public static byte[] buildResponsePreLengthFrame(int RPLen){
		// Same layout as fillCommandHeader with port 0, except that byte 1 is 0xc7 instead of
		// 0xc6.
		byte[] overLen = new byte[7];  //指令总长7

		overLen[0] = (byte) 0xf0;
		overLen[1] = (byte) 0xc7;
		overLen[2] = 0;
		overLen[3] = 0;
		overLen[4] = 2;
		if (RPLen < 255){
			overLen[5] = 0;
			overLen[6] = (byte)RPLen;		
		}else{
			overLen[5] = (byte)(RPLen >> 8 &0xff);
			overLen[6] = (byte)(RPLen &0xff);
		}
		return overLen;
	}
	
	/*
	 * 构造设置返回数据包延迟时间指令
	 * */
	public static byte[] buildResponseDelayFrame(int delayTime){
		// Produces the same seven bytes as fillCommandHeader with port 0.
		byte[] overLen = new byte[7];  //指令总长7

		overLen[0] = (byte) 0xf0;
		overLen[1] = (byte) 0xc6;
		overLen[2] = 0;
		overLen[3] = 0;
		overLen[4] = 2;
		if (delayTime < 255){
			overLen[5] = 0;
			overLen[6] = (byte)delayTime;
		}else{
			overLen[5] = (byte)(delayTime >> 8 &0xff);
			overLen[6] = (byte)(delayTime &0xff);
		}
		return overLen;
	}
	
	/*
	 * 包装数据有效载荷
	 * @param pl 	负载数据
	 * @return byte[]	完整的数据包，已经包括包头信息
	 * */
	public static byte[] wrapPayload(byte[] pl){
		// Five header bytes are followed by the payload. Byte 4 holds pl.length cast to a byte, so
		// a 300-byte payload records 44, and an empty payload yields just the five header bytes.
		byte[] overLen = new byte[pl.length + 5];

		overLen[0] = (byte) 0xf0;
		overLen[1] = (byte) 0xc3;
		overLen[2] = 0;
		overLen[3] = 0;
		overLen[4] = (byte)pl.length;
		for (int i=0; i<pl.length; i++){
			overLen[5+i] = pl[i];
		}
		return overLen;
	}
	
	public static void main(String[] args) {
		System.out.print(0);
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original throwable is thrown unchanged. Callers
		// write throw sneakyThrow(e), so the compiler treats the catch block as ending there.
		throw (T) thrown;
	}
}
