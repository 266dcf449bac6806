// Stand-in for the host platform's KDFont: the font file to stamp PDFs with, from the setting
// kd.fonts.dir (system property) or KD_FONTS_DIR (environment).
package com.kingdee.bos.ctrl.swing;

public class KDFont {
    public static String getFontFilesDir() {
        String dir = System.getProperty("kd.fonts.dir");
        return dir != null ? dir : String.valueOf(System.getenv("KD_FONTS_DIR"));
    }
}
