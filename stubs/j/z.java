// Stand-in for the HTTP client's request body, under the shortened name the code calls. It hands
// on to OkHttp's RequestBody.
package j;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class z {
    final RequestBody body;

    private z(RequestBody body) {
        this.body = body;
    }

    private static MediaType type(t contentType) {
        return contentType == null ? null : contentType.mediaType;
    }

    public static z c(t contentType, String content) {
        return new z(RequestBody.create(content, type(contentType)));
    }

    public static z d(t contentType, byte[] content) {
        return new z(RequestBody.create(content, type(contentType)));
    }
}
