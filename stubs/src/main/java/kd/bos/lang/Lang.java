// Stand-in for the host platform's Lang: the language a request runs in.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    /**
     * This stub always gives zh_CN, whatever the language of the request; the platform's
     * Lang.get() gives the current request's language.
     */
    public static Lang get() {
        return zh_CN;
    }
}
