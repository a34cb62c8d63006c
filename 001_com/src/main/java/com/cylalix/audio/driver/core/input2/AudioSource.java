/*
 * Supplies 16-bit samples either from a microphone recorder or from a raw PCM file, chosen by a
 * static mode shared by all instances. The file path and stream are static too, so openFile
 * affects every AudioSource, while each instance holds its own recorder, fetched lazily from
 * AudioUtils. readSamples is the single read path: mode 0 starts the recorder if needed and reads
 * from it, mode 1 reads little-endian byte pairs from the file, and any other mode returns 0.
 */
package com.cylalix.audio.driver.core.input2;

import com.cylalix.audio.driver.core.dovila.audio2.AudioInput;
import com.cylalix.audio.driver.core.dovila.audio2.AudioUtils;
import com.cylalix.audio.driver.core.util2.Logger;
import com.cylalix.audio.driver.core.util2.ProtocolUtils;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioSource {

    public static final int MODE_MIC = 0;
    public static final int MODE_FILE = 1;
    public AudioInput recorder = null;
    public static String filePath;
    public static FileInputStream fileStream;
    public static int mode = 0;
    public byte buffer[] = new byte[4096];
    public static String TAG = "DataInput";

    public AudioSource()
    {
    }
    
    public static void openFile(String filePath)
    {
        AudioSource.filePath = filePath;
        try
        {
	        // Any earlier stream is closed first; if closing or opening fails, the stream is set
	        // to null and later file reads return 0.
	        if(fileStream != null)
	        	fileStream.close();
            fileStream = new FileInputStream(AudioSource.filePath);
        } catch(Exception e) {
    	    Logger.log(TAG, "\u521B\u5EFAfileinput\u5931\u8D25");
    	    fileStream = null;
           e.printStackTrace();
        }
    }

    public static int getMode()
    {
        return mode;
    }

    public static void setMode(int mode)
    {
        AudioSource.mode = mode;
    }

    /**
     * Starts the recorder only when its recording state is 1 and leaves it as it is in any other
     * state; a failed start returns false, so readSamples reports 0 samples.
     */
    private boolean ensureRecording()
    {
    	if(recorder == null)
    		if(!initRecorder())
    		{
    			Logger.logError(TAG, "audioRecord is null!");
    			return false;
    		}
        if(recorder.getRecordingState() == 1)
        {
            try
            {
                recorder.start();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
    
    public AudioInput getRecorder()
    {
        return recorder;
    }

    /**
     * Unlike initRecorder, this replaces the recorder even when one is already set.
     */
    public void resetRecorder()
    {
        recorder = AudioUtils.getRecorder();
    }
    
    public boolean initRecorder()
    {
    	if(recorder == null)
    		recorder = AudioUtils.getRecorder();
    	if(recorder == null)
    		return false;
    	return true;
    }

    public int readSamples(short dataBuffer[], int start, int length)
    {
        int recordCount = 0;
        if(mode == 0)
        {
            if(ensureRecording())
                recordCount = recorder.read(dataBuffer, start, length);
        } else
        if(mode == 1)
            try
            {
        	   if(fileStream == null)
        	    {
        		   Logger.log(TAG, "fis is null!");
        		   return recordCount;
            	}
        		// two bytes per sample
        		length *= 2;
        		// From here length counts bytes and is capped at dataBuffer.length and buffer.length;
        		// e.g. 512 samples asks for 1024 bytes.
        		if(length > dataBuffer.length)
        			length = dataBuffer.length;
        		if(length > buffer.length)
        			length = buffer.length;
                // Example: 1023 bytes read give 511 samples, and the odd trailing byte is dropped;
                // at end of file read returns -1 and 0 samples are reported.
                int fileCount = fileStream.read(buffer, 0, length);
                if(fileCount == -1)
                    return recordCount;
                int tempCount = 0; 
                for(int index = start; tempCount < fileCount / 2; index++)
                {
                	// buffer[2k] is the low byte and buffer[2k+1] the high byte, stored from
                	// dataBuffer[start] onward.
                	dataBuffer[index] = ProtocolUtils.bytesToShort(buffer[tempCount*2], buffer[tempCount*2 + 1]);
                	tempCount++;
                }
                recordCount = tempCount;
            }
            catch(IOException e)
            {
	           e.printStackTrace();
	           return recordCount;
            }
        return recordCount;
    }

}
