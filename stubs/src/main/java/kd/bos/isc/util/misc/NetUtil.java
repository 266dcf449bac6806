// Stand-in for the integration service's NetUtil: the local address and a plain HTTP GET.
package kd.bos.isc.util.misc;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class NetUtil {
    public static String getLocalAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            return "127.0.0.1";
        }
    }

    public static String httpRead(String url, String charset) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return IOUtils.toString(in, charset);
        }
    }
}
