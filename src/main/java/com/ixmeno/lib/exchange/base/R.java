package com.ixmeno.lib.exchange.base;

public final class R {
	
	public static final class string {
		public static final int exch_logger_file_disabled=2131296343;
		public static final int exch_logger_file_enabled=2131296344;
	}

}
