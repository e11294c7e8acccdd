/*
 * Shows the members of the chat group open in CurrentChatToUser as a grid. For custom groups it
 * lets the user quit, and lets the group's manager disband, rename, add members and remove
 * members. A notify id below the app_team_message_start_id resource is treated as a department
 * group, loaded through queryDepartmentByNotifyId and shown without editing controls; any other id
 * loads a CustomGroupInfo into cgi. Each server action starts from a click or from
 * onActivityResult after a network check, runs on MainActivity.cachedThreadPool as a multipart
 * POST, and reports back by sending processHandler a code from 0 to 4; the handler then updates
 * the grid and title, sends local broadcasts and pushes a command string to the other members
 * through OfflineMsgHelper. The fields longClickEntity, cobjs and newGroupName are written on the
 * UI thread before a worker starts and are read again by that worker and by the handler, so they
 * must not change while a request is in flight.
 */
package net.pelvonia.android.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListGroupPersonViewAdapter;
import net.pelvonia.android.chat.ChatMainActivity;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.domain.CustomGroupPeopleInfo;
import net.pelvonia.android.domain.DepartmentInfo;
import net.pelvonia.android.domain.GroupPersonItem;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;
import net.pelvonia.switchbutton.SwitchButton;

public class GroupDetails extends BaseActivity {
    /**
     * Log tag for the request and response traces written by the four server methods.
     */
    private static String TAG = "GroupDetails";
    private GridView lstGrid;
    /**
     * Backing list for the grid adapter. Click and long-click positions index straight into it, so
     * every add or remove must be followed by notifyDataSetChanged on the UI thread.
     */
    private ArrayList<GroupPersonItem> mDataArrays;
    /**
     * Read before each server request to check that an active network exists.
     */
    private ConnectivityManager sockMan;
    private ListGroupPersonViewAdapter mAdapter;
    /**
     * Member chosen by the most recent long-click. removePersonToGroup on the worker thread and
     * case 3 of the handler both read it, so it names the member being removed for the whole round
     * trip.
     */
    private GroupPersonItem longClickEntity;
    /**
     * Directory prefix for cached head pictures; a member's picture path is this prefix plus the
     * user id plus the user_head_extension string.
     */
    private String userHeadPicCache;
    /**
     * Selection returned by ColleagueInfoList for request 1002. Each element is cast to
     * ColleagueListItem both by addPersonToGroup and by handler case 2.
     */
    private Object[] cobjs;
    /**
     * Spinner shown while a server call runs; every handler case that answers a request dismisses
     * it.
     */
    private ProgressDialog pd;
    /**
     * Custom group record, assigned only in the custom-group branch of onCreate. It stays null for
     * department groups or when the database has no row for the notify id.
     */
    private CustomGroupInfo cgi;
    /**
     * Name returned by the rename dialog, kept in a field because both updateGroupName and handler
     * case 1 need it after onActivityResult returns.
     */
    private String newGroupName;
    private TextView groupName;
    /**
     * Group notify id used in broadcasts, in command strings and in the stored notification
     * setting.
     */
    private String currentChatToUserId;
    private TextView title;
    /**
     * Member count shown in the title. It counts the items added by iniPersons and is adjusted on
     * the UI thread after adds and removals.
     */
    private int personNum=0;
    /**
     * Member ids of a custom group, each followed by a comma, for example "12,15,20,". Callers
     * strip the final comma with substring(0, length-1) before sending, giving "12,15,20". Only
     * groupType 2 fills it in iniPersons.
     */
    private StringBuilder customGroupUserIds=new StringBuilder();

