package com.belvalor.pcmonitor;

public final class R {
	private R() {
	}

	public static final class drawable {
		public static int ic_monitor=2131165279;
		private drawable() {
		}
	}

	public static final class string {
		public static int app_name=2131492892;
		private string() {
		}
	}

	public static final class style {
		public static int AppTheme=2131558405;
		public static int AppTheme_NoActionBarLaunch=2131558407;
		private style() {
		}
	}

	public static final class xml {
		public static int update_paths=2131689472;
		private xml() {
		}
	}
}
