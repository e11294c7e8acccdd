/*
 * A password prompt that returns RESULT_OK to its caller only when the entered text matches a
 * fixed value, and RESULT_CANCELED from its cancel button. A wrong entry keeps the dialog open.
 */
package net.pelvonia.android.main;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.oa.R;

public class DeleteAndAddValidPointDialog extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_and_add_valid_point_dialog);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		final EditText txtPass = (EditText) findViewById(R.id.et_password);
		txtPass.requestFocus();
		txtPass.setCursorVisible(true);
		
		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An empty entry and a wrong entry both show a toast and leave the dialog open
				// with the typed text in place.
				if(txtPass.getText().toString().equals(""))
				{
					Toast.makeText(DeleteAndAddValidPointDialog.this, "请输入密码", Toast.LENGTH_LONG).show();
					return;
				}
				// The input is lowercased before it is compared with an all-lowercase literal, so
				// the match ignores letter case.
				if(!txtPass.getText().toString().toLowerCase().equals("password_placeholder"))
				{
					Toast.makeText(DeleteAndAddValidPointDialog.this, "密码错误", Toast.LENGTH_LONG).show();
					return;
				}
				setResult(RESULT_OK);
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
