/*
 * Row of four bar images inflated from a layout and lit according to a signal level from 1 to 4;
 * setSignalLevel sets image level 1 on a lit bar and 0 on an unlit one.
 */
package com.wellavex.swap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wellavex.swap.R;

/**
 * Encapsulates display of variable strength signal levels
 */
public class SignalIndicatorView extends LinearLayout {
    private ImageView[] mLevels = new ImageView[4];

    public SignalIndicatorView(Context context) {
        this(context, null);
    }

    public SignalIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public SignalIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.signal_indicator_view, this);

        mLevels[0] = (ImageView) findViewById(R.id.signal_1);
        mLevels[1] = (ImageView) findViewById(R.id.signal_2);
        mLevels[2] = (ImageView) findViewById(R.id.signal_3);
        mLevels[3] = (ImageView) findViewById(R.id.signal_4);
    }

    /**
     * Set the signal level strength
     * @param level the new signal level, 1-4
     */
    public void setSignalLevel(int level) {
        // Every bar is reset first, so a lower level set after a higher one clears the extra bars.
        for (ImageView img : mLevels) {
            img.setImageLevel(0);
        }

        // The cases have no break, so each one lights its own bar and every lower one; level 3
        // lights bars 3, 2 and 1. Any value outside 1 to 4, including 0 or a negative, reaches
        // default and lights only the first bar.
        switch (level) {
            case 4:
                mLevels[3].setImageLevel(1);
            case 3:
                mLevels[2].setImageLevel(1);
            case 2:
                mLevels[1].setImageLevel(1);
            case 1:
            default:
                mLevels[0].setImageLevel(1);
        }
    }
}
