/*
 * Holds one parsed HTTP message head: the raw bytes, the start line split into three items, and
 * the header fields, all filled in by HttpMetaInfoParser. The connection policy and Content-Length
 * are worked out from the headers on the first query and cached until recycle resets them. Because
 * the pool reference is null, newInstance always builds a fresh object and release does nothing.
 */
package renvinia.nettools.trans.http;

import java.util.LinkedList;

import renvinia.nettools.etc.Bs;

public class HttpMetaInfo
{
	// === Error 定数

	/** エラー無し */
	public static final int ERR_NONE = 0;

	/** エラー有り */
	public static final int ERR_SOME = 1;

	// === Connection 定数

	/** Connection:ポリシー未定 */
	public static final int CONN_NONE = -1;

	/** Connection:今すぐ切断要求 */
	public static final int CONN_CLOSE_IM = 0;

	/** Connection:近く切断要求 */
	public static final int CONN_CLOSE_EX = 1;

	/** Connection:継続要求(投機的) */
	public static final int CONN_KEEP_IM = 2;

	/** Connection:継続要求(明示的) */
	public static final int CONN_KEEP_EX = 3;

	/**
	 * Compared against start-line item 2, which is the protocol version in a request line such as
	 * "GET / HTTP/1.0".
	 */
	static final Bs L_HTTP10 = Bs.valueOf("HTTP/1.0");

	/**
	 * Bit tested by isKeepAlive: it is set in CONN_KEEP_IM (2) and CONN_KEEP_EX (3), and clear in
	 * CONN_CLOSE_IM (0) and CONN_CLOSE_EX (1).
	 */
	public static final int CONN_KEEP_ALIVE_FLAG = 2;

	// インスタンスプール (null のときはプールを使わない)
	private static final LinkedList<HttpMetaInfo> sInstances
		= null;

	public static HttpMetaInfo newInstance()
	{
		HttpMetaInfo rv = null;
		if(sInstances!=null)
		{
			synchronized(sInstances)
			{
				rv = sInstances.poll();
			}
		}
		if(rv==null)
		{
			rv = new HttpMetaInfo();
		}
		// The reset runs for pooled and new objects alike, so each caller gets cleared state with
		// a header container present.
		rv.recycle();
		return rv;
	}

	private static void _returnInstance(HttpMetaInfo aInst)
	{
		if(sInstances!=null)
		{
			synchronized(sInstances)
			{
				sInstances.add(aInst);
			}
		}
	}

	Bs mAll;

	Bs mStartLine;

	/**
	 * The parser puts the rest of the start line into the third slot, so any extra spaces stay
	 * inside it.
	 */
	Bs[] mStartLineItems = new Bs[3];

	HttpHeaderFields mHeaderFs = null;

	// エラーフラグ
	int mError;

	private int mConnectionPolicy;

	private long mContentLength;

	/**
	 * コンストラクタ.
	 */
	private HttpMetaInfo()
	{
	}

	/**
	 * インスタンスをプールへ返す (プールが無効なら何もしない)。
	 */
	@Deprecated
	public void release()
	{
		_returnInstance(this);
	}

	public void recycle()
	{
		mError = ERR_NONE;
		mAll = null;
		mStartLine = null;
		for(int i=0; i<mStartLineItems.length; i++)
		{
			mStartLineItems[i] = null;
		}
		// The header container is created once and then only cleared, so it is reused across
		// recycles.
		if(mHeaderFs==null)
		{
			mHeaderFs = new HttpHeaderFields();
		}
		else
		{
			mHeaderFs.recycle();
		}
		mConnectionPolicy = CONN_NONE;
		// -2 is kept apart from the -1 "no header" result, so getContentLength parses at most once
		// per message.
		mContentLength = -2;		// -2:未設定 -1:なし
	}

	public Bs getAll()
	{
		return mAll;
	}

	public Bs getStartLine()
	{
		return mStartLine;
	}

	public Bs getStartLineItem(int aIndex)
	{
		return mStartLineItems[aIndex];
	}

	public HttpHeaderFields getHeaderFields()
	{
		return mHeaderFs;
	}

	/**
	 * エラー種別を取得。
	 */
	public int getError()
	{
		return mError;
	}

	/**
	 * コネクション継続ポリシーを判定。
	 */
	public int getConnectionPolicy()
	{
		if(mConnectionPolicy==CONN_NONE)
		{
 			boolean isHTTP10 = L_HTTP10.equals(mStartLineItems[2]);
			boolean closeExpl = false;
			boolean keepExpl = false;
			Bs v = mHeaderFs.getFirst(HttpHeaderFields.CONNECTION);
			if(v!=null)
			{
				// This is a substring match on the lowercased value, so "Keep-Alive, Upgrade"
				// counts as keep-alive.
				String vstr = v.toString().toLowerCase();
				closeExpl = vstr.contains("close");
				keepExpl = vstr.contains("keep-alive");
			}

			// HTTP/1.0 では明示的に指定されていない接続を継続しない。
			if(isHTTP10)
			{
				if(keepExpl)
				{
					mConnectionPolicy = CONN_KEEP_EX;
				}
				else
				{
					mConnectionPolicy = CONN_CLOSE_IM;
				}
			}
			else
			{
				// HTTP/1.1 では指定されていない接続を継続状態とする (投機的継続)。
				// 明示的要求の場合は、今後の投機的接続のためにレコードだけ明示的とする。
				if(closeExpl)
				{
					// If both tokens appear under HTTP/1.1, close wins because it is tested first.
					mConnectionPolicy = CONN_CLOSE_EX;
				}
				else if(keepExpl)
				{
					mConnectionPolicy = CONN_KEEP_EX;
				}
				else
				{
					mConnectionPolicy = CONN_KEEP_IM;
				}
			}
		}
		return mConnectionPolicy;
	}

	/**
	 * リクエスト継続指示を判定。
	 */
	public boolean isKeepAlive()
	{
		// A head flagged with an error never keeps the connection, whatever its headers say.
		if(mError==ERR_SOME)
		{
			return false;
		}

		// Example: HTTP/1.1 with no Connection header gives 2, and 2 & 2 = 2, so the result is
		// true; "Connection: close" gives 1, and 1 & 2 = 0, so it is false.
		if((getConnectionPolicy() & CONN_KEEP_ALIVE_FLAG)!=0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Content-Length ヘッダの指示を取得。
	 * @return -1:指示なし それ以外:指示有り Content-Length
	 */
	public long getContentLength()
	{
		if(mContentLength==-2)
		{
			Bs v = mHeaderFs.getFirst(HttpHeaderFields.CONTENT_LENGTH);
			if(v==null)
			{
				mContentLength = -1;
			}
			else
			{
				// A non-numeric value makes Long.parseLong throw NumberFormatException to the
				// caller, and the field stays at -2.
				mContentLength = Long.parseLong(v.toString());
			}
		}
		return mContentLength;
	}

	public boolean isBodyChunked()
	{
		Bs v = mHeaderFs.getFirst(HttpHeaderFields.TRANSFER_ENCODING);
		// This is a substring match, so "gzip, chunked" also counts as chunked.
		if(v!=null && v.toString().toLowerCase().contains("chunked"))
		{
			return true;
		}
		return false;
	}
}
