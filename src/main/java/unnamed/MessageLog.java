package unnamed;

import java.util.Vector;

/**
 * Saved list of strings; saveGame writes each entry with writeUTF and loadGame adds them back as
 * Strings.
 */
public final class MessageLog
{
	static Vector entries = new Vector();

	static void clear() {
		// Empties the vector in place, so anyone holding entries sees it empty too.
		entries.removeAllElements();
	}
}
