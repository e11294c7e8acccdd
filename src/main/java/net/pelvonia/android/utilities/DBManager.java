/*
 * Wraps the app's local SQLite database for colleagues, departments, custom groups and their
 * members, chat history, notes and note attachments. It turns JSON arrays into table rows and
 * cursor rows into the domain objects. Public methods build SQL, mostly by string concatenation
 * with single quotes doubled by escapeSql and sometimes with bind arguments, and pass it to the
 * private ExecSQL, ExecSQLForCursor and per-type ExecSQLFor readers, which read columns by name.
 * Every operation re-reads the string resource app_sql_aways_close: when it parses as true, the
 * call opens its own DBHelper connection and closes it afterwards; otherwise the cached dbw and
 * dbr connections are reused, reopened on demand and released only by closeDB(). Chat queries
 * split ids at the app_public_message_id resource, treating lower ids as a peer of
 * CurrentUser.getUserId() and higher ones as a target matched by SendToUserId alone.
 */
package net.pelvonia.android.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.chat.ChatMsgInfo;
import net.pelvonia.android.domain.ChatHistoryInfo;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.domain.CustomGroupPeopleInfo;
import net.pelvonia.android.domain.DepartmentInfo;
import net.pelvonia.android.domain.NotesAttachInfo;
import net.pelvonia.android.domain.NotesInfo;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBManager {
	/**
	 * Created once in the constructor and used only to open the cached connections; the per-call
	 * path builds a separate DBHelper each time instead.
	 */
	private DBHelper helper;
	/**
	 * Cached writable connection, used only when the close-always flag is not true; dbw() opens it
	 * on first use and reopens it after closeDB() has closed it.
	 */
	private SQLiteDatabase dbw;
	/**
	 * Cached readable connection for ExecSQLForCursor, with the same lazy open and reopen rules as
	 * dbw, applied through dbr().
	 */
	private SQLiteDatabase dbr;
	/**
	 * Used on every call to read the configuration resources, to build per-call DBHelper instances
	 * and to locate the cache directory for file cleanup.
	 */
	private Context ctx;
	/**
	 * Shared instance handed out by getInstance; it keeps the Context from the call that created
	 * it until releaseInstance clears it.
	 */
	private static DBManager instance;
	private static String TAG = "DBManager Log";

	/**
	 * Opens no database here; the first dbw() or dbr() call, or a per-call DBHelper, does the
	 * opening later.
	 */
	public DBManager(Context c) {
		this.ctx = c;
		helper = new DBHelper(c);
	}

	/**
	 * Only the first call after creation or release uses its context argument; later calls get the
	 * existing instance and their context is ignored.
	 */
	public static DBManager getInstance(Context context) {
		if (instance == null) {
			Log.v(TAG, "数据库instance被重新实例化");
			instance = new DBManager(context);
		}
		return instance;
	}

	/**
	 * 释放
	 */
	public static void releaseInstance() {
		// Only drops the shared reference; the old instance's cached connections stay open unless
		// closeDB() is called on it first.
		instance = null;
	};

	/**
	 * Both checks are needed: the field is null before first use, and it is non-null but closed
	 * after closeDB(), in which case the helper is asked for a fresh connection.
	 */
	private SQLiteDatabase dbw() {
		if (dbw == null) {
			dbw = helper.getWritableDatabase();
		}
		if (!dbw.isOpen()) {
			dbw = helper.getWritableDatabase();
		}
		return dbw;
	}

	/**
	 * Mirrors dbw() for the readable connection, so ExecSQLForCursor always receives an open
	 * database even after closeDB().
	 */
	private SQLiteDatabase dbr() {
		if (dbr == null) {
			dbr = helper.getReadableDatabase();
		}
		if (!dbr.isOpen()) {
			dbr = helper.getReadableDatabase();
		}
		return dbr;
	}

	// ====================Temp===============================

	// 创建一个临时表的例子
	public void addEnternalTempTable() {
		// Inserts a single row with Name set into T_Temp, using the same two connection paths as
		// every other write in this class.
		Log.v(TAG, "------add data----------");
		ContentValues cv = new ContentValues();
		cv.put("Name", "I'm Hamlet");

		// Boolean.parseBoolean accepts only "true" in any letter case, so any other resource text,
		// including an empty string, selects the cached connection path.
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(ctx);
			SQLiteDatabase dbw = dbHelper.getWritableDatabase();
			dbw.insert("T_Temp", null, cv);
			closeDB(dbw);
		} else {
			dbw().insert("T_Temp", null, cv);
		}
		Log.v(TAG, "创建了临时表");
	}

	// ====================Calleagues===============================
	/**
	 * 从json创建新的同事信息表
	 * 
	 * @param colleagueJson
	 * @return
	 */
	public boolean addColleaguesFromJsonString(String colleagueJson) {
		// Every object is parsed into a ColleagueInfo before anything is written, so a missing
		// required key throws JSONException, returns false and leaves the table untouched. Errors
		// raised by the insert itself are not JSONException and reach the caller.
		JSONArray jsonArry;
		try {
			jsonArry = new JSONArray(colleagueJson);
			List<ColleagueInfo> colleagues = new ArrayList<ColleagueInfo>();
			for (int i = 0; i < jsonArry.length(); i++) {
				JSONObject jsonObj = jsonArry.getJSONObject(i);
				ColleagueInfo colleagueInfo = new ColleagueInfo();
				// getString and getInt throw JSONException when a key is absent, so each of these
				// keys is required for every element of the array.
				colleagueInfo.userLoginName = jsonObj.getString("U_LOGINNAME");
				colleagueInfo.userId = jsonObj.getInt("USERID");
				colleagueInfo.groupID = jsonObj.getInt("U_GROUPID");
				colleagueInfo.realName = jsonObj.getString("U_CNAME");
				colleagueInfo.groupName = jsonObj.getString("G_CNAME");
				colleagueInfo.groupFullName = jsonObj.getString("G_CFULLNAME");
				colleagueInfo.post = jsonObj.getString("U_TITLE");
				colleagueInfo.userNum = jsonObj.getString("U_USERNO");
				// Stays empty when U_WORKSTARTDATE does not match yyyy-MM-dd HH:mm:ss; a value
				// such as 2015-03-01 09:00:00 is parsed and re-formatted with
				// ToolHelper.dateFormater2, whose pattern is defined in ToolHelper.
				String joinWorkData = "";
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
					Date jDate = sdf.parse(jsonObj.getString("U_WORKSTARTDATE"));
					joinWorkData = ToolHelper.dateFormater2.get().format(jDate);

				} catch (ParseException e) {
				}
				colleagueInfo.joinWorkData = joinWorkData;
				colleagueInfo.vocation = jsonObj.getInt("U_ANNUALLEAVE");
				// Only ASCII spaces are removed, so "139 1234 5678" is stored as "13912345678";
				// this stored form is what queryColleagueByPhoneNum matches against exactly.
				colleagueInfo.cellPhone = jsonObj.getString("U_MOBILENO")
						.replace(" ", "");
				colleagueInfo.email = jsonObj.getString("U_EMAIL");
				colleagueInfo.showOrder = jsonObj.getInt("U_ORDER");
				colleagueInfo.userNameSpell = jsonObj.getString("USERNAMESPELL");

				// U_SEX is the one optional key: when present it is stored in extra as a one-field
				// JSON object such as {"U_SEX":"1"}, otherwise extra keeps the ColleagueInfo
				// default.
				if (jsonObj.has("U_SEX")) {
					JSONObject json = new JSONObject();
					json.put("U_SEX", jsonObj.getString("U_SEX"));
					colleagueInfo.extra = json.toString();
				}
				colleagues.add(colleagueInfo);
			}
			// Runs only after the whole array has parsed, so the batch insert sees either every
			// colleague or none of them.
			addColleagues(colleagues);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return false;
		}
		return true;

	}

	/**
	 * 特殊情况下，批量创建同事时候使用
	 * 
	 * @param colleagues
	 */
	public void addColleagues(List<ColleagueInfo> colleagues) {
		// Picks a fresh connection when the close-always flag is true, otherwise the cached
		// writable one; the same flag decides in the finally block whether to close it.
		SQLiteDatabase dbw;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(ctx);
			dbw = dbHelper.getWritableDatabase();
		} else {
			dbw = dbw();
		}

		// All rows go in one transaction: if any execSQL throws, setTransactionSuccessful is
		// skipped, endTransaction rolls back the whole batch and the exception continues to the
		// caller.
		dbw.beginTransaction();
		try {
			// Loop through each item in the list and insert it into the
			// table.
			for (ColleagueInfo colleague : colleagues) {

				Log.v(TAG, "------add colleagueInfo----------");
				// No column list is given, so the leading null and the 15 bound values must follow
				// T_Colleagues' column order exactly; the single-row overload names its columns
				// instead and does not depend on that order.
				dbw.execSQL(
						"INSERT INTO T_Colleagues VALUES(null,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[] { colleague.userId,
								colleague.userLoginName, colleague.realName,
								colleague.groupID, colleague.groupName,
								colleague.groupFullName, colleague.post,
								colleague.showOrder, colleague.userNum,
								colleague.joinWorkData, colleague.vocation,
								colleague.cellPhone, colleague.email,
								colleague.userNameSpell, colleague.extra });

				Log.v(TAG, colleague.userId + "/" + colleague.userLoginName
						+ "/" + colleague.realName + "/" + colleague.groupID
						+ "/" + colleague.groupName + "/"
						+ colleague.groupFullName + "/" + colleague.post + "/"
						+ colleague.showOrder + "/" + colleague.userNum + "/"
						+ colleague.joinWorkData + "/" + colleague.vocation
						+ "/" + colleague.cellPhone + "/" + colleague.email);
			}
			dbw.setTransactionSuccessful();
		} finally {
			// endTransaction must run before the connection is closed so that the commit or
			// rollback finishes on an open database.
			dbw.endTransaction();
			if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
				closeDB(dbw);
			}
		}
	}

	/**
	 * Named ContentValues make the column order irrelevant. SQLiteDatabase.insert returns -1 on
	 * failure instead of throwing, and that value is not used here, so the caller gets no signal
	 * of a failed insert.
	 */
	public void addColleagues(ColleagueInfo info) {
		Log.v(TAG, "------add data----------");
		ContentValues cv = new ContentValues();
		cv.put("UserId", info.userId);
		cv.put("LoginName", info.userLoginName);
		cv.put("RealName", info.realName);
		cv.put("GroupID", info.groupID);
		cv.put("GroupName", info.groupName);
		cv.put("GroupFullName", info.groupFullName);
		cv.put("Post", info.post);
		cv.put("ShowOrder", info.showOrder);
		cv.put("UserNum", info.userNum);
		cv.put("JoinWorkData", info.joinWorkData);
		cv.put("Vocation", info.vocation);
		cv.put("CellPhone", info.cellPhone);
		cv.put("Email", info.email);
		cv.put("UserNameSpell", info.userNameSpell);
		cv.put("Extra", info.extra);

		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(ctx);
			SQLiteDatabase dbw = dbHelper.getWritableDatabase();
			dbw.insert("T_Colleagues", null, cv);
			closeDB(dbw);
		} else {
			dbw().insert("T_Colleagues", null, cv);
		}

		Log.v(TAG, info.userId + "/" + info.userLoginName + "/" + info.realName
				+ "/" + info.groupID + "/" + info.groupName + "/"
				+ info.groupFullName + "/" + info.post + "/" + info.showOrder
				+ "/" + info.userNum + "/" + info.joinWorkData + "/"
				+ info.vocation + "/" + info.cellPhone + "/" + info.email);
	}

	/**
	 * 删除同事
	 * 
	 * @param userId
	 *            用户ID
	 * @return 默认true，删除时异常就是false
	 */
	public boolean delColleagueByUserId(int userId) {
		// The id is passed as a selection argument rather than spliced into the SQL. The result
		// stays true even when no row matched, because the deleted-row count is not checked; only
		// an exception makes it false.
		boolean result = true;
		try {
			String[] args = { String.valueOf(userId) };
			if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
				DBHelper dbHelper = new DBHelper(ctx);
				SQLiteDatabase dbw = dbHelper.getWritableDatabase();
				dbw.delete("T_Colleagues", "UserId=?", args);
				closeDB(dbw);
			} else {
				dbw().delete("T_Colleagues", "UserId=?", args);
			}

			Log.v(TAG, "删除了用户:" + userId);
		} catch (Exception e) {
			Log.e("ExecSQL Exception", e.getMessage());
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 把所有同事信息表清空
	 * 
	 * @return
	 */
	public boolean clearColleagueTable() {
		// The result comes from ExecSQL, which returns false on any SQL error; the log line below
		// is written either way.
		String sql = "DELETE FROM T_Colleagues";
		boolean result = this.ExecSQL(sql);
		Log.v(TAG, "清空了同事表信息");
		return result;
	}

	/**
	 * 根据姓名查询人
	 * 
	 * @param name
	 * @return
	 */
	public ArrayList<ColleagueInfo> queryColleagueByName(String name) {
		// Matches RealName exactly; escapeSql doubles quotes so a name like O'Neil becomes O''Neil
		// inside the literal and still matches the stored O'Neil.
		return this
				.ExecSQLForColleagueInfo("SELECT * FROM T_Colleagues WHERE RealName = '"
						+ escapeSql(name) + "' order by ShowOrder");
	}

	/**
	 * 根据部门id查找同事数量
	 * 
	 * @param groupId
	 * @return
	 */
	public int queryColleagueCountByGroupId(int groupId) {
		// COUNT always yields exactly one row, so the loop assigns once and a group with no
		// colleagues gives 0.
		int colleagueCount = 0;
		String sql = "SELECT COUNT(UserId) AS UserCount FROM T_Colleagues WHERE GroupID = "
				+ groupId;
		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		// In the per-call path both the cursor and the connection are closed below, in that order;
		// in the cached path only the cursor is closed and dbr stays open for reuse.
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}

		while (cursor.moveToNext()) {
			colleagueCount = cursor.getInt(cursor.getColumnIndex("UserCount"));
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}
		return colleagueCount;
	}

	public ArrayList<ColleagueInfo> queryColleagueByGroupId(int groupId) {
		// When app_telebook_show_self parses as true, the UserId comparison uses a fixed literal
		// instead of the current user's id, so the current user's own row is kept. The id from
		// CurrentUser is spliced unquoted, so it must be numeric text.
		String currentUserId = CurrentUser.getUserId();
		return this
				.ExecSQLForColleagueInfo("SELECT * FROM T_Colleagues WHERE GroupID = "
						+ groupId
						+ " AND UserId <> "
						+ (Boolean.parseBoolean(ctx
								.getString(R.string.app_telebook_show_self)) ? "999999"
								: currentUserId) + " order by ShowOrder");
	}

	/**
	 * Adds a filter on userIds, which is spliced unquoted into IN(...), so it must already be a
	 * comma-separated numeric list such as 3,7,12.
	 */
	public ArrayList<ColleagueInfo> queryColleagueByGroupId(int groupId,
			String userIds) {
		String currentUserId = CurrentUser.getUserId();
		return this
				.ExecSQLForColleagueInfo("SELECT * FROM T_Colleagues WHERE GroupID = "
						+ groupId
						+ " AND UserId <> "
						+ (Boolean.parseBoolean(ctx
								.getString(R.string.app_telebook_show_self)) ? "999999"
								: currentUserId)
						+ " AND UserId IN("
						+ userIds
						+ ") order by ShowOrder");
	}

	/**
	 * Has no UserId filter, so the current user appears whenever they belong to the group,
	 * regardless of app_telebook_show_self.
	 */
	public ArrayList<ColleagueInfo> queryColleagueByGroupIdContainSelf(
			int groupId) {
		return this
				.ExecSQLForColleagueInfo("SELECT * FROM T_Colleagues WHERE GroupID = "
						+ groupId + " order by ShowOrder");
	}

	/**
	 * onlineUser is spliced into IN(...) as is, so it must be a comma-separated numeric list; rows
	 * are limited to that group and ordered by ShowOrder.
	 */
	public ArrayList<ColleagueInfo> queryOnlineColleagues(int groupId,
			String onlineUser) {
		return this
				.ExecSQLForColleagueInfo("SELECT * FROM T_Colleagues WHERE GroupID = "
						+ groupId
						+ " AND UserId IN("
						+ onlineUser
						+ ") order by ShowOrder");
	}

	/**
	 * Always excludes the current user, ignoring app_telebook_show_self, and also drops anyone
	 * already listed in T_CustomGroupPeople for the given custom group, whose id is compared as
	 * quoted text.
	 */
	public ArrayList<ColleagueInfo> queryColleagueByGroupIdForChooseMore(
			int groupId, String customGroupId) {
		return this
				.ExecSQLForColleagueInfo("SELECT * FROM T_Colleagues WHERE GroupID = "
						+ groupId
						+ " AND UserId <> "
						+ CurrentUser.getUserId()
						+ " AND UserId NOT IN(SELECT UserId FROM T_CustomGroupPeople WHERE GroupID = '"
						+ escapeSql(customGroupId) + "') order by ShowOrder");
	}

	/**
	 * An empty userIds selects the query without NOT IN, so an empty list is never spliced into
	 * the SQL; otherwise the listed ids are excluded as well as the current user.
	 */
	public ArrayList<ColleagueInfo> queryColleagueByGroupIdForSendWork(
			int groupId, String userIds) {
		String currentUserId = CurrentUser.getUserId();
		String sql = "";
		if (userIds.equals("")) {
			sql = "SELECT * FROM T_Colleagues WHERE GroupID = "
					+ groupId
					+ " AND UserId <> "
					+ currentUserId
					+ " order by ShowOrder";
		} else {
			sql = "SELECT * FROM T_Colleagues WHERE GroupID = "
					+ groupId
					+ " AND UserId <> "
					+ currentUserId
					+ " AND UserId NOT IN("
					+ userIds
					+ ") order by ShowOrder";
		}

		return this.ExecSQLForColleagueInfo(sql);
	}

	/**
	 * groupIds must be a comma-separated numeric list; there is no ORDER BY here, so SQLite is
	 * free to return the rows in any order.
	 */
	public ArrayList<ColleagueInfo> queryColleagueByGroupIds(String groupIds) {
		return this
				.ExecSQLForColleagueInfo("SELECT * FROM T_Colleagues WHERE GroupID IN ("
						+ groupIds + ") AND UserId <> " + CurrentUser.getUserId());
	}

	/**
	 * 根据自定义群组ID排序查找同事
	 * 
	 * @param customGroupId
	 * @return
	 */
	public ArrayList<ColleagueInfo> queryColleagueByCustomGroupId(
			String customGroupId) {
		// The current user is removed inside the subquery on T_CustomGroupPeople, and only the
		// outer query on T_Colleagues applies the ShowOrder sort.
		return this
				.ExecSQLForColleagueInfo("SELECT * FROM T_Colleagues WHERE UserId IN (SELECT UserId FROM T_CustomGroupPeople WHERE GroupID = '"
						+ escapeSql(customGroupId)
						+ "' AND UserId <> "
						+ CurrentUser.getUserId() + ") order by ShowOrder");
	}

	/**
	 * Both the self exclusion and the userIds list restrict the subquery, so a colleague must be a
	 * group member, not the current user, and in userIds to appear.
	 */
	public ArrayList<ColleagueInfo> queryColleagueByCustomGroupId(
			String customGroupId, String userIds) {
		return this
				.ExecSQLForColleagueInfo("SELECT * FROM T_Colleagues WHERE UserId IN (SELECT UserId FROM T_CustomGroupPeople WHERE GroupID = '"
						+ escapeSql(customGroupId)
						+ "' AND UserId <> "
						+ CurrentUser.getUserId()
						+ " AND UserId IN("
						+ userIds
						+ ") ) order by ShowOrder");
	}

	/**
	 * Four queries depending on which lists are empty. For example, groupIds "" and userIds "5"
	 * give the custom group's members minus the current user and user 5. groupIds "10,11" and
	 * userIds "" keep only members whose GroupID is 10 or 11 and present in T_Department. The id
	 * is escaped once up front and reused by every branch.
	 */
	public ArrayList<ColleagueInfo> queryColleagueByCustomGroupIdForSendWork(
			String customGroupId, String groupIds, String userIds) {
		customGroupId = escapeSql(customGroupId);
		String currentUserId = CurrentUser.getUserId();
		String sql = "";
		if (groupIds.equals("")) {
			if (userIds.equals("")) {
				sql = "SELECT * FROM T_Colleagues WHERE UserId IN (SELECT UserId FROM T_CustomGroupPeople WHERE GroupID = '"
						+ customGroupId
						+ "' AND UserId <> "
						+ currentUserId
						+ ") order by ShowOrder";
			} else {
				sql = "SELECT * FROM T_Colleagues WHERE UserId IN (SELECT UserId FROM T_CustomGroupPeople WHERE GroupID = '"
						+ customGroupId
						+ "' AND UserId <> "
						+ currentUserId
						+ " AND UserId NOT IN("
						+ userIds + ")) order by ShowOrder";
			}
		} else {
			if (userIds.equals("")) {
				sql = "SELECT * FROM T_Colleagues WHERE UserId IN (SELECT UserId FROM T_CustomGroupPeople WHERE GroupID = '"
						+ customGroupId
						+ "' AND UserId <> "
						+ currentUserId
						+ ") AND GroupID IN (SELECT GroupID FROM T_Department WHERE GroupID IN("
						+ groupIds + ")) order by ShowOrder";
			} else {
				sql = "SELECT * FROM T_Colleagues WHERE UserId IN (SELECT UserId FROM T_CustomGroupPeople WHERE GroupID = '"
						+ customGroupId
						+ "' AND UserId <> "
						+ currentUserId
						+ ") AND GroupID IN (SELECT GroupID FROM T_Department WHERE GroupID IN("
						+ groupIds
						+ ")) AND UserId NOT IN("
						+ userIds
						+ ") order by ShowOrder";
			}
		}

		return this.ExecSQLForColleagueInfo(sql);
	}

	/**
	 * Unlike the other custom-group lookups, this one has no UserId exclusion, so the current user
	 * is returned if they are a member.
	 */
	public ArrayList<ColleagueInfo> queryColleagueByCustomGroupIdContainSelf(
			String customGroupId) {
		return this
				.ExecSQLForColleagueInfo("SELECT * FROM T_Colleagues WHERE UserId IN (SELECT UserId FROM T_CustomGroupPeople WHERE GroupID = '"
						+ escapeSql(customGroupId) + "') order by ShowOrder");
	}

	/**
	 * userIds must be a comma-separated numeric list; the result has no defined order.
	 */
	public ArrayList<ColleagueInfo> queryColleagueByUserIds(String userIds) {
		return this
				.ExecSQLForColleagueInfo("SELECT * FROM T_Colleagues WHERE UserId IN ("
						+ userIds + ")");
	}

	/**
	 * LIMIT 1 plus the empty check means callers get either the first matching row or null, never
	 * an exception for a missing id.
	 */
	public ColleagueInfo queryColleagueByUserId(int userId) {
		ArrayList<ColleagueInfo> colleagues = this
				.ExecSQLForColleagueInfo("SELECT * FROM T_Colleagues WHERE UserId ="
						+ userId + " LIMIT 1");
		if (colleagues.size() == 0) {
			return null;
		} else {
			return colleagues.get(0);
		}
	}

	/**
	 * Compares against the stored CellPhone exactly, so a number passed with spaces will not match
	 * a row stored by the JSON loader, which removed them.
	 */
	public ColleagueInfo queryColleagueByPhoneNum(String phoneNum) {
		ArrayList<ColleagueInfo> colleagues = this
				.ExecSQLForColleagueInfo("SELECT * FROM T_Colleagues WHERE CellPhone ='"
						+ escapeSql(phoneNum) + "' LIMIT 1");
		if (colleagues.size() == 0) {
			return null;
		} else {
			return colleagues.get(0);
		}
	}

	/**
	 * Returns every stored colleague, including the current user, ordered by ShowOrder.
	 */
	public ArrayList<ColleagueInfo> queryAllColleague() {
		return this
				.ExecSQLForColleagueInfo("SELECT * FROM T_Colleagues order by ShowOrder");
	}

	/**
	 * Returns the ids joined by commas, e.g. "3,7,12", or an empty string when only the current
	 * user exists; this form fits the IN(...) lists that other methods here accept.
	 */
	public String queryAllColleagueIdExceptSelf() {
		return this
				.ExecSQLForColleagueId("SELECT UserId FROM T_Colleagues WHERE UserId <> "
						+ CurrentUser.getUserId());
	}

	/**
	 * 根据ID更新信息
	 * 
	 * @param userId
	 * @return
	 */
	public boolean updateColleague(String fieldName, String fieldValue,
			String userId) {
		// fieldName becomes the column name verbatim, so it must be an existing T_Colleagues
		// column such as Post. Only fieldValue is quoted and escaped, and userId is spliced as a
		// bare number. The result is true even when no row had that id.
		return this.ExecSQL("UPDATE T_Colleagues SET " + fieldName + " = '"
				+ escapeSql(fieldValue) + "' WHERE UserId =" + userId);
	}

	// 根据sql语句查找同事
	private ArrayList<ColleagueInfo> ExecSQLForColleagueInfo(String sql) {
		// Every column is read by name, so the SQL must return all of these columns; all callers
		// pass SELECT *, which also makes the table's column order irrelevant here.
		ArrayList<ColleagueInfo> colleagues = new ArrayList<ColleagueInfo>();
		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}

		while (cursor.moveToNext()) {
			ColleagueInfo info = new ColleagueInfo();
			info._id = cursor.getInt(cursor.getColumnIndex("_id"));
			info.userId = cursor.getInt(cursor.getColumnIndex("UserId"));
			info.userLoginName = cursor.getString(cursor
					.getColumnIndex("LoginName"));
			info.realName = cursor.getString(cursor.getColumnIndex("RealName"));
			info.groupID = cursor.getInt(cursor.getColumnIndex("GroupID"));
			info.groupName = cursor
					.getString(cursor.getColumnIndex("GroupName"));
			info.groupFullName = cursor.getString(cursor
					.getColumnIndex("GroupFullName"));
			info.showOrder = cursor.getInt(cursor.getColumnIndex("ShowOrder"));
			info.post = cursor.getString(cursor.getColumnIndex("Post"));
			info.userNum = cursor.getString(cursor.getColumnIndex("UserNum"));
			info.joinWorkData = cursor.getString(cursor
					.getColumnIndex("JoinWorkData"));
			info.vocation = cursor.getInt(cursor.getColumnIndex("Vocation"));
			info.cellPhone = cursor
					.getString(cursor.getColumnIndex("CellPhone"));
			info.email = cursor.getString(cursor.getColumnIndex("Email"));
			info.userNameSpell = cursor.getString(cursor
					.getColumnIndex("UserNameSpell"));
			info.extra = cursor.getString(cursor.getColumnIndex("Extra"));

			colleagues.add(info);
		}

		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}
		return colleagues;
	}

	private String ExecSQLForColleagueId(String sql) {
		// Each id is followed by a comma and the last one is cut off afterwards. Rows 3, 7 and 12
		// build "3,7,12," and the substring returns "3,7,12"; with no rows the empty check returns
		// "" before substring could be called with -1.
		StringBuilder userIds = new StringBuilder();
		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			userIds.append(cursor.getInt(cursor.getColumnIndex("UserId")));
			userIds.append(",");
		}

		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}
		if (userIds.length() == 0) {
			return "";
		}
		return userIds.substring(0, userIds.length() - 1);
	}

	// ====================Department===============================

	/**
	 * 从json创建新的部门信息表
	 * 
	 * @param departmentJson
	 * @return
	 */
	public boolean addDepartmentFromJsonString(String departmentJson) {
		// Same parse-everything-then-insert pattern as the colleague loader: all eight keys are
		// required on each element, and any JSONException returns false before T_Department is
		// touched.
		JSONArray jsonArry;
		try {
			jsonArry = new JSONArray(departmentJson);
			List<DepartmentInfo> departments = new ArrayList<DepartmentInfo>();
			for (int i = 0; i < jsonArry.length(); i++) {
				JSONObject jsonObj = jsonArry.getJSONObject(i);
				DepartmentInfo departmentInfo = new DepartmentInfo();
				departmentInfo.groupId = jsonObj.getInt("GROUPID");
				departmentInfo.parentId = jsonObj.getInt("G_PARENTID");
				departmentInfo.groupName = jsonObj.getString("G_CNAME");
				departmentInfo.groupFullName = jsonObj
						.getString("G_CFULLNAME");
				departmentInfo.groupNum = jsonObj.getString("G_NUMBER");
				departmentInfo.showOrder = jsonObj.getInt("G_SHOWORDER");
				departmentInfo.childGroupCount = jsonObj.getInt("G_CHILDCOUNT");
				departmentInfo.notifyId = jsonObj.getInt("NOTIFYID");

				departments.add(departmentInfo);
			}
			addDepartment(departments);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return false;
		}
		return true;

	}

	/**
	 * 特殊情况下，批量创建部门时候使用
	 * 
	 * @param departments
	 */
	public void addDepartment(List<DepartmentInfo> departments) {
		// Connection choice and closing follow the close-always flag, exactly as in the colleague
		// batch insert.
		SQLiteDatabase dbw;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(ctx);
			dbw = dbHelper.getWritableDatabase();
		} else {
			dbw = dbw();
		}

		// A failing insert rolls back every department in the batch and rethrows after the finally
		// block.
		dbw.beginTransaction();
		try {
			// Loop through each item in the list and insert it into the
			// table.
			for (DepartmentInfo department : departments) {

				Log.v(TAG, "------add departmentInfo----------");
				// Positional insert: the leading null and the eight values must match
				// T_Department's column order, in which showOrder comes before groupNum here.
				dbw.execSQL("INSERT INTO T_Department VALUES(null,?,?,?,?,?,?,?,?)",
								new Object[] { department.groupId,
										department.parentId,
										department.groupName,
										department.groupFullName,
										department.showOrder,
										department.groupNum,
										department.childGroupCount,
										department.notifyId });

				Log.v(TAG, department.groupId + "/" + department.parentId + "/"
						+ department.groupName + "/"
						+ department.groupFullName + "/"
						+ department.showOrder + "/" + department.groupNum
						+ "/" + department.childGroupCount + "/"
						+ department.notifyId);
			}
			dbw.setTransactionSuccessful();
		} finally {
			dbw.endTransaction();
			if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
				closeDB(dbw);
			}
		}
	}

	/**
	 * Named columns make this insert independent of the table's column order; an insert failure
	 * yields -1 from insert and is not reported.
	 */
	public void addDepartment(DepartmentInfo info) {
		Log.v(TAG, "------add data----------");
		ContentValues cv = new ContentValues();
		cv.put("GroupID", info.groupId);
		cv.put("ParentID", info.parentId);
		cv.put("GroupName", info.groupName);
		cv.put("GroupFullName", info.groupFullName);
		cv.put("ShowOrder", info.showOrder);
		cv.put("GroupNum", info.groupNum);
		cv.put("ChildGroupCount", info.childGroupCount);
		cv.put("NotifyId", info.notifyId);

		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(ctx);
			SQLiteDatabase dbw = dbHelper.getWritableDatabase();
			dbw.insert("T_Department", null, cv);
			closeDB(dbw);
		} else {
			dbw().insert("T_Department", null, cv);
		}

		Log.v(TAG, info.groupId + "/" + info.parentId + "/" + info.groupName
				+ "/" + info.groupFullName + "/" + info.showOrder + "/"
				+ info.groupNum + "/" + info.notifyId);
	}

	/**
	 * 把所有部门信息表清空
	 * 
	 * @return
	 */
	public boolean clearDepartmentTable() {
		String sql = "DELETE FROM T_Department";
		// Returns ExecSQL's result; the log line is written whether or not the delete succeeded.
		boolean result = this.ExecSQL(sql);
		Log.v(TAG, "清空了部门表信息");
		return result;
	}

	public ArrayList<DepartmentInfo> queryDepartmentByName(String name) {
		// Exact match on GroupName with the name's single quotes doubled; results are ordered by
		// ShowOrder.
		return this
				.ExecSQLForDepartmentInfo("SELECT * FROM T_Department WHERE GroupName = '"
						+ escapeSql(name) + "' order by ShowOrder");
	}

	/**
	 * 根据notifyId查找部门名称
	 * 
	 * @param notifyId
	 * @return
	 */
	public String queryDepartmentNameByNotifyId(int notifyId) {
		// Returns an empty string, not null, when no department has this NotifyId.
		String departmentName = "";
		String sql = "SELECT GroupName FROM T_Department WHERE NotifyId = "
				+ notifyId + " LIMIT 1";
		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}

		// LIMIT 1 allows at most one row, so the loop assigns at most once.
		while (cursor.moveToNext()) {
			departmentName = cursor.getString(cursor
					.getColumnIndex("GroupName"));
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}
		return departmentName;
	}

	public DepartmentInfo queryDepartmentByGroupId(int groupId) {
		// Returns null when no department has the id, so callers must check before use.
		ArrayList<DepartmentInfo> departments = this
				.ExecSQLForDepartmentInfo("SELECT * FROM T_Department WHERE GroupID ="
						+ groupId + " LIMIT 1");
		if (departments.size() == 0) {
			return null;
		} else {
			return departments.get(0);
		}
	}

	public DepartmentInfo queryDepartmentByNotifyId(int notifyId) {
		// Same first-row-or-null rule as the lookup by group id, keyed on NotifyId instead.
		ArrayList<DepartmentInfo> departments = this
				.ExecSQLForDepartmentInfo("SELECT * FROM T_Department WHERE NotifyId ="
						+ notifyId + " LIMIT 1");
		if (departments.size() == 0) {
			return null;
		} else {
			return departments.get(0);
		}
	}

	public ArrayList<DepartmentInfo> queryDepartmentByParentId(int parentId) {
		// Lists the direct children of parentId only, ordered by ShowOrder; deeper levels need
		// further calls.
		return this
				.ExecSQLForDepartmentInfo("SELECT * FROM T_Department WHERE ParentID = "
						+ parentId + " order by ShowOrder");
	}

	/**
	 * 根据groupIds查询结果
	 * 
	 * @param parentId
	 * @param groupIds
	 * @return
	 */
	public ArrayList<DepartmentInfo> queryConditionDepartmentByParentId(
			int parentId, String groupIds) {
		// groupIds must be a comma-separated numeric list; only children of parentId whose GroupID
		// appears in it are returned.
		return this
				.ExecSQLForDepartmentInfo("SELECT * FROM T_Department WHERE ParentID = "
						+ parentId
						+ " AND GroupID IN ("
						+ groupIds
						+ ") order by ShowOrder");
	}

	public ArrayList<DepartmentInfo> queryAllDepartment() {
		return this
				.ExecSQLForDepartmentInfo("SELECT * FROM T_Department order by ShowOrder");
	}

	/**
	 * 根据parentId=0，获取公司本体
	 * 
	 * @return
	 */
	public ArrayList<DepartmentInfo> queryCompanyDepartment() {
		// Selects departments whose ParentID is 0, ordered by ShowOrder.
		return this
				.ExecSQLForDepartmentInfo("SELECT * FROM T_Department WHERE ParentID = 0 order by ShowOrder");
	}

	/**
	 * 根据groupIds查询结果
	 * 
	 * @param groupIds
	 * @return
	 */
	public ArrayList<DepartmentInfo> queryConditionDepartment(String groupIds) {
		// groupIds is spliced unquoted into IN(...), so it must be a comma-separated numeric list.
		return this
				.ExecSQLForDepartmentInfo("SELECT * FROM T_Department WHERE GroupID IN ("
						+ groupIds + ") order by ShowOrder");
	}

	/**
	 * 根据orgId排序查找部门
	 * 
	 * @param orgId
	 * @return
	 */
	public ArrayList<DepartmentInfo> queryDepartmentByOrgId(String orgId) {
		// Filters on ParentID = 1 and on a MapOrgId column that ExecSQLForDepartmentInfo does not
		// read back into DepartmentInfo.
		return this
				.ExecSQLForDepartmentInfo("SELECT * FROM T_Department WHERE ParentID = 1 AND MapOrgId = '"
						+ escapeSql(orgId) + "' order by ShowOrder");
	}

	// 根据sql语句查找部门
	private ArrayList<DepartmentInfo> ExecSQLForDepartmentInfo(String sql) {
		// Reads every mapped column by name, so callers must select them all; every caller here
		// uses SELECT *.
		ArrayList<DepartmentInfo> departments = new ArrayList<DepartmentInfo>();

		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}

		while (cursor.moveToNext()) {
			DepartmentInfo info = new DepartmentInfo();
			info._id = cursor.getInt(cursor.getColumnIndex("_id"));
			info.groupId = cursor.getInt(cursor.getColumnIndex("GroupID"));
			info.parentId = cursor.getInt(cursor.getColumnIndex("ParentID"));
			info.groupName = cursor
					.getString(cursor.getColumnIndex("GroupName"));
			info.groupFullName = cursor.getString(cursor
					.getColumnIndex("GroupFullName"));
			info.showOrder = cursor.getInt(cursor.getColumnIndex("ShowOrder"));
			info.groupNum = cursor
					.getString(cursor.getColumnIndex("GroupNum"));
			info.childGroupCount = cursor.getInt(cursor
					.getColumnIndex("ChildGroupCount"));
			info.notifyId = cursor.getInt(cursor.getColumnIndex("NotifyId"));

			departments.add(info);
		}

		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}
		return departments;
	}

	// ====================CustomGroup===============================
	/**
	 * 从json创建新的自定义群组表
	 * 
	 * @param customGroupJson
	 * @return
	 */
	public boolean addCustomGroupFromJsonString(String customGroupJson) {
		// The sentinel string is checked before parsing: an exact match returns true without
		// inserting anything. A null argument throws NullPointerException from equals, which is
		// not caught here.
		JSONArray jsonArry;
		try {
			if (customGroupJson.equals("没有数据")) {
				return true;
			}
			jsonArry = new JSONArray(customGroupJson);
			List<CustomGroupInfo> customGroups = new ArrayList<CustomGroupInfo>();
			for (int i = 0; i < jsonArry.length(); i++) {
				JSONObject jsonObj = jsonArry.getJSONObject(i);
				CustomGroupInfo customGroupInfo = new CustomGroupInfo();
				// The custom group id is read as text, unlike department ids, which is why every
				// custom-group query quotes and escapes it.
				customGroupInfo.groupId = jsonObj.getString("ID");
				customGroupInfo.groupName = jsonObj.getString("GROUPNAME");
				customGroupInfo.managerUserId = jsonObj.getInt("MANAGERUSERID");
				customGroupInfo.managerUserName = jsonObj
						.getString("MANAGERUSERNAME");
				customGroupInfo.createTime = jsonObj.getString("CREATETIME");
				customGroupInfo.notifyId = jsonObj.getInt("NOTIFYID");
				customGroups.add(customGroupInfo);
			}
			addCustomGroup(customGroups);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return false;
		}
		return true;

	}

	/**
	 * 特殊情况下，批量创建自定义群时候使用
	 * 
	 * @param customGroups
	 */
	public void addCustomGroup(List<CustomGroupInfo> customGroups) {
		SQLiteDatabase dbw;
		// Connection choice and closing follow the close-always flag, as in the other batch
		// inserts.
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(ctx);
			dbw = dbHelper.getWritableDatabase();
		} else {
			dbw = dbw();
		}

		dbw.beginTransaction();
		try {
			// Loop through each item in the list and insert it into the
			// table.
			for (CustomGroupInfo customGroup : customGroups) {
				Log.v(TAG, "------add customGroupInfo----------");
				// Positional insert of six values after the leading null; the order must match
				// T_CustomGroup's columns, and the whole batch rolls back if one row fails.
				dbw.execSQL("INSERT INTO T_CustomGroup VALUES(null,?,?,?,?,?,?)",
								new Object[] { customGroup.groupId,
										customGroup.groupName,
										customGroup.managerUserId,
										customGroup.managerUserName,
										customGroup.createTime,
										customGroup.notifyId });

				Log.v(TAG, customGroup.groupId + "/" + customGroup.groupName
						+ "/" + customGroup.managerUserId + "/"
						+ customGroup.managerUserName + "/"
						+ customGroup.createTime + "/" + customGroup.notifyId);
			}
			dbw.setTransactionSuccessful();
		} finally {
			dbw.endTransaction();
			if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
				closeDB(dbw);
			}
		}
	}

	/**
	 * 根据notifyId查找自定义群组名称
	 * 
	 * @param notifyId
	 * @return
	 */
	public String queryCustomGroupNameByNotifyId(int notifyId) {
		// Returns an empty string when no custom group has this NotifyId.
		String customGroupName = "";
		String sql = "SELECT GroupName FROM T_CustomGroup WHERE NotifyId = "
				+ notifyId + " LIMIT 1";
		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}

		while (cursor.moveToNext()) {
			customGroupName = cursor.getString(cursor
					.getColumnIndex("GroupName"));
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}
		return customGroupName;
	}

	public CustomGroupInfo queryCustomGroupByNotifyId(int notifyId) {
		// Returns the first matching row or null.
		ArrayList<CustomGroupInfo> customGroups = this
				.ExecSQLForCustomGroupInfo("SELECT * FROM T_CustomGroup WHERE NotifyId ="
						+ notifyId + " LIMIT 1");
		if (customGroups.size() == 0) {
			return null;
		} else {
			return customGroups.get(0);
		}
	}

	public CustomGroupInfo queryCustomGroupById(String groupId) {
		// The text id is quoted and escaped before the lookup; null is returned when nothing
		// matches.
		ArrayList<CustomGroupInfo> customGroups = this
				.ExecSQLForCustomGroupInfo("SELECT * FROM T_CustomGroup WHERE GroupID ='"
						+ escapeSql(groupId) + "' LIMIT 1");
		if (customGroups.size() == 0) {
			return null;
		} else {
			return customGroups.get(0);
		}
	}

	public ArrayList<CustomGroupInfo> queryMyCustomGroup() {
		// Returns every row in T_CustomGroup with no filter on manager or user, newest CreateTime
		// first.
		return this
				.ExecSQLForCustomGroupInfo("SELECT * FROM T_CustomGroup order by CreateTime DESC");
	}

	public int queryMyCustomGroupCount() {
		int customGroupCount = 0;
		// Counts every row in T_CustomGroup; COUNT yields one row, so 0 means the table is empty.
		String sql = "SELECT COUNT(_id) AS GpCount FROM T_CustomGroup";
		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			customGroupCount = cursor.getInt(cursor.getColumnIndex("GpCount"));
		}

		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}
		return customGroupCount;
	}

	public boolean customGroupExist(int notifyId) {
		// True when at least one row has this NotifyId; COUNT gives one row, so the loop runs
		// once.
		int customGroupCount = 0;
		String sql = "SELECT COUNT(GroupID) AS UserCount FROM T_CustomGroup WHERE NotifyId = "
				+ notifyId;
		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			customGroupCount = cursor
					.getInt(cursor.getColumnIndex("UserCount"));
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}
		return (customGroupCount != 0);
	}

	public boolean customGroupExist(String groupId) {
		// Same existence test keyed on the text GroupID, quoted and escaped.
		int customGroupCount = 0;
		String sql = "SELECT COUNT(GroupID) AS UserCount FROM T_CustomGroup WHERE GroupID = '"
				+ escapeSql(groupId) + "'";
		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			customGroupCount = cursor
					.getInt(cursor.getColumnIndex("UserCount"));
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}
		return (customGroupCount != 0);
	}

	/**
	 * 更新自定义群组名称
	 * 
	 * @param groupName
	 * @param notifyId
	 * @return
	 */
	public boolean updateCustomGroupName(String groupName, String notifyId) {
		// notifyId is spliced unquoted, so it must be numeric text; only the new name is escaped
		// and quoted.
		return this
				.ExecSQL("UPDATE T_CustomGroup SET GroupName = '" + escapeSql(groupName)
						+ "' WHERE NotifyId = " + notifyId);
	}

	/**
	 * 删除自定义群组
	 * 
	 * @param notifyId
	 *            自定义群组notifyId
	 * @return 默认true，删除时异常就是false
	 */
	public boolean delCustomGroupByNotifyId(String notifyId) {
		// Removes only the T_CustomGroup row; member rows in T_CustomGroupPeople are keyed by
		// GroupID and are removed separately through delCustomGroupPeopleByGroupId.
		boolean result = true;
		try {
			String sql = "DELETE FROM T_CustomGroup WHERE NotifyId = "
					+ notifyId;
			result = this.ExecSQL(sql);
			Log.v(TAG, "删除了自定义群组");
		} catch (Exception e) {
			Log.e("ExecSQL Exception", e.getMessage());
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	public boolean clearCustomGroupTable() {
		// Empties T_CustomGroup only; T_CustomGroupPeople has its own clear method.
		String sql = "DELETE FROM T_CustomGroup";
		boolean result = this.ExecSQL(sql);
		Log.v(TAG, "清空了群组表信息");
		return result;
	}

	// 根据sql语句查找自定义群组
	private ArrayList<CustomGroupInfo> ExecSQLForCustomGroupInfo(String sql) {
		// Reads all mapped columns by name; ManagerUserId and NotifyId are read as int and GroupID
		// as text.
		ArrayList<CustomGroupInfo> customGroups = new ArrayList<CustomGroupInfo>();
		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}

		while (cursor.moveToNext()) {
			CustomGroupInfo info = new CustomGroupInfo();
			info._id = cursor.getInt(cursor.getColumnIndex("_id"));
			info.groupId = cursor.getString(cursor.getColumnIndex("GroupID"));
			info.groupName = cursor
					.getString(cursor.getColumnIndex("GroupName"));
			info.managerUserId = cursor.getInt(cursor
					.getColumnIndex("ManagerUserId"));
			info.managerUserName = cursor.getString(cursor
					.getColumnIndex("ManagerUserName"));
			info.createTime = cursor.getString(cursor
					.getColumnIndex("CreateTime"));
			info.notifyId = cursor.getInt(cursor.getColumnIndex("NotifyId"));

			customGroups.add(info);
		}

		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}
		return customGroups;
	}

	// ////////CustomGroupPeople////////////

	/**
	 * 从json创建新的自定义群组人员表
	 * 
	 * @param customGroupPeopleJson
	 * @return
	 */
	public boolean addCustomGroupPeopleFromJsonString(
			String customGroupPeopleJson) {
		JSONArray jsonArry;
		try {
			// An exact match of the sentinel returns true with nothing written; a null payload
			// throws NullPointerException, which is not caught.
			if (customGroupPeopleJson.equals("没有数据")) {
				return true;
			}

			// All elements are parsed before addCustomGroupPeople runs, so a missing USERID,
			// GROUPID or JOINTIME returns false with no rows added.
			jsonArry = new JSONArray(customGroupPeopleJson);
			List<CustomGroupPeopleInfo> customGroupPeoples = new ArrayList<CustomGroupPeopleInfo>();
			for (int i = 0; i < jsonArry.length(); i++) {
				JSONObject jsonObj = jsonArry.getJSONObject(i);
				CustomGroupPeopleInfo customGroupPeopleInfo = new CustomGroupPeopleInfo();
				customGroupPeopleInfo.userId = jsonObj.getInt("USERID");
				customGroupPeopleInfo.groupId = jsonObj.getString("GROUPID");
				customGroupPeopleInfo.joinTime = jsonObj.getString("JOINTIME");

				customGroupPeoples.add(customGroupPeopleInfo);
			}
			addCustomGroupPeople(customGroupPeoples);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;

	}

	/**
	 * 特殊情况下，批量自定义群时候使用
	 * 
	 * @param customGroupPeoples
	 */
	public void addCustomGroupPeople(List<CustomGroupPeopleInfo> customGroupPeoples) {
		SQLiteDatabase dbw;
		// Connection choice and closing follow the close-always flag, as in the other batch
		// inserts.
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(ctx);
			dbw = dbHelper.getWritableDatabase();
		} else {
			dbw = dbw();
		}

		dbw.beginTransaction();
		try {
			// Loop through each item in the list and insert it into the
			// table.
			for (CustomGroupPeopleInfo customGroupPeople : customGroupPeoples) {
				Log.v(TAG, "------add customGroupPeopleInfo----------");
				// Three positional values after the leading null, in T_CustomGroupPeople's column
				// order; one failing row rolls back the batch.
				dbw.execSQL(
						"INSERT INTO T_CustomGroupPeople VALUES(null,?,?,?)",
						new Object[] { customGroupPeople.userId,
								customGroupPeople.groupId,
								customGroupPeople.joinTime });

				Log.v(TAG, customGroupPeople.userId + "/"
						+ customGroupPeople.groupId + "/"
						+ customGroupPeople.joinTime);
			}
			dbw.setTransactionSuccessful();
		} finally {
			dbw.endTransaction();
			if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
				closeDB(dbw);
			}
		}
	}

	public ArrayList<CustomGroupPeopleInfo> queryCustomGroupPeopleByGroupId(
			String groupId) {
		// The text group id is quoted and escaped; members come back with the latest JoinTime
		// first.
		return this
				.ExecSQLForCustomGroupPeopleInfo("SELECT * FROM T_CustomGroupPeople WHERE GroupID = '"
						+ escapeSql(groupId) + "' order by JoinTime DESC");
	}

	/**
	 * 删除自定义群组人员
	 * 
	 * @param groupId
	 *            自定义群组ID
	 * @return 默认true，删除时异常就是false
	 */
	public boolean delCustomGroupPeopleByGroupId(String groupId) {
		// Deletes every member row of the group; the result is false only when ExecSQL reports an
		// SQL error.
		boolean result = true;
		try {
			String sql = "DELETE FROM T_CustomGroupPeople WHERE GroupID = '"
					+ escapeSql(groupId) + "'";
			result = this.ExecSQL(sql);
			Log.v(TAG, "删除了自定义群组人员");
		} catch (Exception e) {
			Log.e("ExecSQL Exception", e.getMessage());
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 删除自定义群组人员
	 * 
	 * @param groupId
	 *            自定义群组ID
	 * @param userId
	 *            自定义群组人员ID
	 * @return 默认true，删除时异常就是false
	 */
	public boolean delCustomGroupPeople(String groupId, int userId) {
		// Deletes a single membership; userId is an int, so it is spliced as a bare number.
		boolean result = true;
		try {
			String sql = "DELETE FROM T_CustomGroupPeople WHERE GroupID = '"
					+ escapeSql(groupId) + "' AND UserId = " + userId;
			result = this.ExecSQL(sql);
			Log.v(TAG, "删除了自定义群组人员");
		} catch (Exception e) {
			Log.e("ExecSQL Exception", e.getMessage());
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	public boolean clearCustomGroupPeopleTable() {
		// Clears memberships of all groups at once.
		String sql = "DELETE FROM T_CustomGroupPeople";
		boolean result = this.ExecSQL(sql);
		Log.v(TAG, "清空了群组人员表信息");
		return result;
	}

	// 根据sql语句查找自定义群组人员
	private ArrayList<CustomGroupPeopleInfo> ExecSQLForCustomGroupPeopleInfo(
			String sql) {
		// Reads _id, UserId, GroupID and JoinTime by name from each row.
		ArrayList<CustomGroupPeopleInfo> customGroupPeoples = new ArrayList<CustomGroupPeopleInfo>();
		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}

		while (cursor.moveToNext()) {
			CustomGroupPeopleInfo info = new CustomGroupPeopleInfo();
			info._id = cursor.getInt(cursor.getColumnIndex("_id"));
			info.userId = cursor.getInt(cursor.getColumnIndex("UserId"));
			info.groupId = cursor.getString(cursor.getColumnIndex("GroupID"));
			info.joinTime = cursor.getString(cursor.getColumnIndex("JoinTime"));

			customGroupPeoples.add(info);
		}

		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}
		return customGroupPeoples;
	}

	// ////////ChatHistory////////////

	/**
	 * 特殊情况下，批量聊天时候使用
	 * 
	 * @param chatHistorys
	 */
	public void addChatHistory(List<ChatHistoryInfo> chatHistorys) {

		// Connection choice and closing follow the close-always flag; all messages are inserted in
		// one transaction.
		SQLiteDatabase dbw;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(ctx);
			dbw = dbHelper.getWritableDatabase();
		} else {
			dbw = dbw();
		}

		dbw.beginTransaction();
		try {
			// Loop through each item in the list and insert it into the
			// table.
			for (ChatHistoryInfo chatHistory : chatHistorys) {
				Log.v(TAG, "------add chatHistoryInfo----------");
				// Positional insert of 21 values after the leading null, in T_ChatHistory's column
				// order. newInfoWithUpdateReadStatus changes the list element itself, so the log
				// below already prints the adjusted readStatus.
				dbw.execSQL(
						"INSERT INTO T_ChatHistory VALUES(null,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[] { chatHistory.msgId,
								chatHistory.userId, chatHistory.userName,
								chatHistory.sendToUserId,
								chatHistory.sendToUserName, chatHistory.headUrl,
								chatHistory.localImgFile, chatHistory.imgUrl,
								chatHistory.localAudioFile, chatHistory.audioUrl,
								chatHistory.localVideoFile, chatHistory.videoUrl,
								chatHistory.sendDate, chatHistory.sendTime,
								chatHistory.chatMode, chatHistory.msgType,
								chatHistory.msgContentType,
								chatHistory.msgContent, chatHistory.timeDuration,
								newInfoWithUpdateReadStatus(chatHistory).readStatus,
								chatHistory.extra });

				Log.v(TAG,
						chatHistory.msgId
						+ "/"
						+ chatHistory.userId
						+ "/"
						+ chatHistory.userName
						+ "/"
						+ chatHistory.sendToUserId
						+ "/"
						+ chatHistory.sendToUserName
						+ "/"
						+ chatHistory.headUrl
						+ "/"
						+ chatHistory.localImgFile
						+ "/"
						+ chatHistory.imgUrl
						+ "/"
						+ chatHistory.localAudioFile
						+ "/"
						+ chatHistory.audioUrl
						+ "/"
						+ chatHistory.localVideoFile
						+ "/"
						+ chatHistory.videoUrl
						+ "/"
						+ chatHistory.sendDate
						+ "/"
						+ chatHistory.sendTime
						+ "/"
						+ chatHistory.chatMode
						+ "/"
						+ chatHistory.msgType
						+ "/"
						+ chatHistory.msgContentType
						+ "/"
						+ chatHistory.msgContent
						+ "/"
						+ chatHistory.timeDuration + "/" + chatHistory.readStatus);
			}
			dbw.setTransactionSuccessful();
		} finally {
			dbw.endTransaction();
			if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
				closeDB(dbw);
			}
		}
	}

	/**
	 * Named-column insert of one message; as in the batch path, readStatus may be forced to 1 on
	 * the caller's own object before it is stored.
	 */
	public void addChatHistory(ChatHistoryInfo info) {
		Log.v(TAG, "------add data----------");

		ContentValues cv = new ContentValues();
		cv.put("MsgId", info.msgId);
		cv.put("UserId", info.userId);
		cv.put("UserName", info.userName);
		cv.put("SendToUserId", info.sendToUserId);
		cv.put("SendToUserName", info.sendToUserName);
		cv.put("HeadUrl", info.headUrl);
		cv.put("LocalImgFile", info.localImgFile);
		cv.put("ImgUrl", info.imgUrl);
		cv.put("LocalAudioFile", info.localAudioFile);
		cv.put("AudioUrl", info.audioUrl);
		cv.put("LocalVideoFile", info.localVideoFile);
		cv.put("VideoUrl", info.videoUrl);
		cv.put("SendDate", info.sendDate);
		cv.put("SendTime", info.sendTime);
		cv.put("ChatMode", info.chatMode);
		cv.put("MsgType", info.msgType);
		cv.put("MsgContentType", info.msgContentType);
		cv.put("MsgContent", info.msgContent);
		cv.put("TimeDuration", info.timeDuration);
		cv.put("ReadStatus", newInfoWithUpdateReadStatus(info).readStatus);
		cv.put("Extra", info.extra);

		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(ctx);
			SQLiteDatabase dbw = dbHelper.getWritableDatabase();
			dbw.insert("T_ChatHistory", null, cv);
			closeDB(dbw);
		} else {
			dbw().insert("T_ChatHistory", null, cv);
		}

		Log.v(TAG, "添加了一条聊天记录");
	}

	/**
	 * 修改更新状态
	 * 
	 * @param info
	 * @return
	 */
	private ChatHistoryInfo newInfoWithUpdateReadStatus(ChatHistoryInfo info) {
		// newInfo is the same object as info, not a copy, so the caller's object is changed. Only
		// when MsgContentType is 7 is a ChatMsgInfo built, because && stops early; if its
		// sendNotifycation() returns false, readStatus becomes 1, and otherwise it is left as the
		// caller set it.
		ChatHistoryInfo newInfo = info;
		if (info.msgContentType == 7
				&& !new ChatMsgInfo(newInfo.msgContent).sendNotifycation()) {
			newInfo.readStatus = 1;
		}
		return newInfo;
	}

	/**
	 * 根据消息id更新是否已读
	 * 
	 * @param msgId
	 * @return
	 */
	public boolean updateChatHistoryReadStatusById(String msgId) {
		// Marks every row with this MsgId as read; true is returned even when none matched.
		return this.ExecSQL("UPDATE T_ChatHistory SET ReadStatus = 1 WHERE MsgId = '"
				+ escapeSql(msgId) + "'");
	}

	/**
	 * 根据UserId更新是否已读
	 * 
	 * @param userId
	 * @return
	 */
	public boolean updateChatHistoryReadStatusOnSpecifyUser(String userId) {
		boolean result = false;
		// userId must be numeric text: Integer.parseInt throws NumberFormatException otherwise,
		// and it is not caught here. Below the threshold, only unread messages from userId to the
		// current user are marked; at or above it, every unread row sent to that id is marked,
		// whoever sent it.
		if (Integer.parseInt(userId) < Integer.parseInt(ctx
				.getString(R.string.app_public_message_id))) {
			result = this
					.ExecSQL("UPDATE T_ChatHistory SET ReadStatus = 1 WHERE SendToUserId = "
							+ CurrentUser.getUserId()
							+ " AND UserId = "
							+ userId + " AND ReadStatus = 0");
		} else {
			result = this
					.ExecSQL("UPDATE T_ChatHistory SET ReadStatus = 1 WHERE SendToUserId = "
							+ userId + " AND ReadStatus = 0");
		}

		return result;
	}

	public boolean existMsg(String msgId) {
		// True when at least one row carries this MsgId; COUNT returns a single row.
		int existCount = 0;
		String sql = "SELECT COUNT(MsgId) AS existMsg FROM T_ChatHistory WHERE MsgId = '"
				+ escapeSql(msgId) + "'";
		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			existCount = cursor.getInt(cursor.getColumnIndex("existMsg"));
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}
		return (existCount != 0);
	}

	public int queryMyUnReadMsgCountOnSpecifyUser(String chatUserId,
			int sendToUserId) {
		int unReadCount = 0;
		String sql;
		// The branch is chosen by sendToUserId, not chatUserId. In the peer branch chatUserId is
		// the sender and the current user the recipient; in the other branch chatUserId is not
		// used and unread rows sent to sendToUserId are counted.
		if (sendToUserId < Integer.parseInt(ctx
				.getString(R.string.app_public_message_id))) {
			sql = "SELECT COUNT(MsgId) AS MyUnReadCount FROM T_ChatHistory WHERE SendToUserId = "
					+ CurrentUser.getUserId()
					+ " AND UserId = "
					+ chatUserId + " AND ReadStatus = 0";
		} else {
			sql = "SELECT COUNT(MsgId) AS MyUnReadCount FROM T_ChatHistory WHERE SendToUserId = "
					+ sendToUserId + " AND ReadStatus = 0";
		}

		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			unReadCount = cursor.getInt(cursor.getColumnIndex("MyUnReadCount"));
		}

		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}
		return unReadCount;
	}

	public int queryArticleMsgCountOnSpecifyUser(String chatUserId,
			int sendToUserId) {
		int unReadCount = 0;
		String sql;
		// Counts rows with MsgContentType 6 whatever their ReadStatus; the peer branch and the
		// other branch choose rows as in the unread count above.
		if (sendToUserId < Integer.parseInt(ctx
				.getString(R.string.app_public_message_id))) {
			sql = "SELECT COUNT(MsgId) AS MyUnReadCount FROM T_ChatHistory WHERE SendToUserId = "
					+ CurrentUser.getUserId()
					+ " AND UserId = "
					+ chatUserId + " AND MsgContentType = 6";
		} else {
			sql = "SELECT COUNT(MsgId) AS MyUnReadCount FROM T_ChatHistory WHERE SendToUserId = "
					+ sendToUserId + " AND MsgContentType = 6";
		}

		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			unReadCount = cursor.getInt(cursor.getColumnIndex("MyUnReadCount"));
		}

		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}
		return unReadCount;
	}

	public int queryMyMsgCountOnSpecifyUser(String chatUserId,
			int sendToUserId) {
		int unReadCount = 0;
		String sql;
		// The peer branch counts messages in both directions between the two users. SendtoUserId
		// names the same column as SendToUserId because SQLite column names are not
		// case-sensitive. The other branch counts every row sent to that id.
		if (sendToUserId < Integer.parseInt(ctx
				.getString(R.string.app_public_message_id))) {
			sql = "SELECT COUNT(MsgId) AS MyUnReadCount FROM T_ChatHistory WHERE (SendToUserId = "
					+ CurrentUser.getUserId()
					+ " AND UserId = "
					+ chatUserId
					+ ") OR (SendtoUserId = "
					+ chatUserId
					+ " AND UserId = " + CurrentUser.getUserId() + ")";
		} else {
			sql = "SELECT COUNT(MsgId) AS MyUnReadCount FROM T_ChatHistory WHERE SendToUserId = "
					+ sendToUserId;
		}

		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			unReadCount = cursor.getInt(cursor.getColumnIndex("MyUnReadCount"));
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}
		return unReadCount;
	}

	/**
	 * 查询所有未读信息
	 * 
	 * @return
	 */
	public int queryMyAllUnReadMsgCount() {
		int unReadCount = 0;
		// Counts unread rows addressed to the current user or to any id at or above the threshold,
		// so every shared target is included at once.
		String sql = "SELECT COUNT(MsgId) AS MyUnReadCount FROM T_ChatHistory WHERE (SendToUserId = "
				+ CurrentUser.getUserId()
				+ " OR SendToUserId >= "
				+ Integer.parseInt(ctx
						.getString(R.string.app_public_message_id))
				+ ") AND ReadStatus = 0";
		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}

		while (cursor.moveToNext()) {
			unReadCount = cursor.getInt(cursor.getColumnIndex("MyUnReadCount"));
		}

		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}
		return unReadCount;
	}

	public int queryAllUnReadMsgCountByChatMode(int chatMode) {
		int unReadCount = 0;
		// chatMode is an int spliced as a number; rows are counted across all users with that
		// mode.
		String sql = "SELECT COUNT(MsgId) AS MyUnReadCount FROM T_ChatHistory WHERE ChatMode = "
				+ chatMode + " AND ReadStatus = 0";
		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}

		while (cursor.moveToNext()) {
			unReadCount = cursor.getInt(cursor.getColumnIndex("MyUnReadCount"));
		}

		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}
		return unReadCount;
	}

	public ChatHistoryInfo queryMyLatestChatOnSpecifyUser(ChatHistoryInfo info) {
		// Picks the other party: below the threshold the message's sender, info.userId, is used;
		// otherwise sendToUserId itself. With userId 42 and a peer-range sendToUserId, the query
		// looks for the newest message the current user sent to 42 at or after info's date and
		// time.
		int chatUserId = info.sendToUserId;
		if (info.sendToUserId < Integer.parseInt(ctx
				.getString(R.string.app_public_message_id))) {
			chatUserId = info.userId;
		}
		ArrayList<ChatHistoryInfo> chats = this
				.ExecSQLForChatHistoryInfo("SELECT * FROM T_ChatHistory WHERE UserId ="
						+ CurrentUser.getUserId()
						+ " AND SendToUserId = "
						+ chatUserId
						+ " AND DATETIME(strftime('%Y-%m-%d %H:%M:%S', SendDate, SendTime)) >= DATETIME('"
						+ escapeSql(info.sendDate)
						+ " "
						+ escapeSql(info.sendTime)
						+ "') "
						+ " order by SendDate DESC, SendTime DESC LIMIT 1");
		// Returns null when the current user sent nothing to that party at or after that moment.
		if (chats.size() == 0) {
			return null;
		} else {
			return chats.get(0);
		}
	}

	public ArrayList<ChatHistoryInfo> queryAllMyChatList() {
		int publicId = Integer.parseInt(ctx
				.getString(R.string.app_public_message_id));

		// The first half keeps, for each sender, the newest message sent to the current user. The
		// second half keeps the newest message for each target id at or above the threshold.
		// SQLite fills the other columns of a MAX() aggregate from the row holding the maximum,
		// and the trailing ORDER BY sorts the combined UNION result.
		String[] sql = {
				"SELECT *,MAX(strftime('%s', SendDate, SendTime)) FROM %s ",
				"WHERE SendToUserId = %s GROUP BY UserId",
				" UNION SELECT *,MAX(strftime('%s', SendDate, SendTime)) FROM %s ",
				"WHERE SendToUserId >= %d GROUP BY SendToUserId",
				" order by SendDate DESC, SendTime Desc" };

		// The strftime pattern is passed as an argument rather than written into the template,
		// because String.format would read %Y in the template as a conversion and throw; inserted
		// as an argument, its % signs are left alone.
		sql[0] = String.format(Locale.getDefault(), sql[0],
				"%Y-%m-%d %H:%M:%S", "T_ChatHistory");
		sql[1] = String.format(Locale.getDefault(), sql[1],
				CurrentUser.getUserId());
		sql[2] = String.format(Locale.getDefault(), sql[2],
				"%Y-%m-%d %H:%M:%S", "T_ChatHistory");
		// The threshold is an int, so it fills the %d slot; the current user id fills %s as text.
		sql[3] = String.format(Locale.getDefault(), sql[3], publicId);

		return this.ExecSQLForChatHistoryInfo(sql[0] + sql[1] + sql[2]
				+ sql[3] + sql[4]);

	}

	public ArrayList<ChatHistoryInfo> queryAllMySendChatList() {
		// Keeps the newest message the current user sent to each recipient, with the same MAX()
		// row selection and the same format trick as queryAllMyChatList.
		String[] sql = {
				"SELECT *,Max(strftime('%s', SendDate, SendTime)) FROM %s ",
				"WHERE UserId = %s GROUP BY SendToUserId",
				" order by SendDate DESC, SendTime DESC" };

		sql[0] = String.format(Locale.getDefault(), sql[0],
				"%Y-%m-%d %H:%M:%S", "T_ChatHistory");
		sql[1] = String.format(Locale.getDefault(), sql[1],
				CurrentUser.getUserId());

		return this.ExecSQLForChatHistoryInfo(sql[0] + sql[1] + sql[2]);
	}

	public ArrayList<ChatHistoryInfo> queryAllMySendChatListExceptUserIds(
			String userIds) {
		// userIds fills the NOT IN (%s) slot verbatim, so it must be a non-empty comma-separated
		// numeric list for the SQL to be valid.
		String[] sql = {
				"SELECT *,Max(strftime('%s', SendDate, SendTime)) FROM %s ",
				"WHERE UserId = %s AND SendToUserId NOT IN (%s) GROUP BY SendToUserId",
				" order by SendDate DESC, SendTime DESC" };

		sql[0] = String.format(Locale.getDefault(), sql[0],
				"%Y-%m-%d %H:%M:%S", "T_ChatHistory");
		sql[1] = String.format(Locale.getDefault(), sql[1],
				CurrentUser.getUserId(), userIds);

		return this.ExecSQLForChatHistoryInfo(sql[0] + sql[1] + sql[2]);
	}

	public ArrayList<ChatHistoryInfo> queryAllChatListOnSpecifyUser(
			String sendToUserId) {
		String sql = "";
		// Returns the 15 newest messages, newest first. Below the threshold the messages go in
		// both directions between the current user and sendToUserId; otherwise they are all rows
		// sent to that id. sendToUserId must be numeric text, since parseInt is not guarded here.
		if (Integer.parseInt(sendToUserId) < Integer.parseInt(ctx
				.getString(R.string.app_public_message_id))) {
			sql = "SELECT * FROM T_ChatHistory WHERE (UserId = "
					+ CurrentUser.getUserId()
					+ " AND SendToUserId = "
					+ sendToUserId
					+ ") OR (SendToUserId = "
					+ CurrentUser.getUserId()
					+ " AND UserId = "
					+ sendToUserId
					+ ")"
					+ " order by SendDate DESC, SendTime DESC LIMIT 15";
		} else {
			sql = "SELECT * FROM T_ChatHistory WHERE SendToUserId = "
					+ sendToUserId
					+ " ORDER BY  SendDate DESC, SendTime DESC LIMIT 15";
		}

		return this.ExecSQLForChatHistoryInfo(sql);
	}

	public ArrayList<ChatHistoryInfo> queryMoreChatListOnSpecifyUser(
			String sendToUserId, String firstMsgTime) {
		String sql = "";
		// Pages further back: 15 messages strictly older than firstMsgTime, newest first, chosen
		// by the same rules as queryAllChatListOnSpecifyUser. Passing the oldest time already
		// shown fetches the next older page without overlap.
		if (Integer.parseInt(sendToUserId) < Integer.parseInt(ctx
				.getString(R.string.app_public_message_id))) {
			sql = "SELECT * FROM T_ChatHistory WHERE "
					+ "((UserId = "
					+ CurrentUser.getUserId()
					+ " AND SendToUserId = "
					+ sendToUserId
					+ ") OR (SendToUserId = "
					+ CurrentUser.getUserId()
					+ " AND UserId = "
					+ sendToUserId
					+ ")) "
					+ "AND "
					+ "DATETIME(strftime('%Y-%m-%d %H:%M:%S', SendDate, SendTime)) < DATETIME('"
					+ escapeSql(firstMsgTime)
					+ "') "
					+ "order by SendDate DESC, SendTime DESC LIMIT 15";
		} else {
			sql = "SELECT * FROM T_ChatHistory WHERE "
					+ "SendToUserId = "
					+ sendToUserId
					+ " "
					+ "AND "
					+ "DATETIME(strftime('%Y-%m-%d %H:%M:%S', SendDate, SendTime)) < DATETIME('"
					+ escapeSql(firstMsgTime) + "') "
					+ "ORDER BY  SendDate DESC, SendTime DESC LIMIT 15";
		}

		return this.ExecSQLForChatHistoryInfo(sql);
	}

	/**
	 * 删除自己与对方的聊天历史
	 * 
	 * @param userId
	 * @return 默认true，删除时异常就是false
	 */
	public boolean delChatByUserId(String userId) {
		boolean result = true;
		try {
			String sql = "";
			// A non-numeric userId makes parseInt throw inside the try, so the method returns
			// false before any row or file is deleted. For ids at or above the threshold, every
			// row sent to that id goes; otherwise both directions with ChatMode 0.
			if (Integer.parseInt(userId) >= Integer.parseInt(ctx
					.getString(R.string.app_public_message_id))) {
				sql = "DELETE FROM T_ChatHistory WHERE " + "SendToUserId = "
						+ userId;
			} else {
				sql = "DELETE FROM T_ChatHistory WHERE " + "(" + "(SendToUserId = "
						+ CurrentUser.getUserId() + " AND UserId = " + userId
						+ ")" + " OR " + "(SendToUserId = " + userId
						+ " AND UserId = " + CurrentUser.getUserId() + ")" + ")"
						+ " AND ChatMode = 0";
			}
			// ExecSQL reports SQL errors as false without throwing, so the cache folders below are
			// removed even when the delete itself failed.
			result = this.ExecSQL(sql);

			// 清除文件
			String appCacheDir = ToolHelper.getAppCacheDirectoryPath(ctx);
			// Each user id has its own image, voice and video cache folder under the app cache
			// directory, and all three are deleted with their contents.
			String imgCachePath = appCacheDir + "/MicroMsg/ImageCache/"
					+ userId + "/";
			String voiceCachePath = appCacheDir + "/MicroMsg/VoiceCache/"
					+ userId + "/";
			String videoCachePath = appCacheDir + "/MicroMsg/VideoCache/"
					+ userId + "/";
			ToolHelper.deleteFolderAndAllFiles(new File(imgCachePath));
			ToolHelper.deleteFolderAndAllFiles(new File(voiceCachePath));
			ToolHelper.deleteFolderAndAllFiles(new File(videoCachePath));

			Log.v(TAG, "删除了用户聊天记录");
		} catch (Exception e) {
			Log.e("ExecSQL Exception", e.getMessage());
			result = false;
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * 删除自定义群聊天历史
	 * 
	 * @param userId
	 * @param groupId
	 * @return
	 */
	public boolean delCustomGroupUserChat(String userId, String groupId) {
		boolean result = true;
		try {
			// Both ids are spliced unquoted, so they must be numeric text; only messages from that
			// user to that target are deleted.
			String sql = "DELETE FROM T_ChatHistory WHERE SendToUserId = "
					+ groupId + " AND UserId = " + userId;
			result = this.ExecSQL(sql);
			Log.v(TAG, "删除了用户聊天记录");
		} catch (Exception e) {
			Log.e("ExecSQL Exception", e.getMessage());
			result = false;
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 删除单条信息
	 * 
	 * @param entity
	 * @return
	 */
	public boolean delChatByMsgId(ChatMsgEntity entity) {
		boolean result = true;
		try {
			String sql = "DELETE FROM T_ChatHistory WHERE MsgId = '"
					+ escapeSql(entity.getMsgId()) + "'";
			// The row is deleted first; the cached media file is removed afterwards only when the
			// content type is 1, 2 or 3 and the file exists.
			result = this.ExecSQL(sql);

			// 清除文件：1图片，2语音，3视频
			if (entity.getMsgContentType() == 1) {
				File tempFile = new File(entity.getLocalImgFile());
				if (tempFile.exists()) {
					tempFile.delete();
				}
			} else if (entity.getMsgContentType() == 2) {
				File tempFile = new File(entity.getLocalAudioFile());
				if (tempFile.exists()) {
					tempFile.delete();
				}
			} else if (entity.getMsgContentType() == 3) {
				File tempFile = new File(entity.getLocalVideoFile());
				if (tempFile.exists()) {
					tempFile.delete();
				}
			}

			Log.v(TAG, "删除了用户聊天记录");
		} catch (Exception e) {
			Log.e("ExecSQL Exception", e.getMessage());
			result = false;
			e.printStackTrace();
		}

		return result;

	}

	// 根据sql语句查找聊天信息
	private ArrayList<ChatHistoryInfo> ExecSQLForChatHistoryInfo(String sql) {
		// sendDateTime is derived rather than stored: SendDate and SendTime joined by a space are
		// parsed with ToolHelper.dateFormater3, and on a ParseException it is left unset while the
		// row is still returned.
		ArrayList<ChatHistoryInfo> chats = new ArrayList<ChatHistoryInfo>();
		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			ChatHistoryInfo info = new ChatHistoryInfo();
			info._id = cursor.getInt(cursor.getColumnIndex("_id"));
			info.msgId = cursor.getString(cursor.getColumnIndex("MsgId"));
			info.userId = cursor.getInt(cursor.getColumnIndex("UserId"));
			info.userName = cursor.getString(cursor.getColumnIndex("UserName"));
			info.sendToUserId = cursor.getInt(cursor
					.getColumnIndex("SendToUserId"));
			info.sendToUserName = cursor.getString(cursor
					.getColumnIndex("SendToUserName"));
			info.headUrl = cursor.getString(cursor.getColumnIndex("HeadUrl"));
			info.localImgFile = cursor.getString(cursor
					.getColumnIndex("LocalImgFile"));
			info.imgUrl = cursor.getString(cursor.getColumnIndex("ImgUrl"));
			info.localAudioFile = cursor.getString(cursor
					.getColumnIndex("LocalAudioFile"));
			info.audioUrl = cursor.getString(cursor.getColumnIndex("AudioUrl"));
			info.localVideoFile = cursor.getString(cursor
					.getColumnIndex("LocalVideoFile"));
			info.videoUrl = cursor.getString(cursor.getColumnIndex("VideoUrl"));
			info.sendDate = cursor.getString(cursor.getColumnIndex("SendDate"));
			info.sendTime = cursor.getString(cursor.getColumnIndex("SendTime"));

			try {
				info.sendDateTime = ToolHelper.dateFormater3.get()
						.parse(info.sendDate + " " + info.sendTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			info.chatMode = cursor.getInt(cursor.getColumnIndex("ChatMode"));
			info.msgType = cursor.getString(cursor.getColumnIndex("MsgType"));
			info.msgContentType = cursor.getInt(cursor
					.getColumnIndex("MsgContentType"));
			info.msgContent = cursor.getString(cursor
					.getColumnIndex("MsgContent"));
			info.timeDuration = cursor.getString(cursor
					.getColumnIndex("TimeDuration"));
			info.readStatus = cursor.getInt(cursor.getColumnIndex("ReadStatus"));
			info.extra = cursor.getString(cursor.getColumnIndex("Extra"));
			chats.add(info);
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}
		return chats;
	}

	// ////////Notes////////////

	/**
	 * 添加工作笔记记录
	 * 
	 * @param notesInfo
	 * @return 新记录的行ID
	 */
	public long addNotes(NotesInfo notesInfo) {
		// Returns the new row id from insert, or -1 when the insert fails; UseTimes, UseCount and
		// PostDate are stored as given, and GeneratedWorkPlanId is not set here.
		Log.v(TAG, "------add data----------");
		ContentValues cv = new ContentValues();
		cv.put("Title", notesInfo.title);
		cv.put("NotePlace", notesInfo.place);
		cv.put("NoteContent", notesInfo.noteContent);
		cv.put("UseTimes", notesInfo.useTimes);
		cv.put("UseCount", notesInfo.useCount);
		cv.put("Locked", notesInfo.locked);
		cv.put("PostDate", notesInfo.postDate);
		cv.put("IsGeneratedWorkPlan", notesInfo.isGeneratedWorkPlan);
		cv.put("GeneratedWorkPlanChoosePersons",
				notesInfo.generatedWorkPlanChoosePersons);
		cv.put("NoteModifyDate", notesInfo.modifyDate);
		
		long id = 0;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(ctx);
			SQLiteDatabase dbw = dbHelper.getWritableDatabase();
			id = dbw.insert("T_Notes", null, cv);
			closeDB(dbw);
		} else {
			id = dbw().insert("T_Notes", null, cv);
		}
		Log.v(TAG, notesInfo.title + "/" + notesInfo.place
				+ notesInfo.noteContent + "/" + notesInfo.useTimes + "/"
				+ notesInfo.useCount + "/" + notesInfo.locked + "/"
				+ notesInfo.postDate + "/" + notesInfo.modifyDate);
		return id;
	}

	public ArrayList<NotesInfo> queryAllNotes() {
		return this
				.ExecSQLForNotesInfo("SELECT * FROM T_Notes order by PostDate DESC");
	}

	/**
	 * The WHERE UseCount > 0 clause keeps the counter from going negative: 1 becomes 0, while a
	 * note already at 0 is not changed.
	 */
	public boolean updateNotesUseCount(int id) {
		return this
				.ExecSQL("UPDATE T_Notes SET UseCount = UseCount - 1 WHERE UseCount > 0 AND _id = "
						+ id);
	}

	public boolean updateNotes(NotesInfo notesInfo) {
		// Bind values must follow the placeholder order, with _id last; UseTimes, UseCount and the
		// work-plan columns are not touched by this overload.
		String sql = "UPDATE T_Notes SET Title = ?, NotePlace = ?, NoteContent = ?,"
				+ " Locked = ?, NoteModifyDate = ?" + " WHERE _id = ?";
		return this
				.ExecSQL(sql,
						new Object[] { notesInfo.title, notesInfo.place,
								notesInfo.noteContent, notesInfo.locked,
								notesInfo.modifyDate, notesInfo._id });
	}

	public boolean updateNotes(int isGeneratedWorkPlan,
			String generatedWorkPlanChoosePersons, int notesId, String workPlanId,
			String noteTitle, String noteContent, String modifyDate) {
		// The bind array follows the SQL's placeholder order, which differs from the parameter
		// order: the title and content come second and third, and notesId is bound last, to the
		// WHERE clause.
		String sql = "UPDATE T_Notes SET IsGeneratedWorkPlan = ?, "
				+ "Title = ?, NoteContent = ?, NoteModifyDate = ?, "
				+ "GeneratedWorkPlanChoosePersons = ?, GeneratedWorkPlanId = ?"
				+ " WHERE _id = ?";
		return this.ExecSQL(sql, new Object[] { isGeneratedWorkPlan, noteTitle,
				noteContent, modifyDate, generatedWorkPlanChoosePersons,
				workPlanId, notesId });
	}

	/**
	 * Runs three steps in order: delete the note row (its result is not used), remove the
	 * Notes/<id>/ cache folder, then delete the note's attachment rows. Only the last step's
	 * result is returned.
	 */
	public boolean deleteNotes(int notesId) {
		String sql = "DELETE FROM T_Notes WHERE _id = ?";
		this.ExecSQL(sql, new Object[] { notesId });

		String appCacheDir = ToolHelper.getAppCacheDirectoryPath(ctx);
		String attPath = appCacheDir + "/Notes/" + notesId + "/";
		ToolHelper.deleteFolderAndAllFiles(new File(attPath));

		String sql2 = "DELETE FROM T_NotesAttach WHERE NoteId = ?";
		return this.ExecSQL(sql2, new Object[] { notesId });
	}

	public ArrayList<NotesInfo> getNotesData(Boolean isDesc, String keyWords) {
		ArrayList<NotesInfo> notesInfoData = null;
		// Without keywords, only notes whose UseTimes and UseCount are both non-zero are listed.
		// An empty sort word means ascending, so isDesc false sorts oldest NoteModifyDate first,
		// with PostDate breaking ties.
		String sql = "SELECT * FROM T_Notes " + "WHERE UseTimes != 0 "
				+ "AND UseCount != 0 " + "order by NoteModifyDate "
				+ (isDesc ? "DESC" : "") + ", PostDate "
				+ (isDesc ? "DESC" : "");

		// The three fields are joined with a backtick before LIKE, so a keyword cannot match
		// across two fields: a title ending in ab and content starting with cd do not match abcd.
		// LIKE wildcards % and _ typed in the keywords still act as wildcards, and a NULL field
		// makes the whole joined value NULL, so the row does not match.
		String sql2 = "SELECT * FROM T_Notes " + "WHERE UseTimes != 0 "
				+ "AND UseCount != 0 "
				+ "AND (Title||'`'||NoteContent||'`'||PostDate) like '%"
				+ escapeSql(keyWords) + "%' " + "order by NoteModifyDate "
				+ (isDesc ? "DESC" : "") + ", PostDate "
				+ (isDesc ? "DESC" : "");

		String sql3 = "SELECT * FROM T_Notes " + "order by NoteModifyDate "
				+ (isDesc ? "DESC" : "") + ", PostDate "
				+ (isDesc ? "DESC" : "");

		// The keyword #all lists every note, ignoring the UseTimes and UseCount filter; any other
		// non-empty text searches, and an empty string uses the filtered list. A null keyWords
		// throws here.
		if (keyWords.equals("#all")) {
			notesInfoData = this.ExecSQLForNotesInfo(sql3);
		} else if (keyWords.length() > 0) {
			notesInfoData = this.ExecSQLForNotesInfo(sql2);
		} else {
			notesInfoData = this.ExecSQLForNotesInfo(sql);
		}

		return notesInfoData;
	}

	// 根据sql语句工作笔记信息
	private ArrayList<NotesInfo> ExecSQLForNotesInfo(String sql) {
		// Each row also runs queryNoteAttachesCount, which opens its own connection per note in
		// the close-always mode and otherwise shares dbr while this cursor is still open.
		ArrayList<NotesInfo> notes = new ArrayList<NotesInfo>();
		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}

		while (cursor.moveToNext()) {
			NotesInfo info = new NotesInfo();
			info._id = cursor.getInt(cursor.getColumnIndex("_id"));
			info.title = cursor.getString(cursor.getColumnIndex("Title"));
			info.place = cursor.getString(cursor.getColumnIndex("NotePlace"));
			info.noteContent = cursor.getString(cursor
					.getColumnIndex("NoteContent"));
			info.useTimes = cursor.getInt(cursor.getColumnIndex("UseTimes"));
			info.useCount = cursor.getInt(cursor.getColumnIndex("UseCount"));
			info.locked = cursor.getInt(cursor.getColumnIndex("Locked"));
			info.isGeneratedWorkPlan = cursor.getInt(cursor
					.getColumnIndex("IsGeneratedWorkPlan"));
			// The same column is read as text when the cloud configuration is on, and otherwise as
			// an int turned into decimal text, so generatedWorkPlanId is a String in both cases.
			if (ConfigHelper.getIsCloudOA(ctx)) {// 云版
				info.generatedWorkPlanId = cursor.getString(cursor
						.getColumnIndex("GeneratedWorkPlanId"));
			}else{// 非云版
				info.generatedWorkPlanId = String.valueOf(cursor.getInt(cursor
						.getColumnIndex("GeneratedWorkPlanId")));
			}
			info.generatedWorkPlanChoosePersons = cursor.getString(cursor
					.getColumnIndex("GeneratedWorkPlanChoosePersons"));
			info.postDate = cursor.getString(cursor.getColumnIndex("PostDate"));
			info.modifyDate = cursor.getString(cursor
					.getColumnIndex("NoteModifyDate"));
			info.attachCount = this.queryNoteAttachesCount(info._id);

			// Dates are converted from yyyy-MM-dd HH:mm:ss to ToolHelper.dateFormater's pattern
			// before friendly_time. sDate is not reset between the two conversions, so if
			// modifyDate cannot be parsed, the modify text is built from the post date's value.
			String sDate = "";
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
				Date jDate = sdf.parse(info.postDate);
				sDate = ToolHelper.dateFormater.get().format(jDate);
			} catch (ParseException e) {
			}
			info.friendlyPostDate = ToolHelper.friendly_time(sDate, false);

			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
				Date jDate = sdf.parse(info.modifyDate);
				sDate = ToolHelper.dateFormater.get().format(jDate);
			} catch (Exception e) {
			}
			info.friendlyModifyDate = ToolHelper.friendly_time(sDate, false);

			notes.add(info);
		}

		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}
		return notes;
	}

	// ////////NotesAttach////////////

	public void addNotesAttach(NotesAttachInfo attachInfo) {
		// Stores one attachment row keyed by NoteId; the return value of insert is not used, so a
		// failure is not reported.
		Log.v(TAG, "------add data----------");
		ContentValues cv = new ContentValues();
		cv.put("NoteId", attachInfo.noteId);
		cv.put("FileName", attachInfo.fileName);
		cv.put("FileUrl", attachInfo.fileUrl);
		cv.put("FileSize", attachInfo.fileSize);
		cv.put("TimeDuration", attachInfo.timeDuration);
		cv.put("FileExtension", attachInfo.fileExtension);
		cv.put("IsUploadedToWorkPlan", attachInfo.isUploadedToWorkPlan);
		cv.put("AddDate", attachInfo.addDate);

		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(ctx);
			SQLiteDatabase dbw = dbHelper.getWritableDatabase();
			dbw.insert("T_NotesAttach", null, cv);
			closeDB(dbw);
		} else {
			dbw().insert("T_NotesAttach", null, cv);
		}

		Log.v(TAG, attachInfo.noteId + "/" + attachInfo.fileName + "/"
				+ attachInfo.fileUrl + "/" + attachInfo.timeDuration + "/"
				+ attachInfo.fileExtension + "/" + attachInfo.addDate);
	}

	/**
	 * 查询笔记附件数
	 * 
	 * @param notesId
	 * @return
	 */
	public int queryNoteAttachesCount(int notesId) {
		int attCount = 0;
		// COUNT gives one row; a note without attachments yields 0, which ExecSQLForNotesInfo
		// stores in attachCount.
		String sql = "SELECT COUNT(_id) AS AttCount FROM T_NotesAttach WHERE NoteId = "
				+ notesId;
		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			attCount = cursor.getInt(cursor.getColumnIndex("AttCount"));
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}
		return attCount;
	}

	public ArrayList<NotesAttachInfo> queryAllNoteAttaches(int noteId) {
		// Lists one note's attachments, newest AddDate first.
		return this
				.ExecSQLForNotesAttachInfo("SELECT * FROM T_NotesAttach WHERE NoteId = "
						+ noteId + " order by AddDate DESC");
	}

	public ArrayList<NotesAttachInfo> queryNoteAttaches(String keyWords) {
		// Searches FileName, FileExtension and AddDate joined by backticks, so a keyword cannot
		// span two fields, and a NULL in any of them excludes the row.
		return this
				.ExecSQLForNotesAttachInfo("SELECT * FROM T_NotesAttach WHERE (FileName||'`'||FileExtension||'`'||AddDate) like '%"
						+ escapeSql(keyWords) + "%' order by AddDate DESC");
	}

	public boolean updateNoteAttach(int id) {
		// Sets the upload flag on one attachment row, chosen by its _id.
		String sql = "UPDATE T_NotesAttach SET IsUploadedToWorkPlan = 1"
				+ " WHERE _id = ?";
		return this.ExecSQL(sql, new Object[] { id });
	}

	public boolean refreshNoteAttach(int notesId) {
		// Clears the upload flag on all attachments of a note, chosen by NoteId rather than by
		// attachment _id.
		String sql = "UPDATE T_NotesAttach SET IsUploadedToWorkPlan = 0"
				+ " WHERE NoteId = ?";
		return this.ExecSQL(sql, new Object[] { notesId });
	}

	public boolean deleteAttach(NotesAttachInfo attachInfo) {
		// The file or folder at fileUrl is deleted before the row, and the row is deleted even if
		// no file was there; only the row deletion's result is returned.
		ToolHelper.deleteFolderAndAllFiles(new File(attachInfo.fileUrl));

		String sql = "DELETE FROM T_NotesAttach WHERE _id = ?";
		return this.ExecSQL(sql, new Object[] { attachInfo._id });
	}

	// 根据sql语句工作笔记信息
	private ArrayList<NotesAttachInfo> ExecSQLForNotesAttachInfo(String sql) {
		// countIndex numbers the attachments 1, 2, 3 in result order, so it follows the query's
		// sort and is not a stored value.
		ArrayList<NotesAttachInfo> attachInfos = new ArrayList<NotesAttachInfo>();
		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}

		int index = 1;
		while (cursor.moveToNext()) {
			NotesAttachInfo info = new NotesAttachInfo();
			info._id = cursor.getInt(cursor.getColumnIndex("_id"));
			info.countIndex = index;
			index++;

			info.noteId = cursor.getInt(cursor.getColumnIndex("NoteId"));
			info.fileName = cursor.getString(cursor.getColumnIndex("FileName"));
			info.fileUrl = cursor.getString(cursor.getColumnIndex("FileUrl"));
			info.isChecked = false;
			// FileSize is read as a double and cut to a long for FileSizeUtil, so 2048.9 is
			// formatted as 2048.
			info.fileSize = cursor.getDouble(cursor.getColumnIndex("FileSize"));
			info.fileSizeString = FileSizeUtil
					.FormatFileSize((long) info.fileSize);
			info.timeDuration = cursor.getString(cursor
					.getColumnIndex("TimeDuration"));
			// Extensions are lower-cased, so "PNG" becomes "png"; a NULL FileExtension would throw
			// a NullPointerException here.
			info.fileExtension = cursor.getString(
					cursor.getColumnIndex("FileExtension")).toLowerCase();
			info.isUploadedToWorkPlan = cursor.getInt(cursor
					.getColumnIndex("IsUploadedToWorkPlan"));
			info.addDate = cursor.getString(cursor.getColumnIndex("AddDate"));

			attachInfos.add(info);
		}

		cursor.close();

		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}

		return attachInfos;
	}

	public boolean updateChatHistoryReadStatusAllGroupAnnounce() {
		boolean result = false;
		// Marks every row with MsgContentType 6 as read, for all users and targets.
		result = this
				.ExecSQL("UPDATE T_ChatHistory SET ReadStatus = 1 WHERE MsgContentType = 6");
		return result;
	}

	public boolean updateChatHistoryReadStatusByAnnounceId(String announceId) {
		// Matches rows of MsgContentType 6 whose TimeDuration column equals the given id, quoted
		// and escaped.
		return this
				.ExecSQL("UPDATE T_ChatHistory SET ReadStatus = 1 WHERE MsgContentType = 6 AND TimeDuration = '"
						+ escapeSql(announceId) + "'");
	}

	public int queryMyUnReadArticleMsgCountOnSpecifyUser(
			String chatUserId, int sendToUserId) {
		int unReadCount = 0;
		String sql;
		// Same split as the other counters, but counting only unread rows with MsgContentType 6.
		if (sendToUserId < Integer.parseInt(ctx
				.getString(R.string.app_public_message_id))) {
			sql = "SELECT COUNT(MsgId) AS MyUnReadCount FROM T_ChatHistory WHERE SendToUserId = "
					+ CurrentUser.getUserId()
					+ " AND UserId = "
					+ chatUserId + " AND ReadStatus = 0 AND MsgContentType = 6";
		} else {
			sql = "SELECT COUNT(MsgId) AS MyUnReadCount FROM T_ChatHistory WHERE SendToUserId = "
					+ sendToUserId + " AND ReadStatus = 0 AND MsgContentType = 6";
		}

		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			unReadCount = cursor.getInt(cursor.getColumnIndex("MyUnReadCount"));
		}

		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}
		return unReadCount;
	}
	
	/**
	 * @param timeDuration
	 * @return true已读，false未读
	 */
	public boolean queryArticleMsgReadState(String timeDuration){
		int unReadCount = 0;
		// Returns true when no unread type-6 row has this TimeDuration, which includes the case
		// where no such row exists at all.
		String sql = "SELECT COUNT(MsgId) AS UnReadCount FROM T_ChatHistory "
				+ "WHERE (TimeDuration = '"
				+ escapeSql(timeDuration) + "'"
				+ " AND ReadStatus = 0 AND MsgContentType = 6)"; 

		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			DBHelper dbHelper = new DBHelper(this.ctx);
			dbr = dbHelper.getReadableDatabase();
			cursor = dbr.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			unReadCount = cursor.getInt(cursor.getColumnIndex("UnReadCount"));
		}

		cursor.close();
		if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
			closeDB(dbr);
		}

		return (unReadCount == 0);
	}
	
	public boolean updateArticleChatHistoryReadStatusOnSpecifyUser(
			String userId) {
		boolean result = false;
		// userId is spliced unquoted; every unread type-6 row sent to that id is marked read,
		// whatever its sender.
		result = this
				.ExecSQL("UPDATE T_ChatHistory SET ReadStatus = 1 WHERE SendToUserId = "
						+ userId + " AND ReadStatus = 0 AND  MsgContentType = 6");
		return result;
	}

	// =================================DBExec=============================================

	// 转义SQL字符串字面量中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote, so it's becomes it''s, which SQLite reads back as it's inside
		// a quoted literal. null is returned as is, and string concatenation then writes it into
		// the SQL as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns false on any exception, including SQLException from execSQL, after logging it; in
	 * the close-always mode the finally block closes the fresh connection whether or not the
	 * statement ran.
	 */
	private boolean ExecSQL(String sql) {
		try {
			SQLiteDatabase dbw;
			if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
				DBHelper dbHelper = new DBHelper(ctx);
				dbw = dbHelper.getWritableDatabase();
			} else {
				dbw = dbw();
			}
			try {
				dbw.execSQL(sql);
			} finally {
				if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
					closeDB(dbw);
				}
			}

			Log.v("execSql: ", sql);
		} catch (Exception e) {
			Log.e("ExecSQL Exception", e.getMessage());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Same error and closing rules as ExecSQL(String), with the values bound to the ? placeholders
	 * in array order.
	 */
	private boolean ExecSQL(String sql, Object[] bindArgs) {
		try {
			SQLiteDatabase dbw;
			if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
				DBHelper dbHelper = new DBHelper(ctx);
				dbw = dbHelper.getWritableDatabase();
			} else {
				dbw = dbw();
			}
			try {
				dbw.execSQL(sql, bindArgs);
			} finally {
				if (Boolean.parseBoolean(ctx.getString(R.string.app_sql_aways_close))) {
					closeDB(dbw);
				}
			}

			Log.v("execSql: ", sql);
		} catch (Exception e) {
			Log.e("ExecSQL Exception", e.getMessage());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Used only in the cached path; the caller must close the returned cursor, while the shared
	 * dbr connection stays open.
	 */
	private Cursor ExecSQLForCursor(String sql) {
		return dbr().rawQuery(sql, null);
	}

	/**
	 * close Database...
	 */
	public void closeDB() {
		// Closes the cached connections but leaves the fields set; the next dbw() or dbr() call
		// sees isOpen() false and opens fresh ones.
		if (dbr != null) {
			dbr.close();
		}
		if (dbw != null) {
			dbw.close();
		}

		Log.v(TAG, "关闭了数据库");
	}

	/**
	 * Closes a connection opened for a single call; a null argument only writes the log line.
	 */
	private void closeDB(SQLiteDatabase db) {
		if (db != null) {
			db.close();
		}
		Log.v(TAG, "及时关闭了数据库");
	}
}
