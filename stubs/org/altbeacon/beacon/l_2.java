// Stand-in for the beacon library's range notifier, under the shortened names the code calls.
package org.altbeacon.beacon;

import java.util.Collection;

public interface l_2 {
    void a(Collection<c_2> beacons, m_2 region);
}
