/*
 * Shows a battery percentage as an image level in steps of 20 and blinks the icon while the charge
 * is low. setBattery(String) parses text such as "45%" or "45" and passes the number to
 * setBattery(int). That method clamps it to 0–100 and derives level = value / 20. It starts or
 * retimes blinking for levels 0 and 1, and above that it stops blinking and leaves the icon
 * visible. The runnable reposts itself on the view until it is removed.
 */
package com.nordevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class BatteryImage extends ImageView {

    private static final String TAG= "BatteryImage";
    private static final int DURATION_SLOW= 600;
    private static final int DURATION_FAST= 300;

    /**
     * Read by the runnable at each repost, so a new duration applies from the next toggle.
     */
    private int mAimationDuration= DURATION_SLOW;
    private boolean mAnimationRunning= false;
    private boolean DEBUG= false;

    private int mBattery= 100;
    /**
     * Starts at 6, which value / 20 never gives (at most 5), so the first setBattery call always
     * pushes a level.
     */
    private int mImageLevel= 6;

    // Blinks the icon by toggling its visibility while the battery is low.
    private Runnable mAnimaionRunnable= new Runnable() {

        @Override
        public void run() {
                if( BatteryImage.this.getVisibility()== VISIBLE) {
                    setVisibility(INVISIBLE);
                } else {
                    setVisibility(VISIBLE);
                }
                // Keeps the loop alive. Only removeCallbacks in setBattery(int) stops it.
                postDelayed(this, mAimationDuration);
        }
    };

	public int getBattery() {
		return mBattery;
	}

	public void setBattery(String valueStr) {
        int value = 0;
        // The value index > 0 needs at least one character before '%'. Text with no '%', or "%50",
        // is parsed whole, and "%50" then fails.
        int index = valueStr.indexOf("%");
        if (index > 0) {
            if (DEBUG) {
                Log.d(TAG, "Battery=" + valueStr + " index=" + index
                        + " subStr=" + valueStr.substring(0, index));
            }
            try {
                value = Integer.valueOf(valueStr.substring(0, index));
            } catch (Exception e) {
                Log.e(TAG, "valueStr=" + valueStr
                        + " invalid string!");
                // Unparseable text is logged and the stored battery value is left unchanged.
                return;
            }
        } else {
            try {
                value = Integer.valueOf(valueStr);
                if (DEBUG) {
                    Log.d(TAG, "Battery=" + valueStr);
                }
            } catch (Exception e) {
                Log.e(TAG, "valueStr=" + valueStr
                        + " invalid string!");
                return;
			}
		}

		setBattery(value);
	}

	public void setBattery(int value) {
        if (value >= 100) {
            value = 100;
        }

        if (value <= 0) {
            value = 0;
		}

        mBattery= value;

		// For example, 19 gives level 0 (fast blink), 35 gives 1 (slow blink), 40 gives 2
		// (steady), and 100 gives 5.
		int level = value / 20;
		if (DEBUG) {
            Log.d(TAG, "new level=" + level + " value="+ value);
        }

		switch (level) {
		case 0:
            mAimationDuration= DURATION_FAST;
            // The running flag stops a second copy of the runnable from being posted, which would
            // double the toggle rate. Moving between levels 0 and 1 only changes the delay.
            if (!mAnimationRunning) {
                post(mAnimaionRunnable);
                mAnimationRunning= true;
            }
			break;
		case 1:
            mAimationDuration= DURATION_SLOW;
            if (!mAnimationRunning) {
                post(mAnimaionRunnable);
                mAnimationRunning= true;
            }
			break;
		default:
            // Cancels the pending toggle and forces visibility, so the icon is not left hidden
            // partway through a blink.
            removeCallbacks(mAnimaionRunnable);
            setVisibility(VISIBLE);
            mAnimationRunning= false;
			break;
		}

        if (mImageLevel != level) {
            if (DEBUG) {
                Log.d(TAG, "level changed!");
            }
            setImageLevel(level);
            mImageLevel= level;
        }
   }

    public BatteryImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BatteryImage(Context context) {
        this(context, null);
    }

    public BatteryImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

}
