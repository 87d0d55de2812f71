/*
 * Turns raw JSON monitor snapshots from one or more PCs into immutable Sample values, and renders
 * them as one ongoing, low-priority notification. from() checks each metric against a range and
 * falls back between alternative keys and sensor history. It also records both the wall-clock and
 * the elapsed-realtime time of receipt. build() sorts the hosts, takes the first as primary, and
 * renders either a custom expanded RemoteViews card or a big-text fallback. Every displayed value
 * is re-checked for freshness at render time, so old numbers show as dashes.
 */
package com.belvalor.pcmonitor;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure, immutable summaries and optional responsive RemoteViews for the live monitor stream. */
final class PcLiveCard {
    /**
     * Used both as the staleness limit in current() and as the notification's system timeout, so
     * the card goes away when its values stop counting as fresh.
     */
    private static final long CARD_TIMEOUT_MS = 90_000L;
    /**
     * Lifetime of a CPU temperature after receipt; from() shortens it by the reading's reported
     * age.
     */
    private static final long CPU_FRESH_MS = 35_000L;
    /**
     * Largest host-to-phone clock difference, and largest total measurement age, that current()
     * and freshness() accept.
     */
    private static final long CLOCK_TOLERANCE_MS = 120_000L;
    private static final int PEER_ROWS = 2;
    /**
     * Upper bound for every seconds-valued field (timestamps, uptime), which keeps millis() far
     * inside the long range.
     */
    private static final double MAX_SECONDS = 253_402_300_799D;
    /**
     * Matched against the whole lowercased hardware id, e.g. "/dimm/0" or "/memory/spd/3"; any
     * extra path segment fails.
     */
    private static final Pattern DIMM_HARDWARE = Pattern.compile("/(?:memory/)?(?:dimm|dram|spd)/[0-9]+");
    /**
     * Matches whole lowercased names such as "dimm0", "ddr5 dimm 1 temp" or "spd5118 #2": an
     * optional DDR prefix, a module word, then any number of separated index or temperature words.
     */
    private static final Pattern DIMM_LABEL = Pattern.compile(
        "(?:ddr[2-6] +)?(?:dimm[0-9]*|dram[0-9]*|spd(?: +hub|5118)?)(?:[ _-]+(?:#?[0-9]+|[a-h][0-9]?|module|"
            + "thermal|sensor|temperature|temp|thermistor|tsod))*");
    /**
     * Board-level controller ids, with or without a sub-path, whose sensors may include
     * memory-labelled temperatures.
     */
    private static final Pattern BOARD_HARDWARE = Pattern.compile(
        "/(?:lpc|mainboard|motherboard|ec|smbus)(?:/.*)?");
    /**
     * Must match the whole trailing "/temperature/N" part of a sensor id.
     */
    private static final Pattern TEMPERATURE_ID = Pattern.compile("/temperature/[0-9]+");

    /** Metrics and timestamps captured from one monitor frame and consumed together at notification-render time. */
    static final class Sample {
        /**
         * Cleaned host label; from() never leaves it empty.
         */
        final String name;
        /**
         * Display name of the chosen adapter, or its id; empty when no adapter is known.
         */
        final String gpuName;
        /**
         * Every double metric below is NaN when the snapshot had no valid value for it.
         */
        final double gpuPower;
        final double cpu;
        final double ram;
        final double gpu;
        final double cpuTemp;
        final double ramTemp;
        final double gpuTemp;
        /**
         * Host measurement time in epoch ms, or -1 when the snapshot carried no timestamp.
         */
        final long measuredMs;
        final long receivedMs;
        /**
         * SystemClock.elapsedRealtime() at parse time; the base for all freshness checks.
         */
        final long receivedElapsed;
        /**
         * Host uptime in ms, or -1 when unknown.
         */
        final long uptimeMs;
        /**
         * Elapsed-realtime instant at which cpuTemp stops being shown.
         */
        final long cpuExpiresElapsed;
        /**
         * Identity of the CPU reading in epoch ms, or -1; from() compares it with the previous
         * sample's stamp.
         */
        final long cpuStamp;

