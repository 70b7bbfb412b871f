/*
 * Drives a VoiceEncoder through one encoding session per start call, run synchronously on the
 * calling thread. Each start variant claims the stopped-to-started transition, then initializes
 * and starts the encoder. It then hands one message to the encoder and waits muxinterval
 * milliseconds, repeating only while repeat is set and no stop has arrived, and finally stops and
 * uninitializes the encoder. Another thread ends a session by calling stop, which flips the shared
 * volatile mState that every loop and pause checks. Output buffers go through the VoiceEncoder
 * callbacks: getVoiceEncoderBuffer borrows an SBBufferData from the Callback, and
 * freeVoiceEncoderBuffer returns it with its filled size.
 */
package com.lordevia.wrapper;

import android.content.Context;
import android.util.Log;

import com.lordevia.core.VoiceEncoder;

public class SBEncoder implements VoiceEncoder.Callback {
	private static final String TAG = "SBEncoder";
	/**
	 * Written by stop and claimStart and read without a lock by the session loop and its pauses.
	 * Being volatile, a stop from another thread becomes visible to the waiting loop within one
	 * pause step. The field starts stopped, so the first start can claim it.
	 */
	private volatile int mState = STATE_STOP;
	private static final int STATE_START = 1;
	private static final int STATE_STOP = 2;
	/**
	 * Pause step in milliseconds, the unit of Thread.sleep. It also bounds how long a pause keeps
	 * running after stop before the loop notices.
	 */
	private static final int WORK_THREAD_LOOP_DELAY = 20;

	private Context mContext;
	private VoiceEncoder mVoiceEncoder;
	private Callback mCallback;
	private Listener mListener;
	/**
	 * The buffer last handed out by getVoiceEncoderBuffer. freeVoiceEncoderBuffer fills in and
	 * returns this same object, so each free relies on an earlier get having stored it.
	 */
	private SBBufferData mBuf;

	/**
	 * Session events in the order the start methods fire them: onBeginEncode once after the
	 * encoder starts, onStartEncode and onEndEncode around each message pass, then onFinishEncode
	 * once after the encoder stops. Each call is skipped when no listener is set.
	 */
	public interface Listener {
		void onStartEncode();

		void onEndEncode();

		void onBeginEncode();

		void onFinishEncode();
	}

	/**
	 * Supplies and takes back the output buffers. freeEncodeBuffer also receives null from stop
	 * when a running session is stopped.
	 */
	public interface Callback {
		public SBBufferData getEncodeBuffer();

		public void freeEncodeBuffer(SBBufferData buffer);
	}

	/**
	 * The VoiceEncoder is given this object as its callback, so its buffer requests come back
	 * through getVoiceEncoderBuffer and freeVoiceEncoderBuffer.
	 */
	public SBEncoder(Callback callback) {
		mCallback = callback;
		mVoiceEncoder = new VoiceEncoder(this);
	}

	public void setListener(Listener listener) {
		mListener = listener;
		SBLogHelper.d(TAG, "setListener onSinToken " + mListener);
	}

	/**
	 * Stores the Context that each start method passes to initSB, so it needs to be called before
	 * any start.
	 */
	public void init(Context context) {
		mContext = context;
	}

	public void uninit() {

	}

	/**
	 * True before the first start and again once a session's stop has run. False while a session
	 * holds the started state.
	 */
	public final boolean isStoped() {
		return STATE_STOP == mState;
	}

	/**
	 * Delegates to the encoder. encodeHarmonic uses this value to choose between character slots
	 * and UTF-8 byte slots.
	 */
	public int getMaxEncoderIndex() {
		return mVoiceEncoder.getMaxEncoderIndex();
	}

