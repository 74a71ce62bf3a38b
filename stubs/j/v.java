// Stand-in for the HTTP client, under the shortened name the code calls. It hands on to OkHttp's
// OkHttpClient.
package j;

import java.io.IOException;

import okhttp3.OkHttpClient;

public class v {
    private final OkHttpClient client = new OkHttpClient();

    public Call a(y request) {
        return new Call(client.newCall(request.request));
    }

    /** A request ready to be sent. */
    public static class Call {
        private final okhttp3.Call call;

        Call(okhttp3.Call call) {
            this.call = call;
        }

        public a0 execute() throws IOException {
            return new a0(call.execute());
        }
    }
}