        /**
         * Only from() creates samples, so every field has already passed its range check.
         */
        private Sample(String name, double cpu, double ram, double gpu, double cpuTemp, double ramTemp,
            double gpuTemp, long measuredMs, long receivedMs, long receivedElapsed,
            long uptimeMs, long cpuExpiresElapsed, long cpuStamp, String gpuName, double gpuPower) {
            this.name = name;
            this.gpuName = gpuName;
            this.gpuPower = gpuPower;
            this.cpu = cpu;
            this.ram = ram;
            this.gpu = gpu;
            this.cpuTemp = cpuTemp;
            this.ramTemp = ramTemp;
            this.gpuTemp = gpuTemp;
            this.measuredMs = measuredMs;
            this.receivedMs = receivedMs;
            this.receivedElapsed = receivedElapsed;
            this.uptimeMs = uptimeMs;
            this.cpuExpiresElapsed = cpuExpiresElapsed;
            this.cpuStamp = cpuStamp;
        }

        /** A CPU temperature sample remains valid only for the interval covered by its own monitor report. */
        double cpuTemperature(long nowElapsed) {
            // Valid window is [receivedElapsed, cpuExpiresElapsed); e.g. received at 1000 and
            // expiring at 36000 gives a value at 35999 and NaN at 36000, and NaN for any time
            // before receipt.
            return nowElapsed >= receivedElapsed && nowElapsed < cpuExpiresElapsed
                ? cpuTemp : Double.NaN;
        }

        /**
         * Fresh only if it arrived less than 90 s ago, and its host timestamp is at most 2 min
         * ahead of the phone and at most 2 min old in total now.
         */
        boolean current(long nowElapsed) {
            long receivedAge = nowElapsed - receivedElapsed;
            if (receivedAge < 0 || receivedAge >= CARD_TIMEOUT_MS) return false;
            // Without a host timestamp, receipt age is the only test.
            if (measuredMs < 0) return true;
            // Example: measured 100 s before receipt and received 30 s ago gives 100000 + 30000 =
            // 130000 > 120000, so stale; a host clock 3 min ahead gives -180000 and also fails.
            long signedSkew = receivedMs - measuredMs;
            return signedSkew >= -CLOCK_TOLERANCE_MS
                && signedSkew + receivedAge <= CLOCK_TOLERANCE_MS;
        }
    }

    /**
     * Accepts only JSON numbers, so a quoted "42" yields NaN; out-of-range values and NaN fail the
     * comparisons and also yield NaN.
     */
    private static double number(JSONObject object, String key, double min, double max) {
        Object value = object == null ? null : object.opt(key);
        if (!(value instanceof Number)) return Double.NaN;
        double result = ((Number) value).doubleValue();
        return result >= min && result <= max ? result : Double.NaN;
    }

    /**
     * NaN counts as missing, so the fallback may itself be NaN.
     */
    private static double prefer(double value, double fallback) {
        return Double.isNaN(value) ? fallback : value;
    }

    /**
     * NaN maps to the -1 sentinel; e.g. 1.5 s becomes 1500 ms.
     */
    private static long millis(double seconds) {
        return Double.isNaN(seconds) ? -1L : Math.round(seconds * 1000D);
    }

