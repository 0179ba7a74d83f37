/*
 * Tests HttpMetaInfoParser on headers that arrive in pieces. parse returns null until the blank
 * line is in the buffer, then an HttpMetaInfo whose start line splits into three items, leaving
 * later bytes unread. Further tests cover the header limits and show that recycling the buffer and
 * parser drops leftover bytes. fill and parse are also used by HttpBodyParserTest and
 * HttpMetaInfoTest.
 */
package renvinia.nettools.trans.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import renvinia.nettools.etc.Bs;
import renvinia.nettools.etc.RecvBuffer;

public class HttpMetaInfoParserTest
{
	static void fill(RecvBuffer aBuf, String aText)
	{
		byte[] b = aText.getBytes(StandardCharsets.ISO_8859_1);
		// fillFrom returns how many bytes it took, and the helper requires all of them, since a
		// short fill would cut the text the test means to send.
		assertEquals(b.length, aBuf.fillFrom(b, 0, b.length));
	}

	/** Fills the bytes into aBuf and parses from it, as Connection does after a receive. */
	static HttpMetaInfo parse(RecvBuffer aBuf, String aText)
	{
		fill(aBuf, aText);
		// A new parser is made for each call, so this helper only suits a header that arrives
		// whole.
		return HttpMetaInfoParser.newInstance().parse(aBuf);
	}

	/**
	 * Builds a start line plus aCount-1 field lines with no blank line, so the header stays open;
	 * lines(63) gives 63 lines.
	 */
	static String lines(int aCount)
	{
		StringBuilder rv = new StringBuilder("GET / HTTP/1.1\r\n");
		for(int i=1; i<aCount; i++)
		{
			rv.append("X-").append(i).append(": v\r\n");
		}
		return rv.toString();
	}

	@Test
	public void headerInPiecesGivesNullUntilTheBlankLine()
	{
		RecvBuffer buf = new RecvBuffer();
		HttpMetaInfoParser parser = HttpMetaInfoParser.newInstance();
		fill(buf, "GET /a.html HT");
		assertNull(parser.parse(buf));
		fill(buf, "TP/1.1\r\nHost: h:80\r\nAcc");
		assertNull(parser.parse(buf));
		// The CR of the blank line arrives without its LF, so the parser must go on waiting.
		fill(buf, "ept: x\r\n\r");
		assertNull(parser.parse(buf));
		fill(buf, "\nGET");
		HttpMetaInfo info = parser.parse(buf);
		assertEquals(HttpMetaInfo.ERR_NONE, info.getError());
		assertEquals("GET /a.html HTTP/1.1", info.getStartLine().toString());
		assertEquals("GET", info.getStartLineItem(0).toString());
		assertEquals("/a.html", info.getStartLineItem(1).toString());
		assertEquals("HTTP/1.1", info.getStartLineItem(2).toString());
		HttpHeaderFields fields = info.getHeaderFields();
		assertEquals(Bs.valueOf("h:80"), fields.getFirst(HttpHeaderFields.HOST));
		assertEquals(Bs.valueOf("x"), fields.getFirst(HttpHeaderFields.ACCEPT));
		// Only the three bytes "GET" of the next request remain after the header is consumed.
		assertEquals(3, buf.available());
	}

	@Test
	public void thirdStartLineItemTakesTheRestOfTheLine()
	{
		// A status line splits the same way, and the third item keeps its inner space.
		HttpMetaInfo info = parse(new RecvBuffer(), "HTTP/1.1 404 Not Found\r\n\r\n");
		assertEquals("HTTP/1.1", info.getStartLineItem(0).toString());
		assertEquals("404", info.getStartLineItem(1).toString());
		assertEquals("Not Found", info.getStartLineItem(2).toString());
	}

	@Test
	public void headerWithoutBlankLineInLimitsIsAnError()
	{
		// 63 open lines still wait for more, while a 64th line makes the header an error.
		assertNull(parse(new RecvBuffer(), lines(63)));
		assertEquals(HttpMetaInfo.ERR_SOME, parse(new RecvBuffer(), lines(64)).getError());

		RecvBuffer buf = new RecvBuffer();
		HttpMetaInfoParser parser = HttpMetaInfoParser.newInstance();
		// "GET /" plus 8187 bytes is 8192 bytes without a line end; one more byte passes the limit
		// and gives ERR_SOME.
		fill(buf, "GET /"+"a".repeat(8187));
		assertNull(parser.parse(buf));
		fill(buf, "a");
		assertEquals(HttpMetaInfo.ERR_SOME, parser.parse(buf).getError());
	}

	@Test
	public void recycledBufferDropsBytesAnEarlierClientLeft()
	{
		RecvBuffer buf = new RecvBuffer();
		HttpMetaInfoParser parser = HttpMetaInfoParser.newInstance();
		fill(buf, "GET /keep HTTP/1.1\r\n\r\nGET /x HTTP/1.1\r\nHost: a\r\n");
		HttpMetaInfo first = parser.parse(buf);
		// The second request lacks its blank line, so its bytes stay waiting in the buffer.
		assertNull(parser.parse(buf));

		// as Connection reuses both for the next socket
		buf.recycle();
		parser.recycle();
		fill(buf, "GET /sub/a.css HTTP/1.1\r\n\r\n");
		HttpMetaInfo info = parser.parse(buf);
		assertEquals("GET", info.getStartLineItem(0).toString());
		assertEquals("/sub/a.css", info.getStartLineItem(1).toString());
		// Nothing of the unfinished "GET /x" request survives the recycle, so the new header alone
		// was read and consumed.
		assertEquals(0, buf.available());
		// bytes handed out before the recycle stay as they were
		assertEquals(Bs.valueOf("/keep"), first.getStartLineItem(1));
	}
}
