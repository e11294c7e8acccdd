/*
 * A pop-up menu for one group member. It shows the name of the GroupPersonItem passed in
 * "popMenuEntity" and returns that same item with a menuIndex telling the caller which option was
 * picked.
 */
package net.pelvonia.android.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.pelvonia.android.domain.GroupPersonItem;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.oa.R;

public class GroupDetailPopMenu extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_detail_pop_menu);
		
		Intent it = getIntent();
		// The caller must supply this extra. If it is missing, entity is null and getName below
		// throws.
		final GroupPersonItem entity = (GroupPersonItem)it.getSerializableExtra("popMenuEntity");
		
		// show options
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(entity.getName()); // item title
		Bundle b = new Bundle();
		b.putSerializable("popMenuEntity", entity);
		final Intent res = new Intent();
		res.putExtras(b);
		
		LinearLayout llViewDetails = (LinearLayout)findViewById(R.id.ll_viewDetails);
		llViewDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// menuIndex 1 is the view-details option and 2 is the delete-person option. Both
				// share the result intent, which already carries the entity.
				res.putExtra("menuIndex", 1);
				setResult(RESULT_OK, res);
				finish();
			}
		});
		LinearLayout llDelPerson = (LinearLayout)findViewById(R.id.ll_delPerson);
		llDelPerson.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				res.putExtra("menuIndex", 2);
				setResult(RESULT_OK, res);
				finish();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A touch that no child view handles returns RESULT_CANCELED with no data.
		setResult(RESULT_CANCELED);
		finish();
		return true;
	}
}
