/*
 * A button that calls one callback when a touch goes down and another when it comes up. It is its
 * own touch listener: each event first goes to Button's normal touch handling and is then sent to
 * the matching callback.
 */
package com.nordevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class DofButton extends Button implements View.OnTouchListener, View.OnClickListener {

    private static final String TAG= "DofButton";

    private boolean DEBUG= false;

    private OnClickListener mButtonDownListener;

    private OnClickListener mButtonUpListener;

    public DofButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The click listener is set to this class's empty onClick.
        this.setOnTouchListener(this);
        this.setOnClickListener(this);
    }

    public DofButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DofButton(Context context) {
        this(context, null);
    }
  
    public void setOnDownClickListener(OnClickListener l) {
        mButtonDownListener= l;
    }

    public void setOnUpClickListener(OnClickListener l) {
        mButtonUpListener= l;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Because this method returns true for every event, the view will not call onTouchEvent
        // itself; calling it here keeps the pressed state and click handling working.
        super.onTouchEvent(event);
        // getAction is not masked, so only plain up and down events reach a callback; cancel and
        // pointer events only go through super.onTouchEvent.
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
            if(DEBUG) {
                Log.d(TAG, "mButtonUpListener.onClick event");
            }

            if (mButtonUpListener != null) {
                mButtonUpListener.onClick(this);
            }
            break;
        case MotionEvent.ACTION_DOWN:
            if (DEBUG) {
                Log.d(TAG, "mButtonDownListener.onClick event");
            }

            if (mButtonDownListener != null) {
                mButtonDownListener.onClick(this);
            }
            break;
        }

        return true;
    }
}
