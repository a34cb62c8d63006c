/*
 * Turns a SampleWindow's length into 0 to 3 symbols of the window's polarity. DecodeFactory
 * creates this decoder when the rate divided by the mode's divisor is 6, matching scanSpan 6.
 */
package com.cylalix.audio.driver.core.decode4;

import com.cylalix.audio.driver.core.dovila.util.SampleWindow;

import java.util.LinkedList;

/**
 * 22050波特率的信号符号解析线程
 * */
public class DecodeThread22050 extends FrameFinderThread {

	public DecodeThread22050(LinkedList queue, DecodeManager manager) {
		super(queue, manager);
		scanSpan = 6;
	}

	@Override
	public int classifyWindow(SampleWindow window) {

		// No +1 here: 4–8 gives one symbol, 9–15 two, 16–20 three, and above 20 is noise. For
		// example, start 100 and end 110 give 10, which pushes two symbols.
		int window_length = window.endIndex - window.startIndex;
		// Runs shorter than 4 samples push a noise symbol but leave window.symbolCount unchanged.
		if (window_length < 4) {
			pushSymbol(0);

			return 0;
		} else if (window_length <= 8) {
			pushSymbol(window.polarity ? 1 : -1);

			window.symbolCount = 1;
			return 1;
		} else if (window_length <= 15) {
			pushSymbol(window.polarity ? 1 : -1);
			pushSymbol(window.polarity ? 1 : -1);

			window.symbolCount = 2;
			return 2;
		} else if (window_length <= 20) {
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
