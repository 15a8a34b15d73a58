/*
 * A camera action button that switches among single-capture, continuous-capture and record modes,
 * each setting its own background drawable and optional debug label. It registers itself as its
 * own touch and click listener in the constructor, and onTouch turns raw touch events into four
 * optional callbacks: down, up inside, up outside and cancel. Callers pick a mode with the
 * to...Mode methods and attach callbacks with the set...KeyListener setters; the perform...
 * methods fire a callback only if one has been set.
 */
package com.nordevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.nordevik.weyefeye.R;

public class ActionButton extends Button implements View.OnClickListener, View.OnTouchListener {
    private static final String TAG= "ActionButton";
    /**
     * Static and not final, so every instance shares one switch; while false the button shows no
     * text.
     */
    private static boolean DEBUG= false;

    public enum Mode {
        MODE_CAPTURE, MODE_MULTI_CAPTURE, MODE_RECORD
    }

    private Mode mMode;

    /**
     * Only meaningful in MODE_RECORD; the other mode switches reset it to false.
     */
    private boolean mRecording;

    /**
     * With DEBUG off the text is cleared, so the background drawable alone shows the state; with
     * it on, the label follows mMode and, in record mode, mRecording.
     */
    private void updateDebugText() {
        if (!DEBUG) {
            setText("");
        } else {
            switch (mMode) {
            case MODE_CAPTURE:
                setText(R.string.capture);
                break;
            case MODE_MULTI_CAPTURE:
                setText(R.string.cont_capture);
                break;
            case MODE_RECORD:
                if (mRecording) {
                    setText(R.string.stop_recording);
                } else {
                    setText(R.string.start_recording);
                }
                break;
            }
        }
    }

    public ActionButton(Context context) {
        this(context, null);
    }

    public ActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // super is used so the button is its own listener; onClick is a debug log only, and the
        // real work happens in onTouch.
        super.setOnClickListener(this);
        super.setOnTouchListener(this);
        // Every instance therefore starts in MODE_CAPTURE with mRecording false.
        toSingleCaptureMode();
    }

    public void toSingleCaptureMode() {
        mMode = Mode.MODE_CAPTURE;
        mRecording = false;
        setBackgroundResource(R.drawable.main_action_button_capture_state_list);
        updateDebugText();
    }

    public void toContinuousCaptureMode() {
        // An error is logged when leaving record mode this way, but the switch still takes place.
        if (mMode == Mode.MODE_RECORD) {
            Log.e(TAG, "Can't switch to multi-capture in Record Mode!!!");
        }
        mMode = Mode.MODE_MULTI_CAPTURE;
        mRecording = false;
        setBackgroundResource(R.drawable.main_action_button_capture_state_list);
        updateDebugText();
    }

    public void toRecordMode(boolean isRecording) {
        mMode = Mode.MODE_RECORD;
        mRecording = isRecording;
        // The background picks the stop or start drawable from isRecording, so the caller must
        // pass the actual recording state.
        if (isRecording) {
            setBackgroundResource(R.drawable.main_action_button_record_state_list_stop);
        } else {
            setBackgroundResource(R.drawable.main_action_button_record_state_list_start);
        }
        updateDebugText();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private OnClickListener mButtonDownListener;
    private OnClickListener mButtonUpInsideListener;
    private OnClickListener mButtonUpOutsideListener;
    private OnClickListener mButtonCancelListener;

    public void setButtonDownKeyListener(OnClickListener l) {
        mButtonDownListener= l;
    }

    public void setButtonUpInsideKeyListener(OnClickListener l) {
        mButtonUpInsideListener= l;
    }

    public void setButtonUpOutsideKeyListener(OnClickListener l) {
        mButtonUpOutsideListener= l;
    }

    public void setButtonCancelKeyListener(OnClickListener l) {
        mButtonCancelListener= l;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_UP returns true, so down, cancel and other actions still reach onTouchEvent,
        // which handles the pressed state and click tracking.
        boolean result= false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                float x= event.getX();
                float y= event.getY();
                // The edges count as inside: with a width of 100, x = 100 is inside and x = 100.5
                // is outside.
                if( x< 0 || x> this.getWidth() || y< 0 || y> this.getHeight()) {
                    if (DEBUG) {
                        Log.d(TAG, "u outside onTouch event");
                    }
                    performKeyUpOutsideEvent();
                } else {
                    if (DEBUG) {
                        Log.d(TAG, "u inside onTouch event");
                    }
                    performKeyUpInSideEvent();
                    // performClick calls onClick, which only logs when DEBUG is on; callers
                    // receive the up-inside callback just above.
                    performClick();
                }
               // Returning true skips onTouchEvent for this event, so the pressed state set on the
               // down event must be cleared here.
               setPressed(false);
               result= true;
               break;
            case MotionEvent.ACTION_DOWN:
                if (DEBUG) {
                    Log.d(TAG, "d onTouch event");
                }
                performKeyDownEvent();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (DEBUG) {
                    Log.d(TAG, "c onTouch event");
                }
                performKeyCancelEvent();
                break;
        }
        return result;
    }

    public void performKeyDownEvent() {
        if (mButtonDownListener != null) {
            mButtonDownListener.onClick(this);
        }
    }

    public void performKeyUpOutsideEvent() {
        if (mButtonUpOutsideListener != null) {
            mButtonUpOutsideListener.onClick(this);
        }
    }

    public void performKeyUpInSideEvent() {
        if (mButtonUpInsideListener != null) {
            mButtonUpInsideListener.onClick(this);
        }
    }

    public void performKeyCancelEvent() {
        if (mButtonCancelListener != null) {
            mButtonCancelListener.onClick(this);
        }
    }

    /**
     * Fires the same up-inside callback as a touch release inside, so code can trigger the action
     * without a touch event.
     */
    public void performKeyClickEvent() {
        if (mButtonUpInsideListener != null) {
            mButtonUpInsideListener.onClick(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (DEBUG) {
            Log.d(TAG, "dummy onClick event");
        }
    }
}
