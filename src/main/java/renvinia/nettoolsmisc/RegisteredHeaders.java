/*
 * Loads the header names from a resource beside this class, one Data per line, and hands them out
 * in file order through iterator().
 */
package renvinia.nettoolsmisc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The registered HTTP header field names, read from registered-headers.txt (one name a line).
 */
class RegisteredHeaders
implements Iterable<RegisteredHeaders.Data>
{
	static class Data
	{
		String name;

		Data(String aName)
		{
			name = aName;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	private ArrayList<Data> mList = new ArrayList<>();

	RegisteredHeaders()
	throws Exception
	{
		// The resource is decoded as UTF-8, and try-with-resources closes the reader whether or
		// not reading fails; if the resource is absent, the constructor throws instead of giving
		// an empty list.
		try(BufferedReader in = new BufferedReader(new InputStreamReader(
			RegisteredHeaders.class.getResourceAsStream("registered-headers.txt"),
			StandardCharsets.UTF_8)))
		{
			for(String line; (line=in.readLine())!=null; )
			{
				// Each line becomes one entry exactly as read, so blank lines and spaces around a
				// name are kept.
				mList.add(new Data(line));
			}
		}
	}

	@Override
	public Iterator<Data> iterator()
	{
		return mList.iterator();
	}
}
