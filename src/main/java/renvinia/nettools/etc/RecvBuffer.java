/*
 * Receive buffer over a fixed-size byte array for line-based input. Channels read into the
 * ByteBuffer wrapping mArray; bytes in [mReadHead, position) are unconsumed, and mLfp marks how
 * far searchLine has scanned for a newline. searchLine must find a line before grabLine takes it
 * as a Bs sharing the array, or peekLineHexLong parses it; read passes raw bytes to an
 * IBodyReceiver. Before each receive, a nearly full buffer is compacted in place, or copied into a
 * new array if a grabbed line may still refer to the old one.
 */
package renvinia.nettools.etc;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousByteChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ByteChannel;
import java.nio.channels.CompletionHandler;
import java.util.concurrent.TimeUnit;

public class RecvBuffer {
	public static int initialSize = 16384;

	private final int mSize;
	private final int mRebuildThresh;

	private byte[]     mArray = null;
	private Bs         mMainBs = null;
	private ByteBuffer mBuffer = null;
	private int        mLfp = 0;
	private int        mReadHead = 0;
	private boolean    mGrabbed = false;

	//
	//	ByteBufferを利用して、バッファの再利用している単位
	//

	public RecvBuffer() {
		mSize = initialSize;
		// With the default size 16384 this is 16: a receive rebuilds once at most 16 bytes of room
		// remain.
		mRebuildThresh = mSize / 1024;
		_rebuildBuffer();
	}
	public void recycle() {
		// Drops the unconsumed bytes. Those before mReadHead stay, as grabbed lines may share them.
		mBuffer.position(mReadHead);
		mLfp = mReadHead;
	}

	public int available() {
		return mBuffer.position() - mReadHead;
	}

	public int space() {
		return mReadHead + mBuffer.remaining();
	}

	private void _rebuildBufferIfNeed() {
		if (mBuffer.remaining() <= mRebuildThresh) {
			_rebuildBuffer();
		}
	}
	
	private void _rebuildBuffer() {
		if (mArray != null && !mGrabbed) {
			int pos = mBuffer.position();
			mBuffer.position(mReadHead).limit(pos); 
			// compact moves the unconsumed bytes to index 0 and leaves position after them, so
			// both indexes shift down by mReadHead.
			mBuffer.compact();
			mLfp -= mReadHead;
			mReadHead = 0;
		} else {
			int pos = 0, lim = mSize;
			byte[] newArray = new byte[lim];
			if (mArray == null || mBuffer == null) {
				mLfp = mReadHead = 0;
			} else {
				pos = mBuffer.position() - mReadHead;
				// Only the unconsumed bytes move to the new array; grabbed lines keep the old one.
				System.arraycopy(mArray, mReadHead, newArray, 0, pos);
				mLfp -= mReadHead;
				mReadHead = 0;
			}
			mArray = newArray;
			mMainBs = new Bs();
			mMainBs._take(mArray, 0, mArray.length);
			mBuffer = ByteBuffer.wrap(mArray);
			mBuffer.position(pos);
			mGrabbed = false;
		}
	}

	public int fillFrom(byte[] aBytes, int aOff, int aLen) {
		_rebuildBufferIfNeed();
		int len = Math.min(aLen, mBuffer.remaining());
		mBuffer.put(aBytes, aOff, len);
		return len;
	}
	public int recvFrom(ByteChannel aCh) throws IOException {
		_rebuildBufferIfNeed();
		return aCh.read(mBuffer);
	}

	public <A> void
	recvFrom(AsynchronousByteChannel aCh, A aAttach,
			 CompletionHandler<Integer, A> aHandler)
	{
		_rebuildBufferIfNeed();
		aCh.read(mBuffer, aAttach, aHandler);
	}
	
	public <A> void
	recvFrom(AsynchronousSocketChannel aSock, long aTimeoutSec, A aAttach,
			 CompletionHandler<Integer, A> aHandler)
	{
		_rebuildBufferIfNeed();
		aSock.read(mBuffer, aTimeoutSec, TimeUnit.SECONDS,
				   aAttach, aHandler);
	}


	/** 1ライン分のデータ取得を試みる。
	 *
	 * @return 取得出来たラインの長さ。取得出来なかった場合、マイナス値（今現在の文字列の長さ）
	 */
	public int searchLine(LineInfo aLineInfo)
	{
		byte b;
		// 先頭からサーチ
		if (mLfp < mReadHead) { mLfp = mReadHead; }
		int L = mBuffer.position();
		for (;;) {
			if (mLfp >= L) {
				// No newline yet: returns minus the bytes scanned, e.g. -2 for "ab", or 0 when
				// nothing is pending; mLfp stays put so the next call resumes, and marks already
				// recorded are not recorded again.
				return -(mLfp - mReadHead);
			}
			b = mArray[mLfp++];
			if (aLineInfo != null && aLineInfo.mark == b) {
				int pos = mLfp - mReadHead - 1;
				aLineInfo.addPos(pos);
			}
			if (b == '\n') { break; }
		}
		// \n 発見
		int len = mLfp - mReadHead;
		// The length includes the newline: "ab\n" gives 3.
		return len;
	}
	
	/** アプリケーションの為に1ライン削り取る。 */
	public Bs grabLine() {
		if (mLfp <= mReadHead) { return Bs.EMPTY; }
		mGrabbed = true;
		// The line, newline included, shares mArray; mGrabbed makes the next rebuild allocate
		// instead of compacting over it.
		Bs rv = mMainBs.sub(mReadHead, mLfp - mReadHead);
		mReadHead = mLfp;
		return rv;
	}

	public long peekLineHexLong() {
		long rv = 0;
		int len = 0;
		int p = mReadHead;
		for ( ; p < mLfp; p++) {
			byte b = mArray[p];
			long n = _TO_LONG[b & 0xff];
			if (n < 0) { break; }
			rv = rv * 16 + n;
			len++;
		}
		// Parses the leading hex digits without consuming the line: "1a\r\n" gives 26, a leading
		// non-hex byte gives -1, and more than 16 digits wrap in long arithmetic.
		return (len == 0) ? -1 : rv;
	}
	static final long _TO_LONG[] = new long[256];
	static {
		for (int i = 0 ; i < 256 ; i++) {
			// Non-hex bytes map to -1, which ends the parse.
			_TO_LONG[i] = -1;
		}
		for (int i = '0' ; i <= '9' ; i++) {
			_TO_LONG[i] = i - '0';
		}
		for (int i = 'a' ; i <= 'f' ; i++) {
			_TO_LONG[i] = i - 'a' + 10;
		}
		for (int i = 'A' ; i <= 'F' ; i++) {
			_TO_LONG[i] = i - 'A' + 10;
		}
	}

	public int read(int aWhat, IBodyReceiver aBodyReceiver, int aLen) {
		int len = 0;
		int pos1 = mBuffer.position();
		// Long arithmetic keeps a huge aLen such as Integer.MAX_VALUE from overflowing; lim is
		// capped to the buffered bytes, so head 100, position 150 and aLen 80 give 50 bytes.
		long pos2 = (long) mReadHead + aLen;
		int lim = (int) Math.min(pos1, pos2);
		if (aBodyReceiver != null) {
			len = aBodyReceiver.receiveBody(
					aWhat, mArray, mReadHead, lim - mReadHead);
			// A negative result from the receiver consumes nothing.
			if (len >= 0) { mReadHead += len; }
		} else {
			len = lim - mReadHead;
			// With no receiver, the bytes are skipped.
			mReadHead = lim;
		}
		return len;
	}
}
