/*
 * Stores user records in the SQLite table "user" inside users.db and serves them two ways: as a
 * ContentProvider, and through getInstance as an EntryDao. A record is identified by the triple
 * realName, productName and userTag; findEntry, insert, save and remove all match on it. Each
 * write runs in its own transaction, which commits only when at least one row changed. Each
 * committed write then notifies SyncSignal.SYNC_SIGNAL_URI. The isDefault column marks the current
 * user, and save rewrites it across every row.
 */
package cn.com.brivotia.mobileotp.model.impl;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import cn.com.brivotia.mobileotp.SyncSignal;
import cn.com.brivotia.mobileotp.database.EntryDao;
import cn.com.brivotia.mobileotp.database.entity.UserInfo;

public class UserModel extends ContentProvider implements EntryDao {
    /**
     * Comes from the constructor argument for the getInstance object. For an object built with the
     * no-argument constructor, onCreate fills it from getContext.
     */
    private Context context;

    /**
     * Singleton used by DAO callers; it is a separate object from any provider built through the
     * public constructor, and each opens users.db with its own helper.
     */
    private static UserModel instance;

    private UserDatabaseHelper dbHelper;

    public UserModel() {}

    public static UserModel getInstance(Context context) {
        if (instance == null) {
            instance = new UserModel(context);
        }
        return instance;
    }

    private UserModel(Context context) {
        this.context = context!=null ? context : this.getContext();
        // Version 2 is the schema version. Opening a database created at a lower version runs
        // UserDatabaseHelper.onUpgrade.
        this.dbHelper = new UserDatabaseHelper(this.context, "users.db", null, 2);
    }
    @Override
    public Cursor queryAll() {
        // Returns every column of every row with no ordering; the caller must close the cursor.
        return query(null,null,null,null,null);
    }

    @Override
    public UserInfo findEntry(String realName, String productName, String userTag) {

        // Only the first matching row is read. Null is returned when nothing matches.
        Cursor cursor = query(null,
                null,
                "realName = ? and productName = ? and userTag = ?",
                new String[] {realName, productName, userTag}, null);

        UserInfo user = null;
        if (cursor != null && cursor.moveToFirst()) {
            // realName is taken from the argument rather than the cursor; the selection guarantees
            // the two are equal. isDefault counts as true only when the stored integer is exactly
            // 1.
            user = new UserInfo(cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("serialNumber")),
                    realName,
                    cursor.getString(cursor.getColumnIndex("activeCode")),
                    cursor.getString(cursor.getColumnIndex("productName")),
                    cursor.getString(cursor.getColumnIndex("randomNumber")),
                    cursor.getString(cursor.getColumnIndex("userSeed")),
                    cursor.getString(cursor.getColumnIndex("userTag")),
                    cursor.getInt(cursor.getColumnIndex("isDefault"))==1);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return user;
    }

    @Override
    public boolean add(UserInfo user) {
        // The Boolean isDefault is bound by SQLite as 1 or 0.
        ContentValues contentValues = new ContentValues();

        contentValues.put("serialNumber", user.getSerialNumber());
        contentValues.put("realName", user.getRealName());
        contentValues.put("activeCode", user.getActiveCode());
        contentValues.put("productName",user.getProductName());
        contentValues.put("randomNumber", user.getRandomNumber());
        contentValues.put("userSeed", user.getUserSeed());
        contentValues.put("userTag", user.getUserTag());
        contentValues.put("isDefault",user.isDefault());

        // insert returns the signal URI only for a new row or a replaced seed. An existing triple
        // with nothing to replace therefore makes add return false.
        Uri uri = insert(null,contentValues);
        return uri != null;
    }

    @Override
    public UserInfo getCurrent() {

        UserInfo user = null;
        // When several rows carry isDefault 1, the first row the query returns wins. Null is
        // returned when no row is marked.
        Cursor cursor = query(null, null, "isDefault = ?", new String[] {"1"}, null);
        if (cursor != null && cursor.moveToFirst()) {
            user = new UserInfo(cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("serialNumber")),
                    cursor.getString(cursor.getColumnIndex("realName")),
                    cursor.getString(cursor.getColumnIndex("activeCode")),
                    cursor.getString(cursor.getColumnIndex("productName")),
                    cursor.getString(cursor.getColumnIndex("randomNumber")),
                    cursor.getString(cursor.getColumnIndex("userSeed")),
                    cursor.getString(cursor.getColumnIndex("userTag")),
                    cursor.getInt(cursor.getColumnIndex("isDefault"))==1);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return user;
    }

