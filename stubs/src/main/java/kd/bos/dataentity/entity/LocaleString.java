// Stand-in for the host platform's LocaleString: a multi-language text that holds one text.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    private String value;
    private String locale;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    public String getLocaleValue_zh_CN() {
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        this.value = value;
    }

    public void setLocaleValue_zh_CN(String value) {
        this.value = value;
    }

    /** Sets the text (one text for every locale). */
    public void setItem(String locale, String value) {
        this.locale = locale;
        this.value = value;
    }

    /** The locale set by setItem, if any. */
    public java.util.Set<String> keySet() {
        return locale == null ? java.util.Collections.emptySet() : java.util.Collections.singleton(locale);
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