    /** Picks the temperature of the highest-priority sensor role of a component, the hottest among equals. */
    private static double sensorTemperature(JSONObject thermal, String component, String deviceId) {
        // A missing thermal object or sensors array leaves the loop empty and the result NaN.
        JSONArray sensors = thermal == null ? null : thermal.optJSONArray("sensors");
        double best = Double.NaN;
        int bestPriority = 0;
        int scopedMatches = 0;
        for (int i = 0; sensors != null && i < sensors.length(); i++) {
            JSONObject sensor = sensors.optJSONObject(i);
            // Only sensors whose component string equals the requested one are considered.
            if (sensor == null || !component.equals(sensor.optString("component"))) continue;
            String role = sensor.optString("sensor");
            int priority = 0;
            // CPU roles rank die/package above core above ccd; any other CPU role keeps priority 0
            // and is ignored.
            if ("cpu".equals(component)) {
                if ("die".equals(role) || "package".equals(role)) priority = 3;
                else if ("core".equals(role)) priority = 2;
                else if ("ccd".equals(role)) priority = 1;
            } else if ("ram".equals(component)) {
                // Every accepted RAM role shares priority 1, so the hottest of them wins.
                if (role.isEmpty() || "module".equals(role) || "die".equals(role)
                    || "tsod".equals(role) || "temperature".equals(role)
                    || DIMM_LABEL.matcher(role.toLowerCase(Locale.ROOT)).matches()) priority = 1;
            } else if ("edge".equals(role)) {
                // With a device id, a sensor must name it in device_id or carry an id prefixed
                // "deviceId:"; without one, every edge sensor is accepted.
                if (deviceId != null && !deviceId.equals(sensor.optString("device_id"))
                    && !sensor.optString("id").startsWith(deviceId + ":")) continue;
                priority = 2;
                scopedMatches++;
            }
            // CPU readings must lie in -50..199 °C, all others in -100..250 °C.
            double value = number(sensor,
                "current_c", "cpu".equals(component) ? -50D : -100D,
                "cpu".equals(component) ? 199D : 250D);
            // A higher priority always replaces the current best, and an equal one replaces it
            // only when hotter; e.g. core 70 then package 65 gives 65, while cores 70 and 72 give
            // 72.
            if (priority != 0 && priority >= bestPriority && !Double.isNaN(value)
                && (priority > bestPriority || Double.isNaN(best) || value > best)) {
                best = value;
                bestPriority = priority;
            }
        }
        // GPU history may contain several adapters. Present nothing rather than an arbitrary wrong temperature.
        return deviceId == null && scopedMatches > 1 ? Double.NaN : best;
    }

    /** Hottest memory-module temperature from DIMM hardware or memory-labelled board sensors. */
    private static double dimmTemperature(JSONObject history) {
        // The input is the snapshot's "temperatures" object; every id and name is lowercased
        // before matching.
        JSONArray hardware = history == null ? null : history.optJSONArray("hardware");
        double hottest = Double.NaN;
        for (int hardwareIndex = 0; hardware != null && hardwareIndex < hardware.length(); hardwareIndex++) {
            JSONObject unit = hardware.optJSONObject(hardwareIndex);
            if (unit == null) continue;
            String hardwareId = unit.optString("hardware_id", "").toLowerCase(Locale.ROOT);
            boolean localDimm = DIMM_HARDWARE.matcher(hardwareId).matches();
            boolean boardModule = BOARD_HARDWARE.matcher(hardwareId).matches();
            // Units that are neither DIMM hardware nor board controllers contribute nothing.
            if (!localDimm && !boardModule) continue;
            JSONArray sensors = unit.optJSONArray("sensors");
            for (int sensorIndex = 0; sensors != null && sensorIndex < sensors.length();
                sensorIndex++) {
                JSONObject sensor = sensors.optJSONObject(sensorIndex);
                if (sensor == null) continue;
                String sensorId = sensor.optString("sensor_id", "").toLowerCase(Locale.ROOT);
                int split = sensorId.lastIndexOf("/temperature/");
                // split < 1 requires a non-empty parent prefix, and the suffix must be exactly
                // "/temperature/N"; e.g. "/dimm/0/temperature/1" has parent "/dimm/0".
                if (split < 1 || !TEMPERATURE_ID.matcher(sensorId.substring(split)).matches()) continue;
                String parentId = sensorId.substring(0, split);
                // A DIMM unit accepts only its own sensors; a board unit also accepts sensors
                // whose parent id is another board-style id.
                if (!hardwareId.equals(parentId) && (localDimm || !BOARD_HARDWARE.matcher(parentId).matches())) continue;
                String name = sensor.optString("name", "").trim().toLowerCase(Locale.ROOT);
                // Board sensors need a module-like name; on DIMM hardware the generic
                // "temperature" or "module temperature" also qualifies.
                boolean memoryScoped = DIMM_LABEL.matcher(name).matches()
                    || localDimm && ("temperature".equals(name) || "module temperature".equals(name));
                if (!memoryScoped) continue;
                double value = number(sensor, "value_c", -100D, 250D);
                if (!Double.isNaN(value) && (Double.isNaN(hottest) || value > hottest)) hottest = value;
            }
        }
        return hottest;
    }

