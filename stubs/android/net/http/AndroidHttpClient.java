/*
 * Stand-in for Android's android.net.http.AndroidHttpClient, which the Android 15 classes this
 * build compiles and runs against no longer hold. Only what ImageLoader calls: newInstance, close,
 * and the HttpClient it is used as; requests go through httpclient's DefaultHttpClient.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public final class AndroidHttpClient extends DefaultHttpClient {
    private AndroidHttpClient(String userAgent) {
        getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public void close() {
        getConnectionManager().shutdown();
    }
}
