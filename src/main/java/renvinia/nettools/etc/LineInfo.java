/*
 * Per-line scan result: positions of the mark byte, relative to positionOffset, keeping at most
 * six.
 */
package renvinia.nettools.etc;

public class LineInfo {

	public int length;
	public byte mark = 0;
	public int positions[] = new int[6];
	public int positionOffset = 0;
	public int count = 0;

	public void recycle() {
		count = 0;
		positionOffset = 0;
	}

	public void addPos(int aPos) {
		if (count < positions.length) {
			positions[count++] = aPos - positionOffset;
		}
	}
}
