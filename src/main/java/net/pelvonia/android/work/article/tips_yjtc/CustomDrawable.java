package net.pelvonia.android.work.article.tips_yjtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * 红点：rect大小的color圆，中间画图片resId
 */
public class CustomDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable picture;
    private final Rect rect;

    public CustomDrawable(Context context, int color, int resId, Rect rect) {
        paint.setColor(color);
        picture = context.getResources().getDrawable(resId, null);
        this.rect = rect;
        setBounds(rect);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), Math.min(r.width(), r.height()) / 2f, paint);
        picture.setBounds(r.left + r.width() / 4, r.top + r.height() / 4, r.right - r.width() / 4, r.bottom - r.height() / 4);
        picture.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        return rect.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return rect.height();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
