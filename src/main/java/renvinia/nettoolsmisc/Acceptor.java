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
	AsynchronousChannelGroup group = null;

	Acceptor(int aPort)
	throws Exception
	{
		ExecutorService srv = Executors.newFixedThreadPool(4);
		group = AsynchronousChannelGroup.withCachedThreadPool(srv, 1);
		// Completion handlers for this server run on threads of this group.
		server = AsynchronousServerSocketChannel.open(group);
		try
		{
			server.bind(new InetSocketAddress(aPort));
		}
		catch(Exception ex)
		{
			close();
			throw ex;
		}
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
	 * Accept is re-armed while the server is open, so one failed accept does not stop the server.
	 */
	@Override
	public void failed(Throwable exc, Void attachment)
	{
		if(server.isOpen())
		{
			server.accept(null, this);
		}
	}

	@Override
	public void close()
	throws Exception
	{
		if(server!=null)
		{
			server.close();
		}
		// The group ends, with its threads, once the open connections are closed.
		group.shutdown();
	}
}
