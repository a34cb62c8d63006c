/*
 * Static front end over a DecodeManager codec that sends command bytes as audio and returns the
 * decoded reply. An initSDK overload must run first. It stores baudrate and sample rate, sizes the
 * WaveEncoder frame lengths, creates the codec once and opens it. status becomes 1 only when the
 * open returns 1, and transCommand refuses work unless status is 1. initAudio and uninitAudio
 * start and stop the AudioUtils devices and move status between 1 and -4, while changeBaudrate and
 * changeSampleRate reconfigure the open codec. The other setters write static Config and
 * WaveEncoder fields, and all state is static, with only changeBaudrate, changeSampleRate and the
 * five-argument transCommand synchronized.
 */
package com.cylalix.audio.driver.core.II;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.dovila.audio3.AudioUtils;
import com.cylalix.audio.driver.core.decode3.DecodeManager;
import com.cylalix.audio.driver.core.decode3.WaveEncoder;
import com.cylalix.audio.driver.core.II.plugin.FileUtilsReflector;
import com.cylalix.audio.driver.core.II.input.AudioInput;
import com.cylalix.audio.driver.core.II.util.Config;
import com.cylalix.audio.driver.core.II.util.Log2;
import com.cylalix.audio.driver.core.II.util.ProtocolUtils;

public class DovilaApi
{
  public static final String TAG = "DovilaApi";
  /**
   * Set once the codec opens with result 1 and never cleared here; after that every initSDK
   * overload only switches baudrate or sample rate.
   */
  public static boolean initialized = false;
  /**
   * Used only by the three-argument initSDK, which sets it before opening, so that overload
   * attempts the open once even when the open fails.
   */
  public static boolean initStarted = false;
  /**
   * Shared result code: -9 until an initSDK runs, then the codec's open result, 1 after initAudio
   * or a successful sample rate change, and -4 after uninitAudio or a failed one; transCommand
   * returns it whenever it is not 1.
   */
  public static int status = -9;
  public static int baudrate = 0;
  public static int sampleRate = 44100;
  /**
   * Created by the first initSDK and then reused, even after failed opens, so its constructor rate
   * is the sample rate current at that first creation.
   */
  public static DecodeManager codec = null;
  
  public static String getSdkVersion()
  {
    return "V3.00.00.R3430";
  }
  
  /**
   * Re-applies WaveEncoder's current lead and tail lengths through setPreLength and setEndLength,
   * so SYNC_LENGTH and PREAMBLE_LENGTH are rescaled for the stored baudrate; preLength only
   * appears in the log line.
   */
  public static void applyFrameLengths(int preLength)
  {
    Log2.info("DovilaApi", " call setEncodePreLength(" + preLength + ") ");
    setPreLength(WaveEncoder.LEAD_LENGTH);
    setEndLength(WaveEncoder.TAIL_LENGTH);
  }
  
  // Derives the encoder frame lengths from the command length for baudrate mode 0 or 3
  public static void applyFrameSizes(int cmdLength, int baudrate)
  {
    // Mode 0 example with cmdLength 20: LEAD_OFFSET = 184 - 10 + 18 = 192 and TAIL_OFFSET = 14700
    // * 192 / 3675 = 768; any mode other than 0 or 3 leaves every field unchanged.
    if (baudrate == 0)
    {
      WaveEncoder.LEAD_OFFSET = (184 - cmdLength / 2 + 18);
      WaveEncoder.TAIL_OFFSET = (14700 * WaveEncoder.LEAD_OFFSET / 3675);
      WaveEncoder.SYNC_LENGTH = WaveEncoder.LEAD_OFFSET;
      WaveEncoder.PREAMBLE_LENGTH = 184;
    }
    else if (baudrate == 3)
    {
      // Mode 3 example with cmdLength 20: TAIL_OFFSET = 735 - 10 + 73 = 798 and LEAD_OFFSET = 3675
      // * 798 / 14700 = 199 after integer division.
      WaveEncoder.TAIL_OFFSET = (735 - cmdLength / 2 + 73);
      WaveEncoder.LEAD_OFFSET = (3675 * WaveEncoder.TAIL_OFFSET / 14700);
      WaveEncoder.SYNC_LENGTH = WaveEncoder.TAIL_OFFSET;
      WaveEncoder.PREAMBLE_LENGTH = 735;
    }
  }
  
  public static void debugModel(boolean debug)
  {
    Config.debugEnabled = debug;
  }
  
