package vn.alvirex.app;

import com.android.okhttp.HttpHandler;

import java.net.URL;

import vn.alvirex.stubs.Stubs;

/**
 * The host's part, for the example and the tests: Android's own HTTP implementation, which a device
 * gives the classes (the JDK's refuses PATCH), the stand-ins from stubs/, and the five settings
 * pointed at them. Call it before any client class is first used.
 */
final class Host {
    private static Stubs stubs;

    static synchronized Stubs start() throws Exception {
        if (stubs == null) {
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new HttpHandler() : null);
            stubs = Stubs.start();
            stubs.settings.forEach(System::setProperty);
        }
        return stubs;
    }
}
