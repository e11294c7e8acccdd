/*
 * A TextView kept square by the same method: the width from the parent's measure spec becomes an
 * EXACTLY spec reused for the height, so text taller than the width does not make the view taller.
 */
package net.pelvonia.android.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

class SquareTextView extends TextView {
    public SquareTextView(Context context) {
        super(context);
    }

    public SquareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width of this first measurement is used. It is replaced when super.onMeasure
        // runs with the square spec.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int childWidthSize = getMeasuredWidth();

        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(childWidthSize, View.MeasureSpec.EXACTLY);
        heightMeasureSpec = widthMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
