package net.pelvonia.android.adapters;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.overseas.ChooseApprovalPerson;

/**
 * Single-choice form of the approver list (ChooseApprovalPerson): the rows of
 * ListMultiChooseApprovalPersonDataViewAdapter without the check box, a tap picks the colleague at once.
 */
public class ListChooseColleagueApprovalPersonDataViewAdapter extends ListMultiChooseApprovalPersonDataViewAdapter
{
	private ChooseApprovalPerson chooser;

	public ListChooseColleagueApprovalPersonDataViewAdapter(ChooseApprovalPerson context,
			List<ColleagueListItem> items, int useType)
	{
		super(context, items, useType);
		chooser = context;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		view = super.getView(position, view, parent);
		final ColleagueListItem entity = getItem(position);
		if(entity.getDisplayMode() == 2)
		{
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.choose.setVisibility(View.GONE);
			holder.rl_ColleagueItem.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					chooser.chooseColleague(entity);
				}
			});
		}
		return view;
	}
}
