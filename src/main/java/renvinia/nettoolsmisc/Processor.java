package renvinia.nettoolsmisc;

import java.util.LinkedList;

import renvinia.nettools.etc.Bs;
import renvinia.nettools.etc.Buf;
import renvinia.nettools.etc.IBodyReceiver;
import renvinia.nettools.etc.ManySends;
import renvinia.nettools.trans.http.HttpHeaderFields;
import renvinia.nettools.trans.http.HttpMetaInfo;

/**
 * One request: reads its body past, makes the response from FileData and hands it to the sender.
 * Reused from sInstPool.
 */
class Processor
implements IBodyReceiver, IReleasable
{
	static final Bs L_OK = Bs.valueOf("HTTP/1.1 200 OK\r\n");
	static final Bs L_NOT_FOUND = Bs.valueOf("HTTP/1.1 404 Not Found\r\n");
	static final Bs L_BAD_REQUEST = Bs.valueOf("HTTP/1.1 400 Bad Request\r\n");
	static final Bs L_KEEP_ALIVE = Bs.valueOf("keep-alive");
	static final Bs L_CLOSE = Bs.valueOf("close");
	static final Bs L_COLON = Bs.valueOf(": ");
	static final Bs L_CRLF = Bs.valueOf("\r\n");
	static final byte[] sNoBody = new byte[0];

	static final LinkedList<Processor> sInstPool = new LinkedList<>();

	static Processor newInstance(HttpMetaInfo aMetaInfo, Connection aConn)
	{
		Processor rv = null;
		synchronized(sInstPool)
		{
			rv = sInstPool.poll();
		}
		if(rv==null)
		{
			rv = new Processor();
		}
		rv.mMetaInfo = aMetaInfo;
		return rv;
	}

	private HttpMetaInfo mMetaInfo = null;
	private Buf mHead = new Buf();
	private byte[] mBody = sNoBody;
	// bytes of head and body already written to the send buffer
	private int mSent = 0;

	void recycle()
	{
		mMetaInfo = null;
		mHead.recycle();
		mBody = sNoBody;
		mSent = 0;
	}

	@Override
	public void release()
	{
		recycle();
		synchronized(sInstPool)
		{
			sInstPool.add(this);
		}
	}

	/**
	 * This server does not use request bodies, so every byte offered is consumed.
	 */
	@Override
	public int receiveBody(int aWhat, byte[] aBytes, int aOff, int aLen)
	{
		return aLen;
	}

	void process()
	{
		FileData fd = null;
		if(mMetaInfo.getError()==HttpMetaInfo.ERR_NONE)
		{
			fd = FileData.get(mMetaInfo.getStartLineItem(1));
		}
		if(fd==null)
		{
			mHead.append(L_BAD_REQUEST);
		}
		else if(fd.data.length==0)
		{
			mHead.append(L_NOT_FOUND);
		}
		else
		{
			mHead.append(L_OK);
			_addField(HttpHeaderFields.CONTENT_TYPE, Bs.valueOf(fd.mediaType));
			mBody = fd.data;
		}
		_addField(HttpHeaderFields.CONTENT_LENGTH, Bs.valueOf(Integer.toString(mBody.length)));
		_addField(HttpHeaderFields.CONNECTION, isKeepAlive() ? L_KEEP_ALIVE : L_CLOSE);
		mHead.append(L_CRLF);
	}

	private void _addField(Bs aName, Bs aValue)
	{
		mHead.append(aName).append(L_COLON).append(aValue).append(L_CRLF);
	}

	/**
	 * Writes head, then body, from where the last call stopped.
	 * @return the bytes still to write
	 */
	int sendBody(ManySends aSendBuf)
	{
		int headLen = mHead.length();
		if(mSent<headLen)
		{
			mSent += aSendBuf.write(mHead.array(), mHead.arrayOffset()+mSent, headLen-mSent);
		}
		if(headLen<=mSent)
		{
			int off = mSent-headLen;
			mSent += aSendBuf.write(mBody, off, mBody.length-off);
		}
		return headLen+mBody.length-mSent;
	}

	boolean isKeepAlive()
	{
		return mMetaInfo.isKeepAlive();
	}
}
