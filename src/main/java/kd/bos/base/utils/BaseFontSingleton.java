/*
 * Finds the font families installed on the local machine and picks a Chinese-capable font name
 * from a preferred list. A single shared instance is created lazily by getFont(), and its
 * constructor fills the static localFonts set once from the local graphics environment.
 * getChineseFont(String) checks the requested name against that set and otherwise walks
 * CHINESE_FONTS in order. The no-argument variant caches the result of that lookup for the first
 * list entry.
 */
package kd.bos.base.utils;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.util.CollectionUtils;

/**
 * 字体单例
 */
public class BaseFontSingleton {

    /**
     * 常用的中文字体，想要使用其它字体可以自己添加字体的Name
     */
    private static final String[] CHINESE_FONTS = {"Microsoft YaHei", "Microsoft YaHei UI", "Microsoft YaHei UI Light", "微软雅黑", "微软雅黑 Light",
            "华文中宋", "华文仿宋", "华文宋体", "华文楷体", "华文细黑", "方正黑体", "方正仿宋",
            "方正仿宋", "方正楷体", "方正舒体", "宋体", "新宋体",
            "Arial Unicode MS", "Dialog", "DialogInput", "Microsoft JhengHei", "Microsoft JhengHei Light",
            "Microsoft JhengHei UI", "Microsoft JhengHei UI Light", "SansSerif", "Dejavu Sans", "SurSong"};

    /**
     * Lazily created shared instance; getFont() assigns it on the first call.
     */
    private static BaseFontSingleton font;
    /**
     * 存放本地已安装字体
     */
    private static final Set<String> localFonts = new HashSet<>();

    /**
     * 默认的中文字体
     */
    private static String chineseFont;

    /**
     * The constructor is private and only getFont() calls it, so the font scan runs at most once
     * per class load.
     */
    private BaseFontSingleton() {
        initLocalFonts();
    }

    /**
     * Synchronized so that concurrent first callers cannot each build an instance and scan fonts
     * twice.
     */
    public static synchronized BaseFontSingleton getFont() {
        if (font == null) {
            font = new BaseFontSingleton();
        }
        return font;
    }

    /**
     * 获取本地字体
     *
     * @return 本地字体
     */
    public Set<String> getLocalFonts() {
        return localFonts;
    }

    /**
     * 获取默认的中文字体
     *
     * @return 中文字体
     */
    public String getChineseFont() {
        if (chineseFont != null) {
            return chineseFont;
        }
        // Example: if "Microsoft YaHei" is installed it is returned; otherwise the first installed
        // later entry, such as "宋体", is returned; if none are installed the first entry is
        // returned unchanged.
        chineseFont = getChineseFont(CHINESE_FONTS[0]);
        return chineseFont;
    }

    /**
     * 传入想要使用的字体
     *
     * @param defaultFont 自定义字体
     * @return defaultFont存在则返回，不存在则取内部字体
     */
    public String getChineseFont(String defaultFont) {
        // With an empty font set nothing can be checked, so the requested name is returned as
        // given.
        if (!CollectionUtils.isEmpty(localFonts)) {
            // 系统默认安装的字体存在，则取自定义字体，否则取系统字体
            if (!localFonts.contains(defaultFont)) {
                for (String font : CHINESE_FONTS) {
                    if (font.equals(defaultFont)) {
                        // The requested name is already known to be missing, so it is skipped
                        // instead of being matched again.
                        continue;
                    }
                    if (localFonts.contains(font)) {
                        // 匹配成功直接退出，使用第一个存在的字体
                        return font;
                    }
                }
                // No preferred font is installed either, so the caller still gets its own name
                // back rather than null.
                return defaultFont;
            }
        }
        return defaultFont;

    }

    /**
     * 初始化本地字体
     */
    private void initLocalFonts() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        if (ge == null) {
            return;
        }
        String[] fontName = ge.getAvailableFontFamilyNames();
        if (fontName == null) {
            return;
        }
        localFonts.addAll(Arrays.asList(fontName));
    }


}
