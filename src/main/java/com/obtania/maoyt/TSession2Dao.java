/*
 * Maps TSession2 entities to rows of the SQLite table TSESSION2 through greenDAO's AbstractDao,
 * which calls the overridden hooks here whenever it inserts, updates or loads rows. createTable
 * and dropTable build and remove the table, and createTable adds two indexes. The Properties
 * constants tie each entity field to a column ordinal and a column name. bindValues writes an
 * entity into a prepared statement, and the two readEntity methods read a cursor row back. All of
 * these use one column order, so the CREATE TABLE list, the Properties ordinals, the bind indexes
 * (ordinal plus one) and the cursor offsets must be changed together.
 */
package com.obtania.maoyt;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "TSESSION2".
*/
public class TSession2Dao extends AbstractDao<TSession2, Long> {

    /**
     * Same name as the quoted table name used in createTable and dropTable; renaming one without
     * the others splits the schema from the DAO.
     */
    public static final String TABLENAME = "TSESSION2";

    /**
     * Properties of entity TSession2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first Property argument is the column ordinal and the last is the database column
         * name; "_id" is declared INTEGER PRIMARY KEY, so in SQLite it is the rowid itself.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SELLER = new Property(1, String.class, "SELLER", false, "SELLER");
        public final static Property BUYER = new Property(2, String.class, "BUYER", false, "BUYER");
        public final static Property CONTENT = new Property(3, String.class, "CONTENT", false, "CONTENT");
        /**
         * HASATTACHMENT and UNREADCOUNT are primitives and are declared NOT NULL in createTable,
         * so they are always bound and never read back as null.
         */
        public final static Property HASATTACHMENT = new Property(4, boolean.class, "HASATTACHMENT", false, "HASATTACHMENT");
        public final static Property UNREADCOUNT = new Property(5, int.class, "UNREADCOUNT", false, "UNREADCOUNT");
        public final static Property TIME = new Property(6, String.class, "TIME", false, "TIME");
        /**
         * From here on, each underscore in the field name is doubled in the column name
         * (BUYER_EMAIL becomes BUYER__EMAIL), so raw SQL must use the column names given here, not
         * the field names.
         */
        public final static Property BUYER_EMAIL = new Property(7, String.class, "BUYER_EMAIL", false, "BUYER__EMAIL");
        public final static Property BUYER_NAME = new Property(8, String.class, "BUYER_NAME", false, "BUYER__NAME");
        public final static Property BUYER_COMPANY = new Property(9, String.class, "BUYER_COMPANY", false, "BUYER__COMPANY");
        public final static Property BUYER_COUNTRY = new Property(10, String.class, "BUYER_COUNTRY", false, "BUYER__COUNTRY");
        public final static Property BUYER_IP = new Property(11, String.class, "BUYER_IP", false, "BUYER__IP");
        public final static Property BUYER_INPAGE = new Property(12, String.class, "BUYER_INPAGE", false, "BUYER__INPAGE");
        public final static Property BUYER_USEDEVICE = new Property(13, String.class, "BUYER_USEDEVICE", false, "BUYER__USEDEVICE");
        public final static Property PRODUCT_ID = new Property(14, String.class, "PRODUCT_ID", false, "PRODUCT__ID");
        public final static Property PRODUCT_NAME = new Property(15, String.class, "PRODUCT_NAME", false, "PRODUCT__NAME");
        public final static Property PRODUCT_PIC_URL = new Property(16, String.class, "PRODUCT_PIC_URL", false, "PRODUCT__PIC__URL");
        public final static Property PRODUCT_H5_URL = new Property(17, String.class, "PRODUCT_H5_URL", false, "PRODUCT__H5__URL");
        public final static Property BUYER_PHONE = new Property(18, String.class, "BUYER_PHONE", false, "BUYER__PHONE");
    }


    /**
     * Builds the DAO without a DaoSession; the two-argument form below also hands the session to
     * the base class.
     */
    public TSession2Dao(DaoConfig config) {
        super(config);
    }
    
    public TSession2Dao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes into the CREATE TABLE and into each CREATE INDEX, so with
        // ifNotExists true, running this against an existing schema does nothing instead of
        // throwing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here is the ordinal order of Properties; the trailing number on each
        // line is that ordinal.
        db.execSQL("CREATE TABLE " + constraint + "\"TSESSION2\" (" + //
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"SELLER\" TEXT," + // 1: SELLER
                "\"BUYER\" TEXT," + // 2: BUYER
                "\"CONTENT\" TEXT," + // 3: CONTENT
                "\"HASATTACHMENT\" INTEGER NOT NULL," + // 4: HASATTACHMENT
                "\"UNREADCOUNT\" INTEGER NOT NULL," + // 5: UNREADCOUNT
                "\"TIME\" TEXT," + // 6: TIME
                "\"BUYER__EMAIL\" TEXT," + // 7: BUYER_EMAIL
                "\"BUYER__NAME\" TEXT," + // 8: BUYER_NAME
                "\"BUYER__COMPANY\" TEXT," + // 9: BUYER_COMPANY
                "\"BUYER__COUNTRY\" TEXT," + // 10: BUYER_COUNTRY
                "\"BUYER__IP\" TEXT," + // 11: BUYER_IP
                "\"BUYER__INPAGE\" TEXT," + // 12: BUYER_INPAGE
                "\"BUYER__USEDEVICE\" TEXT," + // 13: BUYER_USEDEVICE
                "\"PRODUCT__ID\" TEXT," + // 14: PRODUCT_ID
                "\"PRODUCT__NAME\" TEXT," + // 15: PRODUCT_NAME
                "\"PRODUCT__PIC__URL\" TEXT," + // 16: PRODUCT_PIC_URL
                "\"PRODUCT__H5__URL\" TEXT," + // 17: PRODUCT_H5_URL
                "\"BUYER__PHONE\" TEXT);"); // 18: BUYER_PHONE
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_TSESSION2_SELLER ON TSESSION2" +
                " (\"SELLER\");");
        // The schema has two indexes, on SELLER and on BUYER, so lookups filtered by either column
        // can avoid a full table scan.
        db.execSQL("CREATE INDEX " + constraint + "IDX_TSESSION2_BUYER ON TSESSION2" +
                " (\"BUYER\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TSESSION2\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TSession2 entity) {
        // The statement can be reused across entities, so every parameter is reset to NULL first.
        // Each null check below then just skips the bind, and that column gets NULL instead of the
        // previous entity's value.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 as NULL, so on insert SQLite assigns a new rowid.
        Long id = entity.getId();
        if (id != null) {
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
 
        String CONTENT = entity.getCONTENT();
        if (CONTENT != null) {
            stmt.bindString(4, CONTENT);
        }
        // SQLite has no boolean type, so the flag is stored as 1 or 0; readEntity turns it back
        // with getShort(...) != 0.
        stmt.bindLong(5, entity.getHASATTACHMENT() ? 1l: 0l);
        // This is bound without a null check because the column is NOT NULL and the property is a
        // primitive int.
        stmt.bindLong(6, entity.getUNREADCOUNT());
 
        String TIME = entity.getTIME();
        if (TIME != null) {
            stmt.bindString(7, TIME);
        }
 
        String BUYER_EMAIL = entity.getBUYER_EMAIL();
        if (BUYER_EMAIL != null) {
            stmt.bindString(8, BUYER_EMAIL);
        }
 
        String BUYER_NAME = entity.getBUYER_NAME();
        if (BUYER_NAME != null) {
            stmt.bindString(9, BUYER_NAME);
        }
 
        String BUYER_COMPANY = entity.getBUYER_COMPANY();
        if (BUYER_COMPANY != null) {
            stmt.bindString(10, BUYER_COMPANY);
        }
 
        String BUYER_COUNTRY = entity.getBUYER_COUNTRY();
        if (BUYER_COUNTRY != null) {
            stmt.bindString(11, BUYER_COUNTRY);
        }
 
        String BUYER_IP = entity.getBUYER_IP();
        if (BUYER_IP != null) {
            stmt.bindString(12, BUYER_IP);
        }
 
        String BUYER_INPAGE = entity.getBUYER_INPAGE();
        if (BUYER_INPAGE != null) {
            stmt.bindString(13, BUYER_INPAGE);
        }
 
        String BUYER_USEDEVICE = entity.getBUYER_USEDEVICE();
        if (BUYER_USEDEVICE != null) {
            stmt.bindString(14, BUYER_USEDEVICE);
        }
 
        String PRODUCT_ID = entity.getPRODUCT_ID();
        if (PRODUCT_ID != null) {
            stmt.bindString(15, PRODUCT_ID);
        }
 
        String PRODUCT_NAME = entity.getPRODUCT_NAME();
        if (PRODUCT_NAME != null) {
            stmt.bindString(16, PRODUCT_NAME);
        }
 
        String PRODUCT_PIC_URL = entity.getPRODUCT_PIC_URL();
        if (PRODUCT_PIC_URL != null) {
            stmt.bindString(17, PRODUCT_PIC_URL);
        }
 
        String PRODUCT_H5_URL = entity.getPRODUCT_H5_URL();
        if (PRODUCT_H5_URL != null) {
            stmt.bindString(18, PRODUCT_H5_URL);
        }
 
        String BUYER_PHONE = entity.getBUYER_PHONE();
        if (BUYER_PHONE != null) {
            stmt.bindString(19, BUYER_PHONE);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column holding this entity's ordinal 0, and each field is read at
        // offset plus its ordinal. A SQL NULL key comes back as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TSession2 readEntity(Cursor cursor, int offset) {
        // The arguments follow the TSession2 constructor's parameter order. With offset 0,
        // BUYER_PHONE is read from cursor column 18. Nullable text columns become null on SQL
        // NULL, while the two NOT NULL columns are read directly.
        TSession2 entity = new TSession2( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // SELLER
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // BUYER
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // CONTENT
            cursor.getShort(offset + 4) != 0, // HASATTACHMENT
            cursor.getInt(offset + 5), // UNREADCOUNT
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // TIME
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // BUYER_EMAIL
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // BUYER_NAME
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // BUYER_COMPANY
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // BUYER_COUNTRY
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // BUYER_IP
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // BUYER_INPAGE
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // BUYER_USEDEVICE
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // PRODUCT_ID
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // PRODUCT_NAME
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // PRODUCT_PIC_URL
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // PRODUCT_H5_URL
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18) // BUYER_PHONE
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TSession2 entity, int offset) {
        // Fills an existing entity in place, using the same offsets as the constructing
        // readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSELLER(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBUYER(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCONTENT(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setHASATTACHMENT(cursor.getShort(offset + 4) != 0);
        entity.setUNREADCOUNT(cursor.getInt(offset + 5));
        entity.setTIME(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setBUYER_EMAIL(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setBUYER_NAME(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setBUYER_COMPANY(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setBUYER_COUNTRY(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setBUYER_IP(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setBUYER_INPAGE(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setBUYER_USEDEVICE(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setPRODUCT_ID(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setPRODUCT_NAME(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setPRODUCT_PIC_URL(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setPRODUCT_H5_URL(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setBUYER_PHONE(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TSession2 entity, long rowId) {
        // For an INTEGER PRIMARY KEY table, the rowId returned by the insert equals _id. Storing
        // it in the entity lets later updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TSession2 entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class run updates on TSession2 rows.
        return true;
    }
    
}
