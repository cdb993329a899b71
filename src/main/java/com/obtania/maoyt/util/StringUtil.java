/*
 * Holds the backend address and every endpoint URL derived from it, the cache and preference key
 * names, screen titles and push channel codes. It also has helpers for the request User-Agent,
 * push tokens, version comparison, installing and opening files, and dates and ages. The endpoint
 * constants are computed once, when the class initializes, from the system property; setting that
 * property after the class has loaded changes nothing. replaceDomain makes addresses obtained
 * elsewhere point at the same BASE.
 */
package com.obtania.maoyt.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.obtania.maoyt.CustomApplication;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 常量与通用方法：接口地址、缓存键、推送渠道等。
 * <p>
 * 接口地址统一为 {@code <BASE>index.php?r=app/<Action>}，BASE 只有一处设置：
 * 系统属性 {@code maoyt.base}，缺省为本机 {@code http://127.0.0.1:18088/}。
 * {@link #replaceDomain(String)} 把任何 {@code index.php} 地址的主机部分换成 BASE。
 */
public class StringUtil {

    /** 后台地址（唯一设置）：系统属性 maoyt.base，缺省指向本机。 */
    public static final String BASE = baseAddress();
    public static final String BASE_URL = BASE + "index.php?r=app/";

    private static String baseAddress() {
        String base = System.getProperty("maoyt.base", "http://127.0.0.1:18088/");
        return base.endsWith("/") ? base : base + "/";
    }

    // ---------------- 接口 ----------------
    public static final String INDEXURL = BASE_URL + "index";
    public static final String YUNYING_INFO = BASE_URL + "operationinfo";
    public static final String REPORTURL = BASE_URL + "report";
    public static final String VERSION_CHECK_URL = BASE_URL + "versioncheck";
    // MyJsonObjectRequest 以 "getdeviceinfo" 识别此接口
    public static final String DEVICE_INFO_URL = BASE_URL + "getdeviceinfo";
    public static final String LOGOUT_URL = BASE_URL + "logout";
    public static final String NOTICE_LIST_URL = BASE_URL + "noticelist";
    public static final String NOTICE_INFO_URL = BASE_URL + "noticeinfo";
    public static final String VISIT_LIST = BASE_URL + "visitlist";
    public static final String VISIT_DETAIL = BASE_URL + "visitdetail";
    public static final String VISIT_CONFIRM = BASE_URL + "visitconfirm";
    // 询盘
    public static final String ENQUIRY_LIST_URL_1 = BASE_URL + "inquirylist&type=1";
    /**
     * The type parameter is joined with & because BASE_URL already carries a query string.
     */
    public static final String ENQUIRY_LIST_URL_23 = BASE_URL + "inquirylist&type=23";
    public static final String ENQUIRY_LIST_URL_3 = BASE_URL + "inquirylist&type=3";
    public static final String SET_XUNPAN_TAG_URL = BASE_URL + "setinquirytag";
    public static final String DELIVERURL = BASE_URL + "deliver";
    public static final String SESSION_LIST = BASE_URL + "sessionlist";
    public static final String FANS_INFO_SAVE = BASE_URL + "fansinfosave";
    public static final String SEND_MAIL_URL = BASE_URL + "sendmail";
    public static final String UPLOAD_MAILATTACHMENT_URL = BASE_URL + "uploadmailattachment";
    public static final String LISHI_URL = BASE_URL + "webimhistory";
    public static final String LISHIDIATEL_URL = BASE_URL + "webimdetail";
    public static final String ENQUIRY_DETAIL_URL = BASE_URL + "inquirydetail";
    public static final String SET_INQUIRY_TAGS_URL = BASE_URL + "inquirytagsave";
    public static final String TRANSLATE_URL = BASE_URL + "translate";
    // 个人中心、积分
    public static final String PERSONAL_CENTER_URL = BASE_URL + "personalcenter";
    public static final String PERSONAL_INFOCHANGE_URL = BASE_URL + "personalinfochange";
    public static final String POINT_INFO_URL = BASE_URL + "pointinfo";
    public static final String BALANCE_URL = BASE_URL + "balance";
    public static final String FORPAY_LEVEL = BASE_URL + "forpaylevel";
    public static final String POINT_LIST_URL = BASE_URL + "pointlist";
    public static final String GETPAY_PRECE = BASE_URL + "getpayprice";
    public static final String GOTO_PAY = BASE_URL + "gotopay";
    public static final String GO_PAY_URL = BASE_URL + "inquirypay";
    public static final String PAY_STATUS_URL = BASE_URL + "paystatus";
    // 网络电话
    public static final String TELLINFO = BASE_URL + "tellinfo";
    public static final String ADDCALLER = BASE_URL + "addcaller";
    public static final String capabilityToken = BASE_URL + "capabilitytoken";
    public static final String VOIP_UPLOAD = BASE_URL + "voipupload";
    public static final String VOIP_CALL_ERROR_REPORT = BASE_URL + "voipcallerror";
    public static final String VOIP_HISTORY = BASE_URL + "voiphistory";
    public static final String VOIP_HISTORY_DELETE = BASE_URL + "voiphistorydelete";
    // 图片中心
    public static final String PICTURE_LIST_URL = BASE_URL + "picturelist";
    public static final String PICTURE_DELETE_URL = BASE_URL + "picturedelete";
    public static final String PICTURE_CHANGE_URL = BASE_URL + "picturechange";
    public static final String PICTURE_UPLOAD_URL = BASE_URL + "pictureupload";

    // 网页
    public static final String privacy_url = BASE + "privacy.html";
    /**
     * Page addresses have no index.php segment, so replaceDomain returns them unchanged.
     */
    public static final String FILING_URL = BASE + "filing.html";
    public static final String FILING_INFO = "本应用已依法备案，备案信息请点击查看。";
    public static final String TEL = "tel:4000000000";

    // ---------------- 缓存键 ----------------
    public static final String USERTOKEN = "USERTOKEN";
    /**
     * The input user name and password keys are not in LogoutUtil's list of session keys, so they
     * survive a logout.
     */
    public static final String CACHEINPUTUSERNAME = "INPUTUSERNAME";
    public static final String CACHEINPUTPASSWORD = "INPUTPASSWORD";
    /**
     * LogoutUtil removes session keys by their literal strings, not through these constants, so
     * these values must stay equal to that list.
     */
    public static final String CACHEEXPIRETIME = "EXPIRETIME";
    /**
     * COMPANYTYPE, FANSTAB and SHOWTAGS are not in LogoutUtil's list, so their cached values
     * survive a logout.
     */
    public static final String COMPANY_TYPE = "COMPANYTYPE";
    public static final String FANS_TAB = "FANSTAB";
    public static final String SHOW_TAGS = "SHOWTAGS";
    public static final String CACHECOMPANYDOMAIN = "COMPANYDOMAIN";
    public static final String CACHEMOBILEURL = "MOBILEURL";
    public static final String CACHEREPORTOBJECT = "REPORTOBJECT";
    public static final String CACHEINQUIRYTODAY = "INQUIRYTODAY";
    public static final String CACHEINQUIRYUNREAD = "INQUIRYUNREAD";
    public static final String CACHEWEEK = "WEEK";
    public static final String CACHEWEEKTRAFFIC = "WEEKTRAFFIC";
    // SharedPreferences 键
    public static final String canipphone = "canipphone";
    public static final String SP_Point = "SP_Point";

    public static final String ACTION_FINISH = "BROADCASTFINISH";
    public static final String IMNOTIFY = "imnotify";
    public static String appidwxpay = "";

    // ---------------- 标题 ----------------
    public static final String MAINTITLE = "首页";
    public static final String REPORTTITLE = "推广报告";
    public static final String USERCENTER = "个人中心";
    public static final String VOIP = "网络电话";
    public static final String INQUIRY = "每周询盘量";
    public static final String VISIT = "每周访问量";

    // ---------------- 推送渠道 ----------------
    public static final int PUSH_CHANNEL_OTHER = 0;
    /**
     * These are the values getPushChannel returns and getDeviceToken switches on; 0 means that
     * neither group of manufacturer names matched.
     */
    public static final int PUSH_CHANNEL_HUAWEI = 1;
    public static final int PUSH_CHANNEL_XIAOMI = 2;

    public static String getLoginUrl() {
        return BASE_URL + "login";
    }

    /** 把地址中 index.php 之前的部分换成 BASE。 */
    public static String replaceDomain(String url) {
        // A null URL passes through as null.
        if (url == null) {
            return null;
        }
        int i = url.indexOf("index.php");
        if (i < 0 || !url.startsWith("http")) {
            return url;
        }
        return BASE + url.substring(i);
    }

    public static String getUserAgent() {
        // Has the form Maoyt/<version> (Linux; Android <release>; <model>). A null context or a
        // failed package lookup is caught inside versionName, and the version part then reads
        // "null".
        return "Maoyt/" + versionName(CustomApplication.mContext) + " (Linux; Android "
                + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /** 按手机厂商选择推送渠道。 */
    public static int getPushChannel() {
        // Lower-cased with Locale.ROOT so the match does not depend on the device language. A null
        // manufacturer becomes empty and falls through to the other channel. The two groups of
        // substrings are checked in order, each mapping to one channel.
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        if (maker.contains("huawei") || maker.contains("honor")) {
            return PUSH_CHANNEL_HUAWEI;
        }
        if (maker.contains("xiaomi") || maker.contains("redmi")) {
            return PUSH_CHANNEL_XIAOMI;
        }
        return PUSH_CHANNEL_OTHER;
    }

    /** 当前推送渠道的设备 token（由推送接收器缓存）。 */
    public static String getDeviceToken() {
        // With no cache, with the other channel, or with no cached token, the result is an empty
        // string rather than null.
        if (CustomApplication.cache == null) {
            return "";
        }
        String token = null;
        int channel = getPushChannel();
        if (PUSH_CHANNEL_HUAWEI == channel) {
            token = CustomApplication.cache.getAsString("device_token");
        } else if (PUSH_CHANNEL_XIAOMI == channel) {
            token = CustomApplication.cache.getAsString("xiaomi_token");
        }
        return token == null ? "" : token;
    }

    private static String versionName(Context context) {
        // Any failure, including a null context, becomes null; hasNewVersion treats that as no
        // update.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /** 服务器版本号比本机新时返回 true（逐段按数字比较）。 */
    public static boolean hasNewVersion(Context context, String version) {
        String local = versionName(context);
        if (TextUtils.isEmpty(version) || TextUtils.isEmpty(local)) {
            return false;
        }
        // Both versions are split on dots and compared segment by segment, with missing segments
        // counted as 0. Example: server "1.10" against local "1.9.3" gives 1 = 1, then 10 > 9, so
        // true. Server "2.0" against local "2.0.0" matches in every segment, so false.
        String[] a = version.trim().split("\\.");
        String[] b = local.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? toInt(a[i]) : 0;
            int y = i < b.length ? toInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int toInt(String s) {
        try {
            // Non-digits are stripped first, so "3-beta" reads as 3, while "rc" becomes empty and
            // makes parseInt throw, which yields 0. A segment too long for an int also yields 0.
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Uri fileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
        }
        return Uri.fromFile(file);
    }

    /** 调起安装程序安装 apk。 */
    public static boolean installApp(Context context, File apk) {
        // A missing file returns false without starting anything. true only means the installer
        // activity was launched, not that installation succeeded.
        if (apk == null || !apk.exists()) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri(context, apk), "application/vnd.android.package-archive");
            // NEW_TASK lets a non-activity context start the installer; the read grant lets the
            // installer open the content Uri.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            LogUtil.e("StringUtil", e.getMessage());
            return false;
        }
    }

    /** 用其他应用打开已下载的文件。 */
    public static void openFile(String name, String path, Context context) {
        try {
            File file = new File(path);
            String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name == null ? file.getName() : name));
            String type = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri(context, file), type == null ? "*/*" : type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, name);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Exception e) {
            // Failures such as a null path or a FileProvider error are only logged; nothing is
            // shown to the user.
            LogUtil.e("StringUtil", e.getMessage());
        }
    }

    /** yyyy-MM-dd 形式的日期，无法解析时返回 null。 */
    public static Date parse(String date) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        // Parsing starts at position 0 and stops after the date, so trailing text such as a time
        // of day is ignored. Text that does not start with a date returns null instead of
        // throwing.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date.trim(), new ParsePosition(0));
    }

    public static int getAgeFromBirthTime(Date birth) {
        Calendar now = Calendar.getInstance();
        Calendar b = Calendar.getInstance();
        b.setTime(birth);
        // Counts whole years: the year difference drops by one while this year's month and day are
        // still before the birth month and day. Example: birth month 6 day 10, checked on month 6
        // day 9 thirty years later, gives 29. A birth date in the future gives 0.
        int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < b.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == b.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < b.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return Math.max(age, 0);
    }

    public static String getAge(Date birth) {
        return String.valueOf(getAgeFromBirthTime(birth));
    }
}
