package net.pelvonia.android.main;

import android.animation.ValueAnimator;
import android.widget.TextView;

/**
 * 数字滚动动画：TextView中的数字在time毫秒内从start增长到num
 */
public class NumAnim {

    public static void startAnim(final TextView textView, int num, long time, int start) {
        ValueAnimator animator = ValueAnimator.ofInt(start, num);
        animator.setDuration(time);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                textView.setText(String.valueOf(animation.getAnimatedValue()));
            }
        });
        animator.start();
    }
}
