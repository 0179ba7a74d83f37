/*
 * Drives HttpBodyParser through request bodies that arrive in pieces. Each test first parses a
 * header and passes it to learn; each later fill of the shared RecvBuffer is then parsed, and a
 * Log receiver records every callback as its what code and bytes. parse returns true while the
 * body still needs bytes and false once it is finished or in error. After a body ends, the next
 * pipelined request must parse from the same buffer.
 */
package renvinia.nettools.trans.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import renvinia.nettools.etc.IBodyReceiver;
import renvinia.nettools.etc.RecvBuffer;

public class HttpBodyParserTest
{
	/** Takes every byte offered and logs it as "what[bytes]". */
	static class Log
	implements IBodyReceiver
	{
		StringBuilder mText = new StringBuilder();

		@Override
		public int receiveBody(int aWhat, byte[] aBytes, int aOff, int aLen)
		{
			// ISO-8859-1 maps each byte to exactly one char, so the log shows the raw bytes.
			mText.append(aWhat).append('[')
			.append(new String(aBytes, aOff, aLen, StandardCharsets.ISO_8859_1)).append(']');
			return aLen;
		}
	}

	RecvBuffer mBuf = new RecvBuffer();
	HttpBodyParser mParser = new HttpBodyParser();
	Log mLog = new Log();

	/** Parses the header at the head of aText and learns from it. */
	void learn(String aText)
	{
		// learn must come before parse, because the parser takes the body rules from this header;
		// any bytes after the blank line stay in mBuf as the start of the body.
		mParser.learn(HttpMetaInfoParserTest.parse(mBuf, aText));
	}

	boolean parse(String aMore)
	{
		HttpMetaInfoParserTest.fill(mBuf, aMore);
		return mParser.parse(mBuf, mLog);
	}

	void assertNextRequest()
	{
		assertTrue(mParser.isFine());
		assertEquals("/next", HttpMetaInfoParser.newInstance().parse(mBuf)
			.getStartLineItem(1).toString());
	}

	@Test
	public void getFinishesAtOnce()
	{
		learn("GET / HTTP/1.1\r\nContent-Length: 3\r\n\r\n");
		// The GET is treated as having no body despite Content-Length 3, so nothing is logged and
		// the next request is left whole.
		assertFalse(parse("GET /next HTTP/1.1\r\n\r\n"));
		assertEquals("", mLog.mText.toString());
		assertNextRequest();
	}

	@Test
	public void contentLengthBodyInPiecesIsHandedOnWhole()
	{
		learn("POST / HTTP/1.1\r\nContent-Length: 10\r\n\r\n0123");
		assertTrue(parse(""));
		assertTrue(parse("456"));
		assertFalse(parse("789GET /next HTTP/1.1\r\n\r\n"));
		// What code 1 carries body data; the ten bytes reach the receiver in the three pieces they
		// arrived in, and the bytes after them are left for the next request.
		assertEquals("1[0123]1[456]1[789]", mLog.mText.toString());
		assertNextRequest();
	}

	@Test
	public void chunkedBodyInPiecesIsHandedOnWhole()
	{
		learn("PUT / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\nA\r\n01234");
		assertTrue(parse(""));
		assertTrue(parse("56789\r"));
		assertTrue(parse("\n2\r\nab\r\n0\r\n"));
		assertFalse(parse("\r\nGET /next HTTP/1.1\r\n\r\n"));
		// In this log, 2 marks a chunk-size line, 1 chunk data and 3 the CRLF after a chunk or the
		// final empty line; the CR left at the end of one fill and its LF in the next still come
		// out as one 3[\r\n].
		assertEquals("2[A\r\n]1[01234]1[56789]3[\r\n]2[2\r\n]1[ab]3[\r\n]2[0\r\n]3[\r\n]",
			mLog.mText.toString());
		assertNextRequest();
	}

	@Test
	public void chunkedEncodingOverridesContentLength()
	{
		// Transfer-Encoding chunked wins over Content-Length, so every chunk is read rather than 3
		// bytes.
		learn("POST / HTTP/1.1\r\nContent-Length: 3\r\nTransfer-Encoding: chunked\r\n\r\n");
		assertFalse(parse("2\r\nab\r\n0\r\n\r\nGET /next HTTP/1.1\r\n\r\n"));
		assertEquals("2[2\r\n]1[ab]3[\r\n]2[0\r\n]3[\r\n]", mLog.mText.toString());
		assertNextRequest();
	}

	@Test
	public void bodyWithoutLengthIsHandedOnUntilClose()
	{
		// With neither field, the body runs until the connection closes, so parse keeps returning
		// true.
		learn("POST / HTTP/1.1\r\n\r\nabc");
		assertTrue(parse(""));
		assertTrue(parse("de"));
		assertEquals("1[abc]1[de]", mLog.mText.toString());
	}

	@Test
	public void chunkSizeLineOf17BytesIsAnError()
	{
		learn("POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n");
		// Fifteen digits plus CRLF make a 17-byte size line, which the parser rejects, leaving
		// isFine false.
		assertFalse(parse("000000000000005\r\nhello\r\n0\r\n\r\n"));
		assertFalse(mParser.isFine());
	}
}