    /**
     * Strings and numbers are returned trimmed, so a numeric id compares by its printed form; a
     * missing key or any other type gives "".
     */
    private static String text(JSONObject object, String key) {
        Object value = object == null ? null : object.opt(key);
        return value instanceof String || value instanceof Number ? value.toString().trim() : "";
    }

    /**
     * Resolves only an authoritative selected/utilization adapter. A host with several
     * same-name adapters and no stable identity is treated as ambiguous so a valid total or dGPU
     * temperature cannot be attached to an arbitrary iGPU.
     */
    private static JSONObject selectedGpu(JSONArray gpus, String selectedId, String selectedName) {
        // Three modes in order: exact id match, else unique name match, else the most loaded
        // adapter.
        JSONObject selected = null;
        double bestLoad = -1D;
        int sameName = 0;
        for (int i = 0; gpus != null && i < gpus.length(); i++) {
            JSONObject candidate = gpus.optJSONObject(i);
            if (candidate == null) continue;
            // With an id, the first adapter whose id matches is returned; if none matches, the
            // result is null.
            if (!selectedId.isEmpty()) {
                if (selectedId.equals(text(candidate, "id"))) return candidate;
                continue;
            }
            if (!selectedName.isEmpty()) {
                // With a name, the last match is kept and counted; two or more matches make the
                // result null.
                if (selectedName.equals(text(candidate, "name"))) {
                    selected = candidate;
                    sameName++;
                }
                continue;
            }
            // Without an identity, use the adapter with the highest utilization.
            double load = prefer(number(candidate, "util_gpu", 0D, 100D), -1D);
            if (selected == null || load > bestLoad) {
                selected = candidate;
                bestLoad = load;
            }
        }
        return sameName <= 1 ? selected : null;
    }

