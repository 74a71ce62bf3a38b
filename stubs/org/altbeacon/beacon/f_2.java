// Stand-in for the beacon library's manager and the Bluetooth scanner behind it (a device), under
// the shortened names the code calls. There is no beacon service to bind, so a consumer is
// connected at once. range(...) is the scanner's side: it hands sightings to the registered
// notifiers on the caller's thread.
package org.altbeacon.beacon;

import android.content.Context;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class f_2 {
    private static f_2 instance;

    private final Context application;
    private final List<l_2> notifiers = new CopyOnWriteArrayList<l_2>();

    private f_2(Context application) {
        this.application = application;
    }

    /** One manager per application. */
    public static synchronized f_2 x(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.application != application) {
            instance = new f_2(application);
        }
        return instance;
    }

    public void i(d_2 consumer) {
        consumer.f();
    }

    /** Registers the notifier and starts ranging. */
    public void S(l_2 notifier) {
        notifiers.add(notifier);
    }

    /** Stops ranging and forgets the notifiers. */
    public void a0(d_2 consumer) {
        notifiers.clear();
    }

    public void range(Collection<c_2> beacons, m_2 region) {
        for (l_2 notifier : notifiers) {
            notifier.a(beacons, region);
        }
    }
}
