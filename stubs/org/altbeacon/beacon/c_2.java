// Stand-in for the beacon library's sighting of one beacon, under the shortened names the code
// calls: n() and o() are the two id parts of its key, K() its RSSI, b() its battery level.
package org.altbeacon.beacon;

public class c_2 {
    private final String id2;
    private final String id3;
    private int rssi;
    private final Integer batteryLevel;

    public c_2(String id2, String id3, int rssi, Integer batteryLevel) {
        this.id2 = id2;
        this.id3 = id3;
        this.rssi = rssi;
        this.batteryLevel = batteryLevel;
    }

    public String n() {
        return id2;
    }

    public String o() {
        return id3;
    }

    public int K() {
        return rssi;
    }

    public void C(int rssi) {
        this.rssi = rssi;
    }

    public Integer b() {
        return batteryLevel;
    }
}
