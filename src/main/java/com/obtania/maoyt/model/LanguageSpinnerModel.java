/*
 * Provides the fixed list of languages a spinner picks from, each with a Chinese name (cn) and an
 * English name (en). getList parses an embedded JSON literal with Gson into new objects on every
 * call, and getLanguageIndexByEn finds a position in that list by English name. The instance field
 * list and setList are separate from this static data.
 */
package com.obtania.maoyt.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * @desc 语言选择器数据模型
 */

public class LanguageSpinnerModel {

    public String cn;       // 中文名称
    public String en;       // 英文名称

    public String getCn() {
        return cn;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    /**
     * @param inCode 语言英文名称（区分大小写）
     * @return 在语言列表中的下标，未找到时返回 0
     */

    public static int getLanguageIndexByEn(String inCode) {
        try {
            List<LanguageSpinnerModel> list = getList();
            for (int i = 0; i < list.size(); i++) {
                String code = list.get(i).getEn();
                if (code.equals(inCode)) {
                    return i;
                }
            }
        } catch (Exception ep) {

        }
        return 0;
    }

    /**
     * Keys and values use single quotes, which Gson's lenient reading in fromJson accepts. Entry
     * order is the index contract for the spinner and getLanguageIndexByEn: 51 entries, indices 0
     * to 50.
     */
    private static final String language =
            "[\n" +
                    "  { 'cn': '英语', 'en': 'English' },\n" +
                    "  { 'cn': '法语', 'en': 'French' },\n" +
                    "  { 'cn': '俄语', 'en': 'Russian' },\n" +
                    "  { 'cn': '德语', 'en': 'German' },\n" +
                    "  { 'cn': '西班牙语', 'en': 'Spanish' },\n" +
                    "  { 'cn': '阿拉伯语', 'en': 'Arabic' },\n" +
                    "  { 'cn': '日语', 'en': 'Japanese' },\n" +
                    "  { 'cn': '韩语', 'en': 'Korean' },\n" +
                    "  { 'cn': '意大利语', 'en': 'Italian' },\n" +
                    "  { 'cn': '印地语', 'en': 'Hindi' },\n" +
                    "  { 'cn': '葡萄牙语', 'en': 'Portuguese' },\n" +
                    "  { 'cn': '孟加拉语', 'en': 'Bengali' },\n" +
                    "  { 'cn': '越南语', 'en': 'Vietnamese' },\n" +
                    "  { 'cn': '印度尼西亚语', 'en': 'Indonesian' },\n" +
                    "  { 'cn': '泰语', 'en': 'Thai' },\n" +
                    "  { 'cn': '荷兰语', 'en': 'Dutch' },\n" +
                    "  { 'cn': '波斯语', 'en': 'Persian' },\n" +
                    "  { 'cn': '土耳其语', 'en': 'Turkish' },\n" +
                    "  { 'cn': '波兰语', 'en': 'Polish' },\n" +
                    "  { 'cn': '瑞典语', 'en': 'Swedish' },\n" +
                    "  { 'cn': '克罗地亚语', 'en': 'Croatian' },\n" +
                    "  { 'cn': '蒙古语', 'en': 'Mongolian' },\n" +
                    "  { 'cn': '罗马尼亚语', 'en': 'Romanian' },\n" +
                    "  { 'cn': '南非荷兰语', 'en': 'Afrikaans' },\n" +
                    "  { 'cn': '马拉地语', 'en': 'Marathi' },\n" +
                    "  { 'cn': '乌克兰语', 'en': 'Ukrainian' },\n" +
                    "  { 'cn': '捷克语', 'en': 'Czech' },\n" +
                    "  { 'cn': '芬兰语', 'en': 'Finnish' },\n" +
                    "  { 'cn': '立陶宛语', 'en': 'Lithuanian' },\n" +
                    "  { 'cn': '哈萨克语', 'en': 'Kazakh' },\n" +
                    "  { 'cn': '缅甸语', 'en': 'Burmese' },\n" +
                    "  { 'cn': '斯洛文尼亚语', 'en': 'Slovene' },\n" +
                    "  { 'cn': '斯瓦希里语', 'en': 'Swahili' },\n" +
                    "  { 'cn': '乌尔都语', 'en': 'Urdu' },\n" +
                    "  { 'cn': '希伯来语', 'en': 'Hebrew' },\n" +
                    "  { 'cn': '马拉雅拉姆语', 'en': 'Malayalam' },\n" +
                    "  { 'cn': '高棉语', 'en': 'Khmer' },\n" +
                    "  { 'cn': '爱沙尼亚语', 'en': 'Estonian' },\n" +
                    "  { 'cn': '加利西亚语', 'en': 'Galician' },\n" +
                    "  { 'cn': '格鲁吉亚语', 'en': 'Georgian' },\n" +
                    "  { 'cn': '马其顿语', 'en': 'Macedonian' },\n" +
                    "  { 'cn': '尼泊尔语', 'en': 'Nepali' },\n" +
                    "  { 'cn': '普什图语', 'en': 'Pashto' },\n" +
                    "  { 'cn': '阿塞拜疆语', 'en': 'Azerbaijani' },\n" +
                    "  { 'cn': '他加禄语', 'en': 'Tagalog' },\n" +
                    "  { 'cn': '僧伽罗语', 'en': 'Sinhala' },\n" +
                    "  { 'cn': '拉脱维亚语', 'en': 'Latvian' },\n" +
                    "  { 'cn': '古吉拉特语', 'en': 'Gujarati' },\n" +
                    "  { 'cn': '科萨语', 'en': 'Xhosa' },\n" +
                    "  { 'cn': '泰米尔语', 'en': 'Tamil' },\n" +
                    "  { 'cn': '泰卢固语', 'en': 'Telugu' }\n" +
                    "]";


    /**
     * Parses the literal again on each call, so each caller gets its own list and can change it
     * without affecting later calls. The anonymous TypeToken subclass carries the generic List
     * type, which a plain Class object cannot.
     */
    public static List<LanguageSpinnerModel> getList() {
        Gson gson = new Gson();
        return gson.fromJson(language,
                new TypeToken<List<LanguageSpinnerModel>>() {
                }.getType());
    }

    /**
     * Filled only through setList; the parsed entries leave it null because their JSON has no list
     * key.
     */
    public List<LanguageSpinnerModel> list;

    public void setList(List<LanguageSpinnerModel> list) {
        this.list = list;
    }
}
