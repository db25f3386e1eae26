package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * STAND-IN for the glue of the outside porting and billing SDK (not the SDK itself):
 * holds the running MIDlet, the stage-screen size and sound switch, and reads the
 * stage script "/jy.txt" (UTF-8: "[SECTION]" lines, then "KEY=VALUE" lines).
 */
public class JYWrapper {

	static JMIDlet midlet;
	static boolean soundEnabled;
	static int screenWidth;
	static int screenHeight;
	static JYWrapper script = new JYWrapper("/jy.txt");

	/** section name to its Hashtable of keys */
	Hashtable stages = new Hashtable();

	private JYWrapper(String path) {
		try {
			InputStream in = "".getClass().getResourceAsStream(path);
			StringBuffer text = new StringBuffer();
			byte[] buf = new byte[512];
			int n;
			while ((n = in.read(buf)) > 0) {
				text.append(new String(buf, 0, n, "UTF-8"));
			}
			in.close();
			Hashtable section = null;
			int start = 0;
			String all = text.toString();
			while (start < all.length()) {
				int end = all.indexOf('\n', start);
				if (end < 0) {
					end = all.length();
				}
				String line = all.substring(start, end).trim();
				start = end + 1;
				int eq = line.indexOf('=');
				if (line.startsWith("[") && line.endsWith("]")) {
					section = new Hashtable();
					stages.put(line.substring(1, line.length() - 1), section);
				} else if (section != null && eq > 0) {
					section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** the value of key in section, or null */
	String getString(String section, String key) {
		Hashtable keys = (Hashtable) stages.get(section);
		return keys == null ? null : (String) keys.get(key);
	}

	/** the value of key in section as an int, 0 when missing */
	int getInt(String section, String key) {
		String value = getString(section, key);
		return value == null ? 0 : Integer.parseInt(value);
	}
}
