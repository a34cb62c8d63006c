package com.cylalix.audio.driver.core.decode4;

import com.cylalix.audio.driver.core.dovila.util.LogBuffer;
import com.cylalix.audio.driver.core.dovila.util.Profiler;
import com.cylalix.audio.driver.core.dovila.util.SampleWindow;

import java.util.LinkedList;

/**
 * 14700波特率的信号符号解析线程
 * */
public class DecodeThread14700 extends FrameFinderThread {

	
	/**
	 * scanSpan 3 is half of the 6 samples per bit that PulseEncoder uses for this pairing.
	 */
	public DecodeThread14700(LinkedList queue, DecodeManager manager) {
		super(queue, manager);
		scanSpan = 3;
	}

	/**
	 * Always returns 0. On success the classified window becomes currentWindow. On failure
	 * currentIndex stays put, the sync state drops to 0, and the same samples are rescanned later.
	 */
	@Override
	public int advanceWindow() {
		Profiler.markAnalyseStart();
		if (findNextWindow() != -1) {
			

			if (classifyWindow(nextWindow) != 0) {
				nextWindow.valid = true;

				// The two SampleWindow objects are swapped, so no new window is allocated per
				// step.
				SampleWindow temp = currentWindow;
				currentWindow = nextWindow;
				nextWindow = temp;

				currentIndex = nextWindow.endIndex;
				// markAnalyseEnd is reached only on this success path.
				Profiler.markAnalyseEnd();
				return 0;
			} else {
				// Do not move the currentIndex so that we can use it again for
				// a new window afterwards
				setSyncState(0);
				return 0;
			}
		} else {
			// Do not move the currentIndex so that we can use it again for
			// a new window by adding a new buffer
			setSyncState(0);
			return 0;
		}
	}

	@Override
	public int classifyWindow(SampleWindow window) {
		// Inclusive count: start 10 and end 12 give 3 samples, one more than the end - start used
		// by the other rates.
		int window_length = window.endIndex - window.startIndex +1;
		LogBuffer.addLog(window_length+"/"+bitCount+"/"+bitStart);
		// With 6 samples per bit, a half-bit run of 3 is class 1, a full-bit run of 6 is class 2,
		// and a 9-sample run is class 3.
		if (window_length <= 4) {
			pushSymbol(window.polarity ? 1 : -1);

			window.symbolCount = 1;
			return 1;
		} else if (window_length <= 7) {
			pushSymbol(window.polarity ? 1 : -1);
			pushSymbol(window.polarity ? 1 : -1);

			window.symbolCount = 2;
			return 2;
		} else if (window_length <= 11) {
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
