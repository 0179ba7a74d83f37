package renvinia.nettoolsmisc;

import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class Acceptor
implements CompletionHandler<AsynchronousSocketChannel, Void>,
AutoCloseable
{
	AsynchronousServerSocketChannel server = null;

	Acceptor(int aPort)
	throws Exception
	{
		ExecutorService srv = Executors.newFixedThreadPool(4);
		AsynchronousChannelGroup grp
		 = AsynchronousChannelGroup.withCachedThreadPool(srv, 1);
		// Completion handlers for this server run on threads of this group.
		server = AsynchronousServerSocketChannel.open(grp);
		server.bind(new InetSocketAddress(aPort));
		server.accept(null, this);
	}

	@Override
	public void completed(AsynchronousSocketChannel result, Void attachment)
	{
		// Accept is re-armed first, since each accept() delivers only one connection.
		server.accept(null, this);
		Connection.start(result);
	}

	/**
	 * Accept is not re-armed here, so after a failure no further connections are accepted.
	 */
	@Override
	public void failed(Throwable exc, Void attachment)
	{
	}

	@Override
	public void close()
	throws Exception
	{
		if(server!=null)
		{
			server.close();
		}
	}
}
