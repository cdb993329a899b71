/*
 * Maps TMessage objects to rows of the SQLite table TMESSAGE through greenDAO's AbstractDao, which
 * calls the overridden hooks here during inserts, loads and refreshes. The Properties ordinals,
 * the column order in createTable, the 1-based bind indexes in bindValues and the cursor offsets
 * in both readEntity methods all describe the same 27 columns. A column added or moved must
 * therefore change all four in step. On insert, bindValues fills the statement and SQLite assigns
 * the row id when id is null. updateKeyAfterInsert then writes that id back so getKey and later
 * updates find the row.
 */
package com.obtania.maoyt;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "TMESSAGE".
*/
public class TMessageDao extends AbstractDao<TMessage, Long> {

    /**
     * Table name without quotes; createTable and dropTable spell the name inline instead of
     * reading this constant, so a rename must touch them too.
     */
    public static final String TABLENAME = "TMESSAGE";

    /**
     * Properties of entity TMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Primary key on column _id at ordinal 0; it is a Long so a new entity can carry null and
         * take its id from SQLite on insert.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SELLER = new Property(1, String.class, "SELLER", false, "SELLER");
        public final static Property BUYER = new Property(2, String.class, "BUYER", false, "BUYER");
        /**
         * int.class marks a NOT NULL column; the int properties (TYPE, IM_CONTENT_TYPE, ISOFFLINE,
         * ISUNREAD) are always bound and are read without a null check.
         */
        public final static Property TYPE = new Property(3, int.class, "TYPE", false, "TYPE");
        /**
         * Where the property name has an underscore, the column name doubles it: IM_CONTENT is
         * stored in IM__CONTENT. Raw SQL must use the last argument, the column name, not the
         * property name.
         */
        public final static Property IM_CONTENT = new Property(4, String.class, "IM_CONTENT", false, "IM__CONTENT");
        public final static Property SEND_TIME = new Property(5, String.class, "SEND_TIME", false, "SEND__TIME");
        public final static Property RECEIVE_TIME = new Property(6, String.class, "RECEIVE_TIME", false, "RECEIVE__TIME");
        public final static Property IM_CONTENT_TYPE = new Property(7, int.class, "IM_CONTENT_TYPE", false, "IM__CONTENT__TYPE");
        public final static Property FILE_URL = new Property(8, String.class, "FILE_URL", false, "FILE__URL");
        public final static Property THUMBNAIL_FILE_URL = new Property(9, String.class, "THUMBNAIL_FILE_URL", false, "THUMBNAIL__FILE__URL");
        public final static Property ISOFFLINE = new Property(10, int.class, "ISOFFLINE", false, "ISOFFLINE");
        /**
         * OFFLINE_NUM and UNREADCOUNT are Integer, so unlike the int properties they may be null
         * and are stored as NULL.
         */
        public final static Property OFFLINE_NUM = new Property(11, Integer.class, "OFFLINE_NUM", false, "OFFLINE__NUM");
        public final static Property ISUNREAD = new Property(12, int.class, "ISUNREAD", false, "ISUNREAD");
        public final static Property BUYER_EMAIL = new Property(13, String.class, "BUYER_EMAIL", false, "BUYER__EMAIL");
        public final static Property BUYER_NAME = new Property(14, String.class, "BUYER_NAME", false, "BUYER__NAME");
        public final static Property BUYER_COMPANY = new Property(15, String.class, "BUYER_COMPANY", false, "BUYER__COMPANY");
        public final static Property BUYER_COUNTRY = new Property(16, String.class, "BUYER_COUNTRY", false, "BUYER__COUNTRY");
        public final static Property BUYER_IP = new Property(17, String.class, "BUYER_IP", false, "BUYER__IP");
        public final static Property BUYER_INPAGE = new Property(18, String.class, "BUYER_INPAGE", false, "BUYER__INPAGE");
        public final static Property BUYER_USEDEVICE = new Property(19, String.class, "BUYER_USEDEVICE", false, "BUYER__USEDEVICE");
        public final static Property PRODUCT_ID = new Property(20, String.class, "PRODUCT_ID", false, "PRODUCT__ID");
        public final static Property PRODUCT_NAME = new Property(21, String.class, "PRODUCT_NAME", false, "PRODUCT__NAME");
        public final static Property PRODUCT_PIC_URL = new Property(22, String.class, "PRODUCT_PIC_URL", false, "PRODUCT__PIC__URL");
        public final static Property PRODUCT_H5_URL = new Property(23, String.class, "PRODUCT_H5_URL", false, "PRODUCT__H5__URL");
        public final static Property CREATE_TIME = new Property(24, String.class, "CREATE_TIME", false, "CREATE__TIME");
        public final static Property REMARK = new Property(25, String.class, "REMARK", false, "REMARK");
        public final static Property UNREADCOUNT = new Property(26, Integer.class, "UNREADCOUNT", false, "UNREADCOUNT");
    }


    /**
     * Session-less constructor; everything the base class needs comes from the DaoConfig.
     */
    public TMessageDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Also passes a DaoSession to the base class; none of the methods shown here read it
     * themselves.
     */
    public TMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix guards the table and both indexes, so with ifNotExists true a repeat
        // call on an existing schema does nothing instead of making execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here matches the Property ordinals, and the four INTEGER NOT NULL columns
        // are the ones mapped to primitive int fields. _id is SQLite's INTEGER PRIMARY KEY row id,
        // so inserting NULL into it yields a fresh key.
        db.execSQL("CREATE TABLE " + constraint + "\"TMESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"SELLER\" TEXT," + // 1: SELLER
                "\"BUYER\" TEXT," + // 2: BUYER
                "\"TYPE\" INTEGER NOT NULL," + // 3: TYPE
                "\"IM__CONTENT\" TEXT," + // 4: IM_CONTENT
                "\"SEND__TIME\" TEXT," + // 5: SEND_TIME
                "\"RECEIVE__TIME\" TEXT," + // 6: RECEIVE_TIME
                "\"IM__CONTENT__TYPE\" INTEGER NOT NULL," + // 7: IM_CONTENT_TYPE
                "\"FILE__URL\" TEXT," + // 8: FILE_URL
                "\"THUMBNAIL__FILE__URL\" TEXT," + // 9: THUMBNAIL_FILE_URL
                "\"ISOFFLINE\" INTEGER NOT NULL," + // 10: ISOFFLINE
                "\"OFFLINE__NUM\" INTEGER," + // 11: OFFLINE_NUM
                "\"ISUNREAD\" INTEGER NOT NULL," + // 12: ISUNREAD
                "\"BUYER__EMAIL\" TEXT," + // 13: BUYER_EMAIL
                "\"BUYER__NAME\" TEXT," + // 14: BUYER_NAME
                "\"BUYER__COMPANY\" TEXT," + // 15: BUYER_COMPANY
                "\"BUYER__COUNTRY\" TEXT," + // 16: BUYER_COUNTRY
                "\"BUYER__IP\" TEXT," + // 17: BUYER_IP
                "\"BUYER__INPAGE\" TEXT," + // 18: BUYER_INPAGE
                "\"BUYER__USEDEVICE\" TEXT," + // 19: BUYER_USEDEVICE
                "\"PRODUCT__ID\" TEXT," + // 20: PRODUCT_ID
                "\"PRODUCT__NAME\" TEXT," + // 21: PRODUCT_NAME
                "\"PRODUCT__PIC__URL\" TEXT," + // 22: PRODUCT_PIC_URL
                "\"PRODUCT__H5__URL\" TEXT," + // 23: PRODUCT_H5_URL
                "\"CREATE__TIME\" TEXT," + // 24: CREATE_TIME
                "\"REMARK\" TEXT," + // 25: REMARK
                "\"UNREADCOUNT\" INTEGER);"); // 26: UNREADCOUNT
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_TMESSAGE_SELLER ON TMESSAGE" +
                " (\"SELLER\");");
        // Second index, on BUYER, alongside the SELLER index above; both speed filtering and
        // sorting on those columns.
        db.execSQL("CREATE INDEX " + constraint + "IDX_TMESSAGE_BUYER ON TMESSAGE" +
                " (\"BUYER\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw; SQLite removes both
        // indexes together with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TMESSAGE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TMessage entity) {
        // The compiled statement is reused across inserts, so the previous entity's bindings are
        // cleared first. Any parameter skipped below for a null value is then NULL rather than the
        // earlier row's value.
        stmt.clearBindings();
 
        // Bind indexes are 1-based, one above the Property ordinal: id at ordinal 0 goes to index
        // 1, REMARK at 25 to index 26.
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL so SQLite picks the key; a set id is written as
            // given.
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
        // Bound with no null check, matching the NOT NULL TYPE column; the same holds for
        // IM_CONTENT_TYPE, ISOFFLINE and ISUNREAD below.
        stmt.bindLong(4, entity.getTYPE());
 
        String IM_CONTENT = entity.getIM_CONTENT();
        if (IM_CONTENT != null) {
            stmt.bindString(5, IM_CONTENT);
        }
 
        String SEND_TIME = entity.getSEND_TIME();
        if (SEND_TIME != null) {
            stmt.bindString(6, SEND_TIME);
        }
 
        String RECEIVE_TIME = entity.getRECEIVE_TIME();
        if (RECEIVE_TIME != null) {
            stmt.bindString(7, RECEIVE_TIME);
        }
        stmt.bindLong(8, entity.getIM_CONTENT_TYPE());
 
        String FILE_URL = entity.getFILE_URL();
        if (FILE_URL != null) {
            stmt.bindString(9, FILE_URL);
        }
 
        String THUMBNAIL_FILE_URL = entity.getTHUMBNAIL_FILE_URL();
        if (THUMBNAIL_FILE_URL != null) {
            stmt.bindString(10, THUMBNAIL_FILE_URL);
        }
        stmt.bindLong(11, entity.getISOFFLINE());
 
        // A null Integer skips the bind and leaves the column NULL; a value is widened to long for
        // bindLong.
        Integer OFFLINE_NUM = entity.getOFFLINE_NUM();
        if (OFFLINE_NUM != null) {
            stmt.bindLong(12, OFFLINE_NUM);
        }
        stmt.bindLong(13, entity.getISUNREAD());
 
        String BUYER_EMAIL = entity.getBUYER_EMAIL();
        if (BUYER_EMAIL != null) {
            stmt.bindString(14, BUYER_EMAIL);
        }
 
        String BUYER_NAME = entity.getBUYER_NAME();
        if (BUYER_NAME != null) {
            stmt.bindString(15, BUYER_NAME);
        }
 
        String BUYER_COMPANY = entity.getBUYER_COMPANY();
        if (BUYER_COMPANY != null) {
            stmt.bindString(16, BUYER_COMPANY);
        }
 
        String BUYER_COUNTRY = entity.getBUYER_COUNTRY();
        if (BUYER_COUNTRY != null) {
            stmt.bindString(17, BUYER_COUNTRY);
        }
 
        String BUYER_IP = entity.getBUYER_IP();
        if (BUYER_IP != null) {
            stmt.bindString(18, BUYER_IP);
        }
 
        String BUYER_INPAGE = entity.getBUYER_INPAGE();
        if (BUYER_INPAGE != null) {
            stmt.bindString(19, BUYER_INPAGE);
        }
 
        String BUYER_USEDEVICE = entity.getBUYER_USEDEVICE();
        if (BUYER_USEDEVICE != null) {
            stmt.bindString(20, BUYER_USEDEVICE);
        }
 
        String PRODUCT_ID = entity.getPRODUCT_ID();
        if (PRODUCT_ID != null) {
            stmt.bindString(21, PRODUCT_ID);
        }
 
        String PRODUCT_NAME = entity.getPRODUCT_NAME();
        if (PRODUCT_NAME != null) {
            stmt.bindString(22, PRODUCT_NAME);
        }
 
        String PRODUCT_PIC_URL = entity.getPRODUCT_PIC_URL();
        if (PRODUCT_PIC_URL != null) {
            stmt.bindString(23, PRODUCT_PIC_URL);
        }
 
        String PRODUCT_H5_URL = entity.getPRODUCT_H5_URL();
        if (PRODUCT_H5_URL != null) {
            stmt.bindString(24, PRODUCT_H5_URL);
        }
 
        String CREATE_TIME = entity.getCREATE_TIME();
        if (CREATE_TIME != null) {
            stmt.bindString(25, CREATE_TIME);
        }
 
        String REMARK = entity.getREMARK();
        if (REMARK != null) {
            stmt.bindString(26, REMARK);
        }
 
        Integer UNREADCOUNT = entity.getUNREADCOUNT();
        if (UNREADCOUNT != null) {
            // Index 27 is the 27th and last column of createTable; a new column needs a new bind
            // here and a new cursor read in both readEntity methods.
            stmt.bindLong(27, UNREADCOUNT);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row: 0 for a plain load,
        // larger when other columns come first. A NULL _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TMessage readEntity(Cursor cursor, int offset) {
        // Reads columns offset through offset + 26 in Property order and passes them to the
        // TMessage constructor in that same order. Nullable columns are tested with isNull, so
        // they come back as null. Columns 3, 7, 10 and 12 are NOT NULL and are read with getInt
        // directly. With offset 5, for example, BUYER comes from cursor column 7 and UNREADCOUNT
        // from column 31.
        TMessage entity = new TMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // SELLER
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // BUYER
            cursor.getInt(offset + 3), // TYPE
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // IM_CONTENT
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // SEND_TIME
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // RECEIVE_TIME
            cursor.getInt(offset + 7), // IM_CONTENT_TYPE
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // FILE_URL
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // THUMBNAIL_FILE_URL
            cursor.getInt(offset + 10), // ISOFFLINE
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // OFFLINE_NUM
            cursor.getInt(offset + 12), // ISUNREAD
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // BUYER_EMAIL
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // BUYER_NAME
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // BUYER_COMPANY
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // BUYER_COUNTRY
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // BUYER_IP
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // BUYER_INPAGE
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // BUYER_USEDEVICE
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // PRODUCT_ID
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // PRODUCT_NAME
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // PRODUCT_PIC_URL
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // PRODUCT_H5_URL
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // CREATE_TIME
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // REMARK
            cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26) // UNREADCOUNT
        );
        // A new TMessage is built on every call.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TMessage entity, int offset) {
        // Overwrites every field of an existing entity, id included, from the same column layout
        // as the other readEntity. This lets a refresh update the instance callers already hold.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSELLER(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBUYER(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // No null check: column 3 is NOT NULL, like 7, 10 and 12 below.
        entity.setTYPE(cursor.getInt(offset + 3));
        entity.setIM_CONTENT(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSEND_TIME(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRECEIVE_TIME(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setIM_CONTENT_TYPE(cursor.getInt(offset + 7));
        entity.setFILE_URL(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setTHUMBNAIL_FILE_URL(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setISOFFLINE(cursor.getInt(offset + 10));
        // A NULL OFFLINE_NUM becomes a null Integer, not 0.
        entity.setOFFLINE_NUM(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setISUNREAD(cursor.getInt(offset + 12));
        entity.setBUYER_EMAIL(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setBUYER_NAME(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setBUYER_COMPANY(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setBUYER_COUNTRY(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setBUYER_IP(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setBUYER_INPAGE(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setBUYER_USEDEVICE(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setPRODUCT_ID(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setPRODUCT_NAME(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setPRODUCT_PIC_URL(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setPRODUCT_H5_URL(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setCREATE_TIME(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setREMARK(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        // offset + 26 is the last column; these setters must stay in step with the constructor
        // arguments above.
        entity.setUNREADCOUNT(cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TMessage entity, long rowId) {
        // rowId is the _id SQLite stored, equal to the bound id when one was given. Keeping it on
        // the entity lets getKey return it for later update, delete and refresh calls.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TMessage entity) {
        // A null entity yields a null key instead of throwing; an entity whose id was never set
        // also yields null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Tells AbstractDao that loaded TMessage objects may be updated.
        return true;
    }
    
}
