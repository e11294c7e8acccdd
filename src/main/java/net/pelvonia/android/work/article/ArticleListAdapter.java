package net.pelvonia.android.work.article;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * 文章列表的基类，子类按列表样式实现getView
 */
public abstract class ArticleListAdapter extends BaseAdapter {
    protected Context context;
    protected List<ArticleModel> list;

    public ArticleListAdapter(Context context, List<ArticleModel> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 把该文章标为已读（只改第一条ID相同的）
     */
    public void updateItemRead(String articleID) {
        for (ArticleModel item : list) {
            if (item.ID.equals(articleID)) {
                item.readState = 1;
                break;
            }
        }
    }

    static class ViewHolder {
        TextView title;
        TextView lastUser;
        TextView lastTime;
        ImageView newsBackground;
        TextView favoriteTextView;
    }
}