    /** Converts an unvalidated JSON snapshot into immutable presentation values once. */
    static Sample from(String rawName, JSONObject snapshot, Sample previous) {
        // A null snapshot is read as an empty object, giving an all-missing sample with the
        // fallback name.
        JSONObject data = snapshot == null ? new JSONObject() : snapshot;
        JSONObject gpuRoot = data.optJSONObject("gpu");
        JSONArray gpuArray = gpuRoot == null ? null : gpuRoot.optJSONArray("gpus");
        String selectedGpuId = text(data, "gpu_id");
        String selectedGpuName = text(data, "gpu_name");
        JSONObject selectedGpu = selectedGpu(gpuArray, selectedGpuId,
            selectedGpuName);
        JSONObject history = data.optJSONObject("thermal");
        // The top-level percentage wins over the nested object's value.
        double cpu = prefer(number(data, "cpu_percent", 0D, 100D), number(data.optJSONObject("cpu"), "percent", 0D, 100D));
        double ram = prefer(number(data, "ram_percent", 0D, 100D), number(data.optJSONObject("ram"), "percent", 0D, 100D));
        // Top-level GPU values apply to the selected adapter, or when there is at most one adapter.
        boolean multiGpu = gpuArray != null && gpuArray.length() > 1;
        // Example: two adapters and neither gpu_id nor gpu_name means the top-level gpu_* values
        // are ignored, and the busiest adapter's own fields are used.
        boolean selectableGpu = !selectedGpuId.isEmpty() || !selectedGpuName.isEmpty() || !multiGpu;
        double gpu = number(selectedGpu, "util_gpu", 0D, 100D);
        double gpuTemp = number(selectedGpu, "temp_c", -100D, 250D);
        double gpuPower = number(selectedGpu, "power_w", 0D, Double.MAX_VALUE);
        if (selectableGpu) {
            gpu = prefer(number(data, "gpu_percent", 0D, 100D), gpu);
            gpuTemp = prefer(number(data, "gpu_temp_c", -100D, 250D), gpuTemp);
            gpuPower = prefer(number(data, "gpu_power_w", 0D, Double.MAX_VALUE), gpuPower);
        }
        // Fills the display identity from the resolved adapter, with the id as the last fallback
        // for the name.
        if (selectedGpuId.isEmpty()) selectedGpuId = text(selectedGpu, "id");
        if (selectedGpuName.isEmpty()) selectedGpuName = text(selectedGpu, "name");
        if (selectedGpuName.isEmpty()) selectedGpuName = selectedGpuId;
        // Sensor history is consulted only for an identified adapter or a host with a single adapter.
        if (Double.isNaN(gpuTemp) && (!selectedGpuId.isEmpty()
            || !multiGpu && (selectedGpu != null || selectedGpuName.isEmpty()))) {
            gpuTemp = sensorTemperature(history, "gpu", selectedGpuId.isEmpty() ? null : selectedGpuId);
        }
        // CPU temperature uses the same -50..199 °C range as the sensor history.
        double cpuTemp = prefer(number(data, "cpu_temp_c", -50D, 199D), sensorTemperature(history, "cpu", null));
        double ramTemp = number(data, "ram_temp_c", -100D, 250D);
        if (Double.isNaN(ramTemp)) ramTemp = sensorTemperature(history, "ram", null);
        // RAM sources in order: the top-level value, thermal sensor roles, then the per-module
        // hardware tree.
        if (Double.isNaN(ramTemp)) ramTemp = dimmTemperature(data.optJSONObject("temperatures"));
        // Host time in epoch seconds, from "ts" or else "epoch".
        double ts = prefer(number(data, "ts", 1D, MAX_SECONDS), number(data, "epoch", 1D, MAX_SECONDS));
        JSONObject cpuDiagnostics = data.optJSONObject("cpu_temperature_diagnostics");
        double ageMs = prefer(number(data, "cpu_temp_age_ms", 0D, Double.MAX_VALUE),
            number(cpuDiagnostics, "age_ms", 0D, Double.MAX_VALUE));
        // A reading with a reported age but no sampled_at keeps stamp -1, so it never inherits the
        // previous expiry.
        long cpuStamp = millis(number(cpuDiagnostics, "sampled_at", 1D, MAX_SECONDS));
        // Without an age or a sampled time, the frame timestamp identifies the reading.
        if (cpuStamp < 0 && Double.isNaN(ageMs)) cpuStamp = millis(ts);
        long received = SystemClock.elapsedRealtime();
        // Example: an age of 10000 ms expires 25000 ms after receipt; an age of 50000 ms is capped
        // at 35000, which makes the window empty at once.
        long cpuExpires = received + CPU_FRESH_MS
            - (Double.isNaN(ageMs) ? 0L : (long) Math.min(CPU_FRESH_MS, ageMs));
        // The same reading sent again keeps its earlier expiry, so repeated frames do not renew an
        // old temperature.
        if (previous != null && cpuStamp >= 0 && cpuStamp == previous.cpuStamp) {
            cpuExpires = Math.min(cpuExpires, previous.cpuExpiresElapsed);
        }
        double uptime = prefer(number(data, "uptime_sec", 0D, MAX_SECONDS), number(data, "uptime_seconds", 0D, MAX_SECONDS));
        // Falls back to deriving uptime from boot_time and the frame timestamp.
        if (Double.isNaN(uptime)) {
            double boot = number(data, "boot_time", 1D, MAX_SECONDS);
            // Never render an inconsistent timestamp as a zero-length uptime.
            if (boot <= ts) uptime = ts - boot;
        }
        // Control characters and bidirectional embedding/isolate characters become spaces, so the
        // label cannot reorder or break the notification text.
        String name = rawName == null ? "" : rawName
            .replaceAll("[\\p{Cntrl}\\u202A-\\u202E\\u2066-\\u2069]", " ").trim();
        // Keep a complete host label instead of rendering an unstable mixture of emoji and UTF-16 halves.
        if (name.codePointCount(0, name.length()) > 80) name = name.substring(0, name.offsetByCodePoints(0, 80));
        // Wall-clock and elapsed receipt times are both captured here, once per snapshot.
        return new Sample(name.isEmpty() ? "Компьютер" : name,
            cpu, ram, gpu, cpuTemp, ramTemp, gpuTemp, millis(ts), System.currentTimeMillis(), received,
            millis(uptime), cpuExpires, cpuStamp, selectedGpuName, gpuPower);
    }

