/*
 * Loads key-to-text pairs once, on first getInstance, by reading /strings.txt as UTF-8 one
 * character at a time; getString returns null for any key the file lacks.
 */
package unnamed;

import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The game's texts, read once from the key=value lines of /strings.txt (UTF-8).
 */
public class Localizer {
	private static Localizer instance;
	private Hashtable strings = new Hashtable();

	public static synchronized Localizer getInstance() {
		if (instance == null)
			instance = new Localizer();
		return instance;
	}

	private Localizer() {
		try {
			InputStreamReader reader = new InputStreamReader(getClass()
					.getResourceAsStream("/strings.txt"), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = reader.read();
				// The end of the stream also closes a line, so a last line with no newline is
				// still stored.
				if (c == '\n' || c == -1) {
					String text = line.toString();
					int equals = text.indexOf('=');
					// Lines with no '=', or starting with it, are skipped; trim also drops a
					// trailing carriage return.
					if (equals > 0)
						strings.put(text.substring(0, equals).trim(), text.substring(
								equals + 1).trim());
					line.setLength(0);
				} else
					line.append((char) c);
			} while (c != -1);
			reader.close();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	public String getString(String key) {
		return (String) strings.get(key);
	}
}
