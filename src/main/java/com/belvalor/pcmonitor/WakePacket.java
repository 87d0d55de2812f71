/*
 * Builds the Wake-on-LAN payload for a MAC address and derives the IPv4 directed-broadcast address
 * shared with a destination.
 */
package com.belvalor.pcmonitor;

import java.util.Arrays;

final class WakePacket {
    /** Standard Wake-on-LAN magic packet: six 0xFF bytes followed by sixteen MAC repetitions. */
    static byte[] magic(String mac) {
        // Accepts only lowercase colon-separated MACs and rejects all-zero and multicast addresses
        // (low bit of the first octet set), so "01:…" fails.
        if (mac == null || !mac.matches("(?:[0-9a-f]{2}:){5}[0-9a-f]{2}") || mac.equals("00:00:00:00:00:00")
            || (Integer.parseInt(mac.substring(0, 2), 16) & 1) != 0)
            throw new IllegalArgumentException("Некорректный MAC-адрес сетевой карты");
        byte[] result = new byte[6 + 16 * 6];
        Arrays.fill(result, 0, 6, (byte) 0xff);
        for (int i = 0; i < 6; i += 1) result[6 + i] = (byte) Integer.parseInt(mac.substring(i * 3, i * 3 + 2), 16);
        // Copies the first MAC block forward fifteen times, filling bytes 12 to 101.
        for (int at = 12; at < result.length; at += 6) System.arraycopy(result, 6, result, at, 6);
        return result;
    }

    /** IPv4 directed-broadcast address of the subnet shared with the destination, or null if it can't be derived. */
    static byte[] broadcast(byte[] address, int prefix, byte[] destination) {
        // Prefixes from 8 to 30 only; the addresses must differ.
        if (address.length != 4 || destination.length != 4 || prefix < 8 || prefix > 30 || Arrays.equals(address, destination))
            return null;
        byte[] result = new byte[4];
        boolean differentHost = false;
        for (int i = 0; i < 4; i += 1) {
            // Per-octet mask: with prefix 20, octet 2 gives 0xff00 >> 4 & 0xff = 0xf0, and octet 3
            // gives 0.
            int network = (0xff00 >> Math.max(0, Math.min(8, prefix - i * 8))) & 0xff;
            if (((address[i] ^ destination[i]) & network) != 0) return null;
            differentHost |= (destination[i] & 0xff & ~network) != 0;
            result[i] = (byte) (address[i] | (~network & 0xff));
        }
        // The destination's host bits must be nonzero and it must not be the broadcast address
        // itself.
        return differentHost && !Arrays.equals(destination, result) ? result : null;
    }
}
