/*
 * Sends transfer list and operation requests for a paired device, either straight to the computer
 * over the local network or through the monitor server. Each request checks that the pairing still
 * grants access both before and after the call, so access revoked during a request still fails it.
 * Operation bodies are copied and signed before sending, and replies are compared field by field
 * with the transfer the caller expected. A static per-device cooldown, shared by all instances,
 * keeps a failed local route out of use for fifteen seconds.
 */
package com.belvalor.pcmonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;
import android.os.SystemClock;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class TransferWire {
  /**
   * Maps a device id to the elapsedRealtime millisecond before which the local route is skipped.
   * Being static, the pause also applies to other instances.
   */
  private static final ConcurrentHashMap<String, Long> cooldown = new ConcurrentHashMap<>();
  private final Context app;

  TransferWire(Context context) {
    app = context.getApplicationContext();
  }

  /**
   * Returns the stored device record only if the device is paired and not blocked, has a valid pc
   * value, has no revocation marker in pc-alerts, and has an expiry that is unset (0) or still
   * ahead in seconds. With access_expires_at 100 and a current time of 200 s, it throws 401.
   */
  JSONObject grant(String device) throws Exception {
    TransferQueue.validateId(device);
    Vault vault = new Vault(app);
    if (!vault.pairedDevices().contains(device) || vault.blocked(device)) throw new Http.Status(401, "Привязка удалена");
    JSONObject info = new JSONObject(vault.get("device:" + device));
    long exp = info.optLong("access_expires_at");
    if (!PcIdentity.validPc(info.optString("pc")) || exp > 0 && exp <= System.currentTimeMillis() / 1000
        || PcMonitorPoll.REVOKED.equals(app.getSharedPreferences("pc-alerts", Context.MODE_PRIVATE).getAll().get("revoked:" + device))) {
      throw new Http.Status(401, "Доступ к компьютеру завершён");
    }
    return info;
  }

  JSONObject list(String device, boolean spooled) throws Exception {
    JSONObject value = request(device, spooled, null, false);
    // Any chunk_size other than exactly 196608, including a missing one read as 0, is treated as
    // an incompatible computer.
    if (value.optInt("chunk_size") != TransferQueue.CHUNK || value.optJSONArray("transfers") == null)
      throw new IOException("Обновите приложение на компьютере");
    return value;
  }

  /**
   * Applies the same tests that request uses to pick the local route, except the port upper bound
   * and the cooldown, without sending anything.
   */
  boolean localCandidate(JSONObject transfer) throws Exception {
    String device = transfer.getString("device");
    JSONObject info = grant(device);
    SharedPreferences prefs = app.getSharedPreferences("pc-alerts", Context.MODE_PRIVATE);
    String ip = prefs.getString("ip:" + device, "");
    return info.optBoolean("lan_allowed") && PcIdentity.validPin(info.optString("pin"))
        && Http.localIp(ip) && prefs.getInt("port:" + device, 0) > 0
        && PairNetwork.local(app, ip) != null;
  }

  JSONObject op(JSONObject transfer, JSONObject extra) throws Exception {
    String id = transfer.getString("id");
    // The id is put into the caller's extra object itself, so that object changes.
    JSONObject response = request(transfer.getString("device"), transfer.optBoolean("spooled"),
        extra.put("id", id), true);
    check(transfer, response.getJSONObject("transfer"));
    return response;
  }

  /**
   * Passes read as false, so the bulk query is never added on this route, and only accepts a reply
   * for the same id and device in the to_phone direction.
   */
  JSONObject legacySpoolOp(String device, JSONObject body) throws Exception {
    if (body == null || !body.optString("op").matches("read|ack|finish|cancel|pause|resume"))
      throw new IllegalArgumentException("Недоступная операция с серверной копией");
    JSONObject response = request(device, true, body, false);
    JSONObject item = response.getJSONObject("transfer");
    if (!body.getString("id").equals(item.optString("id")) ||
        !device.equals(item.optString("device_id")) ||
        !"to_phone".equals(item.optString("direction"))) {
      throw new Http.Status(422, "Сервер подтвердил другую передачу");
    }
    return response;
  }

  static void check(JSONObject expected, JSONObject actual) throws Exception {
    if (!expected.getString("id").equals(actual.optString("id")) ||
        !expected.getString("device").equals(actual.optString("device_id")) ||
        !expected.getString("direction").equals(actual.optString("direction")) ||
        expected.getLong("size") != actual.optLong("size", -1) ||
        !expected.getString("sha256").equals(actual.optString("sha256"))) {
      throw new Http.Status(422, "Отправитель вернул другой файл");
    }
  }

  private JSONObject signed(JSONObject info, String path, JSONObject body)
      throws Exception {
    // A GET carries no body.
    if (body == null) return null;
    // Signs a copy made through a string round trip, so the caller's body is not changed.
    JSONObject copy = new JSONObject(body.toString());
    MonitorLink.signCommand(info, path, copy, FileProof.command(copy));
    return copy;
  }

  private JSONObject request(String device, boolean spooled, JSONObject body, boolean read)
      throws Exception {
    JSONObject info = grant(device);
    // For example, a spooled operation goes to /spool/op and a plain listing to /files.
    String path = (spooled ? "/spool" : "/files") + (body == null ? "" : "/op");
    String method = body == null ? "GET" : "POST";
    String token = info.getString("token");
    String server = MonitorLink.origin(app);
    if (!spooled && info.optBoolean("lan_allowed") && PcIdentity.validPin(info.optString("pin"))) {
      SharedPreferences prefs = app.getSharedPreferences("pc-alerts", Context.MODE_PRIVATE);
      String ip = prefs.getString("ip:" + device, "");
      int port = prefs.getInt("port:" + device, 0);
      Long wait = cooldown.get(device);
      if (Http.localIp(ip) && port > 0 && port <= 65535 &&
          (wait == null || wait <= SystemClock.elapsedRealtime())) {
        Network local = PairNetwork.local(app, ip);
        if (local != null) {
          try {
            JSONObject value = Http.json(new URL("https", ip, port, path),
                info.getString("pin"), method, token, signed(info, path, body), local);
            // Checks access again, so a pairing removed during the call discards the result.
            grant(device);
            return value;
          } catch (Http.Status status) {
            // A status below 500 means the computer answered, so it is rethrown. A 5xx falls
            // through to the server route without setting a cooldown.
            if (status.code < 500) throw status;
          } catch (IOException ignored) {
            // Skip the local route for a while after a network failure.
            cooldown.put(device, SystemClock.elapsedRealtime() + 15_000);
          }
        }
      }
    }
    // The bulk flag applies only to spooled read operations sent by op.
    String query = read && spooled && body != null && "read".equals(body.optString("op"))
        ? "?bulk=1" : "";
    JSONObject value = Http.json(
        new URL(server + "/v1/pc" + path + query),
        null, method, token, signed(info, path, body));
    grant(device);
    return value;
  }

  /**
   * Returns the listed entry with the expected id, or null if none matches. A matching id whose
   * other fields differ throws instead of searching further.
   */
  JSONObject find(JSONObject expected, boolean spooled) throws Exception {
    JSONObject response = list(expected.getString("device"), spooled);
    JSONArray values = response.getJSONArray("transfers");
    for (int index = 0; index < values.length(); index++) {
      JSONObject actual = values.getJSONObject(index);
      if (expected.getString("id").equals(actual.optString("id"))) {
        check(expected, actual);
        return actual;
      }
    }
    return null;
  }
}
