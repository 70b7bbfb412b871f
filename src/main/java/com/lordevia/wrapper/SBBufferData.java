package com.lordevia.wrapper;

/**
 * An audio buffer lent to SBEncoder, with the count of its bytes that hold audio.
 */
public class SBBufferData {
	public byte[] mData;
	public int mFilledSize;

	public SBBufferData(int size) {
		mData = new byte[size];
	}

	public void setFilledSize(int filledSize) {
		mFilledSize = filledSize;
	}
}
