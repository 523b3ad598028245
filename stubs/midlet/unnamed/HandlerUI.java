package unnamed;

import javax.microedition.io.HttpConnection;

/**
 * Stand-in for the start-up and ad wrapper (ad services are not rebuilt): it starts the app and
 * hands URLs and requests on unchanged.
 */
public final class HandlerUI {
    public HandlerUI(HandlerUIIFace app) {
        app.startPoint();
    }

    public static String QueryTheUrl(String url) {
        return url;
    }

    public static void Request(HttpConnection conn) {
    }
}
