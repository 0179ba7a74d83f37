/*
 * Queues outgoing bytes in 64 KiB direct ByteBuffers for one gathering write on an asynchronous
 * socket. The live slots are mSlots[mSlotOff .. mSlotOff + mSlotLen), and in each slot the bytes
 * between position and limit are pending. write appends after each slot's limit, filling slots in
 * order, and sendTo hands the live slots to the channel, which advances their positions as bytes
 * go out. Once the first slot is full and fully sent, the next write moves it to the end of the
 * live range for reuse.
 */
package renvinia.nettools.etc;

import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.concurrent.TimeUnit;

public class ManySends {
	ByteBuffer[] mSlots;
	int          mSlotOff;
	int          mSlotLen;

	public ManySends() {
		mSlots = new ByteBuffer[4];
		recycle();
	}

	/**
	 * re-prepare the object, throwing away previous bytes.
	 */
	public void recycle() {
		mSlotOff = mSlotLen = 0;
		int L = mSlots.length;
		for (int i = 0 ; i < L ; i++) {
			ByteBuffer b = mSlots[i];
			if (b != null) {
				mSlots[i] = null;
				// Non-null buffers are packed to the front for reuse, and at least two are kept.
				mSlots[mSlotLen++] = b;
			}
		}
		while (mSlotLen < 2) {
			mSlots[mSlotLen++] = ByteBuffer.allocateDirect(65536);
		}
		for (int i = 0 ; i < mSlotLen ; i++) {
			mSlots[i].position(0).limit(0);
		}		
	}
	
	/**
	 * get the size of bytes in this object.
	 */
	public int remaining() {
		int rv = 0;
		int M = mSlotOff + mSlotLen;
		for (int i = mSlotOff ; i < M ; i++) {
			rv += mSlots[i].remaining();
		}
		return rv;
	}

	/**
	 * write a part of bytes. 
	 * @param aBytes buffer holding bytes
	 * @param aOff start point of aBytes to begin to write
	 * @param aLen size of bytes to write from aBytes[aOff]
	 * @return the size of actually written bytes
	 */
	public int write(byte[] aBytes, int aOff, int aLen) {
		_rechainBufferIfNeed();

		int off = aOff,
		    len = aLen;
		int over = mSlotOff + mSlotLen;
		int end;
		// Total room is bounded by the slots' capacities, so the result can be less than aLen:
		// with two empty slots, 70000 bytes go 65536 into the first and 4464 into the second, and
		// anything past 131072 is cut short.
		for (int i = mSlotOff ; 0 < len && i < over ; i++) {
			ByteBuffer b = mSlots[i];
			int pos0,lim0,cap;
			pos0 = b.position();
			lim0 = b.limit();
			cap  = b.capacity();
			if (lim0 < cap) {
				end = cap;
				// Opens the free tail from limit to capacity for put, then moves the limit to the
				// new end and restores the position so pending bytes stay readable.
				b.limit(end).position(lim0);
				int copy = Math.min(len, b.remaining());
				b.put(aBytes, off, copy);
				off += copy;
				len -= copy;
				end = b.position();
				b.limit(end).position(pos0);
			}
		}
		return aLen - len;
	}
	
	private void _rechainBufferIfNeed() {
		ByteBuffer b = mSlots[mSlotOff];
		if (b.position() == b.limit() && b.limit() == b.capacity()) {
			// Shifting the live range one step right needs room at mSlotOff + mSlotLen, so the
			// slot array doubles when full.
			_prepareSlotsArray(mSlotOff + mSlotLen + 1);
			b.position(0).limit(0);
			mSlots[mSlotOff] = null;
			mSlots[mSlotOff + mSlotLen] = b;
			mSlotOff++;	
		}
	}
	private void _prepareSlotsArray(int aWantSize) {
		if (aWantSize < mSlotOff) { throw new OutOfMemoryError(); }
		int s = mSlots.length;
		if (aWantSize <= s) { return; }

		for (;;) {
			if (aWantSize <= s) { break; }
			s <<= 1;
			if (s < mSlots.length) { throw new OutOfMemoryError(); }
		}
		ByteBuffer[] newSlots = new ByteBuffer[s];
		System.arraycopy(mSlots, 0, newSlots, 0, mSlots.length);
		mSlots = newSlots;
	}

	public <A> void sendTo(AsynchronousSocketChannel aCh,
	                 	   int aTimeoutSec, A aAtt,
	                 	   CompletionHandler<Long, ? super A> aHandler)
	{
		// Channel write with a timeout in seconds; the completion handler receives the byte count.
		aCh.write(mSlots, mSlotOff, mSlotLen,
				  aTimeoutSec, TimeUnit.SECONDS,
				  aAtt, aHandler);
	}
}
