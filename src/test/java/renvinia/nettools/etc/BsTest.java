/*
 * Tests Bs slices: negative offsets and lengths in valueOf, trimming and case changes on a
 * sub-slice, and searches whose indices count from the slice start rather than from the backing
 * array.
 */
package renvinia.nettools.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BsTest
{
	static final byte[] DIGITS = "0123456789".getBytes();

	@Test
	public void valueOfCountsNegativeOffsetAndLengthFromTheEnd()
	{
		// Offset -3 counts back from the end of the ten digits, so the slice starts at index 7 and
		// takes 2 bytes, giving "78"; a length of -1 runs to the end.
		assertEquals("78", Bs.valueOf(DIGITS, -3, 2).toString());
		assertEquals("789", Bs.valueOf(DIGITS, 7, -1).toString());
		assertEquals("23456789", Bs.valueOf(DIGITS, 2, -1).toString());
		// A start at the very end gives the shared EMPTY instance, and asking for all of an
		// existing Bs returns that same Bs.
		assertSame(Bs.EMPTY, Bs.valueOf(DIGITS, 10, 1));
		Bs all = Bs.valueOf(DIGITS);
		assertSame(all, Bs.valueOf(all, 0, 10));
		assertEquals("89", Bs.valueOf(all.sub(5), -2, 2).toString());
	}

	@Test
	public void trimAndCaseWorkInsideASlice()
	{
		Bs slice = Bs.valueOf("xx \t aB-1 \r\nyy").sub(2, 10);
		assertEquals("aB-1", slice.trim().toString());
		// The first three bytes of the slice are only whitespace, so trimming them leaves EMPTY.
		assertSame(Bs.EMPTY, slice.sub(0, 3).trim());
		assertEquals("AB-1", slice.trim().toUpper().toString());
		assertEquals("ab-1", slice.trim().toLower().toString());
		Bs upper = Bs.valueOf("AB-1");
		// Input that is already upper case comes back as the same instance.
		assertSame(upper, upper.toUpper());
	}

	@Test
	public void indexOfAndOverlapAreRelativeToTheSlice()
	{
		// Dropping the leading "--" shifts every index, so the '-' in "Content-Length" is found at
		// 7 of the slice, not 9 of the string.
		Bs slice = Bs.valueOf("--Content-Length: 5").sub(2);
		assertEquals(7, slice.indexOf((byte) '-'));
		assertEquals(-1, slice.indexOf((byte) '-', 8));
		assertEquals(8, slice.indexOf(Bs.valueOf("Length")));
		assertEquals(-1, slice.indexOf(Bs.valueOf("5 ")));
		// overlap counts matching bytes from the given position: "Con" matches and 'x' stops it at
		// 3, "content" fails on its first byte unless the case-insensitive flag is passed, and a
		// position past the end gives 0.
		assertEquals(3, slice.overlap(0, Bs.valueOf("Conx")));
		assertEquals(0, slice.overlap(0, Bs.valueOf("content")));
		assertEquals(7, slice.overlap(0, Bs.valueOf("CONTENT"), true));
		assertEquals(0, slice.overlap(40, Bs.valueOf("C")));
	}
}