    @Override
    public void save(UserInfo user) {
        // Each row gets isDefault 1 only when its triple equals the given user's, and 0 otherwise.
        // For rows A and B, save(B) leaves A at 0 and B at 1. Each row is written by a separate
        // update call, so each runs its own transaction and notification.
        Cursor data = queryAll();
        while(data != null && data.moveToNext()) {
            ContentValues contentValues = new ContentValues();

            String realName = data.getString(data.getColumnIndex("realName"));
            String productName = data.getString(data.getColumnIndex("productName"));
            String tag = data.getString(data.getColumnIndex("userTag"));
            //update一条或者多条数据改为默认用户，其他设置为非默认用户
            contentValues.put("isDefault", TextUtils.equals(realName,user.getRealName())
                    && TextUtils.equals(productName,user.getProductName())
                    && TextUtils.equals(tag,user.getUserTag()));
            update(null,contentValues,"realName = ? and productName = ? and userTag = ?",new String[] {realName,productName,tag});
        }
        if(data != null)
            data.close();
    }

    @Override
    public int count() {
        // The cursor is closed once its row count has been read.
        Cursor cursor = queryAll();
        int result = cursor.getCount();
        cursor.close();
        return result;

    }

    @Override
    public boolean remove(UserInfo user) {
        // Only a -1 from delete counts as failure. A delete that matches no rows returns 0, so
        // remove still returns true.
        if(delete(null,"realName = ? and productName = ? and userTag = ?", new String[] {user.getRealName(),user.getProductName(),user.getUserTag()}) == -1) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        // The uri argument is ignored. With zero rows deleted the transaction ends without being
        // marked successful, and no notification is sent.
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        long a = database.delete("user",whereClause,whereArgs);

        if(a > 0) {
            database.setTransactionSuccessful();
            this.context.getContentResolver().notifyChange(SyncSignal.SYNC_SIGNAL_URI, null);
        }
        database.endTransaction();
        return (int)a;
    }