	/**
	 * Runs a whole session on the calling thread and returns only after it ends. That is after one
	 * pass when repeat is false, or after stop is called from another thread. A call made while a
	 * session is running only logs, because claimStart refuses it.
	 */
	public void start(int samplerate, int buffersize, String companyId,
			String appId, int[] token, int len, int muxinterval,
			boolean repeat, String date, int messageEncoderIndex) {
		SBLogHelper.d(TAG, "start");
		// Only the caller that wins the stopped-to-started transition runs the session.
		if (claimStart()) {

			mVoiceEncoder.initSB(mContext, companyId, appId, 0, messageEncoderIndex);
			SBLogHelper.d("sonicboom", "encode start SV");
			boolean encodelooponce = false;

			mVoiceEncoder.startSB(samplerate, buffersize);
			if (null != mListener) {
				mListener.onBeginEncode();
			}

			// The do-while sends the message at least once. The state is rechecked after each
			// pass, so a stop during the pause ends the loop.
			do {
				SBLogHelper.d(TAG, "encode start");
				encode(token, len, muxinterval, encodelooponce,
						messageEncoderIndex);
				encodelooponce = repeat;
				SBLogHelper.d(TAG, "encode end");
			} while (repeat && STATE_START == mState);

			// Resets the state to stopped even when the loop ended on its own because repeat was
			// false; without this, claimStart would refuse every later start. If stop was already
			// called from outside, this call does nothing.
			stop();
			// The encoder is stopped before onFinishEncode and uninitialized after it.
			mVoiceEncoder.stopSB();

			if (null != mListener) {
				mListener.onFinishEncode();
			}

			mVoiceEncoder.uninitSB();
		}
		SBLogHelper.d(TAG, "stop");
	}