    //ui处理事件
    private Handler processHandler=new Handler()
    {
        // Codes sent by the workers: 0 quit or disband done, 1 rename done, 2 members added, 3
        // member removed, 4 any failure. The handler is created while the activity is constructed,
        // so these cases run on the main thread and may touch views.
        @Override
        public void handleMessage(Message msg) {
            // A message that arrives while the current thread is flagged interrupted is skipped,
            // but super.handleMessage still runs.
            if(!Thread.currentThread().isInterrupted()) {
                switch (msg.what)
                {   //退出或解散
                    case 0:
                        if(ChatMainActivity.instance!=null)
                        {
                            // Closes the open chat window, if one exists, because the user is no
                            // longer in the group.
                            ChatMainActivity.instance.cleanAndExit();
                        }
                        // Tells the main screen to drop this group's entry, identified by both its
                        // notify id and its group id.
                        Intent delGroupIntent=new Intent(ChatMsgEntity.DEL_CUSTOM_GROUP_ONMAINFRAME_ACTION );
                        delGroupIntent.putExtra("groupNotifyId", currentChatToUserId);
                        delGroupIntent.putExtra("groupId",cgi.groupId);
                        sendBroadcast(delGroupIntent);
                        //发送广播提醒
                        String trueOrFalse="false";
                        // The flag is "true" when the current user is the group's manager, so
                        // receivers can tell a disband from a plain quit. parseInt throws if the
                        // current user id is not numeric.
                        if(cgi.managerUserId==Integer.parseInt(CurrentUser.getUserId()))
                        {  trueOrFalse="true"; }
                        // Command layout is QuitCustomGroup#notifyId#isManager#userId#groupId,
                        // sent to every id in the list with its trailing comma stripped. With an
                        // empty list nothing is sent.
                        if(customGroupUserIds.length()>0)
                        OfflineMsgHelper.sendCmdBroadCast(GroupDetails.this,customGroupUserIds.toString().substring(0,customGroupUserIds.length()-1),"QuitCustomGroup#" + currentChatToUserId +"#" + trueOrFalse + "#" + CurrentUser.getUserId() + "#" + cgi.groupId);
                        // The leave-team broadcast goes out only when the app_use_signalr resource
                        // is false and the user was not the manager.
                        if(!Boolean.parseBoolean(GroupDetails.this.getString(R.string.app_use_signalr)) && trueOrFalse.equals("false"))
                        {
                            Intent sysMsg=new Intent(ChatMsgEntity.SEND_MESSAGE_LEAVE_TEAM_ACTION);
                            sysMsg.putExtra("quitCustomGroupId",cgi.groupId);
                            sendBroadcast(sysMsg);
                        }
                        // The spinner is dismissed before exitDialog finishes the activity.
                        pd.dismiss();
                        exitDialog();
                        break;
                    //修改群组
                    case 1:
                        pd.dismiss();
                        groupName.setText(newGroupName);
                        // Only when this group is the chat currently open (a non-empty id equal to
                        // currentChatToUserId) are the stored chat name and the open chat window's
                        // title changed.
                        if(!CurrentChatToUser.getUserId().equals("") && CurrentChatToUser.getUserId().equals(currentChatToUserId)) {
                            CurrentChatToUser.setUserRealName(newGroupName); //本群在前台
                            //改群窗口标题
                            if(ChatMainActivity.instance!=null)ChatMainActivity.instance.mTitle.setText(newGroupName);
                        }
                        //主页的文字状态改变
                        Intent changeGroupNameIntent=new Intent(ChatMsgEntity.UPDATE_CUSTOM_GROUP_NAME_ONMAINFRAME_ACTION);
                        // Lets the main screen relabel the group, keyed by notify id.
                        changeGroupNameIntent.putExtra("newGroupName",newGroupName);
                        changeGroupNameIntent.putExtra("groupNotifyId",currentChatToUserId);
                        // After this broadcast, the UpdateCustomGroupName#notifyId#newName command
                        // goes to the members, unless the member list is empty.
                        sendBroadcast(changeGroupNameIntent);
                        //发送广播提醒
                        if(customGroupUserIds.length()>0)
                        OfflineMsgHelper.sendCmdBroadCast(GroupDetails.this,customGroupUserIds.toString().substring(0,customGroupUserIds.length()-1),"UpdateCustomGroupName#" + currentChatToUserId +"#" + newGroupName);
                        break;
                    //添加群成员
                    case 2:
                        // addPersonToGroup posted a runnable that appends the new members and
                        // raises personNum, and it did so before sending this message. The
                        // handler's queue runs them in posting order, so the grid refresh and the
                        // title already see the new count.
                        pd.dismiss();
                        mAdapter.notifyDataSetChanged();
                        title.setText("接收消息成员(" + personNum + "人)");
                        //发送广播提醒
                        StringBuilder addNewSb=new StringBuilder();
                        // Collects the chosen ids except the current user's, both for the command
                        // and into customGroupUserIds, so later commands also reach the new
                        // members.
                        for(int i=0;i<cobjs.length;i++) {
                            ColleagueListItem newItem =(ColleagueListItem)cobjs[i];
                            if (!newItem.getUserId().equals(CurrentUser.getUserId())) {
                                addNewSb.append(newItem.getUserId());
                                addNewSb.append(",");
                                customGroupUserIds.append(newItem.getUserId()).append(",");
                            }
                        }
                        // Command layout is AddCustomGroupPerson#groupId#addedIds#notifyId. It is
                        // sent to the whole list, which now includes the added members, so they
                        // learn of the change too.
                        OfflineMsgHelper.sendCmdBroadCast(GroupDetails.this,customGroupUserIds.toString().substring(0,customGroupUserIds.length()-1),"AddCustomGroupPerson#" + cgi.groupId + "#" + addNewSb.toString().substring(0,addNewSb.length()-1)+"#"+cgi.notifyId);
                        break;
                    //移除群成员
                    case 3:
                        pd.dismiss();
                        // longClickEntity is the same object the long-click took from mDataArrays,
                        // so remove finds it.
                        mDataArrays.remove(longClickEntity);
                        personNum--;
                        mAdapter.notifyDataSetChanged();
                        title.setText("接收消息成员(" + personNum + "人)");

                        //移除自身
                        String ss=removeId(customGroupUserIds.toString(), CurrentUser.getUserId());
                        customGroupUserIds=new StringBuilder();
                        customGroupUserIds.append(ss);
                        //发送移除群组成员广播
                        OfflineMsgHelper.sendCmdBroadCast(GroupDetails.this,customGroupUserIds.toString().substring(0,customGroupUserIds.length()-1),"RemoveCustomGroupPerson#" + cgi.groupId + "#" + longClickEntity.getUserId() +"#" + currentChatToUserId);
                        //发送之后，移除被删成员
                        String s=removeId(customGroupUserIds.toString(), String.valueOf(longClickEntity.getUserId()));
                        customGroupUserIds=new StringBuilder();
                        customGroupUserIds.append(s);
                        break;
                    case 4:
                        // Shared failure path for all four server calls, whatever the cause: bad
                        // status, a false reply or an exception.
                        pd.dismiss();
                        Toast.makeText(GroupDetails.this, "操作失败，请重试", Toast.LENGTH_LONG).show();
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_group_user_details);
        sockMan = (ConnectivityManager) getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        mDataArrays = new ArrayList<>();
        userHeadPicCache = ToolHelper.getAppCacheDirectoryPath(this) + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;
        // Read once, so every action on this screen targets the group that was open when it was
        // created.
        currentChatToUserId = CurrentChatToUser.getUserId();
        // 提示框
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user cannot dismiss it and start another action while a worker is
        // still running.
        pd.setCancelable(false);
        lstGrid = (GridView) findViewById(R.id.gridview);
        // Column width is 80 dp scaled by the user's font scale setting, then converted to pixels.
        lstGrid.setColumnWidth(ToolHelper.dp2px(this,80 * BaseActivity.getFontScaleValue(this)));
        // Tapping any member, including oneself, opens that person's detail screen.
        lstGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                GroupPersonItem tempEntity = mDataArrays
                        .get(position);
                viewPersonDetails(tempEntity);
            }
        });

