/*
 * Shows the pictures of one emotion set in an adapter view. On every getView, each item's image is
 * loaded from the app assets by its relative file name and decoded. The image view is then sized
 * from the bitmap's width and height through dp2px, and the asset stream is closed in finally.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.pelvonia.android.domain.EmotionItem;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

/**
 * 列出指定emotion表情集的表情列表
 */
public class ListEmotionItemViewAdapter extends BaseAdapter
{
	private static final String TAG = ListEmotionItemViewAdapter.class.getSimpleName();
	
	private List<EmotionItem> coll;

	private LayoutInflater mInflater;
	private Context ctx;

	static class ViewHolder
	{		
		ImageView	pic;
	}

	public ListEmotionItemViewAdapter(Context ctx, List<EmotionItem> coll)
	{
		this.ctx = ctx;
		this.coll = coll;
		mInflater = LayoutInflater.from(ctx);
	}

	public int getCount()
	{
		return coll.size();
	}

	public EmotionItem getItem(int position)
	{
		return coll.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		EmotionItem entity = coll.get(position);
		ViewHolder holder = null;        //表情holder
		
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.chat_more_func_emotion_item, parent, false);
			
			holder.pic = (ImageView) convertView.findViewById(R.id.iv_emotion);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// 得到emotion item 对应的文件流
		AssetManager am = ctx.getAssets();
		
		InputStream in=null;  
		try {  
		    in = am.open(entity.getRelativeFileName());  //打开文件名对应的文件流
		    Bitmap b=BitmapFactory.decodeStream(in);
		    //设置图片的宽高
		    int imageWidth = ToolHelper.dp2px(ctx, b.getWidth());
		    int imageHeight = ToolHelper.dp2px(ctx, b.getHeight());
		    LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
	                imageWidth, imageHeight);
		    holder.pic.setLayoutParams(para);
		    
		    holder.pic.setImageBitmap(null);
		    holder.pic.setImageBitmap(b);
		   
		    
		} catch (IOException ex) {  
		     ex.printStackTrace();  
		}finally{  
		    // in stays null when open failed, so close only runs for a stream that was opened.
		    if (in!=null) {  
		        try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}  
		    }  
		}  
		
		return convertView;
	}
}
