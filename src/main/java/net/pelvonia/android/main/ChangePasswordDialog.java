/*
 * Collects the current, new and confirmation passwords, checks them in a fixed order, and hands
 * the new password back to the starting activity as a result. It does not store the new password
 * itself, so the caller must act on the returned "newPwd" extra.
 */
package net.pelvonia.android.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.oa.R;

public class ChangePasswordDialog extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_dialog);
        // The keyboard opens with the window because the current-password field takes focus right
        // away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        final EditText txtnowpd = (EditText) findViewById(R.id.et_nowpd);
        final EditText txtnewpd = (EditText) findViewById(R.id.et_newpd);
        final EditText txtcpd = (EditText) findViewById(R.id.et_confirmpd);
        txtnowpd.requestFocus();
        txtnowpd.setCursorVisible(true);
        Button btnOk = (Button) findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks stop at the first failure. Emptiness is tested without trimming, so a
                // field holding only spaces passes.
                if (txtnowpd.getText().toString().equals("")){
                    Toast.makeText(ChangePasswordDialog.this, "请输入现有密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The typed current password must exactly match the one held by CurrentUser. On a
                // mismatch all three fields are cleared, so the user starts over.
                if (!txtnowpd.getText().toString().equals(CurrentUser.getUserPassword())){
                    Toast.makeText(ChangePasswordDialog.this, "现有密码输入错误，请重新输入", Toast.LENGTH_SHORT).show();
                    txtnowpd.setText("");
                    txtnewpd.setText("");
                    txtcpd.setText("");
                    return;
                }
                if (txtnewpd.getText().toString().equals("")){
                    Toast.makeText(ChangePasswordDialog.this, "请输入新设密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (txtcpd.getText().toString().equals("")){
                    Toast.makeText(ChangePasswordDialog.this, "请输入确认密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // On a mismatch only the new and confirmation fields are cleared; the verified
                // current password stays filled in.
                if (!txtnewpd.getText().toString().equals(txtcpd.getText().toString())){
                    Toast.makeText(ChangePasswordDialog.this, "两次密码输入不一致，请重新输入", Toast.LENGTH_SHORT).show();
                    txtnewpd.setText("");
                    txtcpd.setText("");
                    return;
                }
                // Success returns RESULT_OK with the new password under "newPwd". The cancel
                // button returns RESULT_CANCELED with no data.
                Intent info = new Intent();
                info.putExtra("newPwd", txtnewpd.getText().toString());
                setResult(RESULT_OK, info);
                finish();
            }
        });
        Button btnCancle = (Button) findViewById(R.id.btnCancle);
        btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
