// Stand-in for the host platform's UrlService: the web address of this installation.
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    public static String getDomainContextUrl() {
        return RequestContext.get().getClientFullContextPath();
    }
}
