package com.belvalor.pcmonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One blocking pass over the paired PCs for PcMonitorService. Each paired, unblocked, unexpired
 * and unrevoked device's /snapshot is read, over the LAN when "pc-alerts" remembers its address and
 * the record holds a pin, else through the relay. A snapshot from the paired PC becomes a live-card
 * sample and is handed to PcNotifications as a heartbeat, and its host name is kept as
 * "name:<id>". A 401 is checked against the relay descriptor: a descriptor that the relay refuses
 * with 401 marks the device "revoked:<id>" = "descriptor-401", and one that contradicts the record
 * blocks it. Used by one worker thread at a time.
 */
final class PcMonitorPoll {
    /** Marker that ThermalNotifications and TransferWire read as a revoked pairing. */
    static final String REVOKED = "descriptor-401";
    /**
     * Set by scan: true when at least one PC was eligible for polling, so a reconnect is worth
     * scheduling when none answered.
     */
    volatile boolean eligible;
    /** The last sample per device, so a repeated CPU reading keeps its expiry. */
    private final Map<String, PcLiveCard.Sample> previous = new HashMap<>();

    Map<String, PcLiveCard.Sample> scan(Context context) {
        Vault vault = new Vault(context);
        SharedPreferences alerts = context.getSharedPreferences("pc-alerts", Context.MODE_PRIVATE);
        Map<String, PcLiveCard.Sample> samples = new HashMap<>();
        boolean any = false;
        for (String device : vault.pairedDevices()) {
            if (Thread.currentThread().isInterrupted()) break;
            try {
                if (vault.blocked(device) || REVOKED.equals(alerts.getAll().get("revoked:" + device))) continue;
                JSONObject stored = new JSONObject(vault.get("device:" + device));
                long expiry = stored.optLong("access_expires_at", 0);
                if (expiry > 0 && System.currentTimeMillis() / 1000 >= expiry) continue;
                any = true;
                JSONObject snapshot = snapshot(context, device, stored, alerts);
                // A snapshot from another PC is not shown.
                if (!stored.getString("pc").equals(snapshot.optString("pc_id"))) continue;
                String name = snapshot.optString("hostname", alerts.getString("name:" + device, ""));
                alerts.edit().putString("name:" + device, name).apply();
                PcLiveCard.Sample sample = PcLiveCard.from(name, snapshot, previous.get(device));
                previous.put(device, sample);
                samples.put(device, sample);
                PcNotifications.accept(context, device, sample.name, snapshot);
            } catch (PcIdentity.Mismatch mismatch) {
                vault.block(device);
            } catch (Exception ignored) {
                // An unreachable PC simply has no sample this round.
            }
        }
        previous.keySet().retainAll(samples.keySet());
        eligible = any;
        return samples;
    }

    private static JSONObject snapshot(Context context, String device, JSONObject stored,
            SharedPreferences alerts) throws Exception {
        String ip = alerts.getString("ip:" + device, ""), pin = stored.optString("pin");
        int port = alerts.getInt("port:" + device, 0);
        if (stored.optBoolean("lan_allowed") && PcIdentity.validPin(pin) && Http.localIp(ip) && port > 0 && port <= 65535) {
            Network network = PairNetwork.local(context, ip);
            if (network != null) {
                try {
                    return Http.json(new URL("https", ip, port, "/snapshot"), pin, "GET", stored.getString("token"), null, network);
                } catch (PcIdentity.Mismatch | Http.Status refused) {
                    throw refused;
                } catch (Exception unreachable) {
                    // Falls back to the relay below.
                }
            }
        }
        try {
            return Http.json(new URL(MonitorLink.origin(context) + "/v1/pc/snapshot"), null, "GET", stored.getString("token"), null);
        } catch (Http.Status denied) {
            if (denied.code != 401) throw denied;
            try {
                PhoneWake.descriptor(context, device, stored);
            } catch (Http.Status revoked) {
                if (revoked.code == 401) alerts.edit().putString("revoked:" + device, REVOKED).apply();
            }
            throw denied;
        }
    }
}
