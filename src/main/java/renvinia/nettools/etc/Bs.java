/*
 * Immutable-by-contract byte sequence that is a window (mBody, mOff, mLen) over a byte array. The
 * valueOf factories normalize offsets and lengths and return the shared EMPTY for empty results.
 * They copy source bytes, except that a source which is already a Bs has its array shared. trim,
 * sub and the inherited subBytes go through the same factories, so sub-ranges of a Bs share
 * storage with it. The case forms, the hash and the string form are built on first request and
 * then cached, so they stay right only while the underlying bytes are left unchanged.
 */
package renvinia.nettools.etc;

import java.io.UnsupportedEncodingException;

/**
 * an implementation of byte array.
 * after the instantiation, the body is fixed.
 */
public class Bs extends ABytes {
	
	//
	//	Static Variables and Methods
	//
	static final byte sEmpty[] = new byte[0];
	/**
	 * Shared empty instance; the factories and trim return it instead of allocating a zero-length
	 * Bs.
	 */
	public static final Bs EMPTY = new Bs(sEmpty, 0, 0);

	public static Bs valueOf(String aStr) {
		if (aStr == null || aStr.length() == 0) { return EMPTY; }
		// Encodes with the platform default charset; the byte[] factory then copies the encoded
		// bytes.
		return Bs.valueOf(aStr.getBytes());
	}

	public static Bs valueOf(byte[] aBytes) {
		if (aBytes == null || aBytes.length == 0) { return EMPTY; }
		return valueOf(aBytes, 0, aBytes.length);
	}

	public static Bs valueOf(byte[] aB, int aOff, int aLen) {
		if (aB == null) { return EMPTY; }
		int bLen = aB.length;
		if (bLen == 0) { return EMPTY; }
		if (bLen <= aOff) { return EMPTY; }

		// fix offset
		if (aOff < 0) {
			// A negative offset wraps around the source length: with bLen 10, aOff -3 gives -3 %
			// 10 = -3, then 7.
			aOff %= bLen;
			while (aOff < 0) { aOff += bLen; }
		}

		// fix length
		if (aLen < 0) {
			// A negative length wraps the same way, and the clip below cuts it to what is left:
			// bLen 10, aOff 7, aLen -1 becomes 9, then 10 - 7 = 3.
			aLen %= bLen;
			while (aLen < 0) { aLen += bLen; }
		}
		if (bLen <= aOff + aLen) {
			aLen = bLen - aOff;
		}
		if (aLen <= 0) { return EMPTY; }

		// This constructor copies the range into a new array, so later writes to aB do not show
		// through.
		return new Bs(aB, aOff, aLen);
	}

	public static Bs valueOf(ABytes aB) {
		return Bs.valueOf(aB, 0, aB.length());
	}

	/**
	 * Same offset and length normalization as the byte[] overload, but the result may share the
	 * source's array.
	 */
	public static Bs valueOf(ABytes aB, int aOff, int aLen) {
		if (aB == null) { return EMPTY; }
		int bLen = aB.length();
		if (bLen == 0) { return EMPTY; }
		if (bLen <= aOff) { return EMPTY; }

		// fix offset
		if (aOff < 0) {
			aOff %= bLen;
			while (aOff < 0) { aOff += bLen; }
		}

		// fix length
		if (aLen < 0) {
			aLen %= bLen;
			while (aLen < 0) { aLen += bLen; }
		}
		if (bLen <= aOff + aLen) {
			aLen = bLen - aOff;
		}
		if (aLen <= 0) { return EMPTY; }
		
		// Asking for the whole of an existing Bs returns that same instance.
		if ((aB instanceof Bs) && aOff == 0 && (aB.length() == aLen))
		{
			return (Bs) aB;
		}
		// The private constructor shares the body of a Bs source and copies from any other ABytes,
		// such as a Buf.
		return new Bs(aB, aOff, aLen);
	}

	//
	//	Variables
	//
	byte[] mBody = null;
	int mOff;
	int mLen;
	/**
	 * Lazily filled caches for toUpper, toLower, hashCode and toString.
	 */
	Bs mUpper = null;
	Bs mLower = null;
	Integer mHashCode = null;
	String mString = null;


