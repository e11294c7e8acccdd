/*
 * Lets the user add, edit or delete one family contact within a list of contacts. Each contact's
 * name, phone and mail is kept locally in three preference files, keyed by slot index, and the
 * whole list is passed to MainApp.updateFamily on a background task. initViews reads the mode and
 * slot index from the launching Intent and prefills the form in edit mode; the buttons lead to
 * picking from the address book, saving or deleting. Saving and deleting both validate, rewrite
 * local slots through the shared myFamily_ fields, then hand the full list to SendUpData, which
 * closes the screen when the reply's status is OK. initViews must run before any save or delete,
 * since it sets the mode and creates the progress dialog.
 */
package com.quaritix.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.quaritix.dao.UserMessageDao;
import com.quaritix.dto.FamilyDto;
import com.quaritix.entity.UserMessage;
import com.quaritix.util.BoxMethod;
import com.valledex.util.CommonMethod;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pelvonia.oa.R;

import org.json.JSONObject;

public class EditfamilyContactActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Three separate preference files hold one field each; within a file a contact lives under the
     * field's key prefix plus its slot index, e.g. slot 2's phone is key myFamily_phone2 in file
     * myfamily_phone.
     */
    private static final String SHAREDPREFERENCES_MYFAMILY_NAME = "myfamily_name";
    private static final String SHAREDPREFERENCES_MYFAMILY_PHONE = "myfamily_phone";
    private static final String SHAREDPREFERENCES_MYFAMILY_MAIL = "myfamily_mail";

    private TextView titleTextView;
    private TextView tv_contact_update;
    private EditText nameEditText;
    private EditText phoneEditText;
    private EditText mailEditText;
    private Button deleteButton;

    /**
     * Slot position taken from the Intent: in add mode the new contact goes here, in edit mode the
     * contact here is replaced or removed; both default to 0 when the extra is absent.
     */
    private int addDataIndex;
    private int upDataIndex;
    /**
     * Edit mode starts these with the Intent's values; saveFamily overwrites them with the form
     * contents, and the delete path hands upDataPhone and upDataName to BoxMethod.
     */
    private String upDataName;
    private String upDataPhone;
    private String upDataMail;

    /**
     * Scratch buffer shared by loadFamilyLocationData, which fills it from one slot, and
     * saveFamilyLocationData, which writes whatever it holds to a slot; deleteFamily moves a
     * contact between slots by calling the two in that order.
     */
    private String myFamily_name;
    private String myFamily_phone;
    private String myFamily_mail;

    private EditfamilycontactType editfamilycontactType;
    private SharedPreferences myFamilyName;
    private SharedPreferences myFamilyPhone;
    private SharedPreferences myFamilyMail;


    public enum EditfamilycontactType {
        Editfamilycontact_ADD, Editfamilycontact_EDIT;

        /**
         * Compares against each constant's toString, which for an enum is its name; an
         * unrecognised string gives null, leaving initViews in neither mode, and a null argument
         * throws because equals is called on it.
         */
        public static EditfamilycontactType getFromString(String str) {
            if (str.equals(Editfamilycontact_ADD.toString())) {
                return Editfamilycontact_ADD;
            }
            if (str.equals(Editfamilycontact_EDIT.toString())) {
                return Editfamilycontact_EDIT;
            }
            return null;
        }
    }

    protected void initDatas() {
    }

    @Override
    protected void initViews() {
        tv_contact_update = (TextView) findViewById(R.id.tv_contact_update);
        titleTextView = (TextView) findViewById(R.id.editfamilycontact_textview_title);
        mailEditText = (EditText) findViewById(R.id.editfamilycontact_edittext_mail);
        nameEditText = (EditText) findViewById(R.id.editfamilycontact_edittext_name);
        phoneEditText = (EditText) findViewById(R.id.editfamilycontact_edittext_phone);
        deleteButton = (Button) findViewById(R.id.editfamilycontact_button_delete);
        nameEditText.addTextChangedListener(new TextWatcher() {
            // Guards against re-entry: setText below fires this watcher again, and with the flag
            // false the nested onTextChanged does nothing instead of recursing.
            private boolean textFlag = true;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textFlag) {
                    textFlag = false;
                    // Replaces the whole field with its filtered form, e.g. typing "Li-Ming 2"
                    // becomes "LiMing2", since only digits, Latin letters and common CJK
                    // characters survive getTextValue.
                    String text = nameEditText.getText().toString();
                    nameEditText.setText(getTextValue(text));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-arms the filter for the next edit and moves the caret to the end, because
                // replacing the text resets the selection.
                textFlag = true;
                if (s instanceof Spannable) {
                    Spannable spanText = (Spannable) s;
                    Selection.setSelection(spanText, s.length());
                }
            }
        });
        deleteButton.setOnClickListener(this);
        findViewById(R.id.editfamilycontact_button_save).setOnClickListener(this);
        findViewById(R.id.editfamilycontact_button_add_contact).setOnClickListener(this);


        // Mode and index come from Intent extras; the prefilled name in edit mode also passes
        // through the name filter, since setText fires the watcher.
        editfamilycontactType = EditfamilycontactType.getFromString(getIntent().getStringExtra("editfamilycontactType"));
        if(editfamilycontactType==EditfamilycontactType.Editfamilycontact_ADD){
            titleTextView.setText("新增联系人");
            addDataIndex = getIntent().getIntExtra("addDataIndex", 0);
            tv_contact_update.setText("从通讯录中添加");
            deleteButton.setVisibility(View.GONE);
        }else if(editfamilycontactType==EditfamilycontactType.Editfamilycontact_EDIT){
            titleTextView.setText("编辑联系人");
            tv_contact_update.setText("从通讯录中编辑");
            deleteButton.setVisibility(View.VISIBLE);
            upDataIndex = getIntent().getIntExtra("upDataIndex", 0);
            upDataName = getIntent().getStringExtra("upDataName");
            upDataPhone = getIntent().getStringExtra("upDataPhone");
            upDataMail = getIntent().getStringExtra("upDataMail");
            nameEditText.setText(upDataName);
            phoneEditText.setText(upDataPhone);
            mailEditText.setText(upDataMail);

        }
        // The progress dialog is built here and shown by SendUpData, so saving or deleting relies
        // on initViews having run.
        dlg = new AlertDialog.Builder(getActivity()).setTitle("正在保存").setView(new ProgressBar(getActivity())).create();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_family_contact;
    }

    @Override
    protected void showContent() {


    }

    /**
     * Keeps each character that is an ASCII digit, an ASCII letter or in the range U+4E00 to
     * U+9FA5 and drops everything else, spaces included, so the final trim finds nothing to
     * remove. Each test looks at one character, so at most one pattern matches and nothing is
     * appended twice.
     */
    private String getTextValue(String text) {
        String rs = new String();
        for (int i = 0; i < text.length(); i++) {
            String temp = text.substring(i, i + 1);
            // 判断数字
            if (Pattern.compile("[0-9]*").matcher(temp).matches()) {
                // 数字
                rs += temp;
            }
            // 判断字母
            if (Pattern.compile("[a-zA-Z]").matcher(temp).matches()) {
                // 字母
                rs += temp;
            }
            // 判断汉字
            if (Pattern.compile("[\u4e00-\u9fa5]").matcher(temp).matches()) {
                // 汉字
                rs += temp;
            }
        }
        return rs.trim();
    }

    AlertDialog dlg;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns early when the picker finishes without an Intent; requestCode and resultCode are
        // not checked, so any returning activity with name and mob extras fills the form.
        if (data == null)
            return;
        Bundle bundle = data.getExtras();
        String name = bundle.getString("name");
        String mob = bundle.getString("mob");
        // Both extras must be present; the mail field is left untouched, and the name again passes
        // through the filter.
        if (name != null && mob != null) {
            nameEditText.setText(name);
            phoneEditText.setText(mob);
        }
    }

    /**
     * Reads slot index from each of the three files into the shared myFamily_ fields; a missing
     * key leaves the field null.
     */
    private void loadFamilyLocationData(int index) {
        myFamilyName = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_NAME, MODE_PRIVATE);
        myFamily_name = myFamilyName.getString("myFamily_name" + index, null);
        myFamilyPhone = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_PHONE, MODE_PRIVATE);
        myFamily_phone = myFamilyPhone.getString("myFamily_phone" + index, null);
        myFamilyMail = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_MAIL, MODE_PRIVATE);
        myFamily_mail = myFamilyMail.getString("myFamily_mail" + index, null);
    }

    /**
     * Writes the current myFamily_ fields into slot index of the three files, committing each
     * synchronously; a null value is stored as given, which SharedPreferences treats as removing
     * the key.
     */
    private void saveFamilyLocationData(int index) {
        myFamilyName = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_NAME, MODE_PRIVATE);
        SharedPreferences.Editor FamilyNameEditor = myFamilyName.edit();
        FamilyNameEditor.putString("myFamily_name" + index, myFamily_name);
        FamilyNameEditor.commit();
        myFamilyPhone = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_PHONE, MODE_PRIVATE);
        SharedPreferences.Editor FamilyPhoneEditor = myFamilyPhone.edit();
        FamilyPhoneEditor.putString("myFamily_phone" + index, myFamily_phone);
        FamilyPhoneEditor.commit();
        myFamilyMail = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_MAIL, MODE_PRIVATE);
        SharedPreferences.Editor FamilyMailEditor = myFamilyMail.edit();
        FamilyMailEditor.putString("myFamily_mail" + index, myFamily_mail);
        FamilyMailEditor.commit();
    }

    /**
     * Empties slot index in all three files by storing null, so a later load of that slot yields
     * nulls.
     */
    private void savefillLastLocationData(int index) {
        myFamilyName = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_NAME, MODE_PRIVATE);
        SharedPreferences.Editor FamilyNameEditor = myFamilyName.edit();
        FamilyNameEditor.putString("myFamily_name" + index, null);
        FamilyNameEditor.commit();
        myFamilyPhone = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_PHONE, MODE_PRIVATE);
        SharedPreferences.Editor FamilyPhoneEditor = myFamilyPhone.edit();
        FamilyPhoneEditor.putString("myFamily_phone" + index, null);
        FamilyPhoneEditor.commit();
        myFamilyMail = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_MAIL, MODE_PRIVATE);
        SharedPreferences.Editor FamilyMailEditor = myFamilyMail.edit();
        FamilyMailEditor.putString("myFamily_mail" + index, null);
        FamilyMailEditor.commit();
    }

    /**
     * Applies the same rules as isPass to every contact in the list, always showing the message
     * for the first failure; any exception, such as from a null name, is reported to CrashReport
     * and counts as invalid.
     */
    private Boolean isValid(List<FamilyDto> familyDtos) {
        try {
            for (FamilyDto item : familyDtos) {
                if (item.getName().equals("")) {
                    showMsg("家人的名称不得为空");
                    return false;
                }
                // Length is measured in GBK bytes, where a CJK character takes two and an ASCII
                // character one, so the cap is ten ASCII characters or five Chinese ones; "张三" is
                // 4 bytes and passes.
                if (item.getName().getBytes("GBK").length > 10) {
                    showMsg("家人的名称不得大于10个字符");
                    return false;
                }
                if (item.getPhone().equals("")) {
                    showMsg("家人的手机号码不得为空");
                    return false;
                }
                if (!CommonMethod.isMobile(item.getPhone())) {
                    showMsg("家人的手机号码不正确");
                    return false;
                }
                // Mail is optional: an empty string fails checkEmail but then skips the inner
                // test, so only a non-empty, badly formed address is rejected.
                if (!checkEmail(item.getMail().toString())) {
                    if (!item.getMail().equals("")) {
                        showMsg("邮箱的格式不正确，并不能为空");
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
        }
        return false;
    }
    /**
     * Checks one contact in the order name empty, name over ten GBK bytes, phone empty, phone
     * rejected by CommonMethod.isMobile, then mail, stopping at the first failure; flag chooses
     * whether that failure shows a message, so deleteFamily can test stored slots silently.
     */
    private Boolean isPass(String name,String phone,String mail,boolean flag) {
        try {
            if (name.equals("")) {
                if (flag) {
                    showMsg("家人的名称不得为空");
                }
                return false;
            }
            if (name.getBytes("GBK").length > 10) {
                if (flag) {
                    showMsg("家人的名称不得大于10个字符");
                }
                return false;
            }
            if (phone.equals("")) {
                if (flag) {
                    showMsg("家人的手机号码不得为空");
                }
                return false;
            }
            if (!CommonMethod.isMobile(phone)) {
                if (flag) {
                    showMsg("家人的手机号码不正确");
                }
                return false;
            }
            if (!checkEmail(mail)) {
                if (!mail.equals("")) {
                    if (flag) {
                        showMsg("邮箱的格式不正确，并不能为空");
                    }
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
        }
        return false;
    }

    /**
     * Full-match test: a local part of letters, digits, underscore, hyphen or dot, then either a
     * bracketed dotted numeric prefix or one or more dot-ended host labels, then a 2 to 4 letter
     * or 1 to 3 digit final part and an optional closing bracket. A null address makes matcher
     * throw, which is caught and returns false.
     */
    private static boolean checkEmail(String email) {
        boolean flag = false;
        try {
            String check = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
            Pattern regex = Pattern.compile(check);
            Matcher matcher = regex.matcher(email);
            flag = matcher.matches();
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    /**
     * The single contact is validated with messages before it enters the list, then the whole list
     * is validated again before upload.
     */
    private void saveFamily() {
        upDataName = nameEditText.getText().toString();
        upDataPhone = phoneEditText.getText().toString();
        upDataMail = mailEditText.getText().toString();
        List<FamilyDto> familyDtos = new ArrayList<FamilyDto>();
        FamilyDto familyDto;
        // The existing contacts come from getFamilyDto on a freshly created
        // SetfamilyContactActivity, and that list is then modified with add, set or remove.
        SetfamilyContactActivity familyContactActivity = new SetfamilyContactActivity();
        familyDtos = familyContactActivity.getFamilyDto();
        if (editfamilycontactType == EditfamilycontactType.Editfamilycontact_ADD) {
            myFamily_name = upDataName;
            myFamily_phone = upDataPhone;
            myFamily_mail = upDataMail;
            if (!isPass(myFamily_name,myFamily_phone,myFamily_mail,true)){
                return;
            }
            familyDto = new FamilyDto();
            familyDto.setName(upDataName);
            familyDto.setPhone(upDataPhone);
            familyDto.setMail(upDataMail);
            // add shifts the entry at addDataIndex and later ones up by one in the list, while
            // only slot addDataIndex is written locally; an index past the list size throws
            // IndexOutOfBoundsException.
            familyDtos.add(addDataIndex, familyDto);
            // The local slot is written before the upload; SendUpData writes it again when the
            // reply's status is OK.
            saveFamilyLocationData(addDataIndex);
        } else if (editfamilycontactType == EditfamilycontactType.Editfamilycontact_EDIT) {
            myFamily_name = upDataName;
            myFamily_phone = upDataPhone;
            myFamily_mail = upDataMail;
            if (!isPass(myFamily_name,myFamily_phone,myFamily_mail,true)){
                return;
            }
            familyDto = new FamilyDto();
            familyDto.setName(upDataName);
            familyDto.setPhone(upDataPhone);
            familyDto.setMail(upDataMail);
            // set replaces the entry at upDataIndex, which must be below the list size.
            familyDtos.set(upDataIndex, familyDto);
            saveFamilyLocationData(upDataIndex);
        }
        if (!isValid(familyDtos)) {
            return;
        }
        if (editfamilycontactType == EditfamilycontactType.Editfamilycontact_ADD) {
            showMsg("添加完成");
        } else if (editfamilycontactType == EditfamilycontactType.Editfamilycontact_EDIT) {
            showMsg("修改完成");
        }
        // Tag 0 tells SendUpData to rewrite the local slot on success; the message above is shown
        // before the upload result is known.
        SendUpData(familyDtos, 0);
    }

    /**
     * Compacts the stored slots so remaining contacts stay contiguous, then removes the entry from
     * the list and uploads it. With three contacts A, B, C and upDataIndex 1: i=0 copies A to slot
     * 0; i=1 clears slot 1; i=2 loads C, saves it to slot 1 and, being last, clears slot 2,
     * leaving A, C and an empty slot.
     */
    private void deleteFamily() {
        List<FamilyDto> familyDtos = new ArrayList<FamilyDto>();
        SetfamilyContactActivity familyContactActivity = new SetfamilyContactActivity();
        familyDtos = familyContactActivity.getFamilyDto();
        int familyCount = 0;
        for (int i = 0; i < familyDtos.size(); i++) {
            loadFamilyLocationData(i);
            if (i != upDataIndex) {

                // Stored slots are checked without messages; the first slot that fails stops the
                // copying, leaving later slots as they were.
                if (!isPass(myFamily_name,myFamily_phone,myFamily_mail,false)){
                    break;
                }
                saveFamilyLocationData(familyCount);
                familyCount++;
                if (i == familyDtos.size() - 1) {
                    savefillLastLocationData(i);
                }
            } else {
                savefillLastLocationData(i);
            }

        }
        // remove(int) drops the entry by position, matching the slot skipped above; tag 1 means no
        // local rewrite on success.
        familyDtos.remove(upDataIndex);
        if (!isValid(familyDtos)) {
            return;
        }
        showMsg("删除完毕");
        SendUpData(familyDtos, 1);
    }

    /**
     * 清除全部对话
     *
     * @param relationType 关系
     */
    public void clearConvercation(int relationType) {
        // relationType picks which per-message flag is reset: 0 to 2 map to the F1 to F3 flags and
        // 3 to 5 to the P1 to P3 flags; other values reset nothing but still reach the delete
        // step.
        List<UserMessage> messages = UserMessageDao.getInstance().getTargetChatMessages(relationType, "");
        switch (relationType) {
            case 0:
                for (UserMessage userMessage : messages) {
                    userMessage.setIsF1(0);
                    UserMessageDao.getInstance().updateUserMessage(userMessage);
                }
                break;
            case 1:
                for (UserMessage userMessage : messages) {
                    userMessage.setIsF2(0);
                    UserMessageDao.getInstance().updateUserMessage(userMessage);
                }
                break;
            case 2:
                for (UserMessage userMessage : messages) {
                    userMessage.setIsF3(0);
                    UserMessageDao.getInstance().updateUserMessage(userMessage);
                }
                break;
            case 3:
                for (UserMessage userMessage : messages) {
                    userMessage.setIsP1(0);
                    UserMessageDao.getInstance().updateUserMessage(userMessage);
                }
                break;
            case 4:
                for (UserMessage userMessage : messages) {
                    userMessage.setIsP2(0);
                    UserMessageDao.getInstance().updateUserMessage(userMessage);
                }
                break;
            case 5:
                for (UserMessage userMessage : messages) {
                    userMessage.setIsP3(0);
                    UserMessageDao.getInstance().updateUserMessage(userMessage);
                }
                break;
        }
        String mobileNumber = "";
        // For the first three types the key comes from MainApp's stored family slot of the same
        // number: its phone, or its mail when the lookup by phone returns null. For other types
        // the key keeps its initial value.
        if (relationType < 3) {
            MainApp.getInstance().loadFamilyLocationData(relationType);
            mobileNumber = MainApp.getInstance().myFamily_phone;
            List<UserMessage> userMessages = UserMessageDao.getInstance().getTargetChatMessages(relationType, mobileNumber);
            if (userMessages == null) {
                mobileNumber = MainApp.getInstance().myFamily_mail;
            }
        }
        UserMessageDao.getInstance().deletTargetChatMessages(mobileNumber);
    }

    private void SendUpData(final List<FamilyDto> familyDtos, final int tag) {
        // Shows the dialog created in initViews; onPostExecute cancels it first, so it closes on
        // every outcome.
        dlg.show();
        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... arg0) {
                return MainApp.getInstance().updateFamily(familyDtos);
            }

            protected void onPostExecute(String result) {
                dlg.cancel();
                // A null reply ends quietly: no toast, and the screen stays open for another try.
                if (result == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    // Success requires a status field equal to OK; a missing field or malformed
                    // JSON throws into the catch, which reports to CrashReport without any toast.
                    if (json.getString("status").equals("OK")) {
                        // Only saves (tag 0) rewrite the slot, from the myFamily_ fields that
                        // saveFamily filled; deletes have already rearranged all slots.
                        if (tag == 0) {
                            if (editfamilycontactType == EditfamilycontactType.Editfamilycontact_ADD) {
                                saveFamilyLocationData(addDataIndex);
                            } else if (editfamilycontactType == EditfamilycontactType.Editfamilycontact_EDIT) {
                                saveFamilyLocationData(upDataIndex);
                            }
                        }
                        Toast.makeText(getActivity(), "保存成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // Shows the reply's message text followed by a failure suffix, and the
                        // screen stays open.
                        Toast.makeText(getActivity(), json.getString("message") + "，保存失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    CrashReport.postCatchedException(e);
                }
            }
        }.execute((Void) null);
    }

    /**
     * Routes the three buttons registered in initViews; any other view is ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.editfamilycontact_button_add_contact:
                // Opens the contact picker with request code 0; its reply arrives in
                // onActivityResult.
                Intent intent = new Intent(this, AddContactActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.editfamilycontact_button_save:
                saveFamily();
                break;
            case R.id.editfamilycontact_button_delete:
                deleteFamily();
                if (editfamilycontactType == EditfamilycontactType.Editfamilycontact_EDIT) {
                    // Runs right after deleteFamily returns, whatever its validation result or the
                    // upload's outcome, passing the phone and name the contact was opened with, or
                    // those last read by saveFamily.
                    BoxMethod.saveDeleteName(this, upDataPhone, upDataName);
                }
                break;
            default:
                break;
        }
    }
}
