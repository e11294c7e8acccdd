package net.pelvonia.android.work.article.tips_yjtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 盖在页面内容上的拖拽层：红点被按住后跟着手指走，与原位置之间连着一条贝塞尔曲线（“鼻涕”）。
 * 拉出maxDistance以外松手时红点被拖走，否则弹回原处。
 */
public class SnotView extends View {

    public interface DragCallback {
        // 红点被拖走
        void onRemoveSnot();

        // 红点弹回原处，可再拖
        void onFree();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PointF origin = new PointF();
    private final PointF finger = new PointF();
    private final float maxDistance;
    private Drawable picture;
    private Rect rect;
    private float radius;
    private boolean dragging;
    private DragCallback dragCallback;

    public SnotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxDistance = 80 * context.getResources().getDisplayMetrics().density;
    }

    /**
     * 拖动时的红点：rect大小的color圆和中间的图片resId
     */
    public void setBitmapObject(int resId, int color, Rect rect) {
        picture = new CustomDrawable(getContext(), color, resId, rect);
        paint.setColor(color);
        this.rect = rect;
        radius = Math.min(rect.width(), rect.height()) / 2f;
    }

    public void setDragCallback(DragCallback dragCallback) {
        this.dragCallback = dragCallback;
    }

    /**
     * 处理按住红点tv后的触摸事件（窗口坐标）；exHeight为本视图在窗口中的纵坐标
     */
    public void handlerTvTouchEvent2(MotionEvent ev, TextView tv, int exHeight) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int[] location = new int[2];
                tv.getLocationInWindow(location);
                origin.set(location[0] + tv.getWidth() / 2f, location[1] - exHeight + tv.getHeight() / 2f);
                dragging = true;
                // 按下处即手指位置
            case MotionEvent.ACTION_MOVE:
                finger.set(ev.getX(), ev.getY() - exHeight);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                invalidate();
                if (distance() > maxDistance)
                    dragCallback.onRemoveSnot();
                else
                    dragCallback.onFree();
                break;
        }
    }

    private float distance() {
        return (float) Math.hypot(finger.x - origin.x, finger.y - origin.y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!dragging)
            return;
        float d = distance();
        if (d <= maxDistance) {
            // 原处的圆越拉越小，两圆之间以经过中点的二次贝塞尔曲线相连
            float r = radius * Math.max(0.2f, 1 - d / maxDistance);
            float sin = d == 0 ? 0 : (finger.y - origin.y) / d;
            float cos = d == 0 ? 1 : (finger.x - origin.x) / d;
            float midX = (origin.x + finger.x) / 2, midY = (origin.y + finger.y) / 2;
            Path path = new Path();
            path.moveTo(origin.x - r * sin, origin.y + r * cos);
            path.quadTo(midX, midY, finger.x - radius * sin, finger.y + radius * cos);
            path.lineTo(finger.x + radius * sin, finger.y - radius * cos);
            path.quadTo(midX, midY, origin.x + r * sin, origin.y - r * cos);
            path.close();
            canvas.drawCircle(origin.x, origin.y, r, paint);
            canvas.drawPath(path, paint);
        }
        picture.setBounds((int) (finger.x - rect.width() / 2f), (int) (finger.y - rect.height() / 2f),
                (int) (finger.x + rect.width() / 2f), (int) (finger.y + rect.height() / 2f));
        picture.draw(canvas);
    }
}