	//
	//	Constructors
	//
	Bs() {}
	Bs(byte[] aBody, int aOff, int aLen) {
		_cons(aBody, aOff, aLen);
	}
	/**
	 * Shares the other Bs's array without copying; aOff is relative to that Bs, so its own offset
	 * is added.
	 */
	private Bs(ABytes aBytes, int aOff, int aLen) {
		if (aBytes instanceof Bs) {
			Bs other = (Bs) aBytes;
			mBody = other.mBody;
			mOff = other.mOff + aOff;
			mLen = aLen;
		} else {			
			_cons(aBytes.array(), aBytes.arrayOffset() + aOff, aLen);
		}
	}
	private void _cons(byte aBody[], int aOff, int aLen) {
		mBody = new byte[aLen];
		System.arraycopy(aBody, aOff, mBody, 0, aLen);
		mOff = 0;
		mLen = aLen;
	}

	// internal use only
	void _take(byte[] aBody, int aInitOff, int aLen) {
		// Adopts the given array without copying, so later writes to that array show through this
		// Bs.
		mBody = aBody;
		mOff = aInitOff;
		mLen = aLen;
	}

	//
	//	Methods (override)
	//
	public byte[] array() { return mBody; }
	public int arrayOffset() { return mOff; }
	public int length() { return mLen; }

	static boolean _isSp(byte b) {
		if (b == ' ' || b == '\t' || b == '\r' || b == '\n') {
			return true;
		}
		return false;
	}

	public Bs trim() {
		int begin = mOff, over = mOff + mLen;

		while (begin < over && _isSp(mBody[begin])) { begin++; }
		while (begin < over && _isSp(mBody[over - 1])) { over--; }
		// begin and over are absolute array indexes; off converts back to an index relative to
		// this Bs for the sharing constructor, and all-whitespace or empty input gives EMPTY.
		int off = begin - arrayOffset(), len = over - begin;
		if (len <= 0) { return EMPTY; }
		return new Bs(this, off, len);
	}
	
	public Bs sub(int aStart) {
		// Takes everything after aStart; the result shares this array through Bs.valueOf.
		return _sub(aStart, length() - aStart);
	}
	
	public Bs sub(int aStart, int aLen) {
		return _sub(aStart, aLen);
	}

	public Bs toUpper() {
		if (mUpper == null) {
			byte[] self = array();
			int off = arrayOffset(), len = length();
			boolean hasSomething = false;
			byte newbie[] = new byte[length()];
			for (int i = 0 ; i < len ; i++) {
				byte b = self[off + i];
				// Only ASCII a-z change; bytes 128-255 are negative as Java bytes, fall outside
				// the range and are kept.
				if (97 <= b && b <= 122) {
					b -= 32;
					hasSomething = true;
				}
				newbie[i] = b;
			}
			// If no byte changed, this instance itself serves as its upper-case form.
			if (hasSomething) {
				mUpper = new Bs();
				mUpper._take(newbie, 0, length());
			} else {
				mUpper = this;
			}
		}
		return mUpper;
	}

	public Bs toLower() {
		if (mLower == null) {
			byte[] self = array();
			int off = arrayOffset(), len = length();
			boolean hasSomething = false;
			byte newbie[] = new byte[len];
			for (int i = 0 ; i < len ; i++) {
				byte b = self[off + i];
				if (65 <= b && b <= 90) {
					b += 32;
					hasSomething = true;
				}
				newbie[i] = b;
			}
			if (hasSomething) {
				mLower = new Bs();
				mLower._take(newbie, 0, length());
			} else {
				mLower = this;
			}
		}
		return mLower;
	}

	public int hashCode() {
		if (mHashCode == null) {
			// Computed once with the rolling hash in ABytes, then reused.
			mHashCode = super.hashCode();
		}
		return mHashCode;
	}
	
	public boolean equals(Object aOther) {
		// Only another Bs can be equal, so a Buf holding the same bytes is not.
		if (!(aOther instanceof Bs)) { return false; }
		Bs other = (Bs) aOther;
		if (this.length() != other.length()) { return false; }

		// With equal lengths, a full-length common prefix means every byte matches.
		if (this.overlap(0, other) == this.length()) {
			return true;
		}
		return false;
	}

	//
	//	Methods
	//
	public String toString(String aEncoding) throws UnsupportedEncodingException {
		// Not cached, unlike toString(), which decodes with the default charset.
		return new String(mBody, mOff, mLen, aEncoding);
	}

	public String toString() {
		if (mString == null) {
			mString = new String(mBody, mOff, mLen);
		}
		return mString;
	}
}
