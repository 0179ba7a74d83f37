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
		assertEquals(b.length, aBuf.fillFrom(b, 0, b.length));
	}

	@Test
	public void recycledBufferDropsBytesAnEarlierClientLeft()
	{
		RecvBuffer buf = new RecvBuffer();
		HttpMetaInfoParser parser = HttpMetaInfoParser.newInstance();
		fill(buf, "GET /keep HTTP/1.1\r\n\r\nGET /x HTTP/1.1\r\nHost: a\r\n");
		HttpMetaInfo first = parser.parse(buf);
		assertNull(parser.parse(buf));

		// as Connection reuses both for the next socket
		buf.recycle();
		parser.recycle();
		fill(buf, "GET /sub/a.css HTTP/1.1\r\n\r\n");
		HttpMetaInfo info = parser.parse(buf);
		assertEquals("GET", info.getStartLineItem(0).toString());
		assertEquals("/sub/a.css", info.getStartLineItem(1).toString());
		assertEquals(0, buf.available());
		// bytes handed out before the recycle stay as they were
		assertEquals(Bs.valueOf("/keep"), first.getStartLineItem(1));
	}
}