  public static void debugModel(boolean debug, boolean saveSend, boolean saveReceive)
  {
    Log2.info("DovilaApi", " call debugModel(" + debug + "," + saveSend + "," + saveReceive + ") ");
    Config.debugEnabled = debug;
    // When both save flags are false, fileSaveMode keeps its previous value.
    if ((saveSend) && (saveReceive)) {
      Config.fileSaveMode = Config.MODE_BOTH;
    } else if (saveSend) {
      Config.fileSaveMode = Config.MODE_FIRST;
    } else if (saveReceive) {
      Config.fileSaveMode = Config.MODE_SECOND;
    }
  }
  
  public static void debugFile(boolean debug, boolean saveSend, boolean saveReceive, boolean port, String saveLogFilePath)
  {
    Log2.info("DovilaApi", " call debugModel(" + debug + "," + saveSend + "," + saveReceive + "," + port + "," + saveLogFilePath + ") ");
    Config.debugEnabled = debug;
    if ((saveSend) && (saveReceive)) {
      Config.fileSaveMode = Config.MODE_BOTH;
    } else if (saveSend) {
      Config.fileSaveMode = Config.MODE_FIRST;
    } else if (saveReceive) {
      Config.fileSaveMode = Config.MODE_SECOND;
    }
    // The log path is stored in ProtocolUtils.cachedVersion, and port is only logged.
    ProtocolUtils.cachedVersion = saveLogFilePath;
  }
  
  public static void initSDK(int baudrate)
  {
    Log2.info("DovilaApi", " call initSDK(" + baudrate + ") ");
    if (!initialized)
    {
      // The baudrate is stored before applyFrameLengths because setPreLength and setEndLength
      // choose their scale factor from this field.
      DovilaApi.baudrate = baudrate;
      applyFrameLengths(baudrate);
      if (codec == null) {
        codec = new DecodeManager(sampleRate);
      }
      // A failed open leaves initialized false and status holding the failure code, so a later
      // call to this overload retries the open on the same codec.
      status = codec.open(baudrate, sampleRate);
      if (status == 1) {
        initialized = true;
      }
      Log2.info("DovilaApi", "init:" + initialized);
    }
    else if (DovilaApi.baudrate != baudrate)
    {
      // Once initialized, this overload can only switch the baudrate.
      changeBaudrate(baudrate);
    }
  }
  
  public static void setCmdPrefix(boolean enable)
  {
    Log2.info("DovilaApi", " call setCmdPrefix(" + enable + ") ");
    Config.cmdPrefix = enable;
  }
  
  public static void setAbsZero(boolean enable)
  {
    Log2.info("DovilaApi", " call setAbsZero(" + enable + ") ");
    Config.absZero = enable;
  }
  
  public static void fixWave(boolean enable)
  {
    Log2.info("DovilaApi", " call fixWave(" + enable + ") ");
    Config.fixWave = enable;
  }
  
  public static void setMaxAmplitude(int maxAmplitude)
  {
    Log2.info("DovilaApi", " call setMaxAmplitude(" + maxAmplitude + ") ");
    WaveEncoder.setHighLevel((short)maxAmplitude);
    WaveEncoder.setLowLevel((short)-maxAmplitude);
  }
  
  public static void setMinAvailableAmplitude(int minAvailableAmplitude)
  {
    Log2.info("DovilaApi", " call setMinAvailableAmplitude(" + minAvailableAmplitude + ") ");
    Config.minAvailableAmplitude = minAvailableAmplitude;
  }
  
  public static void setInitBufferArgs(int args)
  {
    Log2.info("DovilaApi", " call setInitBufferArgs(" + args + ") ");
    Config.initBufferArgs = args;
  }
  
  public static void setInitTrackBufferArgs(int initTrackBufferArgs)
  {
    Log2.info("DovilaApi", " call setInitTrackBufferArgs(" + initTrackBufferArgs + ") ");
    Config.initTrackBufferArgs = initTrackBufferArgs;
  }
  
  public static void registerFileUtils(Class objFile)
  {
    Log2.info("DovilaApi", " call registerFileUtils(" + objFile + ")");
    FileUtilsReflector.register(objFile);
  }
  
