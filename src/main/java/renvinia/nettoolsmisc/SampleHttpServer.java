package renvinia.nettoolsmisc;

/**
 * Serves the files under DOC_ROOT over HTTP/1.1. Arguments: [port [doc root]].
 */
public class SampleHttpServer
{
	static String DOC_ROOT = "htdocs";

	static Acceptor sAcceptor = null;

	public static void main(String ... args)
	throws Exception
	{
		int port = 8080;
		if(0<args.length)
		{
			port = Integer.parseInt(args[0]);
		}
		if(1<args.length)
		{
			DOC_ROOT = args[1];
		}
		// The Acceptor's threads keep the process serving after main returns.
		sAcceptor = new Acceptor(port);
		System.out.println("SampleHttpServer: port "+port+", doc root "+DOC_ROOT);
	}
}
