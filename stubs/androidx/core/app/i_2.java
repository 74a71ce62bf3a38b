// Stand-in for the notification helper library, under the shortened names the code calls.
// It hands on to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.content.Context;

public class i_2 {

    /** The notification builder. */
    public static class e_2 {
        private final Notification.Builder builder;

        public e_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public e_2 E(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public e_2 o(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public e_2 n(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public e_2 C(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Notification c() {
            return builder.build();
        }
    }
}
