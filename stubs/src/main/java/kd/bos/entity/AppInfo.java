// Stand-in for the host platform's AppInfo: an app's name and home page number.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private final LocaleString name;
    private final String homeNum;

    public AppInfo(LocaleString name, String homeNum) {
        this.name = name;
        this.homeNum = homeNum;
    }

    public LocaleString getName() {
        return name;
    }

    private String number;

    /** The app's number (provisional, engine). */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getHomeNum() {
        return homeNum;
    }
}
