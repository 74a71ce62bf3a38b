// Stand-in for the HTTP client's set of headers, under the shortened names the code calls. It
// hands on to OkHttp's Headers.
package j;

import okhttp3.Headers;

public class u {
    public static final u f = new u(Headers.of());

    final Headers headers;

    private u(Headers headers) {
        this.headers = headers;
    }

    /** The builder of a set of headers. */
    public static class a {
        private final Headers.Builder builder = new Headers.Builder();

        public a a(String name, String value) {
            builder.add(name, value);
            return this;
        }

        public a d(u headers) {
            builder.addAll(headers.headers);
            return this;
        }

        public u c() {
            return new u(builder.build());
        }
    }
}
