package app.core.api;

/**
 * The abstract class AppLog defines the low-level debugging services.
 */
public abstract class AppLog {

	/** Maximum message length. */
	public static final int MAX_MESG_LENGTH	= 160;

	// Levels are distinct for filtering.
	public static final int ERROR		= 1 << 0;
	public static final int WARN		= 1 << 1;
	public static final int STATE		= 1 << 2;
	public static final int DEBUG		= 1 << 3;
	public static final int EXCEPTION	= 1 << 4;
	public static final int DEBUG_SENSITIVE	= 1 << 5;

	/**
	 * DEBUG_SENSITIVE is left out, so sensitive messages are dropped until setFilter adds its bit.
	 */
	public static final int DEFAULT_FILTER	= (ERROR|WARN|STATE|DEBUG|EXCEPTION);

	/**
	 * Output sink. While it is null, currentBuffer returns null and debug calls return without
	 * output.
	 */
	public static AppLog out;

	/** Filter. */
	private static int filter = DEFAULT_FILTER;

	/**
	 * One buffer serves every hexDump call, so a returned buffer is overwritten by the next call.
	 */
	private static StringBuffer sharedBuffer = new StringBuffer(1024);

	/**
	 * Returns a shared buffer holding the hex digits of cnt bytes of buf,
	 * starting at pos, with a space after every four bytes.
	 *
	 * @param buf
	 * @param pos
	 * @param cnt
	 */
	public static StringBuffer hexDump(byte[] buf, int pos, int cnt) {

		synchronized (sharedBuffer) {
			sharedBuffer.delete(0, sharedBuffer.length());
			// Example: bytes 0x0A, 0xFF, 0x01, 0x02, 0x03 give "0aff0102 03". pos + cnt must not
			// pass buf.length.
			for (int bytes = 0; bytes < cnt; ++bytes) {
				int nibble = buf[pos + bytes] & 0xff;
				String theString = Integer.toHexString(nibble);
				if (bytes > 0 && bytes % 4 == 0) {
					sharedBuffer.append(" ");
				}
				// toHexString gives a single digit below 0x10; pad it so every byte takes two
				// characters.
				if (theString.length() == 1) {
					sharedBuffer.append("0");
				}
				sharedBuffer.append(theString);
			}
			return sharedBuffer;
		}
	}


	/**
	 * Set the filter denoting which types[levels] of messages
	 * to retain.
	 *
	 * @param f The filter denoting the levels to allow.
	 *
	 */
	public static void setFilter(int f) {
		// The change is reported at STATE straight through out, bypassing the filter, before the
		// new value takes effect.
		if (out != null) {
			StringBuffer buffer = currentBuffer();
			buffer = buffer.append("DEBUG: setFilter: ");
			buffer.append(f);
			out.output(STATE, buffer);
		}
		filter = f;
	}

	/**
	 * Return the filter defining the types of messages to collect each level
	 * of which is bitwise ORed.
	 *
	 * @return The current filter which defines the levels to allow
	 */
	public static int getFilter() {
		return filter;
	}

	public static void debug0(int level, String arg0) {
		debug9(level, arg0, null, null, null, null,
				null, null, null, null, null );
	}

	/**
	 * One parameter version of debug.
	 */
	public static void debug1(int level, String arg0, Object arg1) {
		debug9(level, arg0, arg1, null, null, null, null,
				null, null, null, null );
	}

	/**
	 * Two parameter version of debug.
	 */
	public static void debug2(int level, String arg0, Object arg1, Object arg2) {
		debug9(level, arg0, arg1, arg2, null, null, null,
				null, null, null, null );
	}

	/**
	 * Three parameter version of debug.
	 */
	public static void debug3(int level, String arg0, Object arg1, Object arg2, Object arg3) {
		debug9(level, arg0, arg1, arg2, arg3, null, null,
				null, null, null, null );
	}

