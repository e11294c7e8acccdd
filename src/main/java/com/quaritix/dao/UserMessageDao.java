/*
 * Data access for UserMessage rows through the FinalDb held by MainApp, kept as one lazily created
 * shared instance that checks the table on first use. Each method builds a SQL where clause: text
 * values pass through escapeSql, while numeric ids are concatenated as they are. Rows are picked
 * by counterpart number, by ioType IN or OUT, by dataStatusType and by msgId. List queries order
 * by createdTime descending, so the newest come first.
 */
package com.quaritix.dao;

import android.util.Log;

import com.quaritix.MainApp;
import com.quaritix.entity.UserMessage;

import java.util.ArrayList;
import java.util.List;

public class UserMessageDao {

	private static UserMessageDao userMessageDao;

	public static UserMessageDao getInstance() {
		if (userMessageDao == null) {
			userMessageDao = new UserMessageDao();
			MainApp.getInstance().getDb().checkTableExist(UserMessage.class);
		}
		return userMessageDao;
	}
	
	/**
	 * Matches every row whose sendNumber or fromNumber equals targetNumber, newest first; promark
	 * plays no part in the query.
	 */
	public List<UserMessage> getTargetChatMessages(int promark, String targetNumber){
		String quotedNumber = "'"+escapeSql(targetNumber)+"'";
		return MainApp.getInstance().getDb().findAllByWhere(UserMessage.class, "sendNumber="+quotedNumber+" or fromNumber="+quotedNumber+" order by createdTime desc ");
	}	
	public void deleteTargetChatMessages(int promark, String targetNumber){
    	// Only promark values 0 to 5 map to a flag column; any other value leaves the table
    	// untouched.
    	if(promark<0||promark>5){
    		return;
    	}
    	String mark="";
    	switch (promark) {
		case 0:
			mark="isF1";
			break;
		case 1:
			mark="isF2";
			break;
		case 2:
			mark="isF3";
			break;
		case 3:
			mark="isP1";
			break;
		case 4:
			mark="isP2";
			break;
		case 5:
			mark="isP3";
			break;
		}
    	// Each message in the conversation is rewritten before the delete, so rows whose flag was
    	// just set to 0 meet the delete condition below. For example, promark 1 sets isF2 to 0 on
    	// every matched row, then removes the rows with isF2=0 whose fromNumber is targetNumber.
    	// Rows that match only through sendNumber stay, with isF2 now 0. For promark 3 to 5 no
    	// field is changed here, so the delete removes only rows that already hold 0 in isP1, isP2
    	// or isP3.
    	List<UserMessage> messages = getTargetChatMessages(promark,targetNumber);
    	for(UserMessage message: messages){
    		if(promark==0){
    			message.setIsF1(0);
    		}
    		if(promark==1){
    			message.setIsF2(0);
    		}
    		if(promark==2){
    			message.setIsF3(0);
    		}
    		updateUserMessage(message);
    	}
		MainApp.getInstance().getDb().deleteByWhere(UserMessage.class, mark+"=0 and fromNumber='"+escapeSql(targetNumber)+"'");
	}
	/**
	 * Removes the whole conversation with targetNumber in one statement, whichever side the number
	 * is on, without touching any flag column.
	 */
	public void deletTargetChatMessages(String targetNumber){
		String quotedNumber = "'"+escapeSql(targetNumber)+"'";
		MainApp.getInstance().getDb().deleteByWhere(UserMessage.class, "sendNumber="+quotedNumber+" or fromNumber="+quotedNumber);
	}
	public List<UserMessage> getOutUserMessages(){
		return MainApp.getInstance().getDb().findAllByWhere(UserMessage.class, "1=1 and ioType='OUT' "
				+ "order by createdTime desc ");
	}
	public List<UserMessage> getInUserMessages(){
		return MainApp.getInstance().getDb().findAllByWhere(UserMessage.class, "1=1 and ioType='IN' "
				+ "order by createdTime desc ");
	}
	/**
	 * Selects incoming rows whose isRead column does not hold the text 'true'.
	 */
	public List<UserMessage> getInAndNotReadUserMessages(){
		return MainApp.getInstance().getDb().findAllByWhere(UserMessage.class, "1=1 and (isRead is null or isRead<>'true') and ioType='IN' "
				+ "order by createdTime desc");
	}
	public UserMessage saveUserMessage(UserMessage userMessage){
		MainApp.getInstance().getDb().saveBindId(userMessage);
		return userMessage;
	}
	public void deleteUserMessage(UserMessage userMessage){
		MainApp.getInstance().getDb().delete(userMessage);
	}
	public void deleteAll(){
		MainApp.getInstance().getDb().deleteAll(UserMessage.class);
	}
	