  public static void initSDK(int baudrate, int sampleRate)
  {
    Log2.info("DovilaApi", " call initSDK(" + baudrate + "," + sampleRate + ") ");
    try
    {
      // Waits 100 ms before any setup; an interrupt is printed and setup continues.
      Thread.sleep(100L);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    if (!initialized)
    {
      DovilaApi.baudrate = baudrate;
      applyFrameLengths(baudrate);
      // The sample rate is stored before the codec is created so a first creation uses it; an
      // existing codec keeps its constructor rate, and only open receives the new one.
      DovilaApi.sampleRate = sampleRate;
      if (codec == null) {
        codec = new DecodeManager(DovilaApi.sampleRate);
      }
      status = codec.open(baudrate, sampleRate);
      if (status == 1) {
        initialized = true;
      }
      Log2.info("DovilaApi", "init:" + initialized);
    }
    else
    {
      if (DovilaApi.baudrate != baudrate) {
        changeBaudrate(baudrate);
      }
      // The baudrate is switched before the sample rate. changeSampleRate also stops audio, so
      // status stays -4 if the codec rejects the rate.
      if (DovilaApi.sampleRate != sampleRate) {
        changeSampleRate(sampleRate);
      }
    }
  }
  
  /**
   * Takes sampleRate first and baudrate last, unlike the two-argument overload, and sizes frames
   * from the command length with applyFrameSizes instead of rescaling the stored lengths.
   */
  public static void initSDK(int sampleRate, int cmdPreLength, int baudrate)
  {
    Log2.info("DovilaApi", " call initSDK(" + sampleRate + "," + cmdPreLength + ", " + baudrate + ") ");
    if (!initialized)
    {
      if (!initStarted)
      {
        initStarted = true;
        DovilaApi.baudrate = baudrate;
        DovilaApi.sampleRate = sampleRate;
        if (codec == null) {
          codec = new DecodeManager(DovilaApi.sampleRate);
        }
        applyFrameSizes(cmdPreLength, baudrate);
        status = codec.open(baudrate, sampleRate);
        if (status == 1) {
          initialized = true;
        }
        Log2.info("DovilaApi", "init:" + initialized);
      }
    }
    else if (DovilaApi.baudrate != baudrate) {
      changeBaudrate(baudrate);
    }
  }
  
  public static void initAudio()
  {
    Log2.info("DovilaApi", " call initAudio()");
    if (initialized)
    {
      Log2.info("DovilaApi", "Do initSDK!");
      // status is set to 1 without checking what AudioUtils.start returns; before a successful
      // initSDK, this method does nothing.
      AudioUtils.start();
      status = 1;
    }
  }
  
  public static void uninitAudio()
  {
    Log2.info("DovilaApi", " call uninitAudio()");
    if (initialized)
    {
      Log2.info("DovilaApi", "Do uninitSDK!");
      AudioUtils.stop();
      codec.retryCount = 0;
      // Backdates AudioUtils.startTime by Config.timeOut, so time measured from it already equals
      // the full timeout.
      AudioUtils.startTime = (SystemClock.elapsedRealtime() - Config.timeOut);
      // -4 makes isReady false, so transCommand returns -4 until initAudio runs again.
      status = -4;
    }
  }
  
  /**
   * Shares the class lock with changeSampleRate and the five-argument transCommand, so a switch
   * never overlaps a command. Returns false when no codec exists yet or the codec refuses, leaving
   * the stored baudrate and lengths unchanged.
   */
  public static synchronized boolean changeBaudrate(int newBaudrate)
  {
    Log2.info("DovilaApi", " call changeBaudrate(" + newBaudrate + ")");
    if (codec != null) {
      if (codec.changeBaudrate(newBaudrate, sampleRate))
      {
        baudrate = newBaudrate;
        
        // The field is updated first so the lengths are rescaled with the new mode's factor (184
        // for 0, 735 for 3).
        applyFrameLengths(newBaudrate);
        return true;
      }
    }
    return false;
  }
  
  public static synchronized boolean changeSampleRate(int newSampleRate)
  {
    Log2.info("DovilaApi", " call changeSampleRate(" + newSampleRate + ")");
    // Audio is stopped first, so status is already -4 if the codec call then fails.
    uninitAudio();
    if (codec != null)
    {
      // The new rate is stored before the codec call and stays stored even when the call fails.
      sampleRate = newSampleRate;
      if (codec.changeSampleRate(baudrate, sampleRate) == 1)
      {
        status = 1;
        return true;
      }
      status = -4;
      return false;
    }
    return false;
  }
  
  public static int transCommand(byte[] cmdBytes, int SSW, byte[] bufRecData)
  {
    Log2.info("DovilaApi", " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
    // Baudrate 0 goes only to the validation, so this overload checks mode 0 against the stored
    // sample rate.
    return transCommand(cmdBytes, SSW, bufRecData, 0, 3000L);
  }
  
  public static int transCommand(byte[] cmdBytes, int SSW, byte[] bufRecData, int baudrate)
  {
    return transCommand(cmdBytes, SSW, bufRecData, baudrate, 3000L);
  }
  
  /**
   * The codec is sent the stored DovilaApi.baudrate with a 3000 timeout; the baudrate argument
   * only feeds isValidConfig.
   */
  public static synchronized int transCommand(byte[] cmdBytes, int SSW, byte[] bufRecData, int baudrate, long maxTimeOut)
  {
    Log2.info("DovilaApi", " call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
    // When not ready, this returns the status code (for example -9 before init or -4 after
    // uninitAudio) instead of a reply length.
    if (!isReady()) {
      return status;
    }
    if (!isValidConfig(sampleRate, baudrate)) {
      return -5;
    }
    Log2.info("DovilaApi", "send->" + ProtocolUtils.bytesToHex(cmdBytes, cmdBytes.length));
    
    int result = codec.sendCommand(cmdBytes, SSW, bufRecData, DovilaApi.baudrate, 3000);
    // sendCommand's result is returned and also serves as the byte count for the hex log of the
    // reply buffer.
    Log2.info("DovilaApi", "receive->" + ProtocolUtils.bytesToHex(bufRecData, result));
    return result;
  }
  
  public static boolean isReady()
  {
    return status == 1;
  }
  
  public static boolean isValidConfig(int sampleRate, int baudrate)
  {
    // Only modes 0 and 3 and the rates 44100, 22050 and 11025 pass the first two checks.
    if ((baudrate != 3) && (baudrate != 0)) {
      return false;
    }
    if ((sampleRate != 44100) && (sampleRate != 22050) && (sampleRate != 11025)) {
      return false;
    }
    // Mode 3 also needs 44100: (22050, 3) fails here, while (11025, 0) passes.
    return (sampleRate == 44100) || (baudrate != 3);
  }
  
  public static void setTimeOut(int timeout)
  {
    Log2.info("DovilaApi", " call setTimeOut(" + timeout + ")");
    Config.timeOut = timeout;
  }
  
  public static void setPlayDelay(int delay)
  {
    Config.playDelay = delay;
  }
  
  public static void setPreLength(int leadLength)
  {
    Log2.info("DovilaApi", " call setPreLength(" + leadLength + ") ");
    WaveEncoder.LEAD_LENGTH = leadLength;
    // The factor comes from the stored baudrate. leadLength 50 gives SYNC_LENGTH 92 in mode 0 and
    // 367 in mode 3 after integer division, and other modes leave SYNC_LENGTH alone.
    if (baudrate == 0) {
      WaveEncoder.SYNC_LENGTH = (leadLength * 184 / 100);
    } else if (baudrate == 3) {
      WaveEncoder.SYNC_LENGTH = (leadLength * 735 / 100);
    }
  }
  
  public static void setEndLength(int tailLength)
  {
    Log2.info("DovilaApi", " call setEndLength(" + tailLength + ") ");
    WaveEncoder.TAIL_LENGTH = tailLength;
    // The tail uses the same scaling: tailLength 100 gives PREAMBLE_LENGTH 184 in mode 0 and 735
    // in mode 3.
    if (baudrate == 0) {
      WaveEncoder.PREAMBLE_LENGTH = (tailLength * 184 / 100);
    } else if (baudrate == 3) {
      WaveEncoder.PREAMBLE_LENGTH = (tailLength * 735 / 100);
    }
  }
  
  public static void setFileSaveMode(int fileSaveMode)
  {
    Log2.info("DovilaApi", " call setFileSaveMode(" + fileSaveMode + ")");
    Config.fileSaveMode = fileSaveMode;
  }
  
  public static int decodeFromFile(String filePath, byte[] dstByte)
  {
    // cmdPrefix is cleared for the file decode and turned back on afterwards only if it was on
    // before.
    boolean hasPrefix = false;
    if (Config.cmdPrefix)
    {
      hasPrefix = true;
      Config.cmdPrefix = false;
    }
    AudioInput.openFile(filePath);
    // Mode 1 with the opened file feeds the decode. A one-byte zero command then goes through
    // transCommand, which still needs status 1 and a valid configuration, and mode 0 is set again
    // afterwards.
    AudioInput.setMode(1);
    byte[] cmd = new byte[1];
    int ret = transCommand(cmd, 1, dstByte);
    
    if (hasPrefix) {
      Config.cmdPrefix = true;
    }
    AudioInput.setMode(0);
    return ret;
  }
}
