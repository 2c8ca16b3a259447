package unnamed;

/**
 * Holds the one game canvas. GameCanvas sets it first thing in its constructor.
 */
final class Screen {
	/**
	 * Null until GameCanvas sets it in its constructor.
	 */
	static GameCanvas canvas;
}