    /** Formats loads without ambiguous rounding or synthetic values. */
    private static String percent(double value) {
        // Example: 0.4 gives "<1 %", 0 gives "0 %", and 99.6 gives "100 %".
        if (Double.isNaN(value)) return "—";
        return value > 0D && value < 1D ? "<1 %" : Math.round(value) + " %";
    }

    /** Summarizes only metrics that are the latest values from the current timestamped payload. */
    private static String loads(Sample sample, long nowElapsed) {
        // All three loads become dashes together once the sample stops being current.
        boolean current = sample.current(nowElapsed);
        return "CPU " + percent(current ? sample.cpu : Double.NaN) + "  ·  RAM "
            + percent(current ? sample.ram : Double.NaN) + "  ·  GPU "
            + percent(current ? sample.gpu : Double.NaN);
    }

    private static String temperature(double value) {
        return Double.isNaN(value) ? "— °C" : Math.round(value) + " °C";
    }

    /**
     * CPU follows its own expiry window; RAM and GPU follow current().
     */
    private static String temperatures(Sample sample, long nowElapsed) {
        boolean current = sample.current(nowElapsed);
        return "CPU " + temperature(sample.cpuTemperature(nowElapsed)) + "  ·  RAM "
            + temperature(current ? sample.ramTemp : Double.NaN) + "  ·  GPU "
            + temperature(current ? sample.gpuTemp : Double.NaN);
    }

    private static String gpuInfo(Sample sample, long nowElapsed) {
        boolean current = sample.current(nowElapsed);
        // Power is shown only while the sample is current, but the adapter name stays visible
        // after that.
        String power = current && !Double.isNaN(sample.gpuPower)
            ? Math.round(sample.gpuPower) + " Вт" : "";
        if (sample.gpuName.isEmpty()) return power.isEmpty() ? "" : "GPU · " + power;
        return sample.gpuName + (power.isEmpty() ? "" : " · " + power);
    }

    /** Describes notification age without implying a value is still current after updates stop. */
    private static String freshness(Context context, Sample sample, long nowElapsed) {
        // Uses the host's measurement time when present, otherwise the time of receipt.
        long stamp = sample.measuredMs < 0 ? sample.receivedMs : sample.measuredMs;
        // Adds an abbreviated date only when the stamp is not today.
        int style = DateUtils.FORMAT_SHOW_TIME
            | (DateUtils.isToday(stamp) ? 0 : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        String time = DateUtils.formatDateTime(context, stamp, style);
        // A host clock more than 2 min ahead is reported first, before the staleness check.
        if (sample.measuredMs > sample.receivedMs + CLOCK_TOLERANCE_MS) {
            return "Проверьте часы ПК · " + time;
        }
        if (!sample.current(nowElapsed)) return "Данные устарели · " + time;
        // The label says whether the time is the host's measurement or only the receipt.
        return (sample.measuredMs < 0 ? "Получено " : "Замер ") + time;
    }

    private static long uptimeBase(Sample sample) {
        // Elapsed-realtime instant of the host's boot, corrected for the sample's age when it was received.
        long ageAtReceipt = sample.measuredMs < 0
            ? 0L : Math.max(0L, sample.receivedMs - sample.measuredMs);
        // Example: received at elapsed 500000 with uptime 3600000 and 2000 ms old on arrival gives
        // base -3102000; a negative age is clamped to 0.
        return sample.receivedElapsed - sample.uptimeMs - ageAtReceipt;
    }

    /** Adds one immutable metric row; a missing metric is a real gap rather than a misleading bar. */
    private static void metric(Context context, RemoteViews card, String label, double value,
        double temperature, int accentColor) {
        // Each call inflates a new row and appends it to the metrics container of card.
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.pc_live_metric);
        String text = percent(value);
        row.setTextViewText(R.id.pc_live_label, label);
        row.setTextViewText(R.id.pc_live_value, text);
        row.setTextColor(R.id.pc_live_value, context.getColor(accentColor));
        row.setTextViewText(R.id.pc_live_temperature, temperature(temperature));
        row.setContentDescription(R.id.pc_live_metric,
            label + ", нагрузка: " + (Double.isNaN(value) ? "нет данных" : text)
                + ", температура: " + (Double.isNaN(temperature) ? "нет данных" : temperature(temperature)));
        // INVISIBLE rather than GONE keeps the row's layout the same when the load is missing.
        if (Double.isNaN(value)) row.setViewVisibility(R.id.pc_live_progress, View.INVISIBLE);
        else row.setProgressBar(R.id.pc_live_progress, 100, (int) Math.round(value), false);
        card.addView(R.id.pc_live_metrics, row);
    }

