package com.obtania.maoyt.util;

import android.text.TextUtils;

import com.obtania.maoyt.CustomApplication;
import com.obtania.maoyt.DaoMaster;
import com.obtania.maoyt.TMessage;
import com.obtania.maoyt.TMessage2;
import com.obtania.maoyt.TMessage2Dao;
import com.obtania.maoyt.TMessageDao;
import com.obtania.maoyt.TSession;
import com.obtania.maoyt.TSession2;
import com.obtania.maoyt.TSession2Dao;
import com.obtania.maoyt.TSessionDao;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers over greenDAO that keep two tables in step: the message table holds every chat
 * line, and the second-version session table holds one summary row per seller/buyer pair. Every
 * write path must update both.
 */
public class ChatDbUtil {
    private static final String TAG = ChatDbUtil.class.getSimpleName();


    private static final SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.CHINA);
    private static ArrayList<TMessage2> conversationList;

    static {
        //备份旧的聊天历史数据
        if (DaoMaster.backup) {
            backupDb();
        }
        //备份旧的会话列表数据
        if (DaoMaster.backup_session) {
            backupSessionDb();
        }
        conversationList = new ArrayList<>();
    }


    /**
     * 在聊天界面往数据库中插入发送消息
     *
     * @param from           卖家邮箱
     * @param to             买家邮箱
     * @param content        消息文本
     * @param im_content_type 消息类型
     * @param filePath       文件地址
     */
    public static void imPageInsertSendMessage(String from, String to, String content, int im_content_type, String filePath) {
        TMessage2 tMessage = new TMessage2();
        // The fixed-width "yyyyMMdd HH:mm:ss" pattern makes text order match time order.
        // mainPageQueryBuyersInfo relies on this when it sorts the TIME column.
        String format = dataFormat.format(new Date());
        tMessage.setSELLER(from);
        tMessage.setBUYER(to);
        tMessage.setTYPE(1);//sender总是发送消息
        tMessage.setIM_CONTENT(content);
        tMessage.setTIME(format);
        tMessage.setIM_CONTENT_TYPE(im_content_type);
        tMessage.setFILE_URL(filePath);
        getTMessage2Dao().insert(tMessage);

        // A sent message only refreshes a session that already exists. If none exists, the message
        // is stored but the session list is left unchanged. Sending never changes the unread
        // count.
        List<TSession2> tSessionList = getTSession2Dao().queryBuilder().where(TSession2Dao.Properties.SELLER.eq(from), TSession2Dao.Properties.BUYER.eq(to)).list();
        TSession2 tSession = tSessionList.size() > 0 ? tSessionList.get(0) : null;
        if (tSession == null) {
            return;
        }
        tSession.setTIME(format);

        // Content type 0 is text, 1 is image and 2 is file. Any other type keeps the previous
        // preview text. HASATTACHMENT is only ever set to true here, never cleared.
        if (im_content_type == 0) {//文本
            tSession.setCONTENT(content);
        } else if (im_content_type == 1) {   //图片显示类型文本
            tSession.setCONTENT("[图片]");
            tSession.setHASATTACHMENT(true);
        } else if (im_content_type == 2) {
            tSession.setCONTENT("[文件]");
            tSession.setHASATTACHMENT(true);
        }

        getTSession2Dao().update(tSession);
    }

    //以当前时间插入收到的消息
    public static void mainPageInsertOnLineMessage(String seller, String buyer, String receiveContent, String extrakeys, String extraValues, int im_content_type, long size) {
        mainPageInsertOnLineMessage(seller, buyer, receiveContent, extrakeys, extraValues, im_content_type, size, System.currentTimeMillis());
    }

    /**
     * 此数据库设计用seller 和buyer区分会话列表
     *
     * @param seller           发送者邮箱
     * @param buyer            收到者邮箱
     * @param receiveContent   消息内容
     * @param extrakeys        额外补充属性的JSON字符串
     * @param extraValues      文件地址
     * @param im_content_type  im_content_type
     * @param size             file_size
     * @param time_Long        消息时间
     */
    public static void mainPageInsertOnLineMessage(String seller, String buyer, String receiveContent, String extrakeys, String extraValues, int im_content_type, long size, long time_Long) {
        TMessage2 tMessage = new TMessage2();
        String format = dataFormat.format(new Date(time_Long));
        tMessage.setSELLER(seller);
        tMessage.setBUYER(buyer);
        tMessage.setTYPE(0);//receiver总是接受消息
        tMessage.setIM_CONTENT(receiveContent);
        tMessage.setFILE_URL(extraValues);
        tMessage.setTIME(format);
        tMessage.setIM_CONTENT_TYPE(im_content_type);
        tMessage.setFILE_SIZE(size);
        getTMessage2Dao().insert(tMessage);

        List<TSession2> tSessionList = getTSession2Dao().queryBuilder().where(TSession2Dao.Properties.SELLER.eq(seller), TSession2Dao.Properties.BUYER.eq(buyer)).list();
        TSession2 tSession = tSessionList.size() > 0 ? tSessionList.get(0) : null;
        if (tSession == null) {
            tSession = new TSession2();
            tSession.setBUYER(buyer);
            tSession.setSELLER(seller);
        }

        //更新会话列表属性
        tSession.setTIME(format);
        int unreadcount = tSession.getUNREADCOUNT();
        tSession.setUNREADCOUNT(unreadcount + 1);
        if (im_content_type == 0) {
            tSession.setCONTENT(receiveContent);
        } else if (im_content_type == 1) {   //图片显示类型文本
            tSession.setCONTENT("[图片]");
            tSession.setHASATTACHMENT(true);
        } else if (im_content_type == 2) {
            tSession.setCONTENT("[文件]");
            tSession.setHASATTACHMENT(true);
        }

        //往会话列表添加额外属性
        if (!TextUtils.isEmpty(extrakeys)) {
            try {
                JSONObject jsonObject = new JSONObject(extrakeys);
                if (jsonObject.has("device")) {
                    String device = jsonObject.getString("device");
                    tSession.setBUYER_USEDEVICE(device);
                }

                if (jsonObject.has("pid")) {
                    String pid = jsonObject.getString("pid");
                    tSession.setPRODUCT_ID(pid);
                }

                if (jsonObject.has("pname")) {
                    String pname = jsonObject.getString("pname");
                    tSession.setPRODUCT_NAME(pname);
                }

                if (jsonObject.has("purl")) {
                    String purl = jsonObject.getString("purl");
                    tSession.setPRODUCT_H5_URL(purl);
                }

                if (jsonObject.has("picurl")) {
                    String picurl = jsonObject.getString("picurl");
                    tSession.setPRODUCT_PIC_URL(picurl);
                }

                if (jsonObject.has("bemail")) {
                    String bemail = jsonObject.getString("bemail");
                    tSession.setBUYER_EMAIL(bemail);
                }

                if (jsonObject.has("bcompany")) {
                    String bcompany = jsonObject.getString("bcompany");
                    tSession.setBUYER_COMPANY(bcompany);
                }

                if (jsonObject.has("bcountry")) {
                    String bcountry = jsonObject.getString("bcountry");
                    tSession.setBUYER_COUNTRY(bcountry);
                }

                //买家手机号
                if (jsonObject.has("btel")) {
                    String btel = jsonObject.getString("btel");
                    tSession.setBUYER_PHONE(btel);
                }

                //买家名字
                if (jsonObject.has("name")) {
                    String name = jsonObject.getString("name");
                    tSession.setBUYER_NAME(name);
                }

                //买家国家,覆盖bcountry
                if (jsonObject.has("ballcountry")) {
                    String ballcountry = jsonObject.getString("ballcountry");
                    tSession.setBUYER_COUNTRY(ballcountry);
                }

                //买家IP字段
                if (jsonObject.has("ip")) {
                    String ip = jsonObject.getString("ip");
                    tSession.setBUYER_IP(ip);
                }
            } catch (JSONException e) {
                LogUtil.i(TAG,e.getMessage());
            }

        }

        // A null or 0 id means the row has never been stored, so it is inserted. Otherwise the
        // existing row is updated.
        if (tSession.getId() != null && tSession.getId() != 0) {
            getTSession2Dao().update(tSession);
        } else {
            getTSession2Dao().insert(tSession);
        }

    }


    /**
     * 此数据库设计用seller 和buyer区分会话列表,
     * 将旧表的消息转存到新表并更新会话列表
     *
     */
    public static void mainPageInsertOnLineMessage(TMessage tMessage) {
        TMessage2 tMessage2 = new TMessage2();

        tMessage2.setSELLER(tMessage.getSELLER());
        tMessage2.setBUYER(tMessage.getBUYER());
        tMessage2.setTYPE(tMessage.getTYPE());//receiver为0,sender为1
        tMessage2.setIM_CONTENT(tMessage.getIM_CONTENT());
        tMessage2.setFILE_URL(tMessage.getFILE_URL());
        tMessage2.setTIME(TextUtils.isEmpty(tMessage.getRECEIVE_TIME()) ? tMessage.getCREATE_TIME() : tMessage.getRECEIVE_TIME());
        tMessage2.setIM_CONTENT_TYPE(tMessage.getIM_CONTENT_TYPE());
        String fileMessageString = tMessage.getTHUMBNAIL_FILE_URL();
        // THUMBNAIL_FILE_URL carries a comma-separated pair whose second part is the file size.
        // For example, "a.jpg,2048" stores 2048 as FILE_SIZE. Without a comma, FILE_SIZE is left
        // unset.
        if (!TextUtils.isEmpty(fileMessageString) && fileMessageString.contains(",")) {
            String[] split = fileMessageString.split(",");
            tMessage2.setFILE_SIZE(Long.valueOf(split[1]));
        }
        getTMessage2Dao().insert(tMessage2);

        List<TSession2> tSessionList = getTSession2Dao().queryBuilder().where(TSession2Dao.Properties.SELLER.eq(tMessage.getSELLER()), TSession2Dao.Properties.BUYER.eq(tMessage.getBUYER())).list();
        TSession2 tSession = tSessionList.size() > 0 ? tSessionList.get(0) : null;
        if (tSession == null) {    //还没有这个会话就新建一个
            tSession = new TSession2();
            tSession.setBUYER(tMessage.getBUYER());
            tSession.setSELLER(tMessage.getSELLER());
        }

        //更新会话列表属性
        tSession.setTIME(TextUtils.isEmpty(tMessage.getRECEIVE_TIME()) ? tMessage.getCREATE_TIME() : tMessage.getRECEIVE_TIME());
        int unreadcount = tSession.getUNREADCOUNT();
        // Here ISUNREAD 0 means unread, so only that case raises the count. Any other value keeps
        // the count unchanged.
        if (tMessage.getISUNREAD() == 0) {
            tSession.setUNREADCOUNT(unreadcount + 1);
        } else {
            tSession.setUNREADCOUNT(unreadcount);
        }
        if (tMessage.getIM_CONTENT_TYPE() == 0) {                                    //文本消息
            tSession.setCONTENT(tMessage.getIM_CONTENT());
        } else if (tMessage.getIM_CONTENT_TYPE() == 1) {                            //图片显示类型文本
            tSession.setCONTENT("[图片]");
            tSession.setHASATTACHMENT(true);
        } else if (tMessage.getIM_CONTENT_TYPE() == 2) {                            //文件类型
            tSession.setCONTENT("[文件]");
            tSession.setHASATTACHMENT(true);
        }

        //往会话列表添加附加属性
        tSession.setBUYER_USEDEVICE(tMessage.getBUYER_USEDEVICE());
        tSession.setPRODUCT_ID(tMessage.getPRODUCT_ID());
        tSession.setPRODUCT_NAME(tMessage.getPRODUCT_NAME());
        tSession.setPRODUCT_H5_URL(tMessage.getPRODUCT_H5_URL());
        tSession.setPRODUCT_PIC_URL(tMessage.getPRODUCT_PIC_URL());

        tSession.setBUYER_EMAIL(tMessage.getBUYER_EMAIL());
        tSession.setBUYER_COMPANY(tMessage.getBUYER_COMPANY());
        tSession.setBUYER_COUNTRY(tMessage.getBUYER_COUNTRY());
        tSession.setBUYER_NAME(tMessage.getBUYER_NAME());
        tSession.setBUYER_IP(tMessage.getBUYER_IP());


        if (tSession.getId() != null && tSession.getId() != 0) {
            getTSession2Dao().update(tSession);
        } else {
            getTSession2Dao().insert(tSession);
        }

    }

    //查询所有未读消息
    public static int queryTotalNum(String sellerName) {
        // These greenDAO flags are static, so once set they log the SQL and values of every query
        // in the process.
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;
        List<TSession2> list = getTSession2Dao().queryBuilder().where(TSession2Dao.Properties.SELLER.eq(sellerName)).list();
        int UNREADCOUNT = 0;
        if (list != null && list.size() > 0) {//累加所有会话的未读数
            for (TSession2 tSession : list) {
                UNREADCOUNT += tSession.getUNREADCOUNT();
            }
        }
        return UNREADCOUNT;
    }

    //查询有未读消息的买家数
    public static int queryBuyerTotalNum(String sellerName) {
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;
        // This counts sessions, not messages. A buyer with 5 unread messages adds 1.
        long count = getTSession2Dao().queryBuilder().where(TSession2Dao.Properties.SELLER.eq(sellerName), TSession2Dao.Properties.UNREADCOUNT.notEq(0)).buildCount().count();
        int BuyerunreadCount = (int) count;
        return BuyerunreadCount;
    }


    //逆向拿到之前聊天内容
    public static ArrayList<TMessage2> imPageQueryMessageByBuyer(String buyer, String contact, int num) {


        // Opening a chat clears that pair's unread count before the messages are loaded.
        UpdateIsReadMethod(buyer, contact);

        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;
        //正向排序查询order by
        if (num == 0) {
            Query<TMessage2> build = getTMessage2Dao().queryBuilder().where(TMessage2Dao.Properties.BUYER.eq(buyer), TMessage2Dao.Properties.SELLER.eq(contact)).orderAsc(TMessage2Dao.Properties.Id).build();
            try {
                ArrayList<TMessage2> list = (ArrayList<TMessage2>) (build.list());
                return list;
            } catch (Exception e) {
                ArrayList<TMessage2> dataSource = new ArrayList<>();
                return dataSource;
            }

        }

        // Otherwise the newest num rows are taken by descending Id and reversed into ascending
        // order. For example, num 20 with ids 1..50 returns 31..50.
        List<TMessage2> conversationList2 =
                getTMessage2Dao().queryBuilder().where(TMessage2Dao.Properties.BUYER.eq(buyer)
                        , TMessage2Dao.Properties.SELLER.eq(contact))
                        .orderDesc(TMessage2Dao.Properties.Id)
                        .limit(num)
                        .build().list();
        conversationList.clear();

        //逆向顺序拿出来聊天记录
        for (int i = conversationList2.size() - 1; i >= 0; i--) {
            conversationList.add(conversationList2.get(i));
        }

        return conversationList;
    }

    //拿到返回界面进行刷新的UI数据
    public static ArrayList<TSession2> mainPageQueryBuyersInfo(String sellerName, int filtrate, List<String> countrysList, String emailString, int screenFilter) {
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;
        List<TSession2> tSessions = null;
        // A null seller gives an empty result. countrysList must be non-null; when it is empty, no
        // country filter is applied.
        if (sellerName != null) {
            //按时间倒序查询
            tSessions = getTSession2Dao().queryBuilder().where(TSession2Dao.Properties.SELLER.eq(sellerName)).orderDesc(TSession2Dao.Properties.TIME).build().list();
        }

        ArrayList<TSession2> uiData = new ArrayList<>();

        if (tSessions != null) {

            for (int i = 0; i < tSessions.size(); i++) {

                TSession2 tSession2 = tSessions.get(i);
                //划分国家筛选
                if (countrysList.size() > 0) {
                    String country = tSession2.getBUYER_COUNTRY();
                    // The placeholder "Select Country" and empty countries never pass an active
                    // country filter.
                    if (TextUtils.isEmpty(country) || country.equals("Select Country") || !countrysList.contains(country)) {
                        continue;
                    }
                }

                //划分邮箱搜索筛选
                if (!TextUtils.isEmpty(emailString)) {
                    String buyerString = tSession2.getBUYER_EMAIL();
                    LogUtil.i(TAG,"buyerString" + buyerString);
                    // A case-sensitive substring match on the buyer email.
                    if (buyerString == null || !buyerString.contains(emailString)) {
                        continue;
                    }
                }

                //划分附件筛选: 0只保留有附件的, 1只保留没有附件的, 其他不筛选
                boolean attachmentMatched;
                if (screenFilter == 0) {
                    attachmentMatched = tSession2.getHASATTACHMENT();
                } else {
                    attachmentMatched = screenFilter != 1 || !tSession2.getHASATTACHMENT();
                }
                if (!attachmentMatched) {
                    continue;
                }

                //处理状态筛选
                if (filtrate == 2) {
                    uiData.add(tSession2);
                } else if (filtrate == 0) {//没有未读消息
                    if (tSession2.getUNREADCOUNT() == 0) {
                        uiData.add(tSession2);
                    }
                } else if (filtrate == 1) {//有未读消息
                    if (tSession2.getUNREADCOUNT() > 0) {
                        uiData.add(tSession2);
                    }
                }
            }

            LogUtil.i(TAG,"application" + uiData.size());

            // MessageComparator decides the final order. Collections.sort is stable, so the TIME
            // descending order from the query only survives among ties.
            Collections.sort(uiData, new MessageComparator());  //List for sorting

        }

        return uiData;
    }

    public static ArrayList<String> mainPageQueryCountryInfo(String sellerName) {
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;

        // Raw SQL: grouping by buyer yields one row per buyer. Countries are de-duplicated in
        // first-seen order.
        List<TSession2> tSessions = getTSession2Dao().queryRawCreate("where seller = ? group by buyer order by TIME DESC", sellerName).list();

        ArrayList<String> countryList = new ArrayList<>();

        for (int i = 0; i < tSessions.size(); i++) {
            TSession2 tSession2 = tSessions.get(i);
            String country = tSession2.getBUYER_COUNTRY();
            if ((!TextUtils.isEmpty(country)) && (!country.equals("Select Country"))) {
                if (!countryList.contains(country)) {
                    countryList.add(country);
                }
            }

        }

        LogUtil.i(TAG,"application" + countryList.size());

        return countryList;
    }

    /**
     * Only session rows are deleted. The pair's messages stay in the message table.
     */
    public static void deleteBuyerRecord(String sourceMail, String buyerMail) {

        List<TSession2> list = getTSession2Dao().queryBuilder().where(TSession2Dao.Properties.SELLER.eq(sourceMail), TSession2Dao.Properties.BUYER.eq(buyerMail)).build().list();
        if (list != null && list.size() > 0) {
            for (TSession2 tSession2 : list) {
                getTSession2Dao().delete(tSession2);
            }
        }
    }


    public static void setFileLoaded(TMessage2 tMessage2) {
        getTMessage2Dao().update(tMessage2);
    }

    /**
     * The TMessage2 DAO, so all message reads and writes here use the second-version table. The
     * old TMessage table is read only by backupDb.
     */
    private static TMessage2Dao getTMessage2Dao() {
        return CustomApplication.daoSession.getTMessage2Dao();
    }

    private static TSessionDao getTSessionDao() {
        return CustomApplication.daoSession.getTSessionDao();
    }

    //第二版会话表
    private static TSession2Dao getTSession2Dao() {
        return CustomApplication.daoSession.getTSession2Dao();
    }


    public static void UpdateIsReadMethod(String buyer, String contact) {

        // Every matching session row is reset. Any exception is swallowed, so the chat still
        // opens.
        Query<TSession2> build = getTSession2Dao().queryBuilder().where(TSession2Dao.Properties.BUYER.eq(buyer), TSession2Dao.Properties.SELLER.eq(contact)).orderDesc(TSession2Dao.Properties.Id).build();
        try {
            ArrayList<TSession2> list = (ArrayList<TSession2>) (build.list());
            if (list != null && list.size() != 0) {
                for (TSession2 tSession2 : list) {
                    tSession2.setUNREADCOUNT(0);
                    getTSession2Dao().update(tSession2);              //将进入了聊天界面的unreadcount置零

                }

            }
        } catch (Exception e) {

        }
    }


    ////////与版本相关的备份数据更新方法


    private static void backupDb() {
        // Messages are replayed in ascending Id order, so the new table keeps their order. Each
        // session ends up with the time and content of its last message.
        List<TMessage> messageList = CustomApplication.daoSession.getTMessageDao().queryBuilder().orderAsc(TMessageDao.Properties.Id).build().list();
        //将所有的消息添加进消息表
        if (messageList != null && messageList.size() > 0) {
            for (TMessage tMessage : messageList) {
                mainPageInsertOnLineMessage(tMessage);
            }
        }
    }

    private static void backupSessionDb() {
        // Each old session row is inserted as a new row. Fields are copied one by one; no existing
        // row is looked up.
        List<TSession> tSessionDb = CustomApplication.daoSession.getTSessionDao().queryBuilder().orderAsc(TSessionDao.Properties.Id).build().list();
        //将旧会话表的数据复制到第二版会话表
        if (tSessionDb != null && tSessionDb.size() > 0) {
            for (TSession tSession : tSessionDb) {
                TSession2 tSession2 = new TSession2();
                tSession2.setBUYER(tSession.getBUYER());
                tSession2.setSELLER(tSession.getSELLER());
                tSession2.setTIME(tSession.getTIME());
                tSession2.setUNREADCOUNT(tSession.getUNREADCOUNT());
                tSession2.setCONTENT(tSession.getCONTENT());
                tSession2.setHASATTACHMENT(tSession.getHASATTACHMENT());
                tSession2.setBUYER_USEDEVICE(tSession.getBUYER_USEDEVICE());
                tSession2.setPRODUCT_ID(tSession.getPRODUCT_ID());
                tSession2.setPRODUCT_NAME(tSession.getPRODUCT_NAME());
                tSession2.setPRODUCT_H5_URL(tSession.getPRODUCT_H5_URL());
                tSession2.setPRODUCT_PIC_URL(tSession.getPRODUCT_PIC_URL());

                tSession2.setBUYER_EMAIL(tSession.getBUYER_EMAIL());
                tSession2.setBUYER_COMPANY(tSession.getBUYER_COMPANY());
                tSession2.setBUYER_COUNTRY(tSession.getBUYER_COUNTRY());
                tSession2.setBUYER_NAME(tSession.getBUYER_NAME());
                tSession2.setBUYER_IP(tSession.getBUYER_IP());

                getTSession2Dao().insert(tSession2);
            }
        }
    }

}
