/*
 * Prints a Java constant declaration for each RegisteredHeaders entry, each preceded by a doc
 * comment holding the entry's string form.
 */
package renvinia.nettoolsmisc;

public class
MakeHeaders
{
	public static void
	main(String ... args)
	throws Exception
	{
		RegisteredHeaders rh = new RegisteredHeaders();
		for(RegisteredHeaders.Data h : rh)
		{
			System.out.println(
			"/** "
			+h
			+" */");

			System.out.println(
			format1(h.name));
		}
	}

	static String
	format1(String aHeader)
	{
		// Example: "Content-Length" becomes "public static final Bs CONTENT_LENGTH =
		// Bs.valueOf(\"Content-Length\");".
		String vname = aHeader.toUpperCase().replace('-', '_');
		return new StringBuilder()
		.append("public static final Bs ").append(vname)
		.append(" = Bs.valueOf(\"").append(aHeader).append("\");")
		.toString();
	}
}
