/*
 * Builds a shared, insertion-ordered table from strings made of a plus sign and digits to mipmap
 * resource IDs, all in one static block. The block runs when the class is first initialized, so
 * the map is filled before any code that touches the field can read it. Access is only through the
 * public static field, since the class has no methods. Lookups match the whole key string, with no
 * prefix search. Iteration follows the exact order of the put calls below.
 */
package com.obtania.maoyt.detailcontent.contry;

import com.obtania.maoyt.R;

import java.util.LinkedHashMap;

/**
 * Has no methods and no instance state, so creating an instance adds nothing; all use goes through
 * the static field.
 */
public class ContryIconUtils {
    /**
     * Public, static and not final, so any class can replace the reference or add and remove
     * entries, and every reader sees those changes for the life of the process. Values are
     * autoboxed R.mipmap int IDs. A get on an absent key returns null, which throws
     * NullPointerException if it is unboxed straight into an int.
     */
    public static LinkedHashMap<String, Integer> EMPTY_ICON_MAP;

    static {
        // Because this is a LinkedHashMap, iteration follows put order rather than hash order,
        // which a plain HashMap would not guarantee.
        EMPTY_ICON_MAP = new LinkedHashMap<>();
        // Keys must carry the leading plus sign. get("+1") yields R.mipmap.coutry_1, while
        // get("1") or get(" +1") yields null, because lookup compares the whole key with
        // String.equals.
        EMPTY_ICON_MAP.put("+1", R.mipmap.coutry_1);
        EMPTY_ICON_MAP.put("+7", R.mipmap.coutry_7);
        // Keys are neither padded nor sorted by the map. Two-digit keys come after the one-digit
        // ones in iteration only because they are put after them.
        EMPTY_ICON_MAP.put("+20", R.mipmap.coutry_20);
        EMPTY_ICON_MAP.put("+27", R.mipmap.coutry_27);
        EMPTY_ICON_MAP.put("+30", R.mipmap.coutry_30);
        EMPTY_ICON_MAP.put("+31", R.mipmap.coutry_31);
        EMPTY_ICON_MAP.put("+32", R.mipmap.coutry_32);
        EMPTY_ICON_MAP.put("+33", R.mipmap.coutry_33);
        EMPTY_ICON_MAP.put("+34", R.mipmap.coutry_34);
        EMPTY_ICON_MAP.put("+36", R.mipmap.coutry_36);
        EMPTY_ICON_MAP.put("+39", R.mipmap.coutry_39);
        EMPTY_ICON_MAP.put("+40", R.mipmap.coutry_40);
        EMPTY_ICON_MAP.put("+41", R.mipmap.coutry_41);
        EMPTY_ICON_MAP.put("+43", R.mipmap.coutry_43);
        EMPTY_ICON_MAP.put("+44", R.mipmap.coutry_44);
        EMPTY_ICON_MAP.put("+45", R.mipmap.coutry_45);
        EMPTY_ICON_MAP.put("+46", R.mipmap.coutry_46);
        EMPTY_ICON_MAP.put("+47", R.mipmap.coutry_47);
        EMPTY_ICON_MAP.put("+48", R.mipmap.coutry_48);
        EMPTY_ICON_MAP.put("+49", R.mipmap.coutry_49);
        EMPTY_ICON_MAP.put("+51", R.mipmap.coutry_51);
        EMPTY_ICON_MAP.put("+52", R.mipmap.coutry_52);
        EMPTY_ICON_MAP.put("+53", R.mipmap.coutry_53);
        EMPTY_ICON_MAP.put("+54", R.mipmap.coutry_54);
        EMPTY_ICON_MAP.put("+55", R.mipmap.coutry_55);
        EMPTY_ICON_MAP.put("+56", R.mipmap.coutry_56);
        EMPTY_ICON_MAP.put("+57", R.mipmap.coutry_57);
        EMPTY_ICON_MAP.put("+58", R.mipmap.coutry_58);
        EMPTY_ICON_MAP.put("+60", R.mipmap.coutry_60);
        EMPTY_ICON_MAP.put("+61", R.mipmap.coutry_61);
        EMPTY_ICON_MAP.put("+62", R.mipmap.coutry_62);
        EMPTY_ICON_MAP.put("+63", R.mipmap.coutry_63);
        EMPTY_ICON_MAP.put("+64", R.mipmap.coutry_64);
        EMPTY_ICON_MAP.put("+65", R.mipmap.coutry_65);
        EMPTY_ICON_MAP.put("+66", R.mipmap.coutry_66);
        EMPTY_ICON_MAP.put("+81", R.mipmap.coutry_81);
        EMPTY_ICON_MAP.put("+82", R.mipmap.coutry_82);
        EMPTY_ICON_MAP.put("+84", R.mipmap.coutry_84);
        EMPTY_ICON_MAP.put("+86", R.mipmap.coutry_86);
        EMPTY_ICON_MAP.put("+90", R.mipmap.coutry_90);
        EMPTY_ICON_MAP.put("+91", R.mipmap.coutry_91);
        EMPTY_ICON_MAP.put("+92", R.mipmap.coutry_92);
        EMPTY_ICON_MAP.put("+93", R.mipmap.coutry_93);
        EMPTY_ICON_MAP.put("+94", R.mipmap.coutry_94);
        EMPTY_ICON_MAP.put("+95", R.mipmap.coutry_95);
        EMPTY_ICON_MAP.put("+98", R.mipmap.coutry_98);
        // Three-digit keys start here. "+212" is an entry separate from "+21" or "+2", and no
        // lookup falls back to a shorter key when the longer one is missing.
        EMPTY_ICON_MAP.put("+212", R.mipmap.coutry_212);
        EMPTY_ICON_MAP.put("+213", R.mipmap.coutry_213);
        EMPTY_ICON_MAP.put("+216", R.mipmap.coutry_216);
        EMPTY_ICON_MAP.put("+218", R.mipmap.coutry_218);
        EMPTY_ICON_MAP.put("+220", R.mipmap.coutry_220);
        EMPTY_ICON_MAP.put("+221", R.mipmap.coutry_221);
        EMPTY_ICON_MAP.put("+222", R.mipmap.coutry_222);
        EMPTY_ICON_MAP.put("+223", R.mipmap.coutry_223);
        EMPTY_ICON_MAP.put("+224", R.mipmap.coutry_224);
        EMPTY_ICON_MAP.put("+225", R.mipmap.coutry_225);
        EMPTY_ICON_MAP.put("+226", R.mipmap.coutry_226);
        EMPTY_ICON_MAP.put("+227", R.mipmap.coutry_227);
        EMPTY_ICON_MAP.put("+228", R.mipmap.coutry_228);
        EMPTY_ICON_MAP.put("+229", R.mipmap.coutry_229);
        EMPTY_ICON_MAP.put("+230", R.mipmap.coutry_230);
        EMPTY_ICON_MAP.put("+231", R.mipmap.coutry_231);
        EMPTY_ICON_MAP.put("+232", R.mipmap.coutry_232);
        EMPTY_ICON_MAP.put("+233", R.mipmap.coutry_233);
        EMPTY_ICON_MAP.put("+234", R.mipmap.coutry_234);
        EMPTY_ICON_MAP.put("+235", R.mipmap.coutry_235);
        EMPTY_ICON_MAP.put("+236", R.mipmap.coutry_236);
        EMPTY_ICON_MAP.put("+237", R.mipmap.coutry_237);
        EMPTY_ICON_MAP.put("+238", R.mipmap.coutry_238);
        EMPTY_ICON_MAP.put("+239", R.mipmap.coutry_239);
        EMPTY_ICON_MAP.put("+240", R.mipmap.coutry_240);
        // "+998" is put between "+240" and "+241", so iterating the map returns it in that
        // position, not after "+995". Any list built by iterating shows entries in this same
        // order.
        EMPTY_ICON_MAP.put("+998", R.mipmap.coutry_998);
        EMPTY_ICON_MAP.put("+241", R.mipmap.coutry_241);
        EMPTY_ICON_MAP.put("+242", R.mipmap.coutry_242);
        EMPTY_ICON_MAP.put("+243", R.mipmap.coutry_243);
        EMPTY_ICON_MAP.put("+244", R.mipmap.coutry_244);
        EMPTY_ICON_MAP.put("+245", R.mipmap.coutry_245);
        EMPTY_ICON_MAP.put("+247", R.mipmap.coutry_247);
        EMPTY_ICON_MAP.put("+248", R.mipmap.coutry_248);
        EMPTY_ICON_MAP.put("+249", R.mipmap.coutry_249);
        EMPTY_ICON_MAP.put("+250", R.mipmap.coutry_250);
        EMPTY_ICON_MAP.put("+251", R.mipmap.coutry_251);
        EMPTY_ICON_MAP.put("+252", R.mipmap.coutry_252);
        EMPTY_ICON_MAP.put("+253", R.mipmap.coutry_253);
        EMPTY_ICON_MAP.put("+254", R.mipmap.coutry_254);
        EMPTY_ICON_MAP.put("+255", R.mipmap.coutry_255);
        EMPTY_ICON_MAP.put("+256", R.mipmap.coutry_256);
        EMPTY_ICON_MAP.put("+257", R.mipmap.coutry_257);
        EMPTY_ICON_MAP.put("+258", R.mipmap.coutry_258);
        EMPTY_ICON_MAP.put("+260", R.mipmap.coutry_260);
        EMPTY_ICON_MAP.put("+261", R.mipmap.coutry_261);
        // Putting a key that is already present replaces its value but keeps the key's first
        // position in iteration order, because LinkedHashMap order is set by first insertion. A
        // new entry therefore needs a key not used elsewhere in this block to add a row.
        EMPTY_ICON_MAP.put("+262", R.mipmap.coutry_262);
        EMPTY_ICON_MAP.put("+263", R.mipmap.coutry_263);
        EMPTY_ICON_MAP.put("+264", R.mipmap.coutry_264);
        EMPTY_ICON_MAP.put("+265", R.mipmap.coutry_265);
        EMPTY_ICON_MAP.put("+266", R.mipmap.coutry_266);
        EMPTY_ICON_MAP.put("+267", R.mipmap.coutry_267);
        EMPTY_ICON_MAP.put("+268", R.mipmap.coutry_268);
        EMPTY_ICON_MAP.put("+297", R.mipmap.coutry_297);
        EMPTY_ICON_MAP.put("+298", R.mipmap.coutry_298);
        EMPTY_ICON_MAP.put("+327", R.mipmap.coutry_327);
        EMPTY_ICON_MAP.put("+331", R.mipmap.coutry_331);
        EMPTY_ICON_MAP.put("+350", R.mipmap.coutry_350);
        EMPTY_ICON_MAP.put("+351", R.mipmap.coutry_351);
        EMPTY_ICON_MAP.put("+352", R.mipmap.coutry_352);
        EMPTY_ICON_MAP.put("+353", R.mipmap.coutry_353);
        EMPTY_ICON_MAP.put("+354", R.mipmap.coutry_354);
        EMPTY_ICON_MAP.put("+355", R.mipmap.coutry_355);
        EMPTY_ICON_MAP.put("+356", R.mipmap.coutry_356);
        EMPTY_ICON_MAP.put("+357", R.mipmap.coutry_357);
        EMPTY_ICON_MAP.put("+358", R.mipmap.coutry_358);
        EMPTY_ICON_MAP.put("+359", R.mipmap.coutry_359);
        EMPTY_ICON_MAP.put("+370", R.mipmap.coutry_370);
        EMPTY_ICON_MAP.put("+371", R.mipmap.coutry_371);
        EMPTY_ICON_MAP.put("+372", R.mipmap.coutry_372);
        EMPTY_ICON_MAP.put("+373", R.mipmap.coutry_373);
        EMPTY_ICON_MAP.put("+374", R.mipmap.coutry_374);
        EMPTY_ICON_MAP.put("+375", R.mipmap.coutry_375);
        EMPTY_ICON_MAP.put("+376", R.mipmap.coutry_376);
        EMPTY_ICON_MAP.put("+377", R.mipmap.coutry_377);
        EMPTY_ICON_MAP.put("+378", R.mipmap.coutry_378);
        EMPTY_ICON_MAP.put("+379", R.mipmap.coutry_379);
        EMPTY_ICON_MAP.put("+380", R.mipmap.coutry_380);
        EMPTY_ICON_MAP.put("+381", R.mipmap.coutry_381);
        EMPTY_ICON_MAP.put("+382", R.mipmap.coutry_382);
        EMPTY_ICON_MAP.put("+386", R.mipmap.coutry_386);
        EMPTY_ICON_MAP.put("+387", R.mipmap.coutry_387);
        EMPTY_ICON_MAP.put("+389", R.mipmap.coutry_389);
        // Each value is a field of the generated R class. A key whose mipmap resource is deleted
        // therefore stops the build, rather than failing at lookup time.
        EMPTY_ICON_MAP.put("+420", R.mipmap.coutry_420);
        EMPTY_ICON_MAP.put("+421", R.mipmap.coutry_421);
        EMPTY_ICON_MAP.put("+423", R.mipmap.coutry_423);
        EMPTY_ICON_MAP.put("+501", R.mipmap.coutry_501);
        EMPTY_ICON_MAP.put("+502", R.mipmap.coutry_502);
        EMPTY_ICON_MAP.put("+503", R.mipmap.coutry_503);
        EMPTY_ICON_MAP.put("+504", R.mipmap.coutry_504);
        EMPTY_ICON_MAP.put("+505", R.mipmap.coutry_505);
        EMPTY_ICON_MAP.put("+506", R.mipmap.coutry_506);
        EMPTY_ICON_MAP.put("+507", R.mipmap.coutry_507);
        EMPTY_ICON_MAP.put("+509", R.mipmap.coutry_509);
        EMPTY_ICON_MAP.put("+591", R.mipmap.coutry_591);
        EMPTY_ICON_MAP.put("+592", R.mipmap.coutry_592);
        EMPTY_ICON_MAP.put("+593", R.mipmap.coutry_593);
        EMPTY_ICON_MAP.put("+594", R.mipmap.coutry_594);
        EMPTY_ICON_MAP.put("+595", R.mipmap.coutry_595);
        EMPTY_ICON_MAP.put("+596", R.mipmap.coutry_596);
        EMPTY_ICON_MAP.put("+597", R.mipmap.coutry_597);
        EMPTY_ICON_MAP.put("+598", R.mipmap.coutry_598);
        EMPTY_ICON_MAP.put("+599", R.mipmap.coutry_599);
        // Keys and values are paired by hand: the digits in each key match the suffix of its
        // resource name, as "+673" pairs with coutry_673. Keeping that pattern means a new entry
        // names a mipmap resource with the same digits as its key.
        EMPTY_ICON_MAP.put("+673", R.mipmap.coutry_673);
        EMPTY_ICON_MAP.put("+674", R.mipmap.coutry_674);
        EMPTY_ICON_MAP.put("+675", R.mipmap.coutry_675);
        EMPTY_ICON_MAP.put("+676", R.mipmap.coutry_676);
        EMPTY_ICON_MAP.put("+677", R.mipmap.coutry_677);
        EMPTY_ICON_MAP.put("+678", R.mipmap.coutry_678);
        EMPTY_ICON_MAP.put("+679", R.mipmap.coutry_679);
        EMPTY_ICON_MAP.put("+682", R.mipmap.coutry_682);
        EMPTY_ICON_MAP.put("+684", R.mipmap.coutry_684);
        EMPTY_ICON_MAP.put("+685", R.mipmap.coutry_685);
        EMPTY_ICON_MAP.put("+686", R.mipmap.coutry_686);
        EMPTY_ICON_MAP.put("+689", R.mipmap.coutry_689);
        EMPTY_ICON_MAP.put("+850", R.mipmap.coutry_850);
        EMPTY_ICON_MAP.put("+852", R.mipmap.coutry_852);
        EMPTY_ICON_MAP.put("+853", R.mipmap.coutry_853);
        EMPTY_ICON_MAP.put("+855", R.mipmap.coutry_855);
        EMPTY_ICON_MAP.put("+856", R.mipmap.coutry_856);
        EMPTY_ICON_MAP.put("+880", R.mipmap.coutry_880);
        EMPTY_ICON_MAP.put("+886", R.mipmap.coutry_886);
        EMPTY_ICON_MAP.put("+960", R.mipmap.coutry_960);
        EMPTY_ICON_MAP.put("+961", R.mipmap.coutry_961);
        EMPTY_ICON_MAP.put("+962", R.mipmap.coutry_962);
        EMPTY_ICON_MAP.put("+963", R.mipmap.coutry_963);
        EMPTY_ICON_MAP.put("+964", R.mipmap.coutry_964);
        EMPTY_ICON_MAP.put("+965", R.mipmap.coutry_965);
        EMPTY_ICON_MAP.put("+966", R.mipmap.coutry_966);
        EMPTY_ICON_MAP.put("+967", R.mipmap.coutry_967);
        EMPTY_ICON_MAP.put("+968", R.mipmap.coutry_968);
        EMPTY_ICON_MAP.put("+971", R.mipmap.coutry_971);
        EMPTY_ICON_MAP.put("+972", R.mipmap.coutry_972);
        EMPTY_ICON_MAP.put("+973", R.mipmap.coutry_973);
        EMPTY_ICON_MAP.put("+974", R.mipmap.coutry_974);
        EMPTY_ICON_MAP.put("+975", R.mipmap.coutry_975);
        EMPTY_ICON_MAP.put("+976", R.mipmap.coutry_976);
        EMPTY_ICON_MAP.put("+977", R.mipmap.coutry_977);
        EMPTY_ICON_MAP.put("+992", R.mipmap.coutry_992);
        EMPTY_ICON_MAP.put("+993", R.mipmap.coutry_993);
        EMPTY_ICON_MAP.put("+994", R.mipmap.coutry_994);
        EMPTY_ICON_MAP.put("+995", R.mipmap.coutry_995);
        // Four-digit keys start here. "+1242" and "+1" are distinct entries, so get("+1242")
        // returns coutry_1242 and get("+12") returns null; there is no longest-prefix matching
        // between them.
        EMPTY_ICON_MAP.put("+1242", R.mipmap.coutry_1242);
        EMPTY_ICON_MAP.put("+1246", R.mipmap.coutry_1246);
        EMPTY_ICON_MAP.put("+1264", R.mipmap.coutry_1264);
        EMPTY_ICON_MAP.put("+1268", R.mipmap.coutry_1268);
        EMPTY_ICON_MAP.put("+1345", R.mipmap.coutry_1345);
        EMPTY_ICON_MAP.put("+1441", R.mipmap.coutry_1441);
        EMPTY_ICON_MAP.put("+1664", R.mipmap.coutry_1664);
        EMPTY_ICON_MAP.put("+1670", R.mipmap.coutry_1670);
        EMPTY_ICON_MAP.put("+1671", R.mipmap.coutry_1671);
        EMPTY_ICON_MAP.put("+1758", R.mipmap.coutry_1758);
        EMPTY_ICON_MAP.put("+1784", R.mipmap.coutry_1784);
        EMPTY_ICON_MAP.put("+1787", R.mipmap.coutry_1787);
        // "+1473" is put after "+1787", and "+1809" is put last, so four-digit keys are not
        // iterated in ascending order. Code that iterates sees this put order, not numeric order.
        EMPTY_ICON_MAP.put("+1473", R.mipmap.coutry_1473);
        EMPTY_ICON_MAP.put("+1868", R.mipmap.coutry_1868);
        EMPTY_ICON_MAP.put("+1876", R.mipmap.coutry_1876);
        // Last entry: the map is complete once this block exits. Nothing in this class adds,
        // removes or freezes entries afterwards, so later contents depend only on what other code
        // does with the public field.
        EMPTY_ICON_MAP.put("+1809", R.mipmap.coutry_1809);

    }
}
