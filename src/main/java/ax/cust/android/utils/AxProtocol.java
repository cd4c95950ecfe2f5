/*
 * Sorts a protocol string by its prefix and hands it to a native or a web handler, throwing
 * UnSupportProtocolException for anything else.
 */
package ax.cust.android.utils;

import ax.cust.android.exceptions.UnSupportProtocolException;

public class AxProtocol {
    private static final String NATIVE = "native";
    private static final String WEB = "web";
    private static final String DEFAULT = "default";

    public static void doFilter(String protocol) throws UnSupportProtocolException {
        String header = getAxHeader(protocol);
        switch (header) {
            case NATIVE:
                doNative(protocol);
                break;
            case WEB:
                doWeb(protocol);
                break;
            case DEFAULT:
                throw new UnSupportProtocolException("不支持的协议");
        }
    }

    private static void doWeb(String protocol) {

    }

    private static void doNative(String protocol) {

    }

    /**
     * "ax" is checked before "http", so "https" and any other string starting with "http" count as
     * web. A null protocol makes startsWith throw NullPointerException.
     */
    private static String getAxHeader(String protocol) {
        return protocol.startsWith("ax") ? NATIVE : protocol.startsWith("http") ? WEB : DEFAULT;
    }
}
