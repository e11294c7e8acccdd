/*
 * Lets the user add a new teammate or edit or delete an existing one, then uploads the whole
 * partner list to the server and mirrors the change into two SharedPreferences files keyed by slot
 * index. initViews reads the mode and slot indexes from the launching intent. The save and delete
 * buttons lead to saveTeammate or deleteTeamma, which fetch the current list, change one entry,
 * validate it and pass it to SendUpData. The fields myTeammate_name and myTeammate_boxId are
 * shared scratch values: loading fills them, saving writes them out, and the upload callback
 * writes them to the chosen slot once the server answers OK.
 */
package com.quaritix.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaritix.MainApp;
import com.quaritix.dto.PartnerDto;
import com.quaritix.util.BoxMethod;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pelvonia.oa.R;

import org.json.JSONObject;

public class EditteamateContactActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Names and box IDs live in two separate preference files, and a teammate in slot n sits under
     * the key prefix plus n in each, so both files must always be written with the same index.
     */
    private static final String SHAREDPREFERENCES_MYTEAMMATE_NAME = "myteammate_name";
    private static final String SHAREDPREFERENCES_MYTEAMMATE_BOXID = "myteammate_boxId";

    public enum EditTeammateType {
        EDITTEAMMATE_ADD, EDITTEAMMATE_EDIT;
        /**
         * Maps the intent extra back to a constant by comparing it with each constant's name. Any
         * other string yields null, which leaves initViews in neither mode, and a null argument
         * throws.
         */
        public static EditTeammateType getFromString(String s) {
            if (s.equals(EDITTEAMMATE_ADD.toString())) {
                return EDITTEAMMATE_ADD;
            } else if (s.equals(EDITTEAMMATE_EDIT.toString())) {
                return EDITTEAMMATE_EDIT;
            }
            return null;
        }
    }

    private String myTeammate_name;
    private String myTeammate_boxId;
    /**
     * In add mode this is the slot where the new teammate is inserted, and in edit mode
     * upDataIndex is the slot being changed. Both come from intent extras and default to 0.
     */
    private int addDataIndex;
    private int upDataIndex;
    private EditTeammateType editTeammateType;

    private TextView titleTextView;
    private Button deleteButton;
    private EditText nameEditText;
    private EditText boxidEditText;

    private String upDataName;
    private String upDataBoxId;

    private SharedPreferences myTeammateName;
    private SharedPreferences myTeammateBoxID;
    /**
     * Guards the name filter so that the setText call inside onTextChanged does not filter again
     * during the nested change it triggers; afterTextChanged sets it back to true.
     */
    private boolean textFlag = true;
    AlertDialog dlg;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_teammate_contact;
    }

    @Override
    protected void initViews() {
        titleTextView = (TextView) findViewById(R.id.editteammatecontact_textview_title);
        boxidEditText = (EditText) findViewById(R.id.editteammatecontact_edittext_boxid);
        nameEditText = (EditText) findViewById(R.id.editteammatecontact_edittext_name);
        deleteButton = (Button) findViewById(R.id.editteammatecontact_button_delete);
        deleteButton.setOnClickListener(this);
        findViewById(R.id.editteammatecontact_button_save).setOnClickListener(this);
        nameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                if (textFlag) {
                    textFlag = false;
                    String text = nameEditText.getText().toString();
                    nameEditText.setText(getTextValue(text));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Runs after every change, including the nested one caused by setText, and places
                // the cursor at the end of the filtered text.
                textFlag = true;
                if (arg0 instanceof Spannable) {
                    Spannable spanText = (Spannable) arg0;
                    Selection.setSelection(spanText, arg0.length());
                }
            }
        });
        editTeammateType = EditTeammateType.getFromString(getIntent().getStringExtra("editTeammateType"));
        if (editTeammateType == EditTeammateType.EDITTEAMMATE_ADD) {
            titleTextView.setText("新增队友");
            addDataIndex = getIntent().getIntExtra("addDataIndex", 0);
            deleteButton.setVisibility(View.GONE);
        } else if (editTeammateType == EditTeammateType.EDITTEAMMATE_EDIT) {
            titleTextView.setText("编辑队友");
            deleteButton.setVisibility(View.VISIBLE);
            upDataIndex = getIntent().getIntExtra("upDataIndex", 0);
            upDataName = getIntent().getStringExtra("upDataName");
            upDataBoxId = getIntent().getStringExtra("upDataBoxId");
            nameEditText.setText(upDataName);
            boxidEditText.setText(upDataBoxId);
        }
        // Progress dialog that SendUpData shows while the upload runs and that onPostExecute
        // cancels.
        dlg = new AlertDialog.Builder(getActivity()).setTitle("正在保存").setView(new ProgressBar(getActivity())).create();
    }

    // 只保留数字、字母和汉字
    private String getTextValue(String text) {
        // Builds the result one character at a time and appends a character when it is a digit, an
        // ASCII letter or a character in the CJK range U+4E00 to U+9FA5. For example, "a b-中1"
        // becomes "ab中1". A single character matches at most one of the three patterns, so nothing
        // is appended twice.
        String T = new String();
        for (int i = 0; i < text.length(); i++) {

            String m = text.substring(i, i + 1);
            Pattern p3 = Pattern.compile("[0-9]*");
            Matcher m1 = p3.matcher(m);
            if (m1.matches()) {
                T += m;
            }
            Pattern p4 = Pattern.compile("[a-zA-Z]");
            Matcher m4 = p4.matcher(m);
            if (m4.matches()) {
                T += m;
            }
            Pattern p2 = Pattern.compile("[\u4e00-\u9fa5]");
            Matcher m2 = p2.matcher(m);
            if (m2.matches()) {
                T += m;
            }
        }
        return T.trim();
    }

    @Override
    protected void initDatas() {
    }

    @Override
    protected void showContent() {
    }

    private void loadTeammateLocationData(int index) {
        // Fills the shared fields from the given slot; a missing key leaves the field null.
        myTeammateName = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYTEAMMATE_NAME, Context.MODE_PRIVATE);
        myTeammate_name = myTeammateName.getString("myTeammate_name" + index, null);
        myTeammateBoxID = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYTEAMMATE_BOXID,
                Context.MODE_PRIVATE);
        myTeammate_boxId = myTeammateBoxID.getString("myTeammate_boxId" + index, null);
    }

    /**
     * Copies the current shared fields into the given slot of both files, committing each edit
     * synchronously.
     */
    private void saveTeammateLocationData(int index) {
        myTeammateName = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYTEAMMATE_NAME, Context.MODE_PRIVATE);
        Editor nameEditor = myTeammateName.edit();
        nameEditor.putString("myTeammate_name" + index, myTeammate_name);
        nameEditor.commit();
        myTeammateBoxID = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYTEAMMATE_BOXID,
                Context.MODE_PRIVATE);
        Editor boxidEditor = myTeammateBoxID.edit();
        boxidEditor.putString("myTeammate_boxId" + index, myTeammate_boxId);
        boxidEditor.commit();
    }

    // 清除指定位置的队友信息
    private void savefillLastLocationData(int index) {
        myTeammateName = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYTEAMMATE_NAME, Context.MODE_PRIVATE);
        Editor nameEditor = myTeammateName.edit();
        // Putting null removes the key, so a later load of this slot returns null.
        nameEditor.putString("myTeammate_name" + index, null);
        nameEditor.commit();
        myTeammateBoxID = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYTEAMMATE_BOXID,
                Context.MODE_PRIVATE);
        Editor boxidEditor = myTeammateBoxID.edit();
        boxidEditor.putString("myTeammate_boxId" + index, null);
        boxidEditor.commit();
    }

    private Boolean isValid(List<PartnerDto> partnerDtos) {
        try {
            for (PartnerDto dto : partnerDtos) {

                // Checks every entry of the full list before it is uploaded. The name limit counts
                // GBK bytes, so ten ASCII letters or five Chinese characters fit. Box IDs longer
                // than six characters are rejected, and any exception, such as from a null name,
                // is reported and fails the check.
                if (dto.getName().equals("")) {
                    showMsg("队友的名称不得为空");
                    return false;
                }
                if (dto.getName().getBytes("GBK").length > 10) {
                    showMsg("队友的名称不得大于10个字符");
                    return false;
                }
                if (dto.getBoxSerialNumber().equals("")) {
                    showMsg("队友的盒子ID不得为空");
                    return false;
                }
                if (dto.getBoxSerialNumber().length() > 6) {
                    showMsg("队友的盒子ID输入有误");
                    return false;
                }

            }
            return true;

        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            return false;
        }
    }

    private Boolean isPass(String myTeammate_name, String myTeammate_boxId, boolean flag) {
        try {

            // Validates one name and box ID, showing a message only when flag is true. The box ID
            // must parse as an integer of at least 100000, so together with the six-character
            // limit in isValid a saved ID is a number from 100000 to 999999. A non-numeric ID or a
            // null argument throws, is reported and returns false without a message.
            if (myTeammate_name.equals("")) {
                if (flag == true) {
                    showMsg("队友的名称不得为空");
                }
                return false;
            }
            if (myTeammate_name.getBytes("GBK").length > 10) {
                if (flag == true) {
                    showMsg("队友的名称不得大于10个字符");
                }
                return false;
            }
            if (myTeammate_boxId.equals("")) {
                if (flag == true) {
                    showMsg("队友的盒子ID不得为空");
                }
                return false;
            }

            if (Integer.valueOf(myTeammate_boxId).intValue() < 100000) {
                if (flag == true) {
                    showMsg("队友的盒子ID输入有误");
                }
                return false;
            }
            return true;

        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            return false;
        }
    }

    private void saveTeammate() {
        upDataName = nameEditText.getText().toString();
        upDataBoxId = boxidEditText.getText().toString();

        List<PartnerDto> editTeammateDtos = new ArrayList<PartnerDto>();
        // Takes the current partner list from a SetteammateContactActivity; the add or edit below
        // changes this list before it is validated and uploaded.
        SetteammateContactActivity SetteammateContactActivity = new SetteammateContactActivity();
        editTeammateDtos = SetteammateContactActivity.getPartnerDto();

        if (editTeammateType == EditTeammateType.EDITTEAMMATE_ADD) {
            myTeammate_name = upDataName;
            myTeammate_boxId = upDataBoxId;

            if (isPass(myTeammate_name, myTeammate_boxId, true) != true)
                return;

            PartnerDto dto = new PartnerDto();
            dto.setName(upDataName);
            dto.setBoxSerialNumber(upDataBoxId);
            // Inserts the new entry at the slot and shifts later entries up by one.
            editTeammateDtos.add(addDataIndex, dto);

        } else if (editTeammateType == EditTeammateType.EDITTEAMMATE_EDIT) {
            myTeammate_name = upDataName;
            myTeammate_boxId = upDataBoxId;

            if (isPass(myTeammate_name, myTeammate_boxId, true) != true)
                return;

            PartnerDto dto = new PartnerDto();
            dto.setName(upDataName);
            dto.setBoxSerialNumber(upDataBoxId);
            // Replaces the entry at the edited slot.
            editTeammateDtos.set(upDataIndex, dto);
        }

        if (!isValid(editTeammateDtos))
            return;

        if (editTeammateType == EditTeammateType.EDITTEAMMATE_ADD) {
            // The completion message appears before the upload result is known.
            showMsg("添加完成");
        } else if (editTeammateType == EditTeammateType.EDITTEAMMATE_EDIT) {
            showMsg("修改完成");
        }

        // Flag 0 tells the callback to write the shared fields into the add or edit slot once the
        // server accepts the list.
        SendUpData(editTeammateDtos, 0);

    }

    private void deleteTeamma() {
        List<PartnerDto> editTeammateDtos = new ArrayList<PartnerDto>();

        SetteammateContactActivity SetteammateContactActivity = new SetteammateContactActivity();
        editTeammateDtos = SetteammateContactActivity.getPartnerDto();

        // Compacts the stored slots so the remaining teammates stay contiguous. Each slot other
        // than the deleted one is copied down to slot teammatecount, the deleted slot is cleared,
        // and the old last slot is cleared after it is copied. For three slots with upDataIndex 1:
        // slot 0 stays, slot 1 is cleared, slot 2 moves to slot 1, and slot 2 is cleared. The loop
        // stops at the first slot that fails isPass.
        int teammatecount = 0;
        for (int i = 0; i < editTeammateDtos.size(); i++) {
            loadTeammateLocationData(i);
            if (i != upDataIndex) {
                if (isPass(myTeammate_name, myTeammate_boxId, true) == true) {
                    saveTeammateLocationData(teammatecount);
                    teammatecount++;
                    if (i == editTeammateDtos.size() - 1) {
                        savefillLastLocationData(i);
                    }
                } else {
                    break;
                }
            } else {
                savefillLastLocationData(i);
            }
        }
        // The preferences have already been rewritten at this point, before the server answers;
        // the in-memory list then drops the same entry.
        editTeammateDtos.remove(upDataIndex);
        if (!isValid(editTeammateDtos))
            return;

        showMsg("删除完毕");

        // Flag 1 skips the slot write in the callback, because the slots were rewritten above.
        SendUpData(editTeammateDtos, 1);
    }

    private void SendUpData(List<PartnerDto> partnerDtos, int flag) {
        dlg.show();
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... arg0) {
                // Runs off the main thread. The returned string is parsed as JSON with a status
                // field and, when the status is not OK, a message field.
                String resultstatus = MainApp.getInstance().updatePartners(partnerDtos);
                return resultstatus;
            }

            @Override
            protected void onPostExecute(String result) {
                dlg.cancel();
                // A null result only closes the dialog and shows no message. A parse error or a
                // missing field is reported through CrashReport.
                if (result == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getString("status").equals("OK")) {
                        if (flag == 0) {
                            if (editTeammateType == EditTeammateType.EDITTEAMMATE_ADD) {
                                saveTeammateLocationData(addDataIndex);
                            } else if (editTeammateType == EditTeammateType.EDITTEAMMATE_EDIT) {
                                saveTeammateLocationData(upDataIndex);
                            }
                        }
                        Toast.makeText(getActivity(), "保存成功", Toast.LENGTH_SHORT).show();
                        // The activity finishes only after a successful upload, so a failed one
                        // leaves the form open for another try.
                        finish();
                    } else {
                        Toast.makeText(getActivity(), json.getString("message") + "，保存失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    CrashReport.postCatchedException(e);
                }
            }

        }.execute((Void) null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.editteammatecontact_button_save:
            saveTeammate();
            break;
        case R.id.editteammatecontact_button_delete:
        	deleteTeamma();
        	// Runs right after deleteTeamma returns, whether or not its validation passed and
        	// before the upload completes. It uses the box ID and name that the intent passed in.
        	if(editTeammateType==EditTeammateType.EDITTEAMMATE_EDIT){
        		BoxMethod.saveDeleteName(EditteamateContactActivity.this,upDataBoxId, upDataName);
        	}
            break;
        default:
            break;
        }

    }
}
