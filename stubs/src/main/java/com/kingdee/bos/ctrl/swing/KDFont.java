// Stand-in for the host platform's KDFont: the font directory, from the setting kdfont.dir.
package com.kingdee.bos.ctrl.swing;

public class KDFont {
    public static String getFontFilesDir() {
        return System.getProperty("kdfont.dir", "fonts");
    }
}
