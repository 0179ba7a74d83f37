/*
 * Tests isKeepAlive and getContentLength on headers parsed in one piece.
 */
package renvinia.nettools.trans.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import renvinia.nettools.etc.RecvBuffer;

public class HttpMetaInfoTest
{
	static HttpMetaInfo parse(String aHead)
	{
		return HttpMetaInfoParserTest.parse(new RecvBuffer(), aHead);
	}

	@Test
	public void keepAliveFollowsVersionAndConnectionField()
	{
		// HTTP/1.0 closes unless Connection says Keep-Alive, and HTTP/1.1 stays open unless it
		// says close, in either case; the 64-line header, which is an error, does not stay open.
		assertFalse(parse("GET / HTTP/1.0\r\n\r\n").isKeepAlive());
		assertTrue(parse("GET / HTTP/1.0\r\nConnection: Keep-Alive\r\n\r\n").isKeepAlive());
		assertTrue(parse("GET / HTTP/1.1\r\n\r\n").isKeepAlive());
		assertFalse(parse("GET / HTTP/1.1\r\nconnection: close\r\n\r\n").isKeepAlive());
		assertFalse(HttpMetaInfoParserTest.parse(new RecvBuffer(),
			HttpMetaInfoParserTest.lines(64)).isKeepAlive());
	}

	@Test
	public void contentLengthIsMinusOneWithoutTheField()
	{
		assertEquals(12, parse("POST / HTTP/1.1\r\nContent-Length: 12\r\n\r\n").getContentLength());
		// Without the field the value is -1, apart from the 0 that an empty body would give.
		assertEquals(-1, parse("POST / HTTP/1.1\r\n\r\n").getContentLength());
	}
}
