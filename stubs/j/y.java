// Stand-in for the HTTP client's request, under the shortened names the code calls. It hands on
// to OkHttp's Request.
package j;

import okhttp3.Request;

public class y {
    final Request request;

    private y(Request request) {
        this.request = request;
    }

    /** The builder of a request. */
    public static class a {
        private final Request.Builder builder = new Request.Builder();

        public a a(String name, String value) {
            builder.addHeader(name, value);
            return this;
        }

        public a f(String method, z body) {
            builder.method(method, body == null ? null : body.body);
            return this;
        }

        public a i(String url) {
            builder.url(url);
            return this;
        }

        public a g(z body) {
            builder.post(body.body);
            return this;
        }

        /** Adds the headers to those already set. */
        public a g(u headers) {
            for (int i = 0; i < headers.headers.size(); i++) {
                builder.addHeader(headers.headers.name(i), headers.headers.value(i));
            }
            return this;
        }

        public y b() {
            return new y(builder.build());
        }
    }
}
