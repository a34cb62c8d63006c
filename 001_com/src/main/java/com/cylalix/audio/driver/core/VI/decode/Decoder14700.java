/*
 * Decodes the link where Modulator writes 6 samples per bit, sorting each peak's width into one,
 * two or three symbols with a window of 3. advancePeek decodes the next peak and swaps it into
 * place.
 */
package com.cylalix.audio.driver.core.VI.decode;

import com.cylalix.audio.driver.core.VI.util.FrameInfo;
import com.cylalix.audio.driver.core.VI.util.RecentLog;
import com.cylalix.audio.driver.core.VI.util.TimeStats;

import java.util.LinkedList;

/**
 * @ClassName: Decoder14700
 * @Description: TODO(对频率为14700Hz的音频解码)
 * 
 */
public class Decoder14700 extends FrameFinderThread {

	public Decoder14700(LinkedList<short[]> frameQueue, DecodeManager decodeManager) {
		super(frameQueue, decodeManager);
		windowLength = 3;
	}

	@Override
	/**
	 *
	 * @param _peek 待解码的峰
	 * @return decodeBitCount 解码成功收到信号，返回收到的有效比特数；否则返回0
	 */
	public int decodePeek(FrameInfo _peek) {
		int decodeBitCount = 0;
		// Width counts both ends. At 6 samples per bit, runs of 3, 6 and 9 samples land in the
		// 1–4, 5–7 and 8–11 bands; wider than 11 adds a 0 and returns 0.
		int space = _peek.end - _peek.start + 1;
		RecentLog.append(space + "/" + bitCount + "/" + bitPos);
		if (space <= 4) {
			addBit(_peek.bit ? 1 : -1);
			decodeBitCount = 1;
			_peek.symbolCount = 1;
		} else if (space <= 7) {
			addBit(_peek.bit ? 1 : -1);
			addBit(_peek.bit ? 1 : -1);
			decodeBitCount = 2;
			_peek.symbolCount = 2;
		} else if (space <= 11) {
			addBit(_peek.bit ? 1 : -1);
			addBit(_peek.bit ? 1 : -1);
			addBit(_peek.bit ? 1 : -1);
			decodeBitCount = 3;
			_peek.symbolCount = 3;
		} else {
			addBit(0);
			decodeBitCount = 0;
			_peek.symbolCount = 0;
		}
		return decodeBitCount;
	}

	/**
	 * 解码下一个峰，并与当前峰交换
	 *
	 * @return 0
	 */
	@Override
	public int advancePeek() {
		TimeStats.markAnalyseStart();
		if (computePeek() == -1) {
			setState(0);
			return 0;
		}
		if (decodePeek(nextPeek) == 0) {
			setState(0);
			return 0;
		}
		nextPeek.valid = true;
		// After the swap nextPeek holds the former current peak, so sampleIndex becomes that
		// peak's end. Either failure above resets the state to 0 and skips the end timing mark.
		FrameInfo temp = curPeek;
		curPeek = nextPeek;
		nextPeek = temp;
		sampleIndex = nextPeek.end;
		TimeStats.markAnalyseEnd();
		return 0;
	}
}
