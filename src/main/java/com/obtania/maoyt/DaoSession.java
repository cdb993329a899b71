/*
 * Holds one DAO per chat table (TMessage, TMessage2, TSession, TSession2), all sharing one
 * database and one identity-scope type. Each DAO gets its own copy of the config from DaoMaster's
 * map, so its entity cache belongs to this session; clear empties all four caches.
 */
package com.obtania.maoyt;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig tMessageDaoConfig;
    private final DaoConfig tMessage2DaoConfig;
    private final DaoConfig tSessionDaoConfig;
    private final DaoConfig tSession2DaoConfig;

    private final TMessageDao tMessageDao;
    private final TMessage2Dao tMessage2Dao;
    private final TSessionDao tSessionDao;
    private final TSession2Dao tSession2Dao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning leaves DaoMaster's shared config untouched; initIdentityScope then gives this
        // copy its own cache of the chosen type.
        tMessageDaoConfig = daoConfigMap.get(TMessageDao.class).clone();
        tMessageDaoConfig.initIdentityScope(type);

        tMessage2DaoConfig = daoConfigMap.get(TMessage2Dao.class).clone();
        tMessage2DaoConfig.initIdentityScope(type);

        tSessionDaoConfig = daoConfigMap.get(TSessionDao.class).clone();
        tSessionDaoConfig.initIdentityScope(type);

        tSession2DaoConfig = daoConfigMap.get(TSession2Dao.class).clone();
        tSession2DaoConfig.initIdentityScope(type);

        // The DAOs are built only after their configs have scopes, since each DAO keeps its
        // config.
        tMessageDao = new TMessageDao(tMessageDaoConfig, this);
        tMessage2Dao = new TMessage2Dao(tMessage2DaoConfig, this);
        tSessionDao = new TSessionDao(tSessionDaoConfig, this);
        tSession2Dao = new TSession2Dao(tSession2DaoConfig, this);

        // Registration maps each entity class to its DAO, which the base session uses for its
        // generic insert, update and load calls.
        registerDao(TMessage.class, tMessageDao);
        registerDao(TMessage2.class, tMessage2Dao);
        registerDao(TSession.class, tSessionDao);
        registerDao(TSession2.class, tSession2Dao);
    }
    
    /**
     * Drops cached entities from memory only; database rows are untouched, and later loads build
     * fresh objects.
     */
    public void clear() {
        tMessageDaoConfig.getIdentityScope().clear();
        tMessage2DaoConfig.getIdentityScope().clear();
        tSessionDaoConfig.getIdentityScope().clear();
        tSession2DaoConfig.getIdentityScope().clear();
    }

    public TMessageDao getTMessageDao() {
        return tMessageDao;
    }

    public TMessage2Dao getTMessage2Dao() {
        return tMessage2Dao;
    }

    public TSessionDao getTSessionDao() {
        return tSessionDao;
    }

    public TSession2Dao getTSession2Dao() {
        return tSession2Dao;
    }

}
