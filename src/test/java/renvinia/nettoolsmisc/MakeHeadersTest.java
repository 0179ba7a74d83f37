/*
 * Runs MakeHeaders with System.out captured and checks that the Bs declarations it prints match
 * those in HttpHeaderFields.java, line for line and in order.
 */
package renvinia.nettoolsmisc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MakeHeadersTest
{
	static List<String> declarations(List<String> aLines)
	{
		List<String> rv = new ArrayList<>();
		for(String line : aLines)
		{
			// Only trimmed declaration lines are compared, so indentation and any other output do
			// not matter.
			if(line.trim().startsWith("public static final Bs "))
			{
				rv.add(line.trim());
			}
		}
		return rv;
	}

	@Test
	public void printsTheDeclarationsOfHttpHeaderFieldsInOrder()
	throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try
		{
			MakeHeaders.main();
		}
		finally
		{
			// Restoring stdout in finally keeps a failing main from leaving later tests writing
			// into the capture.
			System.setOut(stdout);
		}
		// The path is relative, so it resolves only when the tests run from the project root.
		List<String> expected = declarations(Files.readAllLines(Paths.get(
			"src/main/java/renvinia/nettools/trans/http/HttpHeaderFields.java")));
		// Without this check, two empty lists would also pass.
		assertFalse(expected.isEmpty());
		assertEquals(expected, declarations(List.of(out.toString().split("\n"))));
	}
}
