package renvinia.nettools.etc;

/**
 * an abstraction of byte array.
 */
public abstract class ABytes {

	//
	//	Static Variables
	//
	protected static final byte TO_UPPER[] = new byte[256];
	protected static final byte TO_LOWER[] = new byte[256];
	static {
		// TO_UPPER
		for (int c = 0 ; c < 256 ; c++) {
			byte b = (byte) c;
			byte toUp = (byte) c;
			byte toLo = (byte) c;
			// Only ASCII letters change case. Bytes 128 to 255 are negative here and never match
			// either range.
			if (97 <= b && b <= 122) {
				toUp -= 32;
			} else if (65 <= b && b <= 90) {
				toLo += 32;
			}
			// Java bytes are signed, so each table is indexed by b + 128. For example, 'a' (97)
			// sits at index 225 and byte -128 sits at index 0.
			TO_UPPER[b + 128] = toUp;
			TO_LOWER[b + 128] = toLo;
		}
	}

	//
	//	Abstracts
	//
	/** get the current array. */
	public abstract byte[] array();

	/** get the offset in the current array. */
	public int arrayOffset() { return 0; }

	/** get the length of this object. */
	public abstract int length();

	/** get the {@code aP}-th byte of this object.  */
	public byte byteAt(int aP) {
		byte b[] = array();
		return b[arrayOffset() + aP];
	}

	/** find the first index of a byte. */
	public int indexOf(byte c) {
		return indexOf(c, 0);
	}
	/** find the first index of a byte from the specified index. */
	public int indexOf(byte c, int aStart) {
		if (aStart < 0) { aStart = 0; }
		byte b[] = array();
		int over = arrayOffset() + length();
		// The scan runs over the backing array, but the returned index is relative to this object.
		for (int i = aStart + arrayOffset() ; i < over ; i++) {
			if (b[i] == c) {
				return i - arrayOffset();
			}
		}
		return -1;
	}

	/** find the first index of a bytes. */
	public int indexOf(ABytes aBytes) {
		return indexOf(aBytes, 0);
	}
	/** find the first index of a bytes from the specified index. */
	public int indexOf(ABytes aBytes, int aStart) {
		if (aStart < 0) { aStart = 0; }
		int alen = aBytes.length();
		// An empty needle matches at aStart, even when aStart is past the end.
		if (alen == 0) { return aStart; }
		// This is the last start at which the needle still fits. For example, length 10 and needle
		// 3 gives starts 0 to 7.
		int over = length() - alen + 1;
		for (int i = aStart ; i < over ; i++) {
			if (overlap(i, aBytes) == alen) {
				return i;
			}
		}
		return -1;
	}

	/** sub object. */
	protected Bs _sub(int aStart, int aLen) {
		return Bs.valueOf(this, aStart, aLen);
	}

	public ABytes subBytes(int aStart, int aLen) {
		return _sub(aStart, aLen);
	}

	public boolean startsWith(ABytes aBytes) {
		if (length() < aBytes.length()) {
			return false;
		}
		if (overlap(0, aBytes) == aBytes.length()) {
			return true;
		}
		return false;
	}
	public boolean endsWith(ABytes aBytes) {
		if (length() < aBytes.length()) {
			return false;
		}
		if (overlap(length() - aBytes.length(), aBytes)
				== aBytes.length())
		{
			return true;
		}
		return false;
	}

	/** get the count of overlap between this bytes and specified one. */
	public int overlap(int aAOff, ABytes aB) {
		return overlap(aAOff, aB, false);
	}

	/** get the count of overlap between this bytes and specified one. */
	public int overlap(int aAOff, ABytes aB, boolean aIgnoreCase) {
		return overlap(aAOff, aB, 0, aB.length(), aIgnoreCase);
	}

	/** get the count of block-overlap between this bytes and a part of
	 * (other) byte array. */
	public int overlap(int aAOff, ABytes aB, int aBOff, int aLen) {
		return overlap(aAOff, aB, aBOff, aLen, false);
	}
	
	/** get the count of block-overlap between this bytes and a part of
	 * (other) byte array. */
	public int overlap(int aAOff, ABytes aB, int aBOff, int aLen, boolean aIgnoreCase) {
		return overlap(aAOff, aB.array(), aB.arrayOffset() + aBOff, aLen, aIgnoreCase);
	}

	public int overlap(int aAOff, byte[] aB, int aBOff, int aLen)
	{
		return overlap(aAOff, aB, aBOff, aLen, false);
	}

	public int overlap(int aAOff, byte[] aB, int aBOff, int aLen, boolean aIgnoreCase)
	{
		// Counts the leading equal bytes and stops at the first mismatch or at the end of the
		// shorter range. An aAOff past the end makes lenA negative, which returns 0.
		int rv = 0;
		byte[] thisBytes = array();
		int offA = arrayOffset() + aAOff;
		int lenA = this.length() - aAOff;
		int lenB = aLen;
		int len = Math.min(lenA, lenB);
		for (int i = 0 ; i < len ; i++) {
			byte bA = thisBytes[offA + i];
			byte bB = aB[aBOff + i];
			boolean eq = false;
			if (aIgnoreCase) {
				bA = TO_LOWER[bA + 128];
				bB = TO_LOWER[bB + 128];
				eq = (bA == bB);
			} else {
				eq = (bA == bB);
			}
			if (eq) { rv++; continue; }
			break;
		}
		return rv;
	}

	public int hashCode() {
		byte body[] = array();
		if (body == null || length() == 0) {
			return 0;
		}
		// Only bytes inside the window are hashed, so equal content at different offsets hashes
		// the same.
		int p = arrayOffset();
		int over = p + length();
		int h = 0;

		for (; p < over ; p++) {
			 h = (((h << 13) ^ (h >> 19)) ^ body[p]);
		}
		return h;
	}
}
