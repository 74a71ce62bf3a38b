// Stand-in for the beacon library's consumer interface, under the shortened names the code calls.
package org.altbeacon.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface d_2 {
    boolean h(Intent intent, ServiceConnection connection, int flags);

    void b(ServiceConnection connection);

    Context k();

    /** Called once the consumer is connected to the beacon manager. */
    void f();
}