    /** Summarizes a peer host's loads, or states that no fresh sample exists. */
    private static String peerSummary(Sample peer, long nowElapsed) {
        return peer.current(nowElapsed) ? loads(peer, nowElapsed) : "Нет свежего замера";
    }

    /** Animates the status only outside power saving and while system animations are enabled. */
    private static boolean animateStatus(Context context) {
        // A missing PowerManager counts as not power saving; an unset animator scale is read as 1.
        PowerManager power = context.getSystemService(PowerManager.class);
        return (power == null || !power.isPowerSaveMode())
            && Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1F) > 0F;
    }

    private static RemoteViews expanded(Context context, List<Map.Entry<String, Sample>> items,
        long nowElapsed) {
        // Requires a non-empty list already sorted by build(); entry 0 is the primary host.
        Sample primary = items.get(0).getValue();
        boolean current = primary.current(nowElapsed);
        RemoteViews card = new RemoteViews(context.getPackageName(), R.layout.pc_live_expanded);
        card.setTextViewText(R.id.pc_live_name, primary.name);
        // The pulse shows only for a current sample with animations allowed; otherwise the static
        // dot replaces it.
        boolean animateStatus = current && animateStatus(context);
        card.setViewVisibility(R.id.pc_live_pulse, animateStatus ? View.VISIBLE : View.GONE);
        card.setViewVisibility(R.id.pc_live_dot, animateStatus ? View.GONE : View.VISIBLE);
        // Clears the container so it holds only the three rows added below.
        card.removeAllViews(R.id.pc_live_metrics);
        metric(context, card, "CPU", current ? primary.cpu : Double.NaN,
            primary.cpuTemperature(nowElapsed), R.color.pc_live_accent);
        metric(context, card, "RAM", current ? primary.ram : Double.NaN,
            current ? primary.ramTemp : Double.NaN, R.color.pc_live_ram);
        metric(context, card, "GPU", current ? primary.gpu : Double.NaN,
            current ? primary.gpuTemp : Double.NaN, R.color.pc_live_gpu);
        String gpuInfo = gpuInfo(primary, nowElapsed);
        card.setTextViewText(R.id.pc_live_gpu_info, gpuInfo);
        card.setViewVisibility(R.id.pc_live_gpu_info, gpuInfo.isEmpty() ? View.GONE : View.VISIBLE);
        card.setTextViewText(R.id.pc_live_stamp, freshness(context, primary, nowElapsed));
        // Uptime is shown only for a current sample with a known uptime; otherwise the chronometer
        // is hidden and stopped.
        boolean chronometer = current && primary.uptimeMs >= 0;
        card.setViewVisibility(R.id.pc_live_uptime, chronometer ? View.VISIBLE : View.GONE);
        // The chronometer runs only while the uptime is known and current.
        card.setChronometer(R.id.pc_live_uptime, chronometer ? uptimeBase(primary) : 0L,
            "В работе %s", chronometer);
        card.removeAllViews(R.id.pc_live_peers);
        card.setViewVisibility(R.id.pc_live_peers, items.size() > 1 ? View.VISIBLE : View.GONE);
        // At most two peers get rows; e.g. five hosts fill rows for hosts 1 and 2 and show "Ещё в
        // сети: 2".
        int rows = Math.min(items.size(), 1 + PEER_ROWS);
        for (int i = 1; i < rows; i++) {
            Sample peer = items.get(i).getValue();
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.pc_live_peer);
            row.setTextViewText(R.id.pc_live_peer_name, peer.name);
            row.setTextViewText(R.id.pc_live_peer_load, peerSummary(peer, nowElapsed));
            card.addView(R.id.pc_live_peers, row);
        }
        boolean more = items.size() > rows;
        card.setViewVisibility(R.id.pc_live_more, more ? View.VISIBLE : View.GONE);
        if (more) card.setTextViewText(R.id.pc_live_more, "Ещё в сети: " + (items.size() - rows));
        return card;
    }

    /** Selects a stable display host and makes any retained value's age explicit. */
    static Notification build(Context context, Map<String, Sample> snapshot) {
        // Ongoing, alert-once service notification with low priority, so repeated updates do not
        // alert again.
        Notification.Builder builder = PcNotifications.builder(context, "pc-monitor-connection")
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_LOW)
            // Keep the system row clean; the content title already identifies the online state.
            .setShowWhen(false);
        // Hosts with a null sample are left out of both the display and the count.
        List<Map.Entry<String, Sample>> items = new ArrayList<>();
        for (Map.Entry<String, Sample> entry : snapshot.entrySet()) {
            if (entry.getValue() != null) items.add(entry);
        }
        if (items.isEmpty()) {
            return builder.setContentTitle("Мониторинг компьютеров")
                .setContentText("Проверяем связь с привязанными ПК").build();
        }
        // Case-insensitive name order, with the map key breaking ties, keeps the same primary host
        // between updates.
        Collections.sort(items, (a, b) -> {
            int order = String.CASE_INSENSITIVE_ORDER.compare(a.getValue().name, b.getValue().name);
            return order == 0 ? a.getKey().compareTo(b.getKey()) : order;
        });
        Sample primary = items.get(0).getValue();
        // One instant is reused for every freshness check, so all parts of a render agree.
        long nowElapsed = SystemClock.elapsedRealtime();
        String main = loads(primary, nowElapsed);
        String freshness = freshness(context, primary, nowElapsed);
        builder.setContentTitle((items.size() == 1 ? "В сети" : "В сети: " + items.size())
                + " · " + primary.name)
            .setContentText(main)
            // Make freshness visible in compact/collapsed chrome rather than only after expansion.
            .setSubText(freshness);
        // Drop the card when no further update arrives in time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Setting this timeout on each build keeps the card only while updates keep arriving.
            builder.setTimeoutAfter(CARD_TIMEOUT_MS);
        }
        // The custom view needs API 24 and a font scale of at most 1.3; anything else uses the
        // text layout below.
        float fontScale = context.getResources().getConfiguration().fontScale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && fontScale <= 1.3F) {
            // RemoteViews is highly class/size constrained; reserve it for ordinary text sizes.
            builder.setStyle(new Notification.DecoratedCustomViewStyle())
                .setCustomBigContentView(expanded(context, items, nowElapsed));
        } else {
            // The integrated metrics must stay complete at very large Android font settings.
            StringBuilder text = new StringBuilder(main)
                .append('\n').append(temperatures(primary, nowElapsed));
            String gpuInfo = gpuInfo(primary, nowElapsed);
            if (!gpuInfo.isEmpty()) text.append('\n').append(gpuInfo);
            // Same condition as the expanded chronometer; the uptime is the whole seconds elapsed
            // since uptimeBase.
            if (primary.current(nowElapsed) && primary.uptimeMs >= 0) {
                text.append("\nВ работе ")
                    .append(DateUtils.formatElapsedTime((nowElapsed - uptimeBase(primary)) / 1000L));
            }
            text.append('\n').append(freshness);
            // Same peer limit and overflow count as in expanded().
            int rows = Math.min(items.size(), 1 + PEER_ROWS);
            for (int i = 1; i < rows; i++) {
                Sample peer = items.get(i).getValue();
                text.append('\n').append(peer.name).append(" · ").append(peerSummary(peer, nowElapsed));
            }
            if (items.size() > rows) text.append("\nЕщё в сети: ").append(items.size() - rows);
            builder.setStyle(new Notification.BigTextStyle().bigText(text));
        }
        return builder.build();
    }

}
