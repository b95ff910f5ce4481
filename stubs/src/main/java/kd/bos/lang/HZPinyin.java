/** Stand-in of the platform class kd.bos.lang.HZPinyin: Chinese to pinyin through pinyin4j (lowercase, no tones, ü as v; first reading of a polyphone). */
package kd.bos.lang;

import java.io.UnsupportedEncodingException;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class HZPinyin {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Full spell: each Chinese character as its pinyin, the syllables joined with {@code separator};
     * other characters are kept as they are.
     */
    public static String getFullSpell(String text, String separator) throws UnsupportedEncodingException {
        if (text == null) {
            return "";
        }
        String sep = separator == null ? "" : separator;
        StringBuilder sb = new StringBuilder();
        boolean lastWasPinyin = false;
        for (char c : text.toCharArray()) {
            String pinyin = pinyinOf(c);
            if (pinyin != null) {
                if (sb.length() > 0) {
                    sb.append(sep);
                }
                sb.append(pinyin);
                lastWasPinyin = true;
            } else {
                if (lastWasPinyin) {
                    sb.append(sep);
                }
                sb.append(c);
                lastWasPinyin = false;
            }
        }
        return sb.toString();
    }

    /** First letters: the first letter of each Chinese character's pinyin; other characters are kept as they are. */
    public static String getFirstSpell(String text) throws UnsupportedEncodingException {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String pinyin = pinyinOf(c);
            sb.append(pinyin != null && !pinyin.isEmpty() ? pinyin.charAt(0) : c);
        }
        return sb.toString();
    }

    private static String pinyinOf(char c) {
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            return readings == null || readings.length == 0 ? null : readings[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            throw new IllegalStateException(e);
        }
    }
}
