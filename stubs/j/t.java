// Stand-in for the HTTP client's media type, under the shortened name the code calls. It hands
// on to OkHttp's MediaType.
package j;

import okhttp3.MediaType;

public class t {
    final MediaType mediaType;

    private t(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public static t c(String value) {
        return new t(MediaType.get(value));
    }
}