	/**
	 * Four parameter version of debug.
	 */
	public static void debug4(int level, String arg0, Object arg1, Object arg2, Object arg3,
							  Object arg4) {
		debug9(level, arg0, arg1, arg2, arg3, arg4, null,
				null, null, null, null );
	}

	/**
	 * Five parameter version of debug.
	 */
	public static void debug5(int level, String arg0, Object arg1, Object arg2, Object arg3,
							  Object arg4, Object arg5) {
		debug9(level, arg0, arg1, arg2, arg3, arg4, arg5,
				null, null, null, null );
	}

	/**
	 * Six parameter version of debug.
	 */
	public static void debug6(int level, String arg0, Object arg1, Object arg2, Object arg3,
							  Object arg4, Object arg5, Object arg6) {
		debug9(level, arg0, arg1, arg2, arg3, arg4, arg5,
				arg6, null, null, null);
	}

	public static void debug7(int level, String arg0, Object arg1, Object arg2, Object arg3,
							  Object arg4, Object arg5, Object arg6, Object arg7) {
		debug9(level, arg0, arg1, arg2, arg3, arg4, arg5,
				arg6, arg7, null, null);
	}

	public static void debug8(int level, String arg0, Object arg1, Object arg2, Object arg3,
							  Object arg4, Object arg5, Object arg6, Object arg7,
							  Object arg8) {
		debug9(level, arg0, arg1, arg2, arg3, arg4, arg5,
				arg6, arg7, arg8, null );
	}

	public static void debug9(int level, String arg0, Object arg1, Object arg2, Object arg3,
							  Object arg4, Object arg5, Object arg6, Object arg7,
							  Object arg8, Object arg9) {
		// Every bit of level must be enabled, so a combined level such as ERROR|WARN passes only
		// if both bits are in the filter.
		if ((filter & level) != level) {
			return;
		}
		StringBuffer buffer = currentBuffer();
		if (buffer == null) {
			return;
		}
		buffer.append(getLevelName(level));
		buffer.append(": ");
		// arg0 is appended even when null, as the text "null"; later null arguments are skipped.
		buffer.append(arg0);

		if (arg1 != null)	buffer.append(arg1);
		if (arg2 != null)	buffer.append(arg2);
		if (arg3 != null)	buffer.append(arg3);
		if (arg4 != null)	buffer.append(arg4);
		if (arg5 != null)	buffer.append(arg5);
		if (arg6 != null)	buffer.append(arg6);
		if (arg7 != null)	buffer.append(arg7);
		if (arg8 != null)	buffer.append(arg8);
		if (arg9 != null)	buffer.append(arg9);

		if (out != null) {
			out.output(level, buffer);
		} else {
			System.out.println("Level: " + level + ": " + buffer);
		}
	}

	public static void exception(Throwable exception) {
		if (out != null) {
			out.exception(EXCEPTION, null, exception);
		} else {
			System.out.println(exception.toString());
			exception.printStackTrace();
		}
	}

	private static StringBuffer currentBuffer() {
		return (out == null) ? null : out.allocateStringBuffer();
	}

	public abstract StringBuffer allocateStringBuffer();
	public abstract void output(int level, StringBuffer buffer);
	public abstract void exception(int level, StringBuffer buffer, Throwable exception);

	/**
	 * Returns the name of the given level.
	 *
	 * @param level the level to return the name for.
	 * @return the name of the given level.
	 */
	public static String getLevelName(int level) {
		// Only single levels have names, and combined masks give "UNKNOWN". WARN is padded to five
		// characters like ERROR, STATE and DEBUG.
		if (level == ERROR)           return "ERROR";
		else if (level == WARN)       return " WARN";
		else if (level == STATE)      return "STATE";
		else if (level == DEBUG)      return "DEBUG";
		else if (level == DEBUG_SENSITIVE) return "SENSITIVE";
		else if (level == EXCEPTION)  return "EXCEPTION";
		else                          return "UNKNOWN";
	}

}
