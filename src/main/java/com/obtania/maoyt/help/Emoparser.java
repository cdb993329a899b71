package com.obtania.maoyt.help;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import androidx.core.content.ContextCompat;

import com.obtania.maoyt.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The chat's emoji set. An emoji travels as its name in square brackets, such as "[smile]"; a
 * text message that is exactly one such name is shown as the emoji picture.
 */
public class Emoparser {

    private static Emoparser instance;
    private static final Pattern EMO_PATTERN = Pattern.compile("\\[[a-z]+\\]");

    private static final String[] MAOYT_EMO_NAMES = {
            "smile",
            "laugh",
            "grin",
            "wink",
            "cry",
            "angry",
            "shy",
            "cool",
            "kiss",
            "love",
            "sleep",
            "surprise",
            "sad",
            "sweat",
            "think",
            "ok",
            "thumbsup",
            "clap",
            "bye",
            "heart",
            "rose",
            "gift",
            "coffee",
            "beer",
            "cake",
            "sun",
            "moon",
            "star",
            "fire",
            "party",
    };

    private static final int[] MAOYT_EMO_RES_IDS = {
            R.drawable.maoyt_emo_smile,
            R.drawable.maoyt_emo_laugh,
            R.drawable.maoyt_emo_grin,
            R.drawable.maoyt_emo_wink,
            R.drawable.maoyt_emo_cry,
            R.drawable.maoyt_emo_angry,
            R.drawable.maoyt_emo_shy,
            R.drawable.maoyt_emo_cool,
            R.drawable.maoyt_emo_kiss,
            R.drawable.maoyt_emo_love,
            R.drawable.maoyt_emo_sleep,
            R.drawable.maoyt_emo_surprise,
            R.drawable.maoyt_emo_sad,
            R.drawable.maoyt_emo_sweat,
            R.drawable.maoyt_emo_think,
            R.drawable.maoyt_emo_ok,
            R.drawable.maoyt_emo_thumbsup,
            R.drawable.maoyt_emo_clap,
            R.drawable.maoyt_emo_bye,
            R.drawable.maoyt_emo_heart,
            R.drawable.maoyt_emo_rose,
            R.drawable.maoyt_emo_gift,
            R.drawable.maoyt_emo_coffee,
            R.drawable.maoyt_emo_beer,
            R.drawable.maoyt_emo_cake,
            R.drawable.maoyt_emo_sun,
            R.drawable.maoyt_emo_moon,
            R.drawable.maoyt_emo_star,
            R.drawable.maoyt_emo_fire,
            R.drawable.maoyt_emo_party,
    };

    private final Context context;

    private Emoparser(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Emoparser getInstance(Context context) {
        if (instance == null) {
            instance = new Emoparser(context);
        }
        return instance;
    }

    public int[] getMAOYT_EMO_RES_IDS() {
        return MAOYT_EMO_RES_IDS;
    }

    /** The text that stands for the emoji at this index of getMAOYT_EMO_RES_IDS. */
    public String getEmoText(int index) {
        return "[" + MAOYT_EMO_NAMES[index] + "]";
    }

    /** The picture of an emoji text such as "[smile]", or 0 when the text is no emoji. */
    public int getResIdByText(String text) {
        if (TextUtils.isEmpty(text) || !text.startsWith("[") || !text.endsWith("]")) {
            return 0;
        }
        String name = text.substring(1, text.length() - 1);
        for (int i = 0; i < MAOYT_EMO_NAMES.length; i++) {
            if (MAOYT_EMO_NAMES[i].equals(name)) {
                return MAOYT_EMO_RES_IDS[i];
            }
        }
        return 0;
    }

    public boolean isMessageGif(String content) {
        return getResIdByText(content) != 0;
    }

    /** Shows the emoji names inside a text as their pictures, sized to the text. */
    public CharSequence emoCharsequence(String text, int size) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        Matcher matcher = EMO_PATTERN.matcher(text);
        while (matcher.find()) {
            int resId = getResIdByText(matcher.group());
            if (resId != 0) {
                Drawable drawable = ContextCompat.getDrawable(context, resId);
                if (drawable != null) {
                    drawable.setBounds(0, 0, size, size);
                    spannable.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spannable;
    }
}
