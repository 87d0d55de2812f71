/*
 * Format checks for a PC id (32 lowercase hex characters) and a pin (64 lowercase hex characters).
 * verify throws Mismatch unless pc and server are valid and equal to the expected values. An empty
 * pin skips the pin comparison.
 */
package com.belvalor.pcmonitor;

import java.io.IOException;

final class PcIdentity {
    static final String SERVER = "aureolin";

    static boolean validPc(String value) {
        return value != null && value.matches("[a-f0-9]{32}");
    }

    static boolean validPin(String value) {
        return value != null && value.matches("[a-f0-9]{64}");
    }

    static void verify(String pc, String server, String pin, String expectedPc, String expectedServer, String expectedPin)
            throws Mismatch {
        if (!validPc(pc) || !pc.equals(expectedPc) || !SERVER.equals(server) || !server.equals(expectedServer)
                || !pin.isEmpty() && (!validPin(pin) || !pin.equals(expectedPin))) {
            throw new Mismatch();
        }
    }

    /**
     * Mismatch is an IOException, so it travels through the I/O paths. PairNetwork.reachable
     * catches it ahead of its general IOException case.
     */
    static final class Mismatch extends IOException {
        Mismatch() {
            super("Идентификатор или сертификат ПК не совпал. Привяжите телефон повторно.");
        }
    }
}