    @Override
    public String getType(Uri uri) {
        // The provider reports no MIME type for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Uri notifyUri = null;
        // Looks the triple up first. With no match, a new row is inserted. With a match, the
        // stored row is only rewritten when its userSeed differs and the incoming userTag is "1".
        // In every other case nothing is written and null is returned.
        Cursor cursor = query(null,null,
                "realName = ? and userTag = ? and productName = ?",
                new String[]{contentValues.getAsString("realName"),contentValues.getAsString("userTag"),contentValues.getAsString("productName")},null);
        int cursorCount = cursor.getCount();
        if(cursorCount == 0) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            // SQLiteDatabase.insert returns the new row id, or -1 on failure. Row ids start at 1,
            // so any value above 0 means success.
            long a = database.insert("user", null,contentValues);
            if(a > 0) {
                database.setTransactionSuccessful();
                this.context.getContentResolver().notifyChange(SyncSignal.SYNC_SIGNAL_URI, null);
                notifyUri = SyncSignal.SYNC_SIGNAL_URI;
            }
            database.endTransaction();
        } else if(cursor != null && cursor.moveToFirst()) {
            String localUserSeed = cursor.getString(cursor.getColumnIndex("userSeed"));
            // isDefault is read as a string and written back unchanged, so refreshing a seed never
            // changes which user is current. The column's integer affinity turns "1" back into 1.
            String localDefault = cursor.getString(cursor.getColumnIndex("isDefault"));
            if (!localUserSeed.equals(contentValues.getAsString("userSeed"))
                    && contentValues.getAsString("userTag").equals("1")) {
                contentValues.put("isDefault",localDefault);
                long a = this.update(null,contentValues,"realName = ? and productName = ? and userTag = ?",
                        new String[] {contentValues.getAsString("realName"),
                                contentValues.getAsString("productName"),
                                contentValues.getAsString("userTag")});
                // update has already committed and notified by this point; this branch only sets
                // the return value.
                if (a > 0) {
                    notifyUri = SyncSignal.SYNC_SIGNAL_URI;
                }
            }
        }
        cursor.close();
        return notifyUri;
    }


    @Override
    public boolean onCreate() {
        // Fills the fields left empty by the no-argument constructor and always reports success.
        if (context == null) {
            context = getContext();
        }
        if (dbHelper == null) {
            dbHelper = new UserDatabaseHelper(context, "users.db", null, 2);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // TODO 表中新增字段时需要增加一个版本号然后在dbHelper里面去重建表

        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // The uri argument is ignored and the table is fixed to "user", with no grouping or having
        // clause. The caller owns the returned cursor.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("user");

        Cursor cursor = queryBuilder.query(database,
                projection, selection, selectionArgs, null, null, sortOrder);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues,
                      String whereClause, String[] whereArgs) {
        // Commits and notifies only when at least one row matched. Otherwise the transaction ends
        // without being marked successful.
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        int updateResult = database.update("user",contentValues,whereClause,whereArgs);

        if(updateResult > 0) {
            database.setTransactionSuccessful();
            this.context.getContentResolver().notifyChange(SyncSignal.SYNC_SIGNAL_URI, null);
        }
        database.endTransaction();
        return updateResult;
    }

    private final class UserDatabaseHelper extends SQLiteOpenHelper {

        UserDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                                  int version) {
            super(context, name, factory, version);
        }

        /**
         * Migrates a table to a wider schema in steps. It renames the old table to _temp_<name>,
         * then recreates <name> with the old columns followed by the names in adds. It then copies
         * every row, filling each added column with '0', and finally drops the temporary table.
         * The added columns end up after isDefault, in a different order from onCreate. Rows are
         * still read correctly because every read looks columns up by name.
         */
        private void rebuildTable(SQLiteDatabase db, String[] adds, String tableName) {
            // Does nothing when the database, the column list or the table name is missing or
            // empty.
            if(null == db || null == adds || adds.length < 1 || TextUtils.isEmpty(tableName))
                return;
            // The select * is used only to learn the existing column names.
            Cursor cursor = db.rawQuery("select * from " + tableName, null);
            if( null == cursor)
                return;
            String[] columnNames = cursor.getColumnNames();
            String _tempTableName = "_temp_"+tableName;
            String renameSQL = "alter table " + tableName + " rename to " + _tempTableName;
            db.execSQL(renameSQL);

            if(columnNames.length < 1)
                return;
            StringBuffer sb = new StringBuffer();
            sb.append("create table if not exists " + tableName + "(");
            for( int i = 0; i < columnNames.length; i++) {
                if (i == 0) {
                    // The first existing column becomes the autoincrement key. isDefault stays an
                    // integer and every other column becomes varchar(100).
                    sb.append(columnNames[i] + " integer primary key autoincrement,");
                } else {
                    if( columnNames[i].equals("isDefault")) {
                        sb.append(columnNames[i] + " integer,");
                    } else {
                        sb.append(columnNames[i] + " varchar(100),");
                    }
                }
            }
            for( int i = 0; i < adds.length; i++) {
                // The last added column closes the column list.
                if(i == adds.length-1)
                    sb.append(adds[i]+" varchar(100))");
                else
                    sb.append(adds[i]+" varchar(100),");
            }
            db.execSQL(sb.toString());

            StringBuffer sb1 = new StringBuffer();
            // select * relies on the temporary table's columns lining up with the first columns of
            // the new table. Each '0' fills one added column: four adds give "select
            // *,'0','0','0','0' from _temp_user".
            sb1.append("insert into " + tableName + " select *,");
            for( int i = 0; i < adds.length; i++) {
                if(i == adds.length-1)
                    sb1.append("'0' from " + _tempTableName);
                else
                    sb1.append("'0',");
            }
            db.execSQL(sb1.toString());
            db.execSQL("drop table "+_tempTableName);
            cursor.close();
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates the table directly at the current schema, with all nine columns in fixed
            // order.
            db.compileStatement("create table user(_id integer primary key autoincrement,serialNumber varchar(100),realName varchar(100),activeCode varchar(100),productName varchar(100),randomNumber varchar(100),userSeed varchar(100),userTag varchar(100),isDefault integer)").execute();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs for any old and new version pair and always appends these same four columns.
            String[] adds = {"productName", "randomNumber", "userSeed", "userTag"};
            rebuildTable(db, adds, "user");
        }
    }
}
