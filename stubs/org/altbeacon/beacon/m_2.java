// Stand-in for the beacon library's region, under the shortened name the code calls.
package org.altbeacon.beacon;

public class m_2 {
    public final String uniqueId;

    public m_2(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
