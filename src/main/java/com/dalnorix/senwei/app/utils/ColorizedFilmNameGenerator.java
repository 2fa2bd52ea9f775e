/*
 * Builds, for each character of a title, the set of letters it may match. It then slides the
 * lower-cased key along the title and wraps the leftmost window where every key letter is in its
 * character's set. getInitials supplies the sets, and setMatcher must be called before
 * getSpannedLabelText, which returns its input for an empty key.
 */
package com.dalnorix.senwei.app.utils;

import android.text.TextUtils;

import com.dalnorix.xulapp.utils.XulLog;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import java.util.Locale;

/**
 * Marks the part of a title that the search key matched. Keys are typed on the remote as pinyin
 * initials, so "ldh" matches the characters 刘德华 in "刘德华的电影"; letters and digits match
 * themselves, without regard to case.
 */
public class ColorizedFilmNameGenerator {
    private static final String TAG = ColorizedFilmNameGenerator.class.getSimpleName();
    private static final String KEY_FONT_FRAME = "<font color=\"%s\">%s</font>";
    private static final String KEY_COLOR_HIGHLIGHT = "#ffa800";

    private final HanyuPinyinOutputFormat _format = new HanyuPinyinOutputFormat();
    private String _matcher = "";

    public ColorizedFilmNameGenerator() {
        _format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        _format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    public void setMatcher(String searchKey) {
        // Lower-casing here pairs with the lower-cased candidate letters, giving the
        // case-insensitive match.
        _matcher = searchKey == null ? "" : searchKey.toLowerCase(Locale.US);
    }

    /**
     * The name with the first matching run wrapped in a highlight font tag; the name unchanged
     * when nothing matches.
     */
    public String getSpannedLabelText(String name) {
        // A key longer than the name can never fit, so it returns early.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(_matcher) || _matcher.length() > name.length()) {
            return name;
        }
        String[] initials = new String[name.length()];
        for (int i = 0; i < name.length(); i++) {
            initials[i] = getInitials(name.charAt(i));
        }
        for (int start = 0; start + _matcher.length() <= name.length(); start++) {
            int i = 0;
            // Example: name "ABC", key "bc". At start 0, 'b' is not in "a", so i stays 0. At start
            // 1, "b" and "c" both match, giving "A" + the font-wrapped "BC".
            while (i < _matcher.length() && initials[start + i].indexOf(_matcher.charAt(i)) >= 0) {
                i++;
            }
            if (i == _matcher.length()) {
                int end = start + _matcher.length();
                return name.substring(0, start)
                        + String.format(KEY_FONT_FRAME, KEY_COLOR_HIGHLIGHT, name.substring(start, end))
                        + name.substring(end);
            }
        }
        return name;
    }

    /**
     * The letters a character can match: the lower-case character itself, plus the first letter
     * of each reading of a Chinese character.
     */
    private String getInitials(char c) {
        StringBuilder initials = new StringBuilder().append(Character.toLowerCase(c));
        // ASCII characters skip the pinyin lookup; their only candidate is themselves.
        if (c > 128) {
            try {
                String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, _format);
                // A non-Chinese character yields no readings, leaving just itself. Repeated
                // initials from several readings are harmless to indexOf.
                if (readings != null) {
                    for (String reading : readings) {
                        if (!reading.isEmpty()) {
                            initials.append(reading.charAt(0));
                        }
                    }
                }
            } catch (Exception e) {
                XulLog.w(TAG, "no pinyin for " + c);
            }
        }
        return initials.toString();
    }
}
