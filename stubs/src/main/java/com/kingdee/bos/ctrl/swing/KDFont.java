// Stand-in for the host platform's KDFont: the directory of the font files, from the setting kd.fonts.dir
// (system property) or KD_FONTS_DIR (environment); unset, the fonts Debian's fonts-dejavu-core installs.
package com.kingdee.bos.ctrl.swing;

public class KDFont {
    public static String getFontFilesDir() {
        String dir = System.getProperty("kd.fonts.dir", System.getenv("KD_FONTS_DIR"));
        return dir != null ? dir : "/usr/share/fonts/truetype/dejavu";
    }
}
