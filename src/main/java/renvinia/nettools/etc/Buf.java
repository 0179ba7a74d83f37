/*
 * Growable byte buffer whose live content is the window [mOffset, mOffset + mLength) of mArray.
 * append writes after the window, first moving the content to the front when it is shorter than
 * the gap left by removeHead, then growing the array by doubling through prepare. removeHead
 * consumes bytes from the front by moving the offset. toBs copies the content out, while takeBs
 * hands the array itself to a new Bs and leaves this buffer empty.
 */
package renvinia.nettools.etc;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * a reusable and growable byte array.
 */
public class Buf extends ABytes {
	//
	//	Static Methods and Variables
	//
	static final byte _BLANK[] = new byte[0];
	static final int INITSIZE = 64;

	//
	//	Variables
	//
	private byte[] mArray;
	private int mOffset;
	private int mLength;

	//
	//	Constructor
	//
	public Buf() {
		mArray = _BLANK;
		mOffset = 0;
		mLength = 0;
	}

	//
	//	Methods
	//
	public void recycle() {
		mOffset = 0;
		mLength = 0;
	}

	public Buf append(ABytes aBy) {
		return append(aBy.array(), aBy.arrayOffset(), aBy.length());
	}

	public Buf append(byte aB[]) {
		return append(aB, 0, aB.length);
	}

	public Buf append(byte aB[], int aOff, int aLen) {
		_shrink();
		// Asks for capacity up to the end of the new bytes; prepare may reset mOffset to 0 when it
		// reallocates, so the copy target is computed afterwards.
		prepare(mOffset + mLength + aLen);
		System.arraycopy(aB, aOff, mArray, mOffset + mLength, aLen);
		mLength += aLen;
		return this;
	}
	
	public Buf append(ByteBuffer aBuf, int aLen) {
		_shrink();
		prepare(mOffset + mLength + aLen);
		aBuf.get(mArray, mOffset + mLength, aLen);
		mLength += aLen;
		return this;
	}

	private void _shrink() {
		if (this.length() < mOffset) {
			System.arraycopy(mArray, mOffset, mArray, 0, this.length());
			mOffset = 0;
		}
	}

	public void prepare(int aCapa) {
		int curr = mArray.length;
		int capa = curr;
		// Growth starts from 64 and doubles: an empty buffer asked for 100 bytes tries 64, then
		// gets 128.
		if (capa < INITSIZE) { capa = INITSIZE; }
		for (; ; ) {
			if (capa >= aCapa) { break; }

			capa <<= 1;
			// Doubling past the int range gives a negative value, which this check turns into an
			// OutOfMemoryError.
			if (capa < INITSIZE) {
				throw new OutOfMemoryError(
						"Buf: cannot prepare: aCapa = " + aCapa);
			}

		}
		if (curr < capa) {
			byte newbie[] = new byte[capa];
			System.arraycopy(mArray, this.arrayOffset(), newbie, 0, this.length());
			mArray = newbie;
			// the content now starts at the head of the new array
			mOffset = 0;
		}
		return;
	}

	public byte[] array() {
		return mArray;
	}
	
	public int length() {
		return mLength;
	}
	
	public int arrayOffset() {
		return mOffset;
	}
	
	public void clear() {
		removeHead(this.length());
	}

	public Buf removeHead(int aLen)
	{
		if (aLen < 0) {
			throw new IndexOutOfBoundsException(
					"Buf::remove: aLen " + aLen + " < 0");
		}
		// Removing at least everything empties the buffer and rewinds it to the array start.
		if (mLength <= aLen) {
			mOffset = 0;
			mLength = 0;
		} else {
			mOffset += aLen;
			mLength -= aLen;
		}
		return this;
	}

	public Bs toBs() {
		return this._sub(0, this.length());
	}

	public Bs takeBs() {
		Bs rv;
		if (this.length() == 0) {
			rv = Bs.EMPTY;
		} else {
			rv = new Bs();
			rv._take(mArray, mOffset, mLength);
		}
		// The array now belongs to the returned Bs, so this buffer drops it and the next append
		// allocates a fresh one.
		mArray = _BLANK;
		mOffset = 0;
		mLength = 0;
		return rv;
	}

	public String toString(String aEncoding) throws UnsupportedEncodingException {
		return new String(mArray, mOffset, mLength, aEncoding);
	}

	public String toString()
	{
		return new String(mArray, mOffset, mLength);
	}
}
