package unnamed;

/**
 * Dialog and animation switches of the map. finished lets a key leave game mode 13; a loaded
 * game starts with the dialog switches off.
 */
public final class Flags
{
	/**
	 * These are static, so each switch keeps its value until it is set again.
	 */
	static boolean finished;
	static boolean dialogShown;
	static boolean dialogPending;
	static boolean dialogActive;
}
