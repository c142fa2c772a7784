/*
 * Button that centers its text and its left compound drawable as one unit. The constructors fix
 * the gravity so the framework lays content out from the left, and onDraw shifts the canvas by the
 * offset that centers that unit before the normal drawing runs.
 */
package com.wellavex.swap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

public class CenteredButton extends Button {
    public CenteredButton(Context context) {
        this(context, null);
    }

    public CenteredButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public CenteredButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // LEFT combined with CENTER resolves to left-aligned and vertically centered, the starting
        // point that onDraw's offset assumes.
        setGravity(Gravity.LEFT | Gravity.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();

        TransformationMethod method = getTransformationMethod();
        // The text is measured after any transformation method so its width matches what
        // super.onDraw draws.
        String text = (method != null ? method.getTransformation(getText(), this) : getText()).toString();

        float textWidth = getPaint().measureText(text);
        int drawableWidth = 0;
        int drawablePadding = 0;

        Drawable[] drawables = getCompoundDrawables();
        Drawable leftDrawable = drawables[0];
        if (leftDrawable != null) {
            drawableWidth = leftDrawable.getIntrinsicWidth();
        }

        if (textWidth > 0 && leftDrawable != null) {
            drawablePadding = getCompoundDrawablePadding();
        }

        // Example: content width 200, text 60, drawable 24, padding 8 gives 100 - 30 - 24 - 8 =
        // 38, so the drawable spans 38 to 62 and the text 70 to 130, centered on 100.
        int calculatedLeft = (int) ((width / 2f) - (textWidth / 2f) - drawableWidth - drawablePadding);

        canvas.translate(calculatedLeft, 0);
        super.onDraw(canvas);
    }
}