	/**
	 * One message pass: notify the listener, hand the token array to the encoder, then wait. If
	 * the session was stopped before the pass began, the whole pass is skipped and neither start
	 * nor end event fires.
	 */
	private void encode(int[] token, int len, int muxinterval,
			boolean islooponce, int messageEncoderIndex) {
		if (STATE_START == mState) {

			if (null != mListener) {
				mListener.onStartEncode();
			}

			// Reads token[0] through token[len-1], so len must not exceed token.length.
			for (int i = 0; i < len; i++) {
				SBLogHelper.d("SBEncoder/",
						"send i" + i + "  token:" + token[i] + ", token char : "
								+ (char) token[i] + "int : " + token[i]);
			}

			SBLogHelper.d("SBEncoder/", "  token:" + token + ", token len : "
					+ len);
			mVoiceEncoder.encodeMsgSB(messageEncoderIndex, token, len);

			// The wait runs in 20 ms steps and rounds up to the next multiple. For muxinterval 50
			// the counter goes 20, 40, 60 over three sleeps, so about 60 ms. A stop ends the wait
			// after the current step, while an interrupt only prints its stack trace and the wait
			// continues. A zero or negative muxinterval skips the wait.
			int nCurInterval = 0;
			if (muxinterval > 0) {
				while (STATE_START == mState) {
					if (nCurInterval >= muxinterval) {
						break;
					}

					nCurInterval += WORK_THREAD_LOOP_DELAY;
					try {
						Thread.sleep(WORK_THREAD_LOOP_DELAY);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// This only logs; onEndEncode fires whether or not the pass was cut short.
			if (STATE_START != mState) {
				SBLogHelper.d(TAG, "encode force stop");
			}

			if (null != mListener) {
				mListener.onEndEncode();
			}
		}
	}

	/**
	 * Same session flow as the token variant, but each pass sends a validation message built from
	 * order_id, seller, date and customer.
	 */
	public void start(int samplerate, int buffersize, String companyId,
			String appId, int message_multiplier, int muxinterval,
			boolean repeat, String date, String order_id, String seller,
			String customer, int messageEncoderIndex) {
		SBLogHelper.d(TAG, "start");
		if (claimStart()) {

			Log.d("sonicboom", "initSB (Context: " + mContext + ", Company Id: "
					+ companyId + ", App Id: " + appId );
			mVoiceEncoder.initSB(mContext, companyId, appId, 0, messageEncoderIndex);
			SBLogHelper.d("sonicboom", "encode start SB (sampleRate: "
					+ samplerate + ", bufferSize: " + buffersize );

			mVoiceEncoder.startSB(samplerate, buffersize);
			if (null != mListener) {
				mListener.onBeginEncode();
			}

			do {
				SBLogHelper.d(TAG, "encode start");
				encode(companyId, message_multiplier, muxinterval, date,
						order_id, seller, customer, messageEncoderIndex);
				SBLogHelper.d(TAG, "encode end");
			} while (repeat && STATE_START == mState);

			stop();
			mVoiceEncoder.stopSB();

			if (null != mListener) {
				mListener.onFinishEncode();
			}

			mVoiceEncoder.uninitSB();
		}
		SBLogHelper.d(TAG, "stop");
	}

	/**
	 * Same session flow, but each pass sends a message built from the retailer, category, message
	 * number and minimum period fields.
	 */
	public void start(int sampleRate, int nBufferSize, String companyId,
			String appId, int retailerId, int retailerCategory,
			int message_multiplier, int message_number, int minimumPeriodMin,
			int minimumPeriodHr, int muxinterval, boolean repeat,
			int messageEncoderIndex) {
		SBLogHelper.d(TAG, "start");
		if (claimStart()) {

			Log.d("sonicboom", "initSB (Context: " + mContext + ", Company Id: "
					+ companyId + ", App Id: " + appId );
			mVoiceEncoder.initSB(mContext, companyId, appId, 0, messageEncoderIndex);
			SBLogHelper.d("sonicboom", "encode start SB (sampleRate: "
					+ sampleRate + ", bufferSize: " + nBufferSize );
			boolean encodelooponce = false;

			mVoiceEncoder.startSB(sampleRate, nBufferSize);
			if (null != mListener) {
				mListener.onBeginEncode();
			}

			do {
				SBLogHelper.d(TAG, "encode start");
				encode(retailerId, retailerCategory, message_multiplier,
						message_number, minimumPeriodMin, minimumPeriodHr,
						muxinterval, encodelooponce, messageEncoderIndex);
				encodelooponce = repeat;
				SBLogHelper.d(TAG, "encode end");
			} while (repeat && STATE_START == mState);

			stop();
			mVoiceEncoder.stopSB();

			if (null != mListener) {
				mListener.onFinishEncode();
			}

			mVoiceEncoder.uninitSB();
		}
		SBLogHelper.d(TAG, "stop");
	}

	/**
	 * Same session flow, but each pass sends token and len as a text message through encodeText.
	 */
	public void startText(int sampleRate, int nBufferSize, String companyId,
			String appId, int retailerId, int retailerCategory, int[] token,
			int len, int minimumPeriodMin, int minimumPeriodHr, int muxinterval,
			boolean repeat, int messageEncoderIndex) {
		SBLogHelper.d(TAG, "start");
		if (claimStart()) {

			Log.d("sonicboom", "initSB (Context: " + mContext + ", Company Id: "
					+ companyId + ", App Id: " + appId );
			mVoiceEncoder.initSB(mContext, companyId, appId, 0, messageEncoderIndex);
			SBLogHelper.d("sonicboom", "encode start SB (sampleRate: "
					+ sampleRate + ", bufferSize: " + nBufferSize );

			mVoiceEncoder.startSB(sampleRate, nBufferSize);
			if (null != mListener) {
				mListener.onBeginEncode();
			}

			do {
				SBLogHelper.d(TAG, "encode start");
				encodeText(retailerId, retailerCategory, token, len,
						minimumPeriodMin, minimumPeriodHr, muxinterval,
						messageEncoderIndex);
				SBLogHelper.d(TAG, "encode end");
			} while (repeat && STATE_START == mState);

			stop();
			mVoiceEncoder.stopSB();

			if (null != mListener) {
				mListener.onFinishEncode();
			}

			mVoiceEncoder.uninitSB();
		}
		SBLogHelper.d(TAG, "stop");
	}

	/**
	 * Same session flow with a single minimumPeriod, sending each pass through encodeMixed.
	 */
	public void startMixed(int sampleRate, int nBufferSize, String companyId,
			String appId, int retailerId, int retailerCategory, int[] token,
			int len, int minimumPeriod, int muxinterval, boolean repeat,
			int messageEncoderIndex) {
		SBLogHelper.d(TAG, "start");
		if (claimStart()) {

			Log.d("sonicboom", "initSB (Context: " + mContext + ", Company Id: "
					+ companyId + ", App Id: " + appId );
			mVoiceEncoder.initSB(mContext, companyId, appId, 0, messageEncoderIndex);
			SBLogHelper.d("sonicboom", "encode start SB (sampleRate: "
					+ sampleRate + ", bufferSize: " + nBufferSize );

			mVoiceEncoder.startSB(sampleRate, nBufferSize);
			if (null != mListener) {
				mListener.onBeginEncode();
			}

			do {
				SBLogHelper.d(TAG, "encode start");
				encodeMixed(retailerId, retailerCategory, token, len,
						minimumPeriod, muxinterval, messageEncoderIndex);
				SBLogHelper.d(TAG, "encode end");
			} while (repeat && STATE_START == mState);

			stop();
			mVoiceEncoder.stopSB();

			if (null != mListener) {
				mListener.onFinishEncode();
			}

			mVoiceEncoder.uninitSB();
		}
		SBLogHelper.d(TAG, "stop");
	}

	/**
	 * Same session flow, but each pass sends a message that carries an expiration day, month and
	 * year.
	 */
	public void startWithExpiration(int sampleRate, int nBufferSize,
			String companyId, String appId, int retailer_id, int category_id,
			int message_multiplier, int message_number, int expiration_date,
			int expiration_month, int expiration_year, int muxinterval,
			boolean repeat, int messageEncoderIndex) {
		SBLogHelper.d(TAG, "start");
		if (claimStart()) {

			Log.d("sonicboom", "initSB (Context: " + mContext + ", Company Id: "
					+ companyId + ", App Id: " + appId );
			mVoiceEncoder.initSB(mContext, companyId, appId, 0, messageEncoderIndex);
			SBLogHelper.d("sonicboom", "encode start SB (sampleRate: "
					+ sampleRate + ", bufferSize: " + nBufferSize );

			mVoiceEncoder.startSB(sampleRate, nBufferSize);
			if (null != mListener) {
				mListener.onBeginEncode();
			}

			do {
				SBLogHelper.d(TAG, "encode start");
				encodeWithExpiration(retailer_id, category_id,
						message_multiplier, message_number, expiration_date,
						expiration_month, expiration_year, muxinterval,
						messageEncoderIndex);
				SBLogHelper.d(TAG, "encode end");
			} while (repeat && STATE_START == mState);

			stop();
			mVoiceEncoder.stopSB();

			if (null != mListener) {
				mListener.onFinishEncode();
			}

			mVoiceEncoder.uninitSB();
		}
		SBLogHelper.d(TAG, "stop");
	}

	/**
	 * Same pass structure as encode: one listener event, one encoder call, then the stoppable wait
	 * in 20 ms steps.
	 */
	private void encodeWithExpiration(int retailer_id, int category_id,
			int message_multiplier, int message_number, int expiration_date,
			int expiration_month, int expiration_year, int muxinterval,
			int messageEncoderIndex) {
		if (STATE_START == mState) {

			if (null != mListener) {
				mListener.onStartEncode();
			}

			Log.d("bbbtext", "msg num : " + message_number);
			mVoiceEncoder.encodeWithDateSB(messageEncoderIndex, retailer_id,
					category_id, message_multiplier, message_number,
					expiration_date, expiration_month, expiration_year);

			int nCurInterval = 0;

			if (muxinterval > 0) {
				while (STATE_START == mState) {
					if (nCurInterval >= muxinterval) {
						break;
					}

					nCurInterval += WORK_THREAD_LOOP_DELAY;
					try {
						Thread.sleep(WORK_THREAD_LOOP_DELAY);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			if (STATE_START != mState) {
				Log.d(TAG, "encode force stop");
			}

			if (null != mListener) {
				mListener.onEndEncode();
			}
		}
	}

	/**
	 * Same pass structure, using the encoder's mixed call with the retailer fields and a token
	 * array.
	 */
	private void encodeMixed(int retailerId, int retailerCategory, int[] token,
			int len, int minimumPeriod, int muxinterval, int messageEncoderIndex) {
		if (STATE_START == mState) {

			if (null != mListener) {
				mListener.onStartEncode();
			}

			Log.d("bbbtext", "msg num : " + minimumPeriod);
			mVoiceEncoder.encodeMixSB(messageEncoderIndex, retailerId,
					retailerCategory, token, len, minimumPeriod);

			int nCurInterval = 0;

			if (muxinterval > 0) {
				while (STATE_START == mState) {
					if (nCurInterval >= muxinterval) {
						break;
					}

					nCurInterval += WORK_THREAD_LOOP_DELAY;
					try {
						Thread.sleep(WORK_THREAD_LOOP_DELAY);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			if (STATE_START != mState) {
				Log.d(TAG, "encode force stop");
			}

			if (null != mListener) {
				mListener.onEndEncode();
			}
		}
	}

	/**
	 * Same pass structure, using the encoder's text call with two minimum period fields.
	 */
	private void encodeText(int retailerId, int retailerCategory, int[] token,
			int len, int minimumPeriodMin, int minimumPeriodHr, int muxinterval,
			int messageEncoderIndex) {
		if (STATE_START == mState) {

			if (null != mListener) {
				mListener.onStartEncode();
			}

			Log.d("bbbtext", "msg num : " + token.toString());
			mVoiceEncoder.encodeTextSB(messageEncoderIndex, retailerId,
					retailerCategory, token, len, minimumPeriodMin,
					minimumPeriodHr);

			int nCurInterval = 0;

			if (muxinterval > 0) {
				while (STATE_START == mState) {
					if (nCurInterval >= muxinterval) {
						break;
					}

					nCurInterval += WORK_THREAD_LOOP_DELAY;
					try {
						Thread.sleep(WORK_THREAD_LOOP_DELAY);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			if (STATE_START != mState) {
				Log.d(TAG, "encode force stop");
			}

			if (null != mListener) {
				mListener.onEndEncode();
			}
		}
	}

	/**
	 * Same pass structure, using encodeSB with the retailer, message and period fields.
	 */
	private void encode(int retailerId, int retailerCategory,
			int message_multiplier, int message_number, int minimumPeriodMin,
			int minimumPeriodHr, int muxinterval, boolean islooponce,
			int messageEncoderIndex) {
		if (STATE_START == mState) {

			if (null != mListener) {
				mListener.onStartEncode();
			}

			Log.d("bbbtext", "msg num : " + message_number);
			mVoiceEncoder.encodeSB(messageEncoderIndex, retailerId,
					retailerCategory, message_multiplier, message_number,
					minimumPeriodMin, minimumPeriodHr);

			int nCurInterval = 0;

			if (muxinterval > 0) {
				while (STATE_START == mState) {
					if (nCurInterval >= muxinterval) {
						break;
					}

					nCurInterval += WORK_THREAD_LOOP_DELAY;
					try {
						Thread.sleep(WORK_THREAD_LOOP_DELAY);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			if (STATE_START != mState) {
				Log.d(TAG, "encode force stop");
			}

			if (null != mListener) {
				mListener.onEndEncode();
			}
		}
	}

	/**
	 * Same pass structure, using encodeValidationSB. Here companyId appears only in the log line.
	 */
	private void encode(String companyId, int message_multiplier,
			int muxinterval, String date, String order_id, String seller,
			String customer, int messageEncoderIndex) {
		if (STATE_START == mState) {

			if (null != mListener) {
				mListener.onStartEncode();
			}

			SBLogHelper.d("sonicboom", "EncodeSB (companyId: " + companyId
					+ ", messageNumber: " + message_multiplier + ")");
			mVoiceEncoder.encodeValidationSB(messageEncoderIndex,
					message_multiplier, order_id, seller, date, customer);

			int nCurInterval = 0;

			if (muxinterval > 0) {
				while (STATE_START == mState) {
					if (nCurInterval >= muxinterval) {
						break;
					}

					nCurInterval += WORK_THREAD_LOOP_DELAY;
					try {
						Thread.sleep(WORK_THREAD_LOOP_DELAY);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			if (STATE_START != mState) {
				SBLogHelper.d(TAG, "encode force stop");
			}

			if (null != mListener) {
				mListener.onEndEncode();
			}
		}
	}

	/**
	 * Moves from stopped to started in one step, so of two concurrent start calls only one goes
	 * ahead.
	 */
	private synchronized boolean claimStart() {
		// A session that is already running makes this return false, so the caller's start does
		// nothing.
		if (STATE_STOP != mState) {
			return false;
		}
		mState = STATE_START;
		return true;
	}

	/**
	 * Ends a running session; the loop and any pause see the stopped state within one 20 ms step.
	 * It is synchronized with claimStart, so the two never interleave. A second call, or a call
	 * while already stopped, only logs.
	 */
	public synchronized void stop() {
		SBLogHelper.d(TAG, "stop start");

		if (STATE_START == mState) {
			mState = STATE_STOP;
			SBLogHelper.d("sonicboom", "encode stop SV");
			// Hands the Callback null rather than a buffer. This happens once per session, inside
			// the lock.
			mCallback.freeEncodeBuffer(null);
		}

		SBLogHelper.d(TAG, "stop end");
	}

	@Override
	public void freeVoiceEncoderBuffer(int nFilledBytesSize) {
		if (null != mCallback) {
			SBLogHelper.d(TAG, "onFreeBuffer start");
			mBuf.setFilledSize(nFilledBytesSize);
			mCallback.freeEncodeBuffer(mBuf);
			SBLogHelper.d(TAG, "onFreeBuffer end ");
		}
	}

	@Override
	public byte[] getVoiceEncoderBuffer() {
		SBLogHelper.d(TAG, "onGetBuffer");
		if (null != mCallback) {
			SBLogHelper.d(TAG, "onGetBuffer start");
			SBBufferData data = mCallback.getEncodeBuffer();
			if (null != data) {
				mBuf = data;
				SBLogHelper.d(TAG, "onGetBuffer end :" + data.mData
						+ "   len:" + data.mData.length);
				return data.mData;
			}
		}

		return null;
	}

	@Override
	public void onVoiceEncoderToken(int[] token) {
		SBLogHelper.d(TAG, "onSinToken");
		if (null != token && null != mListener) {
			SBLogHelper.d(TAG, "onSinToken " + token.length);
		}
	}
	
	/**
	 * Harmonic pass: turns the string into an int array ending with '/' and sends it along with
	 * the count of '/'-separated parts.
	 */
	private void encodeHarmonic(String token, int muxinterval) {
        if (STATE_START == mState) {

            if (null != mListener) {
                mListener.onStartEncode();
            }
            
            // Any failure while building or sending the message is caught and stops the session,
            // so the pause is skipped, onEndEncode still runs and a repeat loop ends.
            try {
                // Counted before the trailing '/' is added. String.split drops trailing empty
                // parts, so "ab/c" gives 2 and "ab/" gives 1.
                int len = token.split("/").length;
                token += "/";
                byte bytes[] = token.getBytes("UTF8");
                int maxEncoderIndex = getMaxEncoderIndex();
                // For example, token "ab/c" becomes "ab/c/", which gives five slots either way. A
                // non-ASCII character makes the byte count larger than the character count.
                int tokens[] = new int[maxEncoderIndex < 255 ? token.length() : bytes.length];
                for (int i = 0; i < tokens.length; i++) {
                    // Below 255, there is a slot for each character, which takes the character
                    // value. Otherwise there is a slot for each UTF-8 byte, and bytes above 127
                    // become negative ints through sign extension.
                    if (maxEncoderIndex < 255) {
                        tokens[i] = token.charAt(i);
                    } else {
                        tokens[i] = bytes[i];
                    }
                }
             
                Log.d("***|||s , tokens[0]: ", tokens[0] + "");
                mVoiceEncoder.encodeHarmonicSB(tokens, tokens.length, len);
                
            } catch(Exception e) {
                e.printStackTrace();
                stop();
            }
            
            int nCurInterval = 0;
            if (muxinterval > 0) {
                while (STATE_START == mState) {
                    if (nCurInterval >= muxinterval) {
                        break;
                    }

                    nCurInterval += WORK_THREAD_LOOP_DELAY;
                    try {
                        Thread.sleep(WORK_THREAD_LOOP_DELAY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (STATE_START != mState) {
                Log.d(TAG, "encode force stop");
            }

            if (null != mListener) {
                mListener.onEndEncode();
            }
        }
    }
	
	/**
	 * Same session flow as the other start methods, sending the string through encodeHarmonic on
	 * each pass.
	 */
	public void startHarmonic(int samplerate, int buffersize, String companyId,
            String appId, String token, int muxinterval,
            boolean repeat, int messageEncoderIndex) {
        SBLogHelper.d(TAG, "start");
        if (claimStart()) {

            Log.d("sonicboom", "initSB (Context: " + mContext + ", Company Id: "
                    + companyId + ", App Id: " + appId );
            mVoiceEncoder.initSB(mContext, companyId, appId, 0, messageEncoderIndex);
            SBLogHelper.d("sonicboom", "encode start SB (sampleRate: "
                    + samplerate + ", bufferSize: " + buffersize );

            mVoiceEncoder.startSB(samplerate, buffersize);
            if (null != mListener) {
                mListener.onBeginEncode();
            }

            do {
                SBLogHelper.d(TAG, "encode start");
                encodeHarmonic(token, muxinterval);
                SBLogHelper.d(TAG, "encode end");
            } while (repeat && STATE_START == mState);

            stop();
            mVoiceEncoder.stopSB();

            if (null != mListener) {
                mListener.onFinishEncode();
            }

            mVoiceEncoder.uninitSB();
        }
        SBLogHelper.d(TAG, "stop");
    }
}
