/*
 * Keeps a local SQLite database for the app. The constructor fixes the file name and schema
 * version. Android calls onCreate when the file is first made and onUpgrade when the stored
 * version is older than 10, and both run the same createTable routine. createTable issues CREATE
 * TABLE IF NOT EXISTS for each table, then tries ALTER TABLE ADD COLUMN for columns that were
 * added later and ignores the error if the column is already there, so running it again does no
 * harm. The notes table's GeneratedWorkPlanId type depends on a configuration flag, read through
 * the static context that the constructor stores. A separate static method deletes the database
 * file and several cache folders.
 */
package net.pelvonia.android.utilities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import net.pelvonia.oa.R;

public class DBHelper extends SQLiteOpenHelper {
	
	// 常量字段,数据库名，表名
	public static final String DB_NAME = "KmebOaDb.db";
	
	public static final String DB_TABLE_TEMP = "T_Temp";
	// 部门表
	public static final String DB_TABLE_DEPARTMENT = "T_Department";
	// 群组表
	public static final String DB_TABLE_CUSTOMGROUP = "T_CustomGroup";
	// 群组人员表
	public static final String DB_TABLE_CUSTOMGROUPPEOPLE = "T_CustomGroupPeople";
	// 同事表
	public static final String DB_TABLE_COLLEAGUE = "T_Colleagues";
	// 聊天记录表
	public static final String DB_TABLE_CHATHISTORY = "T_ChatHistory";
	// 记事本主表
	public static final String DB_TABLE_NOTES = "T_Notes";
	// 记事本附件表
	public static final String DB_TABLE_NOTES_ATTACH = "T_NotesAttach";
	
	// 数据库版本
	private static final int DB_VERSION = 10;
	
	// 运行时本地取值变量
	private static Context ctx;
	
	// 调试标识变量
	private static String TAG = "DBHelper Log";
	
	// 初始化数据库构造函数
	public DBHelper(Context context) {
		// Passing DB_VERSION makes SQLiteOpenHelper compare it with the version stored in the file
		// when the database is first opened. Raising this number is what makes existing installs
		// run onUpgrade, and so the only way the ALTER TABLE steps below reach old databases.
		super(context, DB_NAME, null, DB_VERSION);
		// ctx is static, so each new DBHelper replaces it for all instances. createTable reads it
		// to choose the notes schema, and it is already set because onCreate and onUpgrade only
		// run after construction.
		ctx = context;
	}
	
