/*
 * Shows one announcement in a tabbed ViewPager whose pages come from
 * AnnounceDetailsFragmentPagerAdapter, and finishes on the back button or back key. The adapter
 * reads the same type extra and config flag as this activity, so when it builds a single tab the
 * indicator is hidden.
 */
package net.pelvonia.android.work.announce;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.viewpagerindicator.TabPageIndicator;

import net.pelvonia.android.utilities.BaseFragmentActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

public class AnnounceDetails extends BaseFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu3_announce_data_details);

		ImageButton btn=(ImageButton) findViewById(R.id.btn_back);
        btn.setOnTouchListener(ToolHelper.TouchDark);
        btn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						finish();
					}
        });
		
		AnnounceDetailsFragmentPagerAdapter adapter =new AnnounceDetailsFragmentPagerAdapter(this,getSupportFragmentManager());
		ViewPager mFragmentViewPager=(ViewPager)findViewById(R.id. pager);
		mFragmentViewPager.setAdapter(adapter);
		TabPageIndicator indicator =(TabPageIndicator)findViewById(R.id. indicator);
		indicator.setViewPager (mFragmentViewPager);
		
		int type = getIntent().getIntExtra("type",0);
		// Must match the adapter's test: with tracking off and type 0 there is only one page, so
		// the tab strip is hidden.
		if(!ConfigHelper.ANNOUNCE_EVENT_TRACK_ENABLE && type == 0){
			indicator.setVisibility(View.GONE);
		}
	}	
	
    //重写返回键事件
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
    	// Returning true consumes the back key after finishing, so the default handling never runs
    	// for it.
    	if ((keyCode == KeyEvent.KEYCODE_BACK)){
    		this.finish();
			return true;
    	}
        return super.onKeyDown(keyCode,event);  
    }

}
