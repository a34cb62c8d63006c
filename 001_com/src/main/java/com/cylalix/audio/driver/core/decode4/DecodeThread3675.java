/*
 * Turns a SampleWindow's length into 0 to 3 symbols of the window's polarity. DecodeFactory
 * creates this decoder when the quotient is 12, for example MODE_0 at 44100, matching scanSpan 12.
 */
package com.cylalix.audio.driver.core.decode4;

import com.cylalix.audio.driver.core.dovila.util.LogBuffer;
import com.cylalix.audio.driver.core.dovila.util.SampleWindow;

import java.util.LinkedList;

public class DecodeThread3675 extends FrameFinderThread{

	public DecodeThread3675(LinkedList queue, DecodeManager manager) {
		super(queue, manager);
		scanSpan = 12;
	}

	@Override
	public int classifyWindow(SampleWindow window) {
	
		int window_length = window.endIndex - window.startIndex;
		LogBuffer.addLog(window_length+"/"+bitCount+"/"+bitStart);
		// A run of 9 to 16 samples counts as class 1; a shorter one is noise.
		if (window_length >= 9 && window_length <= 16) {
			pushSymbol(window.polarity ? 1 : -1);

			window.symbolCount = 1;
			return 1;
		} else if (window_length < 16) {
			// Invalid length: treated as noise
			pushSymbol(0);

			window.symbolCount = 0;
			return 0;
		} else if (window_length <= 28) {
			pushSymbol(window.polarity ? 1 : -1);
			pushSymbol(window.polarity ? 1 : -1);

			window.symbolCount = 2;
			return 2;
		} else if (window_length <= 40) {
			pushSymbol(window.polarity ? 1 : -1);
			pushSymbol(window.polarity ? 1 : -1);
			pushSymbol(window.polarity ? 1 : -1);

			window.symbolCount = 3;
			return 3;
		} else {
			// Invalid length: treated as noise
			pushSymbol(0);

			window.symbolCount = 0;
			return 0;
		}
	}

}