	// 删除数据库和相关缓存目录，慎用
	public static boolean deleteDateBase(Context context, String dbName) {
		// 删除相关数据库文件
		boolean flag = context.deleteDatabase(dbName);
		// 删除相关缓存目录
		String cacheDir = ToolHelper.getAppCacheDirectoryPath(context);
		// Every cache subfolder is built on the path returned by ToolHelper. For example, if that
		// path is "/x/cache", the download folder is "/x/cache/Download/".
		String cacheDir2 = cacheDir + "/Download/";
		String cacheDir3 = cacheDir + "/MicroMsg/ImageCache/";
		String cacheDir4 = cacheDir + "/MicroMsg/VoiceCache/";
		String cacheDir5 = cacheDir + "/MicroMsg/VideoCache/";
		String cacheDir6 = cacheDir + "/Announce/";
		String cacheDir7 = cacheDir + "/Article/";
		// This last folder is on external storage and named after the app_name string resource, so
		// it lies outside the app cache directory used above.
		String cacheDir8 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.app_name) + "/";
		// The folders are passed for deletion whether or not the database deletion succeeded; flag
		// reports only the database outcome.
		ToolHelper.deleteFolderAndAllFiles(new File(cacheDir2));
		ToolHelper.deleteFolderAndAllFiles(new File(cacheDir3));
		ToolHelper.deleteFolderAndAllFiles(new File(cacheDir4));
		ToolHelper.deleteFolderAndAllFiles(new File(cacheDir5));
		ToolHelper.deleteFolderAndAllFiles(new File(cacheDir6));
		ToolHelper.deleteFolderAndAllFiles(new File(cacheDir7));
		ToolHelper.deleteFolderAndAllFiles(new File(cacheDir8));
		if(flag == true) {
			Log.v(TAG, "成功删除了数据库");
		}
		// This is Context.deleteDatabase's result, so it is false when no database file of that
		// name could be deleted, even if the folders were removed.
		return flag;
	}
	
	// 第一次创建数据库表结构
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建相关表结构
		createTable(db);
	}

	// 数据库版本升级时补建缺失的表和字段
	@Override
	public void onUpgrade(SQLiteDatabase db, int odlVersion, int newVersion) {
		// 创建相关表结构
		createTable(db);
		// The version numbers are only logged. The same idempotent createTable runs whatever the
		// old version was, so an upgrade from any older version ends with every table and every
		// added column present.
		Log.v(TAG, "update sqlite " + odlVersion + "----" + ">" + newVersion);
	}
	
	// 创建相关表，已经有的不会重新创建
	private void createTable(SQLiteDatabase db) {
		// 创建临时测试表,主要用于调试和测试数据库字段时使用
		String sql = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_TEMP + 
					 "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					 "Name TEXT)";
		// IF NOT EXISTS means this step does nothing on a database that already has the table, and
		// existing rows are kept.
		db.execSQL(sql);
		Log.v(TAG, "创建了临时表");
		
		// 创建部门表
		sql = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_DEPARTMENT +
			  "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			  "GroupID INTEGER, " +
			  "ParentID INTEGER, " +
			  "GroupName TEXT, " +
			  "GroupFullName TEXT, " +
			  "ShowOrder INTEGER, " +
			  "GroupNum TEXT, " +
			  "ChildGroupCount INTEGER, " +
			  "NotifyId INTEGER)";
		db.execSQL(sql);
		Log.v(TAG, "创建了部门表");
		
		// 创建群组表
		sql = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_CUSTOMGROUP +
			  "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			  "GroupID TEXT, " +
			  "GroupName TEXT, " +
			  "ManagerUserId INTEGER, " +
			  "ManagerUserName TEXT, " +
			  "CreateTime DATETIME, " +
			  "NotifyId INTEGER)";
		db.execSQL(sql);
		Log.v(TAG, "创建了群组表");
		
		// 创建群组人员表
		sql = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_CUSTOMGROUPPEOPLE +
			  "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			  "UserId INTEGER, " +
			  "GroupID TEXT, " +
			  "JoinTime DATETIME)";
		db.execSQL(sql);
		Log.v(TAG, "创建了群组人员表");
		
		// 创建同事表
		sql = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_COLLEAGUE +
			  "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			  "UserId INTEGER, " +
			  "LoginName TEXT, " +
			  "RealName TEXT, " +
			  "GroupID INTEGER, " +
			  "GroupName TEXT, " +
			  "GroupFullName TEXT, " +
			  "Post TEXT, " +
			  "ShowOrder INTEGER, " +
			  "UserNum TEXT, " +
			  "JoinWorkData TEXT, " +
			  "Vocation INTEGER DEFAULT 0, " +
			  "CellPhone TEXT, " + 
			  "Email TEXT)";
		db.execSQL(sql);
		Log.v(TAG, "创建了同事表");
		// Each ALTER has its own try so that one failing does not skip the next. On a new database
		// both succeed; on a later run both throw, and the exceptions are swallowed.
		try {
			// 添加新字段，UserNameSpell，字段已存在时会抛出异常，因此需用到try...catch
			sql = "ALTER TABLE " + DB_TABLE_COLLEAGUE + " ADD COLUMN UserNameSpell TEXT";
			db.execSQL(sql);
		}
		catch(Exception exception) {			
		}
		try {
			// 添加新字段，Extra，字段已存在时会抛出异常，因此需用到try...catch
			sql = "ALTER TABLE " + DB_TABLE_COLLEAGUE + " ADD COLUMN Extra TEXT";
			db.execSQL(sql);
		}
		catch(Exception exception) {			
		}		
		
		// 创建聊天记录表
		sql = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_CHATHISTORY +
			  "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			  "MsgId TEXT, " +
			  "UserId INTEGER, " +
			  "UserName TEXT, " +
			  "SendToUserId INTEGER, " +
			  "SendToUserName TEXT, " +
			  "HeadUrl TEXT, " +
			  "LocalImgFile TEXT, " +
			  "ImgUrl TEXT, " +
			  "LocalAudioFile TEXT, " +
			  "AudioUrl TEXT, " +
			  "LocalVideoFile TEXT, " + 
			  "VideoUrl TEXT, " +  
			  "SendDate DATE, " +
			  "SendTime TIME, " + 
			  "ChatMode INTEGER, " +
			  "MsgType TEXT, " +
			  "MsgContentType INTEGER, " + 
			  "MsgContent TEXT, " +  
			  "TimeDuration TEXT, " +
			  "ReadStatus INTEGER DEFAULT 0)";
		db.execSQL(sql);
		Log.v(TAG, "创建了聊天记录");
		// The Extra column is added to chat history the same way, for databases created before the
		// column was in the CREATE statement above.
		try {
			// 添加新字段，Extra，字段已存在时会抛出异常，因此需用到try...catch
			sql = "ALTER TABLE " + DB_TABLE_CHATHISTORY + " ADD COLUMN Extra TEXT";
			db.execSQL(sql);
		}
		catch(Exception exception) {			
		}
		
		// 创建记事本主表，Cloud版本的GeneratedWorkPlanId为字符串
		if (ConfigHelper.getIsCloudOA(ctx)) {
			// The cloud branch declares GeneratedWorkPlanId as VARCHAR(50), while the other branch
			// uses INTEGER DEFAULT 0. Because of IF NOT EXISTS, the type is fixed when the table
			// is first created, and a later change of the flag does not change an existing table.
			sql = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_NOTES +
				  "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				  "Title VARCHAR(50), " +
				  "NotePlace VARCHAR(100), " +
				  // 记事详情使用无限制的TEXT类型
				  "NoteContent TEXT, " +
				  "UseTimes INTEGER DEFAULT 0, " +
				  "UseCount INTEGER DEFAULT 0, " +
				  "Locked INTEGER DEFAULT 0, " +
				  "IsGeneratedWorkPlan INTEGER DEFAULT 0, " +
				  "GeneratedWorkPlanId VARCHAR(50), " +
				  "GeneratedWorkPlanChoosePersons TEXT" +
				  ", " +
				  "PostDate DATETIME, " +
				  "NoteModifyDate DATETIME)";
		}
		else {
			sql = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_NOTES +
				  "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				  "Title VARCHAR(50), " +
				  "NotePlace VARCHAR(100), " +
				  // 记事详情使用无限制的TEXT类型
				  "NoteContent TEXT, " +
				  "UseTimes INTEGER DEFAULT 0, " +
				  "UseCount INTEGER DEFAULT 0, " +
				  "Locked INTEGER DEFAULT 0, " +
				  "IsGeneratedWorkPlan INTEGER DEFAULT 0, " +
				  "GeneratedWorkPlanId INTEGER DEFAULT 0, " +
				  "GeneratedWorkPlanChoosePersons TEXT" +
				  ", " +
				  "PostDate DATETIME, " +
				  "NoteModifyDate DATETIME)";
		}
		// One execSQL runs whichever notes statement the flag selected.
		db.execSQL(sql);
		Log.v(TAG, "创建了记事本主表");
		// 创建记事本附件表
		sql = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_NOTES_ATTACH +
			  "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			  "NoteId INTEGER, " +
			  "FileName TEXT, " +
			  "FileUrl TEXT, " + 
			  "FileSize DOUBLE, " +
			  "TimeDuration TEXT, " +  
			  "FileExtension VARCHAR(10), " +  
			  "IsUploadedToWorkPlan INTEGER DEFAULT 0, " +
			  "AddDate DATETIME)";
		// NoteId is a plain INTEGER column with no declared foreign key, so the link to a note row
		// exists only in how other code fills it.
		db.execSQL(sql);
		Log.v(TAG, "创建了记事本附件表");
	}
}
