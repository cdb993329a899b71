/*
 * Maps TMessage2 entities to the TMESSAGE2 table for greenDAO. createTable and dropTable manage
 * the table and its two indexes; bindValues writes an entity into an insert or update statement;
 * readEntity and readKey build entities from cursor rows; updateKeyAfterInsert copies SQLite's row
 * id back. The column positions in all these methods must agree with the Properties ordinals.
 */
package com.obtania.maoyt;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "TMESSAGE2".
*/
public class TMessage2Dao extends AbstractDao<TMessage2, Long> {

    public static final String TABLENAME = "TMESSAGE2";

    /**
     * Properties of entity TMessage2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, stored in column "_id"; a null id lets an insert assign
         * one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SELLER = new Property(1, String.class, "SELLER", false, "SELLER");
        public final static Property BUYER = new Property(2, String.class, "BUYER", false, "BUYER");
        /**
         * TYPE and IM_CONTENT_TYPE are primitive ints, matching their NOT NULL columns.
         */
        public final static Property TYPE = new Property(3, int.class, "TYPE", false, "TYPE");
        /**
         * A property name with an underscore gets a doubled one in its column name: IM_CONTENT is
         * stored as IM__CONTENT.
         */
        public final static Property IM_CONTENT = new Property(4, String.class, "IM_CONTENT", false, "IM__CONTENT");
        public final static Property IM_CONTENT_TYPE = new Property(5, int.class, "IM_CONTENT_TYPE", false, "IM__CONTENT__TYPE");
        public final static Property TIME = new Property(6, String.class, "TIME", false, "TIME");
        public final static Property FILE_URL = new Property(7, String.class, "FILE_URL", false, "FILE__URL");
        public final static Property FILE_PATH = new Property(8, String.class, "FILE_PATH", false, "FILE__PATH");
        /**
         * FILE_SIZE is a Long, so its column may hold NULL.
         */
        public final static Property FILE_SIZE = new Property(9, Long.class, "FILE_SIZE", false, "FILE__SIZE");
        public final static Property FILE_EXT = new Property(10, String.class, "FILE_EXT", false, "FILE__EXT");
    }


    /**
     * Builds the DAO without a session; DaoSession uses the two-argument form.
     */
    public TMessage2Dao(DaoConfig config) {
        super(config);
    }
    
    public TMessage2Dao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same flag adds IF NOT EXISTS to the table and to both indexes, so calling this with
        // true on an existing database leaves its data in place.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"TMESSAGE2\" (" + //
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"SELLER\" TEXT," + // 1: SELLER
                "\"BUYER\" TEXT," + // 2: BUYER
                "\"TYPE\" INTEGER NOT NULL," + // 3: TYPE
                "\"IM__CONTENT\" TEXT," + // 4: IM_CONTENT
                "\"IM__CONTENT__TYPE\" INTEGER NOT NULL," + // 5: IM_CONTENT_TYPE
                "\"TIME\" TEXT," + // 6: TIME
                "\"FILE__URL\" TEXT," + // 7: FILE_URL
                "\"FILE__PATH\" TEXT," + // 8: FILE_PATH
                "\"FILE__SIZE\" INTEGER," + // 9: FILE_SIZE
                "\"FILE__EXT\" TEXT);"); // 10: FILE_EXT
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_TMESSAGE2_SELLER ON TMESSAGE2" +
                " (\"SELLER\");");
        // Separate indexes on SELLER and BUYER let queries that filter on either column avoid full
        // scans.
        db.execSQL("CREATE INDEX " + constraint + "IDX_TMESSAGE2_BUYER ON TMESSAGE2" +
                " (\"BUYER\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Drops only the table; SQLite removes its indexes along with it.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TMESSAGE2\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TMessage2 entity) {
        // The statement is reused between entities, so bindings are cleared first; otherwise a
        // null field would keep the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // An unbound id leaves _id NULL, so SQLite picks a new row id for the INTEGER PRIMARY KEY.
        if (id != null) {
            // Bind indexes are 1-based, one above the property ordinal: id at ordinal 0 binds to
            // 1.
            stmt.bindLong(1, id);
        }
 
        String SELLER = entity.getSELLER();
        if (SELLER != null) {
            stmt.bindString(2, SELLER);
        }
 
        String BUYER = entity.getBUYER();
        if (BUYER != null) {
            stmt.bindString(3, BUYER);
        }
        // Primitive fields are always bound, so TYPE and IM_CONTENT_TYPE never reach the table as
        // NULL.
        stmt.bindLong(4, entity.getTYPE());
 
        String IM_CONTENT = entity.getIM_CONTENT();
        if (IM_CONTENT != null) {
            stmt.bindString(5, IM_CONTENT);
        }
        stmt.bindLong(6, entity.getIM_CONTENT_TYPE());
 
        String TIME = entity.getTIME();
        if (TIME != null) {
            stmt.bindString(7, TIME);
        }
 
        String FILE_URL = entity.getFILE_URL();
        if (FILE_URL != null) {
            stmt.bindString(8, FILE_URL);
        }
 
        String FILE_PATH = entity.getFILE_PATH();
        if (FILE_PATH != null) {
            stmt.bindString(9, FILE_PATH);
        }
 
        Long FILE_SIZE = entity.getFILE_SIZE();
        if (FILE_SIZE != null) {
            stmt.bindLong(10, FILE_SIZE);
        }
 
        String FILE_EXT = entity.getFILE_EXT();
        if (FILE_EXT != null) {
            stmt.bindString(11, FILE_EXT);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is this entity's first column in the row, which lets the same code read joined
        // queries.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TMessage2 readEntity(Cursor cursor, int offset) {
        // Arguments follow ordinal order, reading column offset + n for ordinal n; null columns
        // become null for object fields.
        TMessage2 entity = new TMessage2( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // SELLER
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // BUYER
            cursor.getInt(offset + 3), // TYPE
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // IM_CONTENT
            cursor.getInt(offset + 5), // IM_CONTENT_TYPE
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // TIME
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // FILE_URL
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // FILE_PATH
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // FILE_SIZE
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // FILE_EXT
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TMessage2 entity, int offset) {
        // Refills an existing entity in place, with the same columns and null rules as the
        // constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSELLER(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBUYER(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // No null check here, because TYPE is declared NOT NULL.
        entity.setTYPE(cursor.getInt(offset + 3));
        entity.setIM_CONTENT(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setIM_CONTENT_TYPE(cursor.getInt(offset + 5));
        entity.setTIME(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFILE_URL(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFILE_PATH(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setFILE_SIZE(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setFILE_EXT(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TMessage2 entity, long rowId) {
        // The new row id is written back so that later updates and deletes of this object find its
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TMessage2 entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