	public void deleteAllInUserMessage(){
		MainApp.getInstance().getDb().deleteByWhere(UserMessage.class, "1=1 and ioType='IN'");
	}
	public void deleteAllOutUserMessage(){
		MainApp.getInstance().getDb().deleteByWhere(UserMessage.class, "1=1 and ioType='OUT'");
	}
	/**
	 * Newest OUT row still in SENT state, or null if there is none.
	 */
	public UserMessage getUserMessageRecentSent(){
		List<UserMessage> userMessages = MainApp.getInstance().getDb().findAllByWhere(UserMessage.class, " ioType='OUT' and dataStatusType='SENT'  order by createdTime desc ");
		if(userMessages == null || userMessages.size() == 0){
			return null;
		}
		return userMessages.get(0);	
	}
	/**
	 * There is no order clause, so when several rows share msgId the one returned is whichever the
	 * database lists first.
	 */
	public UserMessage getUserMessageByMsgId(int msgId){
		List<UserMessage> userMessages = MainApp.getInstance().getDb().findAllByWhere(UserMessage.class, "ioType='OUT' and dataStatusType='SENT' and msgId="+msgId);
		Log.i("userMessages--->", userMessages.toString());
		if(userMessages == null || userMessages.size() == 0){
			return null;
		}
		return userMessages.get(0);	
	}
	/**
	 * Accepts SENT or SUCCESS rows; an empty result comes back as null, unlike
	 * getUserMessagesByMsgId, which returns an empty list.
	 */
	public List<UserMessage> getUserMessageSuccessByMsgId(int msgId){
		List<UserMessage> userMessages = MainApp.getInstance().getDb().findAllByWhere(UserMessage.class, "ioType='OUT' and (dataStatusType='SENT' or dataStatusType='SUCCESS') and msgId="+msgId);
		Log.i("userMessages--->", userMessages.toString());
		if(userMessages == null || userMessages.size() == 0){
			return null;
		}
		return userMessages;	
	}
	public List<UserMessage> getUserMessageSentOrSuccess(){
		List<UserMessage> userMessages = MainApp.getInstance().getDb()
				.findAllByWhere(UserMessage.class, "ioType='OUT' and (dataStatusType='SENT' or dataStatusType='SUCCESS')");
		Log.i("userMessages--->", userMessages.toString());
		if(userMessages == null || userMessages.size() == 0){
			return null;
		}
		return userMessages;	
	}
	/**
	 * Same lookup as getUserMessageByMsgId but with no ioType or status filter.
	 */
	public UserMessage getUserMessageByMsgId2(int msgId){
		List<UserMessage> userMessages = MainApp.getInstance().getDb().findAllByWhere(UserMessage.class, "1=1 and msgId="+msgId);
		Log.i("userMessages--->", userMessages.toString());
		if(userMessages == null || userMessages.size() == 0){
			return null;
		}
		return userMessages.get(0);	
	}
	
	public List<UserMessage> getUserMessagesByMsgId(int msgId){
		List<UserMessage> userMessages = MainApp.getInstance().getDb().findAllByWhere(UserMessage.class, "1=1 and msgId="+msgId);
		Log.i("userMessages--->", userMessages.toString());
		if(userMessages == null || userMessages.size() == 0){
			return new ArrayList<UserMessage>();
		}
		return userMessages;	
	}
	/**
	 * Only OUT rows are matched, so an incoming row with this id yields null.
	 */
	public UserMessage getUserMessageById(long id){
		List<UserMessage> userMessages = MainApp.getInstance().getDb()
				.findAllByWhere(UserMessage.class, " ioType='OUT'  and id="+id);
		if(userMessages == null || userMessages.size() == 0){
			return null;
		}
		return userMessages.get(0);	
	}
	public void updateUserMessage(UserMessage userMessage){
		MainApp.getInstance().getDb().update(userMessage);
	}

	// Doubles single quotes so a value cannot leave its SQL string literal
	private static String escapeSql(String value){
		return value == null ? null : value.replace("'", "''");
	}
}
