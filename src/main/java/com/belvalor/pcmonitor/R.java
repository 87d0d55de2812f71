package com.belvalor.pcmonitor;

public final class R {

    private R() {}

    public static final class color {

        public static int pc_live_ink = 0x7F050048;
        public static int pc_live_accent = 0x7F050046;
        public static int pc_live_muted = 0x7F050049;
        public static int pc_live_ram = 0x7F05004B;
        public static int pc_live_gpu = 0x7F050047;
        public static int pc_live_surface = 0x7F05004C;
        public static int pc_live_online = 0x7F05004A;

        public static int pc_live_track = 0x7F05004D;
        private color() {}
    }

    public static final class drawable {

        public static int ic_monitor = 0x7F07005F;
        public static int pc_live_online_dot = 0x7F07006F;
        public static int pc_live_meter = 0x7F07006E;
        public static int pc_live_surface = 0x7F070070;

        private drawable() {}
    }

    public static final class id {

        public static int pc_live_peers = 0x7F090090;
        public static int pc_live_more = 0x7F09008C;
        public static int pc_live_temperature = 0x7F090094;
        public static int pc_live_pulse = 0x7F090092;
        public static int pc_live_stamp = 0x7F090093;
        public static int pc_live_uptime = 0x7F090095;
        public static int pc_live_progress = 0x7F090091;
        public static int pc_live_dot = 0x7F090087;
        public static int pc_live_value = 0x7F090096;
        public static int pc_live_label = 0x7F090089;
        public static int pc_live_name = 0x7F09008D;
        public static int pc_live_metric = 0x7F09008A;

        public static int pc_live_peer_name = 0x7F09008F;
        public static int pc_live_gpu_info = 0x7F090088;
        public static int pc_live_metrics = 0x7F09008B;
        public static int pc_live_peer_load = 0x7F09008E;
        private id() {}
    }

    public static final class layout {

        public static int pc_live_metric = 0x7F0C0029;
        public static int pc_live_expanded = 0x7F0C0028;
        public static int pc_live_peer = 0x7F0C002A;
        private layout() {}
    }

    public static final class raw {

        public static int thermal_alert = 0x7F0D0000;
        private raw() {}
    }

    public static final class string {

        public static int app_name = 0x7F0E001C;
        private string() {}
    }

    public static final class style {

        public static int AppTheme_NoActionBarLaunch = 0x7F0F0007;
        public static int AppTheme = 0x7F0F0005;
        private style() {}
    }

    public static final class xml {

        public static int update_paths = 0x7F110001;
        private xml() {}
    }
}