        title = (TextView) findViewById(R.id.tv_title);
        LinearLayout changeGourpName = (LinearLayout) findViewById(R.id.rl_groupName);
        groupName = (TextView) findViewById(R.id.tv_groupName);
        TextView creatUser = (TextView) findViewById(R.id.tv_createUser);
        TextView createTime = (TextView) findViewById(R.id.tv_createTime);
        SwitchButton gourpNotify = (SwitchButton) findViewById(R.id.sb_sound);

        //通知检测
        String notifyGroupIds= ConfigHelper.getUserGroupNotifyParam(GroupDetails.this);
        // The stored setting is a comma-terminated list of notify ids. Prefixing a comma and
        // wrapping the id in commas matches whole entries only: with "7,19," and id 9, the test is
        // whether ",7,19," contains ",9,", which it does not.
        if((","+notifyGroupIds).contains(","+currentChatToUserId+",")){
            gourpNotify.setChecked(true);
        }else{
            gourpNotify.setChecked(false);
        }
        gourpNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
               String existedNotify= ConfigHelper.getUserGroupNotifyParam(GroupDetails.this);
               // Checking appends "id," to keep the list comma-terminated; both branches produce
               // the same shape. Unchecking removes the entry with removeId.
               if(b){
                   if(existedNotify.equals("")){
                       ConfigHelper.setUserGroupNotifyParam(GroupDetails.this,currentChatToUserId+",");
                   }else {
                       ConfigHelper.setUserGroupNotifyParam(GroupDetails.this, existedNotify + currentChatToUserId + ",");
                   }
               }else{
                   existedNotify=removeId(existedNotify, currentChatToUserId);
                   ConfigHelper.setUserGroupNotifyParam(GroupDetails.this, existedNotify);
               }
            }
        });

        // Notify ids below app_team_message_start_id belong to department groups and the rest to
        // custom groups; groupType 2 tells iniPersons to also record member ids for later
        // commands. If the lookup returns null, iniPersons is not called and the grid is left with
        // no adapter.
        if (CurrentChatToUser.getNotifyId()<Integer.parseInt(getString(R.string.app_team_message_start_id))) {
            DepartmentInfo departmentInfo=DBManager.getInstance(GroupDetails.this).queryDepartmentByNotifyId(CurrentChatToUser.getNotifyId());
            if(departmentInfo!=null){
                ArrayList<ColleagueInfo> colInfos=DBManager.getInstance(this).queryColleagueByGroupIdContainSelf(departmentInfo.groupId);
                iniPersons(colInfos,1);
            }
        } else {
              cgi=DBManager.getInstance(GroupDetails.this).queryCustomGroupByNotifyId(CurrentChatToUser.getNotifyId());
              if(cgi!=null){
                  ArrayList<ColleagueInfo> customPersonInfos=DBManager.getInstance(this).queryColleagueByCustomGroupIdContainSelf(cgi.groupId);
                  iniPersons(customPersonInfos,2);
              }
        }
        title.setText("接收消息成员(" + personNum + "人)");

        // Long-press editing and renaming are wired only for a custom group whose manager is the
        // current user; for anyone else these listeners are never set.
        if (CurrentChatToUser.getNotifyId()>=Integer.parseInt(getString(R.string.app_team_message_start_id)) && cgi != null) {
            if (cgi.managerUserId == Integer.parseInt(CurrentUser.getUserId())) {
                lstGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        longClickEntity = mDataArrays.get(position);
                        // Long-pressing one's own entry is consumed without opening the menu, so
                        // the manager cannot remove themselves here.
                        if (String.valueOf(longClickEntity.getUserId()).equals(CurrentUser.getUserId())) {
                            return true;
                        }
                        Intent intent = new Intent(GroupDetails.this, GroupDetailPopMenu.class);
                        Bundle mBundle = new Bundle();
                        mBundle.putSerializable("popMenuEntity", longClickEntity);
                        intent.putExtras(mBundle);
                        // The menu's choice comes back to onActivityResult under request code
                        // 1001.
                        startActivityForResult(intent, 1001);
                        return true;
                    }
                });
                changeGourpName.setClickable(true);
                changeGourpName
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                Intent intent = new Intent(GroupDetails.this,
                                        InputCustomGroupNameDialog.class);
                                intent.putExtra("oldGroupName", groupName.getText().toString());
                                // The current name goes to the dialog, and the new one comes back
                                // under request code 1003.
                                startActivityForResult(intent, 1003);
                            }
                        });
            }
        }

        ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
        backBtn.setOnTouchListener(ToolHelper.TouchDark);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                exitDialog();
            }
        });

        // The header shows the chat's display name from CurrentChatToUser, not a name read from
        // cgi.
        groupName.setText(CurrentChatToUser.getUserRealName());

        Button quitGroup = (Button) findViewById(R.id.btnQuitGroup);
        ImageButton addBtn = (ImageButton) findViewById(R.id.right_btn);
        RelativeLayout creatLayout = (RelativeLayout) findViewById(R.id.rl_createUser);
        RelativeLayout createdTimeLayout = (RelativeLayout) findViewById(R.id.rl_createTime);
        // Department groups get no quit, add, creator or creation-time controls.
        if (CurrentChatToUser.getNotifyId()<Integer.parseInt(getString(R.string.app_team_message_start_id))) {
            quitGroup.setVisibility(View.GONE);
            addBtn.setVisibility(View.GONE);
            creatLayout.setVisibility(View.GONE);
            createdTimeLayout.setVisibility(View.GONE);
        } else {
            quitGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupDetails.this);
                    builder.setIcon(R.drawable.warning);
                    builder.setTitle("警告");
                    // The manager is asked to confirm a disband and any other member to confirm
                    // quitting. Both go through deleteAndQuit, which sends the manager flag to the
                    // server.
                    builder.setMessage((cgi.managerUserId == Integer.parseInt(CurrentUser.getUserId())) ? "是否确定解散该群？" : "是否确定退出该群组？");
                    builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The request goes ahead only when an active network is connected and
                            // its type name, lowercased, is wifi, mobile or cellular; otherwise a
                            // toast is shown and nothing is sent. onActivityResult repeats this
                            // same check for each of its actions.
                            boolean haveNetwork = false;
                            NetworkInfo info = sockMan.getActiveNetworkInfo();
                            if (info == null) {
                                Toast.makeText(GroupDetails.this, "网络连接不可以，请稍后再试", Toast.LENGTH_LONG).show();
                            } else {
                                String name = info.getTypeName();
                                if (info.isConnected() && (name.toLowerCase().equals("wifi") || name.toLowerCase().equals("mobile") || name.toLowerCase().equals("cellular"))) {
                                    haveNetwork = true;
                                } else {
                                    Toast.makeText(GroupDetails.this, "网络连接不可以，请稍后再试", Toast.LENGTH_LONG).show();
                                }
                            }
                            if (!haveNetwork) return;
                            // The spinner is shown before the work is handed to the pool.
                            // deleteAndQuit runs off the UI thread and answers only through
                            // processHandler.
                            pd.setMessage("正在处理，请稍候...");
                            pd.show();
                            MainActivity.cachedThreadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    deleteAndQuit();
                                }
                            });
                        }
                    });
                    builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
            });
            // If cgi is null, the creator fields keep their layout text and the add button stays
            // visible with no click listener.
            if (cgi != null) {
                creatUser.setText(cgi.managerUserName);
                createTime.setText(cgi.createTime);
                if (cgi.managerUserId == Integer.parseInt(CurrentUser.getUserId())) {
                    addBtn.setOnTouchListener(ToolHelper.TouchDark);
                    addBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent addperson = new Intent(GroupDetails.this, ColleagueInfoList.class);
                            // Opens the colleague list in multi-select mode for this group's
                            // notify id; the selection returns under request code 1002.
                            addperson.putExtra("chooseMore", true);
                            addperson.putExtra("chooseMoreGourpId", currentChatToUserId);
                            startActivityForResult(addperson, 1002);
                        }
                    });
                } else {
                    addBtn.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Turns database rows into grid items and counts them in personNum; for groupType 2 it also
     * appends each id with a comma to customGroupUserIds. It builds a new adapter over mDataArrays
     * on each call, and onCreate calls it at most once.
     */
    private void iniPersons(ArrayList<ColleagueInfo> custoPersonInfos,int groupType){
        for (ColleagueInfo cpiInfo : custoPersonInfos) {
            if(groupType==2)customGroupUserIds.append(cpiInfo.userId).append(",");
            GroupPersonItem tempEntity = new GroupPersonItem();
            tempEntity.setUserId(cpiInfo.userId);
            tempEntity.setName(cpiInfo.realName);
            tempEntity.setLocalHeadFile(userHeadPicCache +
                    cpiInfo.userId + getString(R.string.user_head_extension));
            mDataArrays.add(tempEntity);
            personNum++;
        }
        mAdapter = new ListGroupPersonViewAdapter(GroupDetails.this, mDataArrays);
        lstGrid.setAdapter(mAdapter);
    }

    /**
     * Removes whole entries from a comma-terminated id list. A comma is prefixed so the first
     * entry also has one before it, each ",id," becomes ",", and the added comma is dropped again.
     * For "3,15,20," and id "15": ",3,15,20," becomes ",3,20," and then "3,20,". An id not in the
     * list leaves it unchanged, and an empty list stays empty.
     */
    private static String removeId(String ids, String id) {
        return (","+ids).replace(","+id+",", ",").substring(1);
    }

    /**
     * One's own entry opens the account view with only isAccount set. Any other member opens with
     * the user id and with flags marking that the screen was reached from group details.
     */
    private void viewPersonDetails(GroupPersonItem tempEntity) {
        Intent intent = new Intent(GroupDetails.this, UserDetails.class);
        if(String.valueOf(tempEntity.getUserId()).equals(CurrentUser.getUserId())){
            intent.putExtra("isAccount", true);
        }else {
            intent.putExtra("userId", tempEntity.getUserId());
            intent.putExtra("isSendMsgFinish", false);
            intent.putExtra("isFromGroup", true);
            intent.putExtra("isFromGroupDetails", true);
        }
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode,
                data);

        // menuIndex 1, which is also the default when the extra is absent, views the returned
        // member; 2 removes a member. Removal acts on longClickEntity, not on the returned entity,
        // which is only used for viewing.
        if (requestCode == 1001) {//结果为长按删除和查看
            if (resultCode == RESULT_OK) {
                int result = data.getIntExtra("menuIndex", 1);
                GroupPersonItem delPer = (GroupPersonItem) data.getSerializableExtra("popMenuEntity");
                switch (result) {
                    case 1:
                        viewPersonDetails(delPer);
                        break;
                    case 2:
                        boolean haveNetwork = false;
                        NetworkInfo info = sockMan.getActiveNetworkInfo();
                        if (info == null) {
                            Toast.makeText(GroupDetails.this, "网络连接不可以，请稍后再试", Toast.LENGTH_LONG).show();
                        } else {
                            String name = info.getTypeName();
                            if (info.isConnected() && (name.toLowerCase().equals("wifi") || name.toLowerCase().equals("mobile") || name.toLowerCase().equals("cellular"))) {
                                haveNetwork = true;
                            } else {
                                Toast.makeText(GroupDetails.this, "网络连接不可以，请稍后再试", Toast.LENGTH_LONG).show();
                            }
                        }
                        // A failed network check returns from onActivityResult altogether, so no
                        // worker is started.
                        if (!haveNetwork) return;
                        pd.setMessage("正在处理，请稍候...");
                        pd.show();
                        MainActivity.cachedThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                removePersonToGroup();
                            }
                        });
                        break;
                }
            }
        } else if (requestCode == 1002) {// 添加
            if (resultCode == RESULT_OK) {
                boolean haveNetwork = false;
                NetworkInfo info = sockMan.getActiveNetworkInfo();
                if (info == null) {
                    Toast.makeText(GroupDetails.this, "网络连接不可以，请稍后再试", Toast.LENGTH_LONG).show();
                } else {
                    String name = info.getTypeName();
                    if (info.isConnected() && (name.toLowerCase().equals("wifi") || name.toLowerCase().equals("mobile") || name.toLowerCase().equals("cellular"))) {
                        haveNetwork = true;
                    } else {
                        Toast.makeText(GroupDetails.this, "网络连接不可以，请稍后再试", Toast.LENGTH_LONG).show();
                    }
                }
                if (!haveNetwork) return;
                pd.setMessage("正在处理，请稍候...");
                pd.show();
                // Stored in the field before the worker starts, because handler case 2 reads the
                // same selection after the request succeeds.
                cobjs = (Object[]) data.getSerializableExtra("chooseList");
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        addPersonToGroup(cobjs);
                    }
                });
            }
        } else if (requestCode == 1003) {// 结果为群名称修改
            if (resultCode == RESULT_OK) {
                newGroupName = data.getStringExtra("groupName");
                if (newGroupName.equals(groupName.getText())) return;
                boolean haveNetwork = false;
                NetworkInfo info = sockMan.getActiveNetworkInfo();
                if (info == null) {
                    Toast.makeText(GroupDetails.this, "网络连接不可以，请稍后再试", Toast.LENGTH_LONG).show();
                } else {
                    String name = info.getTypeName();
                    if (info.isConnected() && (name.toLowerCase().equals("wifi") || name.toLowerCase().equals("mobile") || name.toLowerCase().equals("cellular"))) {
                        haveNetwork = true;
                    } else {
                        Toast.makeText(GroupDetails.this, "网络连接不可以，请稍后再试", Toast.LENGTH_LONG).show();
                    }
                }
                if (!haveNetwork) return;
                pd.setMessage("正在更新群组名称，请稍候...");
                pd.show();
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateGroupName();
                    }
                });
            }
        }
    }

    //删除或者，退出群组，发送服务器端
    private void deleteAndQuit() {
        // Asks the server to disband the group (manager) or to take the current user out of it
        // (member), then sends processHandler code 0 on success or 4 on failure. rst starts false,
        // so any exception along the way also ends in code 4.
        Boolean rst = false;
        try {
            // The endpoint is the configured web root plus the handler path from resources, with
            // the client access key and the current user id as query parameters.
            URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_del_custom_group_handler) + "?key=" +
                    ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());
            HttpURLConnection uc=null;
            if(ConfigHelper.getUseHttps(GroupDetails.this)) {
                if(!Boolean.parseBoolean(getString(R.string.server_real_https)))ToolHelper.trustAllHosts();
                 uc = (HttpsURLConnection) url.openConnection();
                if(!Boolean.parseBoolean(getString(R.string.server_real_https)))((HttpsURLConnection) uc).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
            }else{
                 uc = (HttpURLConnection) url.openConnection();
            }
            // Timeouts come from resources in seconds and are converted to milliseconds.
            uc.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout))*1000);
            uc.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);
            uc.setRequestMethod("POST");
            // The body is multipart/form-data with the boundary "+++++", which the part built
            // below must repeat exactly.
            uc.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");

            String fieldName = "delCustomGroupParam";
            StringBuilder fieldBuilder = new StringBuilder();
            // The single part is the opening boundary line, a Content-Disposition header naming
            // the field, a blank line, and then the value groupId#true or groupId#false, where
            // true marks a manager's disband.
            fieldBuilder.append("--").append("+++++").append("\r\n")
                    .append("Content-Disposition: form-data; name=\"")
                    .append(fieldName).append("\";").append("\r\n")
                    .append("\r\n");
            String iTDel= "false";
            if(cgi.managerUserId==Integer.parseInt(CurrentUser.getUserId())) { iTDel = "true"; }
            fieldBuilder.append(cgi.groupId).append("#").append(iTDel);
            byte[] fieldBytes = fieldBuilder.toString().getBytes(
                    "UTF-8");
            // Closing delimiter: CRLF, then the boundary with "--" on both sides, then CRLF.
            byte[] end_data = ("\r\n--" + "+++++" + "--\r\n")
                    .getBytes("UTF-8");// 结尾数据
            uc.connect();

            // POST请求
            OutputStream out = null;
            InputStream in = null;
            String lastRst="";
            try {
                // The stream is closed in finally even when a write fails; the exception still
                // reaches the outer catch and ends in failure.
                out = uc.getOutputStream();

                out.write(fieldBytes);
                out.write(end_data);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }
            // 读取响应
            int code = uc.getResponseCode();
            Log.d(TAG, "response code: " + code);
            Log.d(TAG, "response headers: " + uc.getHeaderFields());
            // For error status codes getInputStream throws, and the outer catch turns that into
            // failure.
            try {
                in = uc.getInputStream();
                // getContentLength is -1 when the length is unknown, so the buffer starts at no
                // less than 1024 bytes.
                ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, uc.getContentLength()));
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bos.write(buffer, 0, n);
                }
                lastRst = bos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(in);
            }

            Log.d(TAG, "got response from server");
            // Logs at most the first 256 characters of the reply.
            Log.d(TAG, lastRst.substring(0, Math.min(256, lastRst.length())));

            // Success needs HTTP 200 and a first #-separated field that Boolean.parseBoolean reads
            // as true, ignoring case. "true#ok" succeeds, while "false#..." or an empty body
            // fails.
            String[] tempErrorStr = lastRst.split("#");
            rst = (code == 200) && Boolean.parseBoolean(tempErrorStr[0]);

        } catch (Exception e) {
            e.printStackTrace();
        }


        if(!rst){
           processHandler.sendEmptyMessage(4);
        }else {
            processHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Sends the rename with the same connection, multipart layout and success rule as
     * deleteAndQuit, then sends processHandler code 1 on success or 4 on failure. The name is read
     * from the newGroupName field, which handler case 1 displays afterwards.
     */
    private void updateGroupName(){
        Boolean rst = false;
        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_update_custom_group_name_handler) + "?key=" +
                    ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());

            HttpURLConnection uc=null;
            if(ConfigHelper.getUseHttps(GroupDetails.this)) {
                if(!Boolean.parseBoolean(getString(R.string.server_real_https)))ToolHelper.trustAllHosts();
                uc = (HttpsURLConnection) url.openConnection();
                if(!Boolean.parseBoolean(getString(R.string.server_real_https)))((HttpsURLConnection) uc).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
            }else{
                uc = (HttpURLConnection) url.openConnection();
            }
            uc.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout))*1000);
            uc.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);
            uc.setRequestMethod("POST");
            uc.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");

            StringBuilder fieldBuilder = new StringBuilder();
            String fieldName = "updateCustomGroupParam";
            // Value layout is newName#groupId, the reverse order of the other requests.
            fieldBuilder.append("--").append("+++++").append("\r\n")
                    .append("Content-Disposition: form-data; name=\"")
                    .append(fieldName).append("\";").append("\r\n").append("\r\n")
                    .append(newGroupName).append("#").append(cgi.groupId);
            byte[] fieldBytes = fieldBuilder.toString().getBytes(
                    "UTF-8");
            byte[] end_data = ("\r\n--" + "+++++" + "--\r\n")
                    .getBytes("UTF-8");// 结尾数据
            uc.connect();
            // POST请求
            OutputStream out = null;
            InputStream in = null;
            String lUpdateErrorStr="";
            try {
                out = uc.getOutputStream();
                out.write(fieldBytes);
                out.write(end_data);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }
            // 读取响应
            int code = uc.getResponseCode();
            Log.d(TAG, "response code: " + code);
            Log.d(TAG, "response headers: " + uc.getHeaderFields());
            try {
                in = uc.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, uc.getContentLength()));
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bos.write(buffer, 0, n);
                }
                lUpdateErrorStr = bos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(in);
            }
            Log.d(TAG, "got response from server");
            Log.d(TAG, lUpdateErrorStr.substring(0, Math.min(256, lUpdateErrorStr.length())));

            String[] updateErrorStr = lUpdateErrorStr.split("#");
            // Success again means HTTP 200 plus a first field of true.
            rst = (code == 200) && Boolean.parseBoolean(updateErrorStr[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(!rst){
            processHandler.sendEmptyMessage(4);
        }else {
            processHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Sends the chosen colleagues to the server. On success it stores them in the database and
     * hands them to the UI, then sends code 2; otherwise it sends 4. The parameter shadows the
     * cobjs field but receives the same array.
     */
    private void addPersonToGroup(Object[] cobjs){
        Boolean rst = false;
        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_add_custom_group_person_handler) + "?key=" +
                    ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());

            HttpURLConnection uc=null;
            if(ConfigHelper.getUseHttps(GroupDetails.this)) {
                if(!Boolean.parseBoolean(getString(R.string.server_real_https)))ToolHelper.trustAllHosts();
                uc = (HttpsURLConnection) url.openConnection();
                if(!Boolean.parseBoolean(getString(R.string.server_real_https)))((HttpsURLConnection) uc).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
            }else{
                uc = (HttpURLConnection) url.openConnection();
            }
            uc.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout))*1000);
            uc.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);
            uc.setRequestMethod("POST");
            uc.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");

            StringBuilder fieldBuilder = new StringBuilder();
            String fieldName = "addCustomGroupPersonParam";
            // Value layout is groupId#ids#names, with the two lists completed below.
            fieldBuilder.append("--").append("+++++").append("\r\n")
                    .append("Content-Disposition: form-data; name=\"")
                    .append(fieldName).append("\";").append("\r\n").append("\r\n").append(cgi.groupId).append("#");

            StringBuilder member = new StringBuilder();
            StringBuilder names = new StringBuilder();
            //拼凑成员数据
            for(int i=0;i<cobjs.length;i++) {
                ColleagueListItem newItem = (ColleagueListItem) cobjs[i];
                member.append(newItem.getUserId());
                member.append(",");
                names.append(newItem.getName());
                names.append(",");
            }
            // Example: users "8" named A and "9" named B give groupId#8,9#A,B; substring(0,
            // length-1) drops each list's trailing comma.
            fieldBuilder.append(member.toString().substring(0,member.length()-1)).append("#").append(names.toString().substring(0,names.length()-1));

            byte[] fieldBytes = fieldBuilder.toString().getBytes(
                    "UTF-8");

            byte[] end_data = ("\r\n--" + "+++++" + "--\r\n")
                    .getBytes("UTF-8");// 结尾数据
            // 开始和服务器建立链接
            uc.connect();

            // POST请求
            OutputStream out = null;
            InputStream in = null;
            String lPersonErrorStr="";
            try {
                out = uc.getOutputStream();
                // 构造文件头参数
                out.write(fieldBytes);
                out.write(end_data);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }

            // 读取响应
            int code = uc.getResponseCode();
            Log.d(TAG, "response code: " + code);
            Log.d(TAG, "response headers: " + uc.getHeaderFields());
            try {
                in = uc.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream(
                        Math.max(1024, uc.getContentLength()));
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bos.write(buffer, 0, n);
                }
                lPersonErrorStr = bos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(in);
            }
            Log.d(TAG, "got response from server");
            Log.d(TAG, lPersonErrorStr.substring(0, Math.min(256, lPersonErrorStr.length())));
            String[] addPersonErrorStr = lPersonErrorStr.split("#");
            rst = (code == 200) && Boolean.parseBoolean(addPersonErrorStr[0]);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if(!rst){
           processHandler.sendEmptyMessage(4);
        }else {

            // On success, each chosen colleague gets a grid item and a membership row whose join
            // time is the current time.
            ArrayList<CustomGroupPeopleInfo> colInfos=new ArrayList<>();
            final ArrayList<GroupPersonItem> newItems=new ArrayList<>();
            //插入群成员
            for (int i = 0; i < cobjs.length; i++) {
                ColleagueListItem newItem = (ColleagueListItem) cobjs[i];
                GroupPersonItem tempEntity = new GroupPersonItem();
                // The selection carries ids as strings, and parseInt turns them into the int id
                // that GroupPersonItem uses.
                tempEntity.setUserId(Integer.parseInt(newItem.getUserId()));
                tempEntity.setName(newItem.getName());
                tempEntity.setLocalHeadFile(userHeadPicCache +
                        newItem.getUserId() + getString(R.string.user_head_extension));
                newItems.add(tempEntity);

                //提交后，存储进数据库
                CustomGroupPeopleInfo cpiInfo = new CustomGroupPeopleInfo();
                cpiInfo.userId = tempEntity.getUserId();
                cpiInfo.groupId = cgi.groupId;
                Calendar c = Calendar.getInstance();
                cpiInfo.joinTime = ToolHelper.dateFormater3.get().format(c.getTime());
                colInfos.add(cpiInfo);
            }
            //入库
            DBManager.getInstance(GroupDetails.this).addCustomGroupPeople(colInfos);
            // The database insert above runs on this worker thread, but the list change is posted
            // to the UI thread because the adapter reads mDataArrays there. The post is queued
            // before message 2, so it runs first.
            processHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDataArrays.addAll(newItems);
                    personNum += newItems.size();
                }
            });

            processHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Asks the server to remove longClickEntity from the group. On success it deletes local data
     * for that member and sends code 3; otherwise it sends 4.
     */
    private void removePersonToGroup() {
        Boolean rst = false;
        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_remove_custom_group_person_handler) + "?key=" +
                    ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());

            HttpURLConnection uc=null;
            if(ConfigHelper.getUseHttps(GroupDetails.this)) {
                if(!Boolean.parseBoolean(getString(R.string.server_real_https)))ToolHelper.trustAllHosts();
                uc = (HttpsURLConnection) url.openConnection();
                if(!Boolean.parseBoolean(getString(R.string.server_real_https)))((HttpsURLConnection) uc).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
            }else{
                uc = (HttpURLConnection) url.openConnection();
            }

            uc.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            uc.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);
            uc.setRequestMethod("POST");
            uc.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");

            StringBuilder fieldBuilder = new StringBuilder();
            String fieldName = "removeCustomGroupPersonParam";
            // Value layout is groupId#userId of the long-clicked member.
            fieldBuilder.append("--").append("+++++").append("\r\n")
                    .append("Content-Disposition: form-data; name=\"")
                    .append(fieldName).append("\";").append("\r\n").append("\r\n")
                    .append(cgi.groupId).append("#").append(longClickEntity.getUserId());
            byte[] fieldBytes = fieldBuilder.toString().getBytes(
                    "UTF-8");

            byte[] end_data = ("\r\n--" + "+++++" + "--\r\n")
                    .getBytes("UTF-8");// 结尾数据
            // 开始和服务器建立链接
            uc.connect();

            // POST请求
            OutputStream out = null;
            InputStream in = null;
            String lRemovePersonErrorStr = "";
            try {
                out = uc.getOutputStream();
                // 构造文件头参数
                out.write(fieldBytes);
                out.write(end_data);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }

            // 读取响应
            int code = uc.getResponseCode();
            Log.d(TAG, "response code: " + code);
            Log.d(TAG, "response headers: " + uc.getHeaderFields());
            try {
                in = uc.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, uc.getContentLength()));
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bos.write(buffer, 0, n);
                }
                lRemovePersonErrorStr = bos.toString("UTF-8");

            } finally {
                DownloadHelper.safeClose(in);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, lRemovePersonErrorStr.substring(0, Math.min(256, lRemovePersonErrorStr.length())));
            String[] removePersonErrorStr = lRemovePersonErrorStr.split("#");

            rst = (code == 200) && Boolean.parseBoolean(removePersonErrorStr[0]);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if(!rst){
            processHandler.sendEmptyMessage(4);
        }else {
            //删除数据库中的自定义群组人员
            DBManager.getInstance(GroupDetails.this).delCustomGroupPeople(cgi.groupId, longClickEntity.getUserId());
            // Local cleanup happens on the worker before code 3 is sent: the membership row goes
            // first, then delCustomGroupUserChat is called with the member's id and the group's
            // notify id.
            DBManager.getInstance(GroupDetails.this).delCustomGroupUserChat(String.valueOf(longClickEntity.getUserId()), currentChatToUserId);
            processHandler.sendEmptyMessage(3);
        }
    }

    /**
     * The back key goes through exitDialog, like the back button, and is consumed; other keys get
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shared exit path. It requests garbage collection, sets ChatMsgEntity.ifRelease, clears
     * ChatTakePictureParentActivity, dismisses the spinner if one exists and finishes the
     * activity. Case 0 has already dismissed the spinner, and dismissing a dialog that is not
     * showing does nothing.
     */
    private void exitDialog() {
        System.gc();
        ChatMsgEntity.ifRelease = true;
        ChatMsgEntity.ChatTakePictureParentActivity = null;
        if (pd != null) {
            pd.dismiss();
        }
        finish();
    }
}
