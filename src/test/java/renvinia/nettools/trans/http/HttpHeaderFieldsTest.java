/*
 * Tests HttpHeaderFields. Names match whatever their case but keep the spelling and order of their
 * first add. add appends values while set replaces them, and a line without a colon continues the
 * last field.
 */
package renvinia.nettools.trans.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import renvinia.nettools.etc.Bs;

public class HttpHeaderFieldsTest
{
	static Bs b(String aText)
	{
		return Bs.valueOf(aText);
	}

	@Test
	public void namesIgnoreCaseAndKeepFirstSpellingAndOrder()
	{
		HttpHeaderFields f = new HttpHeaderFields();
		f.add(b("X-Second"), b("1"));
		f.add(b("Content-Type"), b("text/html"));
		// The second X-Second only adds a value under the first spelling, so getNames still lists
		// two names.
		f.add(b("x-second"), b("2"));
		assertTrue(f.has(b("CONTENT-TYPE")));
		assertEquals(b("text/html"), f.getFirst(b("content-type")));
		assertNull(f.getFirst(b("Content-Length")));
		assertEquals(List.of(b("X-Second"), b("Content-Type")), f.getNames());
	}

	@Test
	public void addKeepsValuesAndSetReplacesThem()
	{
		HttpHeaderFields f = new HttpHeaderFields();
		f.add(b("Accept: a"));
		f.add(b("accept"), b("b"));
		assertEquals(List.of(b("a"), b("b")), f.getValues(HttpHeaderFields.ACCEPT));
		// The single-Bs forms split "name: value" at the colon and trim both sides, as " ACCEPT :
		// c " shows.
		f.set(b(" ACCEPT : c "));
		assertEquals(List.of(b("c")), f.getValues(HttpHeaderFields.ACCEPT));
	}

	@Test
	public void lineWithoutColonContinuesThePreviousField()
	{
		HttpHeaderFields f = new HttpHeaderFields();
		// With no earlier field to continue, the line without a colon is dropped.
		f.add(b("lost"));
		assertTrue(f.getNames().isEmpty());
		f.add(b("Via: a:80"));
		f.add(b("Host: h"));
		// The continuation goes to Host, the last field added, as a separate value; Via's "a:80"
		// shows that only the first colon splits a line.
		f.add(b("  more"));
		assertEquals(List.of(b("a:80")), f.getValues(HttpHeaderFields.VIA));
		assertEquals(List.of(b("h"), b("more")), f.getValues(HttpHeaderFields.HOST));
	}
}
