// Stand-in for the HTTP client's response, under the shortened names the code calls. It hands on
// to OkHttp's Response.
package j;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class a0 {
    private final Response response;

    a0(Response response) {
        this.response = response;
    }

    public int k() {
        return response.code();
    }

    public void close() {
        response.close();
    }

    public Body b() {
        return new Body(response.body());
    }

    /** The body of a response. */
    public static class Body {
        private final ResponseBody body;

        Body(ResponseBody body) {
            this.body = body;
        }

        public String s() throws IOException {
            return body.string();
        }
    }
}
