/*
 * Adds drag-to-remove favorite markers to the article list. A small TextView in a visible row can
 * be pressed and dragged, drawn meanwhile by a SnotView overlay. onScroll records the visible
 * range, and dispatchTouchEvent uses it on ACTION_DOWN to find a marker under the finger by
 * position tag. While isIn is set, every touch goes to the overlay instead of the normal views.
 * The drag callback clears the flag, either after building a NewsDownTask for DeleteFromMyFavorite
 * or after the marker springs back.
 */
package net.pelvonia.android.work.article;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import net.pelvonia.android.work.article.tips_yjtc.ExtraHeightUtil;
import net.pelvonia.android.work.article.tips_yjtc.SnotView;
import net.pelvonia.oa.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsListActivity extends ArticleMainActivity implements AbsListView.OnScrollListener {

	private TextView tipTextView;
	private SnotView snotView;
	private int[] location = new int[2];
	/**
	 * Touch margin in pixels: a press up to 20 px outside the marker's bounds still grabs it.
	 */
	private int range = 20;//手指点边距离
	private int exHeight;
	private volatile boolean isIn;
	private int firstVisiable;
	private int visiableCout;
	/**
	 * Row index of the grabbed marker, read later by getParam and the drag callback. When no
	 * marker is hit, it keeps the last index checked.
	 */
	int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		snotView = findViewById(R.id.snotView);
		// Brought to front so the dragged copy draws above the list.
		snotView.bringToFront();
		snotView.setBitmapObject(R.drawable.heart_red, Color.RED, new Rect(0, 0, ArticleNewsListAdapter.tv_width, ArticleNewsListAdapter.tv_height));
		mActualListView.setOnScrollListener(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		exHeight = ExtraHeightUtil.getExtraHeight(this);
		float x = ev.getX();
		float y = ev.getY();
		// Only a fresh press starts a hit test, and never while a drag is already running.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && !isIn) {
			for (int i = 0; i < visiableCout; i++) {
				position = firstVisiable + i;
				// Markers are found by a tag holding the row index as a string; row 7 is tagged
				// "7".
				tipTextView = mActualListView.findViewWithTag("" + position);
				if (tipTextView != null) {
					// Example: a 40x40 marker at (600,300) accepts x between 580 and 660 and y
					// between 280 and 360.
					tipTextView.getLocationInWindow(location);
					// 判断手指坐标是否在红点内
					if ((x > location[0] - range && x < location[0] + tipTextView.getWidth() + range) &&
							(y > location[1] - range && y < location[1] + tipTextView.getHeight() + range)) {
						isIn = true;
						// The real marker is hidden so only the overlay's copy is seen while
						// dragging.
						tipTextView.setVisibility(View.GONE);
						snotView.setDragCallback(new SnotView.DragCallback() {
							@Override
							public void onRemoveSnot() {
								// 红点被拖走,取消收藏
								String param = getParam();
								new NewsDownTask(NewsListActivity.this, "DeleteFromMyFavorite", param, position, tipTextView);
								isIn = false;
							}

							@Override
							public void onFree() {
								//贝塞尔执行完毕 继续显示红点,置状态为可拖拽
								isIn = false;
								tipTextView.setVisibility(View.VISIBLE);
							}
						});
						break;
					}
				}
			}
		}
		// While dragging, the event is consumed and the list never sees it.
		if (isIn) {
			// 红点被触摸了,执行拖拽，需要手动传入红点的位置
			snotView.handlerTvTouchEvent2(ev, tipTextView, exHeight);
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstVisiable = firstVisibleItem;
		visiableCout = visibleItemCount;
	}

	/**
	 * Builds {"ArticleID": <ID of the row at position>, "type": 1}. A JSONException is only
	 * printed, and the partly filled object is still returned.
	 */
	public String getParam() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("ArticleID", mListDate.get(position).ID);
			jObj.put("type", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jObj.toString();
	}

	class NewsDownTask extends ArticleDownTask {
		int mPosition;
		TextView mTipTextView;

		public NewsDownTask(Context context, String action, String param, int position, TextView tipTextView) {
			super(context, action, param);
			mPosition = position;
			mTipTextView = tipTextView;
		}

		@Override
		protected void onPostExecute(ArticleResultSet resultSet) {
			// Codes -1 and 0 show the marker again. Code 9 clears the row's favorite flag and
			// leaves the marker hidden. Any other code changes nothing, so the marker stays
			// hidden.
			switch (resultSet.resultCode) {
				case -1:
				case 0:
					mTipTextView.setVisibility(View.VISIBLE);
					break;
				case 9:
					NewsListActivity.this.mListDate.get(mPosition).isAddToFavorites = false;
					break;
				default:
					break;
			}
		}
	}

}
