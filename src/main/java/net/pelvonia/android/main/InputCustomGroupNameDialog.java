/*
 * Asks for a group name, prefilled from the optional "oldGroupName" extra. It returns the name as
 * "groupName" with RESULT_OK, or RESULT_CANCELED from the cancel button.
 */
package net.pelvonia.android.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.oa.R;

public class InputCustomGroupNameDialog extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_group_name_dialog);
        // The keyboard opens with the dialog because the name field takes focus right away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		final EditText txtName = (EditText) findViewById(R.id.et_groupname);
		txtName.requestFocus();
		txtName.setCursorVisible(true);

		// Without the extra, the field starts empty.
		String oldGpName = getIntent().getStringExtra("oldGroupName");
		if (null != oldGpName)
			txtName.setText(oldGpName);
		
		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only a fully empty field is rejected. The text is not trimmed, so a name made of
				// spaces is accepted and returned as typed.
				if(txtName.getText().toString().equals(""))
				{
					Toast.makeText(InputCustomGroupNameDialog.this, "请输入群组名称", Toast.LENGTH_LONG).show();
					return;
				}

				Intent i = new Intent();
				i.putExtra("groupName", txtName.getText().toString());
				setResult(RESULT_OK, i);
				finish();
			}
		});
		
		Button btnCancle = (Button) findViewById(R.id.btnCancle);
		btnCancle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
