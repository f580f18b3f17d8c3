/*
 * Lists fourteen error kinds, each paired with a fixed integer code from 0 to 13, and can look a
 * constant up by its code.
 */
package z9;

public enum b_2 {
	NO_ERROR(0),
	PROTOCOL_ERROR(1),
	INTERNAL_ERROR(2),
	FLOW_CONTROL_ERROR(3),
	SETTINGS_TIMEOUT(4),
	STREAM_CLOSED(5),
	FRAME_SIZE_ERROR(6),
	REFUSED_STREAM(7),
	CANCEL(8),
	COMPRESSION_ERROR(9),
	CONNECT_ERROR(10),
	ENHANCE_YOUR_CALM(11),
	INADEQUATE_SECURITY(12),
	HTTP_1_1_REQUIRED(13);

	public static final a_2 u = new a_2(null);
	private final int e;

	b_2(int code) {
		this.e = code;
	}

	public final int a() {
		return this.e;
	}


	public static final class a_2 {
		private a_2() {
		}

		/**
		 * The argument is ignored.
		 */
		public a_2(g9.g_2 marker) {
			this();
		}

		/**
		 * Scans values() linearly: a(7) returns REFUSED_STREAM, while a code with no constant,
		 * such as 14 or -1, returns null.
		 */
		public final b_2 a(int value) {
			b_2[] codes = values();
			int length = codes.length;
			b_2 code;
			for (int index = 0; index < length; index++) {
				code = codes[index];
				if ((code.a() == value) ? true : false) {
					return code;
				}
			}
			code = null;
			return code;
		}
	}
}
