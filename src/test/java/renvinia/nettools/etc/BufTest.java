/*
 * Tests that Buf grows past its starting capacity and drops bytes from its front, and that toBs
 * copies while takeBs hands over the backing array and leaves the buffer empty.
 */
package renvinia.nettools.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BufTest
{
	static final String TEXT = "0123456789".repeat(10);

	@Test
	public void growsPastInitialSizeAndRemovesHead()
	{
		Buf buf = new Buf();
		buf.append(TEXT.substring(0, 60).getBytes());
		buf.append(Bs.valueOf(TEXT.substring(60)));
		assertEquals(TEXT, buf.toString());
		// 100 bytes sit in a 128-byte array; removing 95 leaves "56789", and removing more than
		// the length just empties the buffer.
		assertEquals(128, buf.array().length);
		buf.removeHead(95);
		assertEquals("56789", buf.toString());
		buf.append(TEXT.getBytes());
		assertEquals("56789"+TEXT, buf.toString());
		buf.removeHead(200);
		assertEquals(0, buf.length());
	}

	@Test
	public void toBsCopiesAndTakeBsHandsOver()
	{
		Buf buf = new Buf();
		buf.append("abc".getBytes());
		Bs copy = buf.toBs();
		// The array is kept so the test can check below that takeBs hands out this same array
		// after recycle, while the copy taken earlier still reads "abc".
		byte[] array = buf.array();
		buf.recycle();
		buf.append("xyz".getBytes());
		assertEquals("abc", copy.toString());

		Bs taken = buf.takeBs();
		assertSame(array, taken.array());
		assertEquals("xyz", taken.toString());
		assertEquals(0, buf.length());
		// Once the buffer is empty, takeBs gives the shared EMPTY.
		assertSame(Bs.EMPTY, buf.takeBs());
	}
}
