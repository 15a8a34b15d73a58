/*
 * Animates a connecting message whose one to three trailing dots change every 700 ms, and shows a
 * connected message once marked connected. A Handler sends message 0 to itself, and each handling
 * reposts it while the view is not connected. The first message handled after connecting shows
 * mConnectionMsg and does not repost, which ends the loop. updateState(false) restarts the loop
 * after clearing pending messages, and detaching from the window drops them.
 */
package com.nordevik.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nordevik.weyefeye.R;

public class ConnectingTextView extends TextView {

    private static final int TIME_DELAY = 700;
    /**
     * These defaults are replaced in the constructor by the resource strings.
     */
    private String mMsgConnecting0= "Connecting to Weyefeye.  ";
    private String mMsgConnecting1= "Connecting to Weyefeye.. ";
    private String mMsgConnecting2= "Connecting to Weyefeye...";
    private String mMsgConnected  = "Weyefeye connected ";
    private String mConnectionMsg = mMsgConnected;

    private static final String TAG = "ConnectingTextView";

    private Handler mHandler;
    public int mCounter = 0;
    private boolean mConnected= false;

    public ConnectingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // All three suffixes are three characters long, so the text length stays fixed while the
        // dots change.
        mMsgConnecting0 = getResources().getString(R.string.weyefeye_connecting) + ".  ";
        mMsgConnecting1 = getResources().getString(R.string.weyefeye_connecting) + ".. ";
        mMsgConnecting2 = getResources().getString(R.string.weyefeye_connecting) + "...";
        mMsgConnected = getResources().getString(R.string.weyefeye_connected);
        mConnectionMsg = mMsgConnected;
        setText(mMsgConnecting0);
        // Cycles the trailing dots while not connected; shows the connected message otherwise.
        mHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                if (!mConnected) {
                    // Schedules the next tick before updating the text, keeping one message
                    // pending while disconnected.
                    mHandler.sendEmptyMessageDelayed(0, TIME_DELAY);
                    // Counter values 0, 1 and 2 give one, two and three dots in turn.
                    switch (mCounter % 3) {
                    case 0:
                        setText(mMsgConnecting0);
                        break;
                    case 1:
                        setText(mMsgConnecting1);
                        break;
                    case 2:
                        setText(mMsgConnecting2);
                        break;
                    }
                    mCounter++;
                    // The reset keeps the counter bounded.
                    if (mCounter >= 100) {
                        mCounter = 0;
                    }
                } else {
                    setText(mConnectionMsg);
                }
                ConnectingTextView.this.invalidate();
                // Returning false lets the Handler's own handleMessage run as well, and on a plain
                // Handler that does nothing.
                return false;
            }
        });
        mHandler.sendEmptyMessageDelayed(0, TIME_DELAY);

    }

    public ConnectingTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConnectingTextView(Context context) {
        this(context, null);
    }

    public void updateState(boolean connected) {

        // Repeated calls with the same state are ignored.
        if (this.mConnected != connected) {
            this.mConnected= connected;
            if( !mConnected) {
                // Clearing first leaves exactly one pending tick. Switching to connected leaves
                // the pending tick in place, and that tick shows the connected message.
                mHandler.removeMessages(0);
                mHandler.sendEmptyMessageDelayed(0, TIME_DELAY);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops pending ticks so the handler stops updating the view once it is detached.
        mHandler.removeMessages(0);
        super.onDetachedFromWindow();
    }

    public void setConnectedMsg(String msg) {
        if (msg == null) {
            mConnectionMsg = mMsgConnected;
        } else {
            // Shown the next time a message is handled while connected. Passing null restores the
            // resource string.
            mConnectionMsg = msg;
        }
    }
}
