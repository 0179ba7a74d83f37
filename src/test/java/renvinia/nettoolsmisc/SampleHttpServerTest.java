/*
 * Starts SampleHttpServer once, on a free port over a temporary document root, and talks raw HTTP
 * to it through sockets. Each test writes requests with send and reads replies with read, which
 * collects head lines up to the blank line and then takes exactly Content-Length body bytes, so
 * several replies on one kept-alive socket can be read in turn. The tests cover media types, 404
 * for missing paths and paths outside the root, pipelining, skipping request bodies, 400 for too
 * many header lines, and a large file.
 */
package renvinia.nettoolsmisc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SampleHttpServerTest
{
	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();

	static final String HTML = "<p>a</p>";
	static final String CSS = "p { color: red }";
	/**
	 * Filled from Random(1) in startServer, so every run serves the same bytes.
	 */
	static byte[] sBig = new byte[200*1024+7];
	static int sPort;

	@BeforeClass
	public static void startServer()
	throws Exception
	{
		File root = sTmp.newFolder("root");
		new File(root, "sub").mkdir();
		Files.writeString(new File(root, "a.html").toPath(), HTML);
		Files.writeString(new File(root, "sub/b.css").toPath(), CSS);
		// secret.txt sits beside root rather than inside it, so a request for /../secret.txt shows
		// whether a path can leave the document root.
		Files.writeString(sTmp.newFile("secret.txt").toPath(), "secret");
		new Random(1).nextBytes(sBig);
		Files.write(new File(root, "big.png").toPath(), sBig);
		// Binding port 0 picks a free port; the socket is closed at once so the server can bind
		// the same port.
		try(ServerSocket s = new ServerSocket(0))
		{
			sPort = s.getLocalPort();
		}
		// main returns once the Acceptor exists; its threads keep serving, and stopServer closes
		// it after all tests.
		SampleHttpServer.main(Integer.toString(sPort), root.getPath());
	}

	@AfterClass
	public static void stopServer()
	throws Exception
	{
		SampleHttpServer.sAcceptor.close();
	}

	/** One response: the status line and fields, each ended by "\n", then the body. */
	static class Reply
	{
		String head = "";
		byte[] body;

		String text()
		{
			return new String(body, StandardCharsets.ISO_8859_1);
		}
	}

	static Socket connect()
	throws IOException
	{
		Socket rv = new Socket("127.0.0.1", sPort);
		// A ten-second read timeout makes a stalled server fail the test instead of hanging it.
		rv.setSoTimeout(10000);
		return rv;
	}

	static void send(Socket aSock, String aRequests)
	throws IOException
	{
		aSock.getOutputStream().write(aRequests.getBytes(StandardCharsets.ISO_8859_1));
	}

	static Reply read(Socket aSock)
	throws IOException
	{
		InputStream in = aSock.getInputStream();
		Reply rv = new Reply();
		int len = 0;
		for(String line; !(line=readLine(in)).isEmpty(); )
		{
			rv.head += line+"\n";
			// Content-Length is the only field used for framing; without it len stays 0 and no
			// body is read.
			if(line.startsWith("Content-Length: "))
			{
				len = Integer.parseInt(line.substring(16));
			}
		}
		// readNBytes blocks until len bytes arrive or the stream ends.
		rv.body = in.readNBytes(len);
		return rv;
	}

	static String readLine(InputStream aIn)
	throws IOException
	{
		StringBuilder sb = new StringBuilder();
		// Reading one byte at a time up to the LF takes no body bytes from the stream; trim drops
		// the CR, and an empty line marks the end of the head.
		for(int c; (c=aIn.read())!='\n'; )
		{
			// read returns -1 at end of stream and would keep returning it, so the loop would
			// never reach '\n' without this check.
			assertTrue("closed inside a response head", 0<=c);
			sb.append((char) c);
		}
		return sb.toString().trim();
	}

	static Reply ask(Socket aSock, String aRequest)
	throws IOException
	{
		send(aSock, aRequest);
		return read(aSock);
	}

	static void assertOk(Reply aReply, String aType, String aBody)
	{
		assertTrue(aReply.head, aReply.head.startsWith("HTTP/1.1 200 OK\n"));
		assertTrue(aReply.head, aReply.head.contains("\nContent-Type: "+aType+"\n"));
		assertEquals(aBody, aReply.text());
	}

	/** aReply says that the server closes, and it does. */
	static void assertClosed(Socket aSock, Reply aReply)
	throws IOException
	{
		assertTrue(aReply.head, aReply.head.contains("\nConnection: close\n"));
		InputStream in = aSock.getInputStream();
		// Reads to end of stream; if the server keeps the socket open, the read timeout throws and
		// the test fails.
		while(0<=in.read())
		{
		}
	}

	@Test
	public void servesFilesWithTheirMediaType()
	throws Exception
	{
		try(Socket s = connect())
		{
			assertOk(ask(s, "GET /a.html HTTP/1.1\r\nHost: t\r\n\r\n"), "text/html", HTML);
			assertOk(ask(s, "GET /sub/b.css HTTP/1.1\r\nHost: t\r\n\r\n"), "text/css", CSS);
		}
	}

	@Test
	public void missingFileAndPathOutOfDocRootAre404()
	throws Exception
	{
		try(Socket s = connect())
		{
			// The second path names secret.txt just outside the root; both must give 404 with an
			// empty body.
			for(String path : new String[] {"/none.html", "/../secret.txt"})
			{
				Reply r = ask(s, "GET "+path+" HTTP/1.1\r\n\r\n");
				assertTrue(r.head, r.head.startsWith("HTTP/1.1 404 Not Found\n"));
				assertTrue(r.head, r.head.contains("\nContent-Length: 0\n"));
			}
		}
	}

	@Test
	public void pipelinedRequestsAreAnsweredInOrderAndHttp10Closes()
	throws Exception
	{
		try(Socket s = connect())
		{
			// Two requests in one write check that replies come back in order, and a third on the
			// same socket shows the connection stayed open.
			send(s, "GET /a.html HTTP/1.1\r\n\r\nGET /sub/b.css HTTP/1.1\r\n\r\n");
			assertOk(read(s), "text/html", HTML);
			Reply r = read(s);
			assertOk(r, "text/css", CSS);
			assertTrue(r.head, r.head.contains("\nConnection: keep-alive\n"));
			assertOk(ask(s, "GET /a.html HTTP/1.1\r\n\r\n"), "text/html", HTML);
		}
		try(Socket s = connect())
		{
			// An HTTP/1.0 request without Connection: Keep-Alive must get Connection: close and
			// then a closed socket.
			Reply r = ask(s, "GET /a.html HTTP/1.0\r\n\r\n");
			assertOk(r, "text/html", HTML);
			assertClosed(s, r);
		}
	}

	@Test
	public void requestBodiesAreReadPast()
	throws Exception
	{
		try(Socket s = connect())
		{
			// A Content-Length body and a chunked body sit between GETs in one write; four correct
			// replies in order show each body was skipped exactly.
			send(s, "POST /a.html HTTP/1.1\r\nContent-Length: 5\r\n\r\nhello"
				+"GET /sub/b.css HTTP/1.1\r\n\r\n"
				+"POST /a.html HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n"
				+"GET /sub/b.css HTTP/1.1\r\n\r\n");
			assertOk(read(s), "text/html", HTML);
			assertOk(read(s), "text/css", CSS);
			assertOk(read(s), "text/html", HTML);
			assertOk(read(s), "text/css", CSS);
		}
	}

	@Test
	public void headerOfTooManyLinesIs400AndCloses()
	throws Exception
	{
		StringBuilder req = new StringBuilder("GET /a.html HTTP/1.1\r\n");
		// 70 field lines plus the start line exceed the 64-line limit seen in
		// HttpMetaInfoParserTest.
		for(int i=0; i<70; i++)
		{
			req.append("X-"+i+": v\r\n");
		}
		try(Socket s = connect())
		{
			Reply r = ask(s, req.append("\r\n").toString());
			assertTrue(r.head, r.head.startsWith("HTTP/1.1 400 Bad Request\n"));
			assertClosed(s, r);
		}
	}

	@Test
	public void largeFileArrivesWhole()
	throws Exception
	{
		try(Socket s = connect())
		{
			Reply r = ask(s, "GET /big.png HTTP/1.1\r\n\r\n");
			assertTrue(r.head, r.head.contains("\nContent-Type: image/png\n"));
			// The random content must arrive byte for byte within the Content-Length the server
			// announced.
			assertArrayEquals(sBig, r.body);
		}
	}
}
