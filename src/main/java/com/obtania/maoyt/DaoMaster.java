package com.obtania.maoyt;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 2): knows all DAOs.
 * <p>
 * Version 1 kept chats in TMESSAGE/TSESSION; version 2 keeps them in TMESSAGE2/TSESSION2. An upgrade
 * from version 1 creates the new tables and sets {@link #backup} and {@link #backup_session}, so that
 * ChatDbUtil copies the old rows into them once.
*/
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 2;

    /** TMESSAGE rows wait to be copied into TMESSAGE2 */
    public static boolean backup = false;
    /** TSESSION rows wait to be copied into TSESSION2 */
    public static boolean backup_session = false;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        TMessageDao.createTable(db, ifNotExists);
        TMessage2Dao.createTable(db, ifNotExists);
        TSessionDao.createTable(db, ifNotExists);
        TSession2Dao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        TMessageDao.dropTable(db, ifExists);
        TMessage2Dao.dropTable(db, ifExists);
        TSessionDao.dropTable(db, ifExists);
        TSession2Dao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }
    
    /** Keeps the version 1 tables and adds the version 2 ones, marking the old data for copying. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion);
            createAllTables(db, true);
            if (oldVersion < 2) {
                backup = true;
                backup_session = true;
            }
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(TMessageDao.class);
        registerDaoClass(TMessage2Dao.class);
        registerDaoClass(TSessionDao.class);
        registerDaoClass(TSession2Dao.class);
    }
    
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
