package renvinia.nettools.etc;

public interface IBodyReceiver {
	/**
	 * These are codes for aWhat. RecvBuffer.read advances only by a non-negative return from
	 * receiveBody.
	 */
	static final int BODY            = 1;
	static final int CHUNK_LENGTH    = 2;
	static final int CHUNK_TRIVIAL   = 3;
    
	/**
	 * receive body or chunk-related information.
	 * @param aWhat BODY / CHUNK_LENGTH / CHUNK_TRIVIAL
	 * @param aBytes a part of received bytes
	 * @param aOff offset in aBytes
	 * @param aLen length of the part in aBytes
	 * @return length that have been processed
	 */
	int receiveBody(int aWhat, byte aBytes[], int aOff, int aLen);
}
