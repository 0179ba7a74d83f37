/*
 * Serves one accepted socket through two completion handlers that share a Connection, and pools
 * Connection objects for reuse. The receive handler parses each request head and body from the
 * RecvBuffer, has its Processor process it, adds it to processQueue and then tells the send
 * handler. The send handler moves queued processors into its working list, writes their output
 * through ManySends and releases each finished one. recvState and sendState, guarded by
 * stateLocker, track the two sides; once neither is working, the socket is closed and the object
 * goes back to the pool.
 */
package renvinia.nettoolsmisc;

import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;
import java.nio.channels.InterruptedByTimeoutException;
import java.util.Iterator;
import java.util.LinkedList;

import renvinia.nettools.etc.ManySends;
import renvinia.nettools.etc.RecvBuffer;
import renvinia.nettools.trans.http.HttpBodyParser;
import renvinia.nettools.trans.http.HttpMetaInfo;
import renvinia.nettools.trans.http.HttpMetaInfoParser;

class Connection
implements AutoCloseable
{
	class RecvingHandler
	implements CompletionHandler<Integer, Void>
	{
		private RecvBuffer mRecvBuffer = null;
		private HttpMetaInfoParser mHttpMetaParser = null;
		private HttpBodyParser mHttpBodyParser = null;
		/**
		 * Holds the request whose body is still arriving; it is null between requests.
		 */
		private Processor mCurrentProc = null;

		RecvingHandler()
		{
			mRecvBuffer = new RecvBuffer();
			mHttpMetaParser = HttpMetaInfoParser.newInstance();
			mHttpBodyParser = new HttpBodyParser();
		}

		void startReceive()
		{
			// The buffer and parser are reset here because the Connection and this handler are
			// reused for each new socket.
			mRecvBuffer.recycle();
			mHttpMetaParser.recycle();
			mCurrentProc = null;
			try
			{
				_doReceive();
			}
			catch(Throwable thrown)
			{
				failed(thrown, null);
			}
		}

		private void _doReceive()
		{
			mRecvBuffer.recvFrom(
				socket, 5L, null, this);
		}

		@Override
		public void completed(Integer result, Void attachment)
		{
			try
			{
				_completed(result);
			}
			catch(Throwable thrown)
			{
				failed(thrown, attachment);
			}
		}

		private void _completed(Integer aResult)
		{
			boolean newProcAvailable = false;

while(true){
			if(mCurrentProc==null)
			{
				HttpMetaInfo metaInfo = mHttpMetaParser.parse(mRecvBuffer);
				if(metaInfo==null)
				{
					// メタ情報が未だ揃っていない
					break;
				}

				// その直後のバイト列でボディーが構成されているらしい。
				mHttpBodyParser.learn(metaInfo);

				mCurrentProc = Processor.newInstance(metaInfo, Connection.this);
			}

			// When Processor.newInstance gives null, the loop goes on to parse the next head from
			// the same buffer.
			if(mCurrentProc==null)
			{
				// プロセッサが得られなかったので次のリクエストへ。
				continue;
			}

			// True means the body needs more bytes, so the processor stays in mCurrentProc for the
			// next completion.
			boolean wantMore = mHttpBodyParser.parse(mRecvBuffer, mCurrentProc);
			if(wantMore)
			{
				// ボディーが未だ揃っていません。
				break;
			}

			// リクエストが完了。
			mCurrentProc.process();
			processQueue.add(mCurrentProc);
			mCurrentProc = null;
			newProcAvailable = true;
}
			// The send side is signalled once per read, after every complete request in the buffer
			// has been queued.
			if(newProcAvailable)
			{
				// 送信側に新しいタスクを通知する。
				sendingHandler.notifyTasksAvailable();
			}

			// A negative count means end of stream: reading stops and the receive side goes idle,
			// which releases the connection if the send side is idle too.
			if(aResult<0)
			{
				setRecvState(STATE_NOWORK);
			}
			else
			{
				_doReceive();
			}
		}

		@Override
		public void failed(Throwable exc, Void attachment)
		{
			if(exc instanceof InterruptedByTimeoutException)
			{
				System.out.println("(recv timeout. goodbye)");
			}
			else if(!(exc instanceof ClosedChannelException))
			{
				System.out.println(new StringBuilder()
				.append("recv error.")
				.append(exc.getClass()).append("/")
				.append(exc.getMessage()).append("/ ")
				.append(Connection.this)
				);
			}

			// 接続解除前提だが、送り出し要求が出揃っているかどうかの判定を既に済ませている場合は、インスタンス解放。
			// 還ってくる送出結果を待っている場合は、解放しない。
			synchronized(stateLocker)
			{
				// もし切断前に到着したリクエストが処理されていなければ廃棄。
				processQueue.releaseIncomings();

				// 処理中で終わっていないリクエストがあれば廃棄。
				if(mCurrentProc!=null)
				{
					mCurrentProc.release();
					mCurrentProc = null;
				}

				// Setting TERMINATED lets _releaseIfIdle close and pool the Connection once the
				// send side is no longer working.
				setRecvState(STATE_TERMINATED);
			}
		}
	}

	class SendingHandler
	implements CompletionHandler<Long, Void>
	{
		/**
		 * Turned off when any sent processor reports no keep-alive; completed then drains the
		 * buffer and terminates.
		 */
		private boolean mKeepAlive = true;

		private ManySends mSendBuf = new ManySends();

		void recycle()
		{
			mKeepAlive = true;
			mSendBuf.recycle();
		}

		public void notifyTasksAvailable()
		{
			// 現在の送信状態を判定する。
			boolean startSend = false;
			synchronized(stateLocker)
			{
				// The send side has already shut down, so new work can only be released.
				if(sendState==STATE_TERMINATED)
				{
					// もし切断前に到着したリクエストが処理されていなければ廃棄。
					processQueue.releaseIncomings();
					return;
				}

				// Only an idle sender is started here. A working sender picks up pushed tasks
				// later through _doSend, so writes are not started from two places.
				if(sendState==STATE_NOWORK)
				{
					startSend = true;
				}
				processQueue.pushTasks();
			}

			if(startSend)
			{
				doSend();
			}
		}

		/**
		 * 送出処理を行う。
		 */
		void doSend()
		{
			try
			{
				_doSend();
			}
			catch(Throwable thrown)
			{
				failed(thrown, null);
			}
		}

		void _doSend()
		{
			// 処理可能な仕事を溜め込んだところで、まとめて始める。
			if(processQueue.isWorkingQueueEmpty())
			{
				synchronized(stateLocker)
				{
					processQueue.pullTasks();
					// The working list is refilled from the waiting list; if nothing came in, the
					// sender goes idle and no write is started.
					if(!processQueue.isWorkingQueueEmpty())
					{
						setSendState(STATE_WORKING);
					}
					else
					{
						setSendState(STATE_NOWORK);
						return;
					}
				}
			}

			Iterator<Processor> itor = processQueue.iterator();
			while(itor.hasNext())
			{
				Processor proc = itor.next();

				// レスポンスヘッダ等を送出バッファへ投入。
				int remaining = proc.sendBody(mSendBuf);
				// A processor with body still to send holds back the ones after it, which keeps
				// responses in request order.
				if(remaining>0)
				{
					// ボディーが未だ送信完了していないようだ。
					break;
				}

				// 送出できたので取り除く。
				itor.remove();
				if(!proc.isKeepAlive())
				{
					mKeepAlive = false;
				}
				proc.release();
			}

			// The write starts even when no processor finished, so whatever sendBody has put into
			// the buffer goes out.
			mSendBuf.sendTo(
				socket, 5, null, this);
		}

		@Override
		public void completed(Long result, Void attachment)
		{
			if(mKeepAlive)
			{
				// Loops back through _doSend, which either sends more or sets the sender idle.
				doSend();
			}
			else
			{
				// Without keep-alive, bytes left in the buffer are flushed before the socket is
				// closed.
				if(mSendBuf.remaining()>0)
				{
					// まだ送れるならそうしましょう。
					try
					{
						mSendBuf.sendTo(
							socket, 5, null, this);
					}
					catch(Throwable thrown)
					{
						failed(thrown, attachment);
					}
				}
				else
				{
					_terminate();
				}
			}
		}

		@Override
		public void failed(Throwable exc, Void attachment)
		{
			System.out.println(new StringBuilder()
			.append("send error.").append(exc.getClass())
			.append("/").append(exc.getMessage())
			.append("/").append(Connection.this)
			);
			_terminate();
		}

		private void _terminate()
		{
			// Releases both the working and waiting processors; incoming ones are left for the
			// receive side to release.
			synchronized(stateLocker)
			{
				// 未完了のリクエストタスクを解放する。
				processQueue.releaseWorkings();

				close();
				setSendState(STATE_TERMINATED);
			}
		}
	}

	static final LinkedList<Connection> sInstPool = new LinkedList<>();

	static final int STATE_TERMINATED = -1;		// 終了処理中
	static final int STATE_NOWORK = 0;			// 何もしていない
	static final int STATE_WORKING = 1;			// 作業中

	/**
	 * Takes a pooled Connection if there is one, otherwise a new one, and starts it on the socket.
	 */
	static void start(AsynchronousSocketChannel aSock)
	{
		Connection conn = null;
		synchronized(sInstPool)
		{
			conn = sInstPool.poll();
		}

		if(conn==null)
		{
			conn = new Connection();
		}
		conn._start(aSock);
	}

	static void releaseMe(Connection aConn)
	{
		synchronized(sInstPool)
		{
			sInstPool.add(aConn);
		}
	}

	AsynchronousSocketChannel socket;

	boolean closed = false;

	Object stateLocker = new Object();

	CrossQueue<Processor> processQueue = new CrossQueue<>();

	// 本インスタンスはプールされ、ソケットごとに再利用される点に注意。
	int recvState;
	int sendState;

	RecvingHandler recvingHandler = new RecvingHandler();
	SendingHandler sendingHandler = new SendingHandler();

	void _start(AsynchronousSocketChannel aSock)
	{
		// All state is reset before the first read, since that read's completion may run on
		// another thread at once.
		socket = aSock;
		closed = false;
		processQueue.clear();
		sendingHandler.recycle();
		recvState = STATE_WORKING;
		sendState = STATE_NOWORK;
		recvingHandler.startReceive();
	}

	@Override
	public void close()
	{
		// The closed flag makes repeat calls do nothing, and _start clears it for the next socket.
		// Errors from shutdownOutput and close are ignored, so both steps are always tried.
		if(!closed)
		{
			try
			{
				socket.shutdownOutput();
			}
			catch(Exception ex)
			{
			}

			try
			{
				socket.close();
			}
			catch(Exception ex)
			{
			}
			closed = true;
		}
	}

	public void setRecvState(int aV)
	{
		synchronized(stateLocker)
		{
			recvState = aV;
			_releaseIfIdle();
		}
	}

	public void setSendState(int aV)
	{
		synchronized(stateLocker)
		{
			sendState = aV;
			_releaseIfIdle();
		}
	}

	void _releaseIfIdle()
	{
		// TERMINATED and NOWORK both count as idle. For example, recv TERMINATED with send NOWORK
		// closes and pools the Connection, while send WORKING defers that to the sender's own
		// state change.
		if(recvState==STATE_WORKING || sendState==STATE_WORKING)
		{
			return;
		}

		close();
		releaseMe(Connection.this);
	}
}
