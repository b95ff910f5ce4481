/*
 * Holds the settings for one generated square image: size, text, font, colours, output format,
 * gender and the file path. Getters supply defaults when a field was not set: a white text colour,
 * a plain 80-point font from BaseFontSingleton, and a random palette colour.
 * getBackgroudColorByGender lets the gender value override the background. The image utilities
 * read these settings to draw and upload the image, then write the server path back through
 * setPath.
 */
package kd.bos.base.utils.image;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.security.SecureRandom;

import kd.bos.base.utils.BaseFontSingleton;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 图片参数
 */
public class ImageParam {

    /**
     * Before upload this is the target path; after ImageUtils.uploadImage it holds the path
     * returned by the file service, and getName derives the file name from it.
     */
    private String path;

    private int width = 180;

    private int height = 180;

    private String writing;

    private Font writingFont;

    private Color writingColor;

    private Color backgroundColor;

    private String formatName = "png";

    private boolean createNewFileWhenExists;

    /**
     * Only 1 and 2 select a fixed background colour; any other value, including the default 0,
     * falls back to getBackgroundColor().
     */
    private  int gender;

    //different bg color  depend on gender
    private static final Color MAN_COLOR = new Color(33, 150, 243);
    private static final Color WOMAN_COLOR = new Color(240, 76, 118);


    // 随机背景色
    private static final Color RANDOM_COLOR_ONE = new Color(37, 186, 153);
    private static final Color RANDOM_COLOR_TWO = new Color(59, 174, 203);
    private static final Color RANDOM_COLOR_THREE = new Color(165, 113, 226);
    private static final Color RANDOM_COLOR_FOUR = new Color(223, 105, 91);
    private static final Color RANDOM_COLOR_FIVE = new Color(160, 86, 90);
    private static final Color RANDOM_COLOR_SIX = new Color(233, 160, 12);
    /**
     * Palette for randomColor(); each of the six colours is equally likely.
     */
    private static final Color[] RANDOM_COLOR = {RANDOM_COLOR_ONE, RANDOM_COLOR_TWO, RANDOM_COLOR_THREE, RANDOM_COLOR_FOUR, RANDOM_COLOR_FIVE, RANDOM_COLOR_SIX};

    /**
     * Created on first use by randomColor() and then reused by this instance.
     */
    private SecureRandom secureRandom;

    public String getName() {
        if (path == null) {
            return "";
        }
        // The platform separator is tried first, then '/'. Example: on Windows a server path such
        // as "/a/b/x.png" contains no backslash, so it is split on '/' and "x.png" is returned.
        if (path.contains(File.separator)) {
            return StringUtils.substringAfterLast(path, File.separator);
        }
        return StringUtils.substringAfterLast(path, "/");
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getWriting() {
        return writing;
    }

    public void setWriting(String writing) {
        this.writing = writing;
    }

    public Font getWritingFont() {
        if (writingFont == null) {
            // Built once and cached, so later calls and the drawing code measure and render with
            // the same Font object.
            writingFont = new Font(BaseFontSingleton.getFont().getChineseFont(), Font.PLAIN, 80);
        }
        return writingFont;
    }

    public void setWritingFont(Font writingFont) {
        this.writingFont = writingFont;
    }

    public Color getWritingColor() {
        return writingColor == null ? Color.WHITE : writingColor;
    }

    public void setWritingColor(Color writingColor) {
        this.writingColor = writingColor;
    }

    public Color getBackgroundColor() {
        // The random colour is not stored, so two calls without an explicit background can return
        // different colours.
        return backgroundColor == null ? randomColor() : backgroundColor;
    }

    public Color getBackgroudColorByGender() {

        Color genderColor = null;

        // Example: gender 1 gives the blue MAN_COLOR and 2 gives the pink WOMAN_COLOR, whatever
        // backgroundColor holds; gender 0 uses backgroundColor, or a random colour if that is
        // null.
        if(getGender() == 1){
            genderColor = MAN_COLOR;
        }else if(getGender() == 2){
            genderColor = WOMAN_COLOR;
        }else{
            genderColor = getBackgroundColor();
        }
        return genderColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getFormatName() {
        return formatName;
    }

    public void setFormatName(String formatName) {
        this.formatName = formatName;
    }



    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }

    private Color randomColor() {
        if (secureRandom == null) {
            secureRandom = new SecureRandom();
        }
        // nextInt(6) returns an index from 0 to 5, which always falls inside the array.
        int index = secureRandom.nextInt(RANDOM_COLOR.length);
        return RANDOM_COLOR[index];
    }

}
