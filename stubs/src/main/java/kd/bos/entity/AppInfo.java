// Stand-in for the host platform's AppInfo: an app's number, name and home page number.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private final String number;
    private final LocaleString name;
    private final String homeNum;

    public AppInfo(String number, LocaleString name, String homeNum) {
        this.number = number;
        this.name = name;
        this.homeNum = homeNum;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }

    public String getHomeNum() {
        return homeNum;
    }
}
