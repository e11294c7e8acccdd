package net.pelvonia.android.work.article;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <文章详情>：正文、附件、评论数；右上菜单收藏、取消收藏、转为学习资料。
 * 返回给列表的结果带ArticleID，已读时为RESULT_OK，收藏状态变了另带Favorite。
 */
public class ArticleDetailActivity extends BaseActivity {
    // 由详情请求填写，菜单据此显示收藏或取消收藏
    ArticleModel article;
    private String articleID;
    private int articleType;
    private TextView txtArticleTitle, txtAddUser, txtTime, txtContent, txtCommentCount, txtAttachCount;
    private List<ArticleAttachItem> attachList = new ArrayList<ArticleAttachItem>();
    private ArticleAttachAdapter attachAdapter;
    private Intent resultIntent = new Intent();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_article_detail);
        articleID = getIntent().getStringExtra("ArticleID");
        articleType = getIntent().getIntExtra("ArticleType", 0);
        resultIntent.putExtra("ArticleID", articleID);

        TextView txtTitle = (TextView) findViewById(R.id.tv_title);
        txtTitle.setText(articleType == 0 ? "单位要闻" : articleType == 1 ? "行业新闻" : "学习资料");
        txtArticleTitle = (TextView) findViewById(R.id.tv_cTitle);
        txtAddUser = (TextView) findViewById(R.id.tv_name);
        txtTime = (TextView) findViewById(R.id.tv_time);
        txtContent = (TextView) findViewById(R.id.tv_content);
        txtAttachCount = (TextView) findViewById(R.id.tv_attachCount);
        txtCommentCount = (TextView) findViewById(R.id.tv_commentCount);
        txtCommentCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ArticleDetailActivity.this, ArticleCommentsListActivity.class);
                i.putExtra("ArticleID", articleID);
                startActivityForResult(i, 1002);
            }
        });
        ImageButton back_btn = (ImageButton) findViewById(R.id.btn_back);
        back_btn.setOnTouchListener(ToolHelper.TouchDark);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 收藏和转为学习资料只用于新闻
        final ImageButton menu_btn = (ImageButton) findViewById(R.id.right_btn);
        if (articleType == 2) {
            menu_btn.setVisibility(View.GONE);
        } else {
            menu_btn.setOnTouchListener(ToolHelper.TouchDark);
            menu_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ArticleTopRightMenu(ArticleDetailActivity.this, MenuKind.DETAIL).showAsDropDown(menu_btn);
                }
            });
        }

        ListView attachListView = (ListView) findViewById(R.id.file_list_view);
        attachAdapter = new ArticleAttachAdapter(this, R.layout.menu3_announce_attach_item, attachList);
        attachListView.setAdapter(attachAdapter);
        attachListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openAttach(attachList.get(position));
            }
        });

        new ArticleDetailDownTask(this, "detail", getParam());
        new ArticleDetailDownTask(this, "attach", getParam());
        if (getIntent().getBooleanExtra("NeedUpdateReadState", false))
            new ArticleDetailDownTask(this, "update", getParam());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 发表了评论，重新取评论数
        if (requestCode == 1002 && resultCode == RESULT_OK)
            new ArticleDetailDownTask(this, "detail", getParam());
    }

    /**
     * 转为学习资料
     */
    public void convertToLearningMaterials() {
        new ArticleDetailDownTask(this, "ConvertToLearningMaterials", getParam());
    }

    /**
     * 加入我的收藏
     */
    public void add2MyFavorite() {
        new ArticleDetailDownTask(this, "Add2MyFavorite", getParam());
    }

    /**
     * 从我的收藏中移除
     */
    public void removeFromMyFavority() {
        new ArticleDetailDownTask(this, "DeleteFromMyFavorite", getParam());
    }

    private String getParam() {
        JSONObject object = new JSONObject();
        try {
            object.put("ArticleID", articleID);
            object.put("type", articleType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * 已下载的附件直接打开，未下载的先下载到附件项的本地路径
     */
    private void openAttach(final ArticleAttachItem item) {
        if (item.localFileUrl.equals(""))
            return;
        final File file = new File(item.localFileUrl);
        if (file.exists()) {
            ToolHelper.openFile(this, file);
            return;
        }
        final ProgressDialog pd = ProgressDialog.show(this, "附件下载", "正在下载" + item.vc_FileName);
        final String url = ConfigHelper.getServerWebRoot(this) + item.vc_FileUrl;
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                boolean done = false;
                try {
                    DownloadHelper.saveUrl(url, file);
                    done = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!done)
                    file.delete();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pd.dismiss();
                        attachAdapter.updateDownloadState(item.ID);
                        attachAdapter.notifyDataSetChanged();
                        if (file.exists())
                            ToolHelper.openFile(ArticleDetailActivity.this, file);
                        else
                            Toast.makeText(ArticleDetailActivity.this, "附件下载失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * 详情页的数据请求
     */
    class ArticleDetailDownTask extends ArticleDownTask {
        public ArticleDetailDownTask(Context context, String command, String params) {
            super(context, command, params);
        }

        @Override
        protected void onPostExecute(ArticleResultSet result) {
            // Resultcode：-1网络错误 0服务器异常 1详情 2已读 3附件 7/-7转为学习资料成功/已转过 8收藏 9取消收藏
            switch (result.resultCode) {
                case -1:
                    Toast.makeText(ArticleDetailActivity.this, "网络连接不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    Toast.makeText(ArticleDetailActivity.this, "服务器异常，操作失败！", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    if (result.articleDetail == null)
                        break;
                    article = result.articleDetail;
                    txtArticleTitle.setText(article.title);
                    txtAddUser.setText("发布人：" + article.addUsername);
                    txtTime.setText(article.showTime);
                    txtContent.setText(Html.fromHtml(article.content));
                    txtCommentCount.setText("评论(" + result.commentCount + ")");
                    break;
                case 2:
                    setResult(RESULT_OK, resultIntent);
                    // 首页只提示单位要闻
                    if (articleType == 0)
                        OfflineMsgHelper.updateHomePageNum(ArticleDetailActivity.this, 7, 1);
                    break;
                case 3:
                    attachList.clear();
                    attachList.addAll(result.attachList);
                    attachAdapter.notifyDataSetChanged();
                    txtAttachCount.setText("附件(" + attachList.size() + ")");
                    txtAttachCount.setVisibility(attachList.size() > 0 ? View.VISIBLE : View.GONE);
                    break;
                case 7:
                    Toast.makeText(ArticleDetailActivity.this, "已转为学习资料", Toast.LENGTH_SHORT).show();
                    break;
                case -7:
                    Toast.makeText(ArticleDetailActivity.this, "该文章已在学习资料中", Toast.LENGTH_SHORT).show();
                    break;
                case 8:
                case 9:
                    boolean favorite = result.resultCode == 8;
                    if (article != null)
                        article.isAddToFavorites = favorite;
                    resultIntent.putExtra("Favorite", favorite);
                    setResult(RESULT_OK, resultIntent);
                    Toast.makeText(ArticleDetailActivity.this, favorite ? "收藏成功" : "已取消收藏", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
