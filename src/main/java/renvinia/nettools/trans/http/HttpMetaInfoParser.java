/*
 * Collects the lines of an HTTP head from a receive buffer over repeated calls, then builds an
 * HttpMetaInfo from them. parse keeps mLineCount and mAllLinesLen between calls, so it can be
 * called again as more bytes arrive; it returns null until an empty line ends the head. _flush
 * splits the collected lines, resets the parser and hands the finished HttpMetaInfo to the caller.
 * Parsers are pooled through newInstance and release.
 */
package renvinia.nettools.trans.http;

import java.util.LinkedList;

import renvinia.nettools.etc.Bs;
import renvinia.nettools.etc.LineInfo;
import renvinia.nettools.etc.RecvBuffer;

public class HttpMetaInfoParser
{
	// パース可能な行数の上限 (これを超過して改行が続いた場合はエラーとなる)
	static final int MAX_LINES = 64;

	static final LinkedList<HttpMetaInfoParser> sInstances
		= new LinkedList<>();

	private static void _returnInstance(HttpMetaInfoParser aInst)
	{
		synchronized(sInstances)
		{
			sInstances.add(aInst);
		}
	}

	public static HttpMetaInfoParser newInstance()
	{
		HttpMetaInfoParser rv = null;
		synchronized(sInstances)
		{
			rv = sInstances.pollFirst();
		}
		if(rv==null)
		{
			rv = new HttpMetaInfoParser();
		}
		rv.recycle();
		return rv;
	}

	private LineInfo[] mLineInfoArr = new LineInfo[MAX_LINES];

	private int mAllLinesLen;

	private int mLineCount;

	private HttpMetaInfo mInfoInst;

	/**
	 * コンストラクタ.
	 */
	private HttpMetaInfoParser()
	{
		for(int i=0; i<MAX_LINES; i++)
		{
			mLineInfoArr[i] = new LineInfo();
			// The first line is marked with a space and the others with a colon. This matches how
			// _flush reads positions: spaces split the start line, and the first colon splits a
			// header.
			mLineInfoArr[i].mark = (byte)(i==0 ? ' ' : ':');
		}
	}

	public void release()
	{
		_returnInstance(this);
	}

	public void recycle()
	{
		mAllLinesLen = 0;
		mLineCount = 0;
		mLineInfoArr[0].recycle();
		mLineInfoArr[0].positionOffset = 0;
		if(mInfoInst!=null)
		{
			mInfoInst.recycle();
		}
	}

	// 接続受付したところ、最初のリクエストを受け取ったときに、
	// 1リクエストの構成に必要な複数のフレームがそろっている保証はない。
	/**
	 * リクエストの開始行、ヘッダを読み取り、リクエストに必要な情報を利用者に返す。
	 * @param aBuf 受信バッファ
	 * @return 情報 or null
	 */
	public HttpMetaInfo parse(RecvBuffer aBuf)
	{
		while(mLineCount<MAX_LINES)
		{
			int pos = aBuf.searchLine(mLineInfoArr[mLineCount]);
			// A result of zero or less means no complete line is there yet, so the state is kept
			// for the next call.
			if(pos<=0)
			{
				break;
			}

			// 前回確定分の位置を引いて、確定したい行の長さを計算する。
			int len = pos - mAllLinesLen;

			// Example: a line "Host: x\r\n" ending at 40 after 31 bytes gives len 9, while a bare
			// "\r\n" gives 2 and ends the head.
			if(len<=2)
			{
				// 空行 (改行のみ) を読み込んだら終了。
				return _flush(aBuf);
			}
			else
			{
				// 前回確定分の位置を更新する。
				mAllLinesLen = pos;

				// 行の長さをセット。
				mLineInfoArr[mLineCount].length = len;
				mLineCount++;
			}
			// Stops before touching mLineInfoArr[MAX_LINES], which does not exist.
			if(mLineCount>=MAX_LINES)
			{
				break;
			}

			// 次の行を初期化。
			mLineInfoArr[mLineCount].recycle();
			mLineInfoArr[mLineCount].positionOffset = pos;
		}

		if(mLineCount==MAX_LINES)
		{
			_requireMetaInfo().mError = HttpMetaInfo.ERR_SOME;
			return _flush(aBuf);
		}

		// A head that is still incomplete with more than 8192 bytes waiting is flagged as an error
		// and flushed from the lines collected so far.
		if(8192 < aBuf.available())
		{
			_requireMetaInfo().mError = HttpMetaInfo.ERR_SOME;
			return _flush(aBuf);
		}

		return null;
	}

	private HttpMetaInfo _requireMetaInfo()
	{
		if(mInfoInst==null)
		{
			mInfoInst = HttpMetaInfo.newInstance();
		}
		return mInfoInst;
	}

	// メタ情報を作成し、バッファを下げる
	private HttpMetaInfo _flush(RecvBuffer aBuf)
	{
		_requireMetaInfo();
		Bs all = mInfoInst.mAll = aBuf.grabLine();
		int L = mLineCount;
		int pos = 0;
		HttpHeaderFields hfields = mInfoInst.getHeaderFields();
		for(int i=0; i<L; i++)
		{
			LineInfo linfo = mLineInfoArr[i];
			int len = linfo.length;
			if(i==0)
			{
				Bs line = all.sub(pos, len).trim();
				mInfoInst.mStartLine = line;
				// Capped at two separators so that the third slot takes the remainder: "HTTP/1.1
				// 404 Not Found" gives "HTTP/1.1", "404" and "Not Found".
				int M = Math.min(linfo.count, mInfoInst.mStartLineItems.length-1);
				int c = 0;
				int o = 0;
				for( ; c<M; c++)
				{
					int p = linfo.positions[c];
					mInfoInst.mStartLineItems[c] = line.sub(o, p-o);
					o = p + 1;
				}
				mInfoInst.mStartLineItems[c] = line.sub(o);
			}
			else if(1<=linfo.count)
			{
				int colon = linfo.positions[0];
				// Offsets here count from the line start: for "Host: x\r\n" with len 9 and colon
				// 4, the name is "Host" and the value is the 4 bytes after the colon.
				Bs name = all.sub(pos, colon);
				Bs value = all.sub(pos+colon+1, len-colon-1);
				hfields.add(name, value);
			}
			pos += len;
		}
		HttpMetaInfo rv = mInfoInst;
		// The reference is dropped before recycle so that recycle does not clear the object just
		// handed out.
		mInfoInst = null;
		recycle();
		return rv;
	}
}
