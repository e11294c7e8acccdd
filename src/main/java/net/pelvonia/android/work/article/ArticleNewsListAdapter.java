package net.pelvonia.android.work.article;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.pelvonia.android.work.article.tips_yjtc.CustomDrawable;
import net.pelvonia.oa.R;

/**
 * 文章列表
 */
public class ArticleNewsListAdapter extends ArticleListAdapter {

    /**
     * Static, so every adapter instance overwrites them.
     */
    public static int tv_width;
    public static int tv_height;
    private int textViewSize = 15;


    /**
     * 15 dp converted to pixels, e.g. density 2.0 gives 30 px.
     */
    public ArticleNewsListAdapter(Context context, List<ArticleModel> list) {
        super(context, list);

        //转化单位，dp转像素
        tv_width = (int) (textViewSize * context.getResources().getDisplayMetrics().density);
        tv_height = (int) (textViewSize * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArticleModel item = (ArticleModel) getItem(position);
        // 复用已有的视图
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.app_article_list_item_4hyxw, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.lastUser = (TextView) convertView.findViewById(R.id.tv_catName);
            holder.lastTime = (TextView) convertView.findViewById(R.id.tv_lastTime);
            holder.newsBackground = (ImageView)  convertView.findViewById(R.id.iv_newsbackground);
            holder.favoriteTextView = (TextView) convertView.findViewById(R.id.tv_favorite);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // 设置数据
        holder.title.setText(item.title);
        holder.lastUser.setText("发布人：" + item.addUsername);
        holder.lastTime.setText(item.showTime);
        if (item.readState == 0) {
            holder.title.setTextColor(Color.RED);
        } else {
            holder.title.setTextColor(Color.BLACK);
        }
        
        if(item.isAddToFavorites){
        	holder.favoriteTextView.setVisibility(View.VISIBLE);
        	holder.favoriteTextView.setTag(""+position);
        	holder.favoriteTextView.setWidth(tv_width);
        	holder.favoriteTextView.setHeight(tv_height);
        	// Sized to tv_width by tv_height to match the bounds given to the drawable.
        	holder.favoriteTextView.setBackgroundDrawable(new CustomDrawable(context,Color.RED,R.drawable.heart_red,new Rect(0,0,tv_width,tv_height)));
        }else
        	holder.favoriteTextView.setVisibility(View.GONE);
        
        //填充新闻的背景图
        if(item.imgUrl == null || item.imgUrl.isEmpty()){
            holder.newsBackground.setVisibility(View.GONE);
        }
        else{
            holder.newsBackground.setVisibility(View.VISIBLE);
            // Rows with an image URL load it through Picasso. The news_icon drawable is shown
            // while loading and when loading fails.
            Picasso.with(context)
                    .load(item.imgUrl)
                    .placeholder(R.drawable.news_icon)
                    .error(R.drawable.news_icon)
                    .fit()
                    .centerCrop()
                    .into(holder.newsBackground);
        }

        return convertView;

    }
}
