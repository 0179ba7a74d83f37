package renvinia.nettools.trans.http;

import renvinia.nettools.etc.Bs;
import renvinia.nettools.etc.IBodyReceiver;
import renvinia.nettools.etc.RecvBuffer;

/**
 * Request/ResponseのBody部分を解析する。
 * 
 */
public class HttpBodyParser {

	static final Bs L_POST = Bs.valueOf("POST");
	static final Bs L_PUT = Bs.valueOf("PUT");
	static final Bs L_PATCH = Bs.valueOf("PATCH");

	static final int STATE_NONE = 0; // start pos

	static final int STATE_UNTIL_CLOSE = 1;
	static final int STATE_UNTIL_LEN = 2;

	// chunked transfer states.

	static final int STATE_CHK_WAIT_LEN = 5;

	static final int STATE_CHK_SEND_LEN = 6;
	static final int STATE_CHK_UNTIL_LEN = 7;

	static final int STATE_CHK_WAIT_LF = 8;
	static final int STATE_CHK_SEND_LF = 9;

	static final int STATE_CHK_WAIT_LASTLINE = 10;
	static final int STATE_CHK_SEND_LASTLINE = 11;

	/**
	 * Boundary value. Every state below it still expects body bytes, so parse keeps looping and
	 * reports that it wants more; FINISH and ERROR sit above it.
	 */
	static final int STATE___ENDED_SOME_REASON___ = 100;
	static final int STATE_FINISH = 101;
	static final int STATE_ERROR = 102;

	private int mState = STATE_NONE;

	/**
	 * mLen counts body or chunk-data bytes still to forward. mTrivialLen counts bytes left in the
	 * current size line, line end or last line.
	 */
	private long mLen = 0;
	private int mTrivialLen = 0;

	/**
	 * Call before parse, since this picks the starting state. Methods other than POST, PUT and
	 * PATCH finish at once with no body.
	 */
	public void learn ( // call before parse
			final HttpMetaInfo aInfo
	) {
		Bs method = aInfo.getStartLineItem(0);

		if (
			method.byteAt(0) != 'G' // GET
			&& (
				L_POST.equals(method) // POST
				|| L_PUT.equals(method) // PUT
				|| L_PATCH.equals(method) // PATCH
			)
		) {
			// methods with a body
			long cLen = aInfo.getContentLength();

			// Chunked encoding takes precedence over a known length; a negative value is treated
			// as no Content-Length.
			if (0 <= cLen && !aInfo.isBodyChunked()) {
				mState = STATE_UNTIL_LEN;
				mLen = cLen;
				return;
			}
			if (aInfo.isBodyChunked() ) {
				mState = STATE_CHK_WAIT_LEN;

				return;
			}

			// no length given.
			mState = STATE_UNTIL_CLOSE;
			// Long.MAX_VALUE keeps mLen above zero for any realistic stream, so this state stops
			// only on a read error or a full buffer.
			mLen = Long.MAX_VALUE;

			// until connection close...

		}
		else {
			// call without body

			mState = STATE_FINISH;

		}
	}

	/**
	 * @return 継続要求の場合true
	 * 
	 */
	public boolean parse (
			final RecvBuffer aBuf,
			final IBodyReceiver aBodyReceiver ) {

		// State blocks run in order and fall through, so one call can take a size line, its data
		// and the following line end. Each block breaks out as soon as data runs short.
		for(; ;) {

			if (mState < STATE___ENDED_SOME_REASON___) {

				if (mState == STATE_CHK_WAIT_LEN) {
					mTrivialLen = aBuf.searchLine(null);
					if (mTrivialLen <= 0) break; // wait more data

					// Size lines of 17 bytes or more are rejected before their hex value is
					// parsed.
					if (17 <= mTrivialLen) { // error: length too long(large) token.
						mState = STATE_ERROR; break;
					}

					mLen = aBuf.peekLineHexLong();
					mState = STATE_CHK_SEND_LEN;
				}

				if (mState == STATE_CHK_SEND_LEN) {

					int rv = aBuf.read(IBodyReceiver.CHUNK_LENGTH, aBodyReceiver, mTrivialLen);
					if (rv < 0) {
						mState = STATE_ERROR; break;
					}

					mTrivialLen-= rv;

					if (0 < mTrivialLen) { // wait next recv
						break;
					}

					// zero-length chunk: last chunk
					if (mLen <= 0) { // 0 or negative value.
						mState = STATE_CHK_WAIT_LASTLINE;
					}
					else {
						mState = STATE_CHK_UNTIL_LEN;
					}

				} // case SEND_LEN

				if (mState == STATE_CHK_WAIT_LASTLINE) {
					mTrivialLen = aBuf.searchLine(null);
					if (mTrivialLen <= 0) break; // wait more data

					mState = STATE_CHK_SEND_LASTLINE;
				} // CHK_SEND_LASTLINE

				if (mState == STATE_CHK_SEND_LASTLINE) {

					int rv = aBuf.read(IBodyReceiver.CHUNK_TRIVIAL, aBodyReceiver, mTrivialLen);
					if (rv < 0) {
						mState = STATE_ERROR; break;
					}

					mTrivialLen-= rv;

					if (0 < mTrivialLen) { // wait next recv
						break;
					}

					mState = STATE_FINISH;

					break; // +++ WHILE +++

				} // case SEND_LAST_LINE

				if (
					mState == STATE_UNTIL_LEN
					|| mState == STATE_UNTIL_CLOSE
					|| mState == STATE_CHK_UNTIL_LEN
				) {

					// read takes an int length, so a longer body is forwarded over several rounds.
					int len = (int) Math.min(Integer.MAX_VALUE, mLen);

					int rv = aBuf.read(IBodyReceiver.BODY, aBodyReceiver, len);
					if (rv < 0) { // error case
						mState = STATE_ERROR; break;
					}

					mLen-= rv;

					if (0 < mLen) { // wait next recv
						break;
					}

					if (mState != STATE_CHK_UNTIL_LEN) { // not chunked: done.
						mState = STATE_FINISH;

						break; // +++ WHILE +++

					}
					mState = STATE_CHK_WAIT_LF;

				} // case UNTIL_LEN

				if (mState == STATE_CHK_WAIT_LF) {

					mTrivialLen = aBuf.searchLine(null);
					if (mTrivialLen <= 0) break; // wait more data

					mState = STATE_CHK_SEND_LF;
				} // CHK_WAIT_LF

				if (mState == STATE_CHK_SEND_LF) {

					// line end after chunk data

					int rv = aBuf.read(IBodyReceiver.CHUNK_TRIVIAL, aBodyReceiver, mTrivialLen);
					if (rv < 0) { // error case
						mState = STATE_ERROR; break;
					}

					mTrivialLen-= rv;

					if (0 < mTrivialLen) { // wait next recv
						break;
					}

					mState = STATE_CHK_WAIT_LEN;

				} // CHK_SEND_LF

			}
			else {
				break; // +++ WHILE(INFO), termination +++
			}
		} // LOOP

		boolean wantMore = (mState < STATE___ENDED_SOME_REASON___);

		// buffer full but still incomplete
		if (wantMore && aBuf.space() <= 0) {
			// With the buffer full and the body still incomplete, no further data can arrive, so
			// this ends as an error instead of waiting.
			mState = STATE_ERROR;
			wantMore = false;
		}

		return wantMore;
	}

	public boolean isFine () {
		// FINISH and the state at value 100 both count as fine; only ERROR does not.
		if (mState < STATE_ERROR) {
			return true;
		}
		return false;
	}
}
