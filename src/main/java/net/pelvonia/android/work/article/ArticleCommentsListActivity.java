/*
 * Shows the comments of one article, whose ArticleID comes from the intent extras, page by page,
 * and lets the user post a new comment. Every request is a new ArticleCommentsListDownTask,
 * created with the action "comments" or "AddComments" and a JSON parameter string. Its
 * onPostExecute acts on the result code. currentPageIndex and canPullData drive paging: a pull
 * down resets to page 1, a pull up moves to the next page, and a page shorter than pageSize marks
 * the end. mListDate is the adapter's backing list, and the comment total is copied into the
 * adapter's static field for row numbering. After a comment is posted, page 1 is reloaded and
 * RESULT_OK is set for the caller.
 */
package net.pelvonia.android.work.article;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleCommentsListActivity extends BaseActivity {
    private EditText contentText;
    private TextView noComments;
    /**
     * True when the box held text at the last change, so the button color changes only when the
     * box goes from empty to non-empty or back.
     */
    private Boolean hasText;
    private Button sendButton;
    private ProgressDialog mainPd;
    private PullToRefreshListView lstData;
    /**
     * 1-based page number, sent as pageIndex.
     */
    private int currentPageIndex;
    /**
     * Set to false once a short page arrives. After that, a pull up sends no request and only
     * reports that everything is loaded.
     */
    private boolean canPullData = true;
    /**
     * Backing list shared with mAdapter. It is filled in onPostExecute and then shown through
     * notifyDataSetChanged.
     */
    private List<ArticleComment> mListDate;
    private ListView mActualListView;
    private ArticleCommentsListAdapter mAdapter;
    private int commentCount;
    private InputMethodManager imm;
	/**
	 * Comments requested per page. A reply with fewer than this many is treated as the last page.
	 */
	private final int pageSize = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_article_comments_list);
        init();
    }
    private void init()
    {

        // Shown until the first task finishes. onPostExecute dismisses it on every result code.
        mainPd = new ProgressDialog(this);
        mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mainPd.setMessage("正在加载数据，请稍候...");
        mainPd.show();
        
        // Keeps the keyboard hidden when the screen opens, and pans the window instead of resizing
        // it when the keyboard does appear.
        getWindow().setSoftInputMode(
        		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN| 
        		WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        contentText = (EditText)findViewById(R.id.et_content);
        // The cursor stays hidden until the first touch. The listener returns false, so the
        // EditText still handles the touch itself.
        contentText.setCursorVisible(false);
        contentText.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				contentText.setCursorVisible(true);
				return false;
			}
        });
        hasText = false;
        noComments = (TextView)findViewById(R.id.tv_none);
        contentText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Gray when empty, green when there is text. hasText starts false, so the first
				// character typed turns the button green.
				if(contentText.getText().toString().equals(""))
				{
					if(hasText)
						sendButton.setBackgroundColor(0xff888888);
					hasText = false;
				}
				else
				{
					if(!hasText)
						sendButton.setBackgroundColor(0xff00ff00);
					hasText = true;
				}		
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {			
			}});
        sendButton = (Button)findViewById(R.id.bt_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!contentText.getText().toString().equals(""))
				{
					String param = getAddCommentParam();
					new ArticleCommentsListDownTask(ArticleCommentsListActivity.this, "AddComments", param);
				}
			}
		});
        lstData = (PullToRefreshListView) findViewById(R.id.listview);     


        // The (false, true) proxy covers only the end (pull-up) loading layout, so these labels
        // apply to loading more comments.
        ILoadingLayout ils = lstData.getLoadingLayoutProxy(false, true);
        ils.setPullLabel("上拉查看更多记录...");
        ils.setRefreshingLabel("正在加载，请稍后...");
        ils.setReleaseLabel("放开加载更多...");
        
        ImageButton ibtn_back = (ImageButton)findViewById(R.id.btn_back);
        ibtn_back.setOnTouchListener(ToolHelper.TouchDark);
        ibtn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        lstData.setMode(PullToRefreshBase.Mode.BOTH);
        lstData.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<android.widget.ListView> refreshView) {
                // Drops focus and hides the keyboard before reloading.
                if(contentText.hasFocus()){
                	contentText.clearFocus();
                	imm.hideSoftInputFromWindow(contentText.getWindowToken(), 0);
                }
                // Going back to page 1 makes onPostExecute clear the list before adding, and it
                // turns paging back on.
                currentPageIndex = 1;
                canPullData = true;
                String param = getArticleParam();
                new ArticleCommentsListDownTask(ArticleCommentsListActivity.this,"comments",param);
             }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<android.widget.ListView> refreshView) {
            	if(canPullData)
            	{
            		currentPageIndex++;
            		String param = getArticleParam();
            		new ArticleCommentsListDownTask(ArticleCommentsListActivity.this,"comments",param);
            	}
            	else
            	{
            		// No request is sent. The handler stops the refresh indicator and shows the
            		// all-loaded toast; it ignores the message code.
            		handler.sendEmptyMessage(1);
            	}
            	
            }

        });

        mActualListView = lstData.getRefreshableView();
        mListDate = new ArrayList<ArticleComment>();

        mAdapter = new ArticleCommentsListAdapter(this, R.layout.app_article_comments_item,mListDate);

        mActualListView.setAdapter(mAdapter);
        mActualListView.setCacheColorHint(0x00000000);
        currentPageIndex = 1;
        canPullData = true;
        String param = getArticleParam();
        new ArticleCommentsListDownTask(ArticleCommentsListActivity.this,"comments",param);
    }
    /**
     * Parses the addTime of the last comment in the list with dateFormater9. If parsing fails, the
     * current time is used instead. It reads the last element, so the list must not be empty;
     * onPostExecute checks this before calling it.
     */
    private String getRefreshLabel() {
        Date date = null;
        try {
            date = ToolHelper.dateFormater9.get().parse(mListDate.get(mListDate.size()-1).addTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String label = "查看早于：" + DateUtils.formatDateTime(this, date != null ? date.getTime():System.currentTimeMillis(),DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL)+"的评论";
        return label;

    }
    /**
     * For page 3 this gives {"pageIndex":3,"pageSize":10,"ArticleID":...}. On a JSON error it
     * returns an empty string.
     */
    private String getArticleParam()
    {
        JSONObject obj = new JSONObject();
        try {
			obj.put("pageIndex",currentPageIndex);
            obj.put("pageSize", pageSize);
            obj.put("ArticleID", this.getIntent().getStringExtra("ArticleID"));
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return obj.toString();
    }
    /**
     * Sends the comment text as typed, together with the article ID.
     */
    private String getAddCommentParam()
    {
        JSONObject obj = new JSONObject();
        try {
            obj.put("Comment", contentText.getText().toString());
            obj.put("ArticleID", this.getIntent().getStringExtra("ArticleID"));
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return obj.toString();
    }
    class ArticleCommentsListDownTask extends ArticleDownTask
    {

        private final String requestAction;

        public ArticleCommentsListDownTask(Context context,String action ,String param) {
            super(context,action ,param);
            requestAction = action;
        }

        /**
         * Left empty. The only loading indicator is mainPd from init and the pull-to-refresh
         * animation.
         */
        @Override
        protected void onPreExecute() {

        }
        @Override
        protected void onPostExecute(ArticleResultSet ars) {
            // Runs first for every result, errors included, so neither the dialog nor the refresh
            // animation is left running.
            mainPd.dismiss();
            lstData.onRefreshComplete();

            int resultCode = ars.resultCode;
            if((resultCode == 0 || resultCode == -1) && "comments".equals(requestAction) && currentPageIndex > 1)
                currentPageIndex--;
            switch(resultCode)
            {
            	// Code 0 is a server failure and -1 means the network is unavailable. Codes not
            	// listed here only dismiss the indicators.
            	case 0:
            		Toast.makeText(ArticleCommentsListActivity.this, "服务器异常，操作失败！", Toast.LENGTH_SHORT).show();
					break;
            	case -1:
            		Toast.makeText(ArticleCommentsListActivity.this, "网络连接不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
            		break;
                case 5: //评论请求成功
                    // Page 1 replaces the list; later pages append to it.
                    if(currentPageIndex == 1)
                        mListDate.clear();
                    mListDate.addAll(ars.commentList);
                    mAdapter.notifyDataSetChanged();
                    commentCount =  ars.commentCount;
                    // Static field shared by every adapter instance. It must be set before the
                    // rows are drawn, because row numbers are computed from it.
                    ArticleCommentsListAdapter.commentCount = ars.commentCount;
                    if(mAdapter.getCount() <= 0)
						noComments.setVisibility(View.VISIBLE);
				    else
						noComments.setVisibility(View.GONE);
                    ILoadingLayout ils = lstData.getLoadingLayoutProxy(false, true);
                    // A full page (10 or more) means more may exist, so the label shows the time
                    // of the last comment. Example with 25 comments: pages 1 and 2 return 10 each,
                    // page 3 returns 5, and paging stops. With exactly 20 comments, a third
                    // request returning 0 ends paging.
                    if(ars.commentList.size() != 0 && ars.commentList.size() >=  pageSize)
                    {
                        if(mListDate.size() > 0)
                            ils.setLastUpdatedLabel(getRefreshLabel());
                    }
                    else
                    {
                        ils.setLastUpdatedLabel("评论已全部加载");
                        // No toast for a short first page loaded by the initial load or a pull
                        // down; it appears only when paging past page 1 or when already at the
                        // end.
                        if(!canPullData || currentPageIndex >1)
                            Toast.makeText(ArticleCommentsListActivity.this, "评论已全部加载", Toast.LENGTH_SHORT).show();
                        canPullData = false;
                    }
                    break;
                // Clears the input and reloads from page 1, so the new comment and the updated
                // total appear.
                case 6://评论发表成功
                    Toast.makeText(ArticleCommentsListActivity.this, "评论发表成功", Toast.LENGTH_SHORT).show();
                    imm.hideSoftInputFromWindow(contentText.getWindowToken(), 0); 
                    contentText.clearFocus();
                    contentText.setText("");
                    currentPageIndex = 1;
                    canPullData = true;
                    setResult(RESULT_OK);
                    String param = getArticleParam();
                    new ArticleCommentsListDownTask(ArticleCommentsListActivity.this,"comments",param);
                	break;

            }

        }

    }

    /**
     * Created on the main thread, so the messages sent from the pull-up callback are handled on
     * the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                lstData.onRefreshComplete();
                Toast.makeText(ArticleCommentsListActivity.this, "评论已全部加载", Toast.LENGTH_SHORT).show();
            }
            super.handleMessage(msg);
        }
    };
}
