/*
 * Checks that FileData reads a file under DOC_ROOT for a request path, and that an extension with
 * no known media type gets application/octet-stream.
 */
package renvinia.nettoolsmisc;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renvinia.nettools.etc.Bs;

public class FileDataTest
{
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void unknownExtensionIsOctetStream()
	throws Exception
	{
		Files.writeString(mTmp.newFile("a.txt").toPath(), "text");
		// DOC_ROOT is a static field shared with other tests, so it is pointed at the temporary
		// folder before FileData resolves the path.
		SampleHttpServer.DOC_ROOT = mTmp.getRoot().getPath();
		FileData fd = new FileData(Bs.valueOf("/a.txt"));
		assertEquals("application/octet-stream", fd.mediaType);
		assertEquals("text", new String(fd.data));
	}
}
