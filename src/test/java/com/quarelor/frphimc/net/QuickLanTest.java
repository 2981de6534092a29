/*
 * Starts a QuickLan beacon aimed at loopback and checks that a separate scan reports the room once
 * with its address, token and name, and that a scan after stopBeacon finds nothing further.
 */
package com.quarelor.frphimc.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** Jobs 5 and 6, network half: the quick-room beacon, pointed at loopback, heard by a scan. */
class QuickLanTest {

    @Test
    void beaconIsHeardOnceUntilStopped() {
        System.setProperty("frphimc.beaconAddress", "127.0.0.1");
        QuickLan beacon = new QuickLan();
        String token = QuickLan.newToken();
        beacon.startBeacon(25600, token, "Steve");
        List<QuickLan.Room> found = new CopyOnWriteArrayList<>();
        List<QuickLan.Room> all = new CopyOnWriteArrayList<>();
        try {
            // found gets each new room through the first callback and all gets the full list
            // through the second; the two must match.
            new QuickLan().scan(2, found::add, all::addAll);
        } finally {
            beacon.stopBeacon();
        }
        assertEquals(1, found.size());
        QuickLan.Room r = found.get(0);
        assertEquals("127.0.0.1:25600", r.addr());
        assertEquals(token, r.token);
        assertEquals("Steve", r.name);
        assertEquals(found, all);

        new QuickLan().scan(1, found::add, null);
        assertEquals(1, found.size());
        // Tokens are 10 characters drawn from a set without 0, 1, l and o.
        assertTrue(token.matches("[a-km-np-z2-9]{10}"), token);
    }
}
