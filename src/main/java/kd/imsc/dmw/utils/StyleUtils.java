/*
 * Builds the style maps that a form control or a card-entry cell is updated with and hands them to
 * the form view. Colours go under "fc" and "bc", and borders are nested as "s", then "b", then one
 * key per side ("r", "l", "t", "b"). Only non-blank inputs add their keys to the map. The two
 * setContainerStyle overloads differ in whether one border value is applied to all four sides or
 * each side gets its own value. setCardRowStyle instead targets one column in one row of a
 * CardEntry.
 */
package kd.imsc.dmw.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;

/**
 * 配置样式设置
 */
public class StyleUtils {

    private StyleUtils() {
        //private constructor
    }

    /**
     * 设置字段控件着色
     *
     * @param view        界面
     * @param name        字段标识
     * @param borderStyle 边框样式
     * @param backColor   背景色
     * @param foreColor   字体色
     */
    public static void setContainerStyle(IFormView view, String name,
            String borderStyle, String backColor, String foreColor) {
        Map<String, Object> styleMap = new HashMap<>(2);
        if (StringUtils.isNotBlank(foreColor)) {
            styleMap.put("fc", foreColor);
        }
        if (StringUtils.isNotBlank(backColor)) {
            styleMap.put("bc", backColor);
        }
        // One border value is copied to all four sides, so a single non-blank borderStyle is set
        // for every side.
        if (StringUtils.isNotBlank(borderStyle)) {
            Map<String, Object> s = new HashMap<>(2);
            Map<String, Object> border = new HashMap<>(4);
            border.put("r", borderStyle);
            border.put("l", borderStyle);
            border.put("t", borderStyle);
            border.put("b", borderStyle);
            s.put("b", border);
            styleMap.put("s", s);
        }

        // The map is sent even when it is empty, which happens when all three style arguments are
        // blank.
        view.updateControlMetadata(name, styleMap);
    }

    /**
     * 设置字段控件着色
     *
     * @param view         界面
     * @param name         字段标识
     * @param rborderStyle 右边框样式
     * @param lborderStyle 左边框样式
     * @param tborderStyle 上边框样式
     * @param bborderStyle 下边框样式
     * @param backColor    背景色
     * @param foreColor    字体色
     */
    public static void setContainerStyle(IFormView view, String name,
            String rborderStyle, String lborderStyle, String tborderStyle, String bborderStyle,
            String backColor, String foreColor) {
        Map<String, Object> styleMap = new HashMap<>(2);
        if (StringUtils.isNotBlank(foreColor)) {
            styleMap.put("fc", foreColor);
        }
        if (StringUtils.isNotBlank(backColor)) {
            styleMap.put("bc", backColor);
        }
        // Any one non-blank side creates the border map, and then all four sides are put as given,
        // so blank or null sides go into the map next to the set ones.
        if (StringUtils.isNotBlank(rborderStyle) || StringUtils.isNotBlank(lborderStyle)
                || StringUtils.isNotBlank(tborderStyle) || StringUtils.isNotBlank(bborderStyle)) {
            Map<String, Object> s = new HashMap<>(2);
            Map<String, Object> border = new HashMap<>(4);
            border.put("r", rborderStyle);
            border.put("l", lborderStyle);
            border.put("t", tborderStyle);
            border.put("b", bborderStyle);
            s.put("b", border);
            styleMap.put("s", s);
        }

        view.updateControlMetadata(name, styleMap);
    }

    /**
     * 设置卡片控件单元格着色
     *
     * @param view      界面
     * @param name      卡片分录栏标识
     * @param row       所在行
     * @param columnKey 字段标识
     * @param backColor 背景色
     * @param foreColor 字体色
     */
    public static void setCardRowStyle(IFormView view, String name,
            int row, String columnKey, String backColor, String foreColor) {
        CardEntry cardEntry = view.getControl(name);
        Map<String, Object> styleMap = new HashMap<>(2);
        Map<String, Object> columnMap = new HashMap<>(2);
        if (StringUtils.isNotBlank(backColor)) {
            styleMap.put("bc", backColor);
        }
        if (StringUtils.isNotBlank(foreColor)) {
            styleMap.put("fc", foreColor);
        }
        // The colour map is nested under columnKey, and setCustomProperties receives that key and
        // the row index; if both colours are blank, an empty map is still sent for the column.
        columnMap.put(columnKey, styleMap);
        cardEntry.setCustomProperties(columnKey, row, columnMap);
    }


}
