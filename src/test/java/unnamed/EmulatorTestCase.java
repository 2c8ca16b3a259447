package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

/**
 * Base class of the game tests: runs legend.MyMIDlet inside MicroEmulator, headless, with the
 * 240x320 "large" device, as org.microemu.app.Headless does (no display needed).
 *
 * <p>The game classes are loaded by MicroEmulator's MIDlet class loader, which rewrites
 * {@code "".getClass().getResourceAsStream(..)} to read the MIDlet's own resources as on a phone.
 * So the test never touches the game classes directly (the copies this test class sees are other,
 * unused classes): it reads and writes their static fields by name through reflection on the
 * classes as that loader loaded them ({@link #get}, {@link #getInt}, {@link #set}, {@link #call}).
 *
 * <p>Keys go through the emulator's input method, like a press on the skin's buttons:
 * {@link #press(String)} with a button name of the device: {@link #SOFT_LEFT}, {@link #SOFT_RIGHT},
 * {@link #UP}, {@link #DOWN}, {@link #LEFT}, {@link #RIGHT}, {@link #FIRE}, "0".."9", {@link #STAR},
 * {@link #POUND}.
 *
 * <p>Surefire gives every test class its own JVM (reuseForks=false), so each test class runs one
 * game from its start; the test methods of one class share it, in name order when the class says
 * {@code @FixMethodOrder(MethodSorters.NAME_ASCENDING)}.
 */
public abstract class EmulatorTestCase {
	public static final String SOFT_LEFT = "SOFT1";
	public static final String SOFT_RIGHT = "SOFT2";
	public static final String UP = "UP";
	public static final String DOWN = "DOWN";
	public static final String LEFT = "LEFT";
	public static final String RIGHT = "RIGHT";
	public static final String FIRE = "SELECT";
	public static final String STAR = "ASTERISK";
	public static final String POUND = "POUND";

	/** One game frame lasts at least 50 ms. */
	public static final long FRAME = 50;

	protected static MIDlet midlet;
	protected static ClassLoader gameLoader;
	private static NoUiDisplayComponent displayComponent;
	private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

	/** Starts the emulator and the MIDlet once per JVM, and waits until the game canvas is up. */
	@BeforeClass
	public static synchronized void startGame() throws Exception {
		// Every test class calls this; the first call in a JVM starts the game, and later calls
		// return at once.
		if (midlet != null)
			return;
		// Set before any AWT class loads, since AWT reads it only once.
		System.setProperty("java.awt.headless", "true");
		PrintStream out = System.out;
		// Output still reaches the real streams, while a copy is collected for failure reports.
		System.setOut(new PrintStream(new Tee(out, console), true, "UTF-8"));
		System.setErr(new PrintStream(new Tee(System.err, console), true, "UTF-8"));
		Logger.setLocationEnabled(false);

		displayComponent = new NoUiDisplayComponent();
		final InputMethod inputMethod = new J2SEInputMethod();
		final FontManager fontManager = new J2SEFontManager();
		// A one-element holder: J2SEDeviceDisplay needs the context, and the context must return
		// that display, so the holder is filled just after.
		final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
		EmulatorContext context = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay[0];
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				// Resources are looked up from the running MIDlet's class, so its loader serves
				// the MIDlet's own files.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				System.out.println("platformRequest " + url);
				// No platform request is carried out; the URL is only printed.
				return false;
			}
		};
		deviceDisplay[0] = new J2SEDeviceDisplay(context);
		Common emulator = new Common(context);
		// "--rms memory" keeps record stores in memory, so each JVM starts with no saved game.
		List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--device",
				"org/microemu/device/large/device.xml", "legend.MyMIDlet"));
		DeviceEntry defaultDevice = new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false);
		emulator.initParams(args, defaultDevice, J2SEDevice.class);
		emulator.initMIDlet(true);

		long end = System.currentTimeMillis() + 20000;
		// Polls every 20 ms for up to 20 s until the game's MIDlet is current.
		while (System.currentTimeMillis() < end) {
			MIDlet current = MIDletBridge.getCurrentMIDlet();
			if (current != null && current.getClass().getName().equals("legend.MyMIDlet")) {
				midlet = current;
				// Every reflective access below goes through this loader.
				gameLoader = current.getClass().getClassLoader();
				break;
			}
			Thread.sleep(20);
		}
		if (midlet == null)
			fail("legend.MyMIDlet did not start\n" + console());
		waitFor("the game canvas", 20000, () -> get("Screen", "canvas") != null);
	}

	// ------------------------------------------------------------------ game state

	/**
	 * The game class as loaded by the MIDlet class loader. A name without a dot is in package
	 * unnamed: "GameCanvas", "Keys", "Sound"; "legend.MyMIDlet" is taken as it is.
	 */
	protected static Class<?> gameClass(String name) {
		try {
			// Initialises the class, so its static initialisers have run before any field is read.
			return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true, gameLoader);
		} catch (ClassNotFoundException e) {
			throw new AssertionError("no game class " + name, e);
		}
	}

	private static Field field(Class<?> c, String name) {
		// getDeclaredField sees only one class, so the search climbs the superclasses.
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + c.getName() + "." + name);
	}

	/** A static field of a game class ("GameCanvas", "menuState"), boxed. */
	protected static Object get(String cls, String name) {
		try {
			return field(gameClass(cls), name).get(null);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** A field of a game object (for example an element of a static array). */
	protected static Object getField(Object obj, String name) {
		try {
			return field(obj.getClass(), name).get(obj);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Sets a field of a game object; an int value is narrowed to the field's byte or short type. */
	protected static void setField(Object obj, String name, Object value) {
		Field f = field(obj.getClass(), name);
		try {
			f.set(obj, convert(value, f.getType()));
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** From the start: the sound prompt answered with the soft key, then the title faded in. */
	protected static void reachTitle(String soundKey) {
		waitFor("the sound prompt", 20000, () -> canvas("menuState") == 1);
		pressUntil(soundKey, 40, () -> canvas("menuState") != 1);
		awaitTitle();
	}

	/** The title menu, faded in. */
	protected static void awaitTitle() {
		waitFor("the title menu", 30000, () -> canvas("menuState") == 3 && canvas("subMenuState") == 0);
		// The result of this wait is ignored: after 10 s the tests go on, whatever the alpha.
		pollFor(10000, () -> canvas("titleAlpha") == 255);
	}

	/**
	 * Title, new game, the intro's last page with every cut-scene marked as played, then back:
	 * map 1, with the whole party as the story gathers it (CartoonDirector rows 11 and 13).
	 */
	protected static void reachMapWithParty() {
		reachTitle(SOFT_LEFT);
		pressUntil(FIRE, 5, () -> canvas("menuState") == 9);
		waitFor("the intro's last page", 90000, () -> canvas("menuState") == 9 && canvas("introStep") == 2
				&& !getBool("GameCanvas", "fadingIn"));
		Object done = get("CartoonDirector", "stepPlayed");
		// Marked before SOFT_RIGHT leaves the intro.
		for (int i = 0; i < Array.getLength(done); i++)
			Array.setByte(done, i, (byte) 1);
		press(SOFT_RIGHT);
		waitFor("map 1", 30000, () -> canvas("menuState") == 4 && canvas("gameMode") == 1
				&& !getBool("GameResourceLoader", "loading") && !getBool("GameCanvas", "fadeActive"));
		// This runs on the test thread while the game thread runs.
		call("GameCanvas", "initRoles", 3);
	}

	/** An int field of a game object. */
	protected static int intOf(Object o, String name) {
		return toInt(getField(o, name));
	}

	/** Party member i in battle (GameCanvas.units). */
	protected static Object unit(int i) {
		return getElement("GameCanvas", "units", i);
	}

	/** The monster of map 1 (id 51, grid row 1), or null. */
	protected static Object monster() {
		Object row = getElement("GameCanvas", "grid", 1);
		for (int i = 0; i < Array.getLength(row); i++) {
			Object n = Array.get(row, i);
			if (toInt(getField(n, "id")) == 51)
				return n;
		}
		return null;
	}

	/** Puts the lead on the monster: its own update meets it, the encounter effect, then state 7, then 5. */
	protected static void touchMonster() {
		Object m = monster();
		assertNotNull("monster 51 on map 1", m);
		waitFor("the monster on the map", 20000, () -> toInt(getField(m, "active")) == 1);
		Object lead = getElement("GameCanvas", "partySprites", 0);
		setField(lead, "posX", Integer.valueOf(intOf(m, "posX")));
		setField(lead, "posY", Integer.valueOf(intOf(m, "posY")));
		// State 7 can pass quickly, so either state counts as arrived.
		waitFor("the loading state", 10000, () -> canvas("menuState") == 7 || canvas("menuState") == 5);
		waitFor("the battle", 20000, () -> canvas("menuState") == 5 && !getBool("GameResourceLoader", "loading"));
	}

	/** A static number or char field as int (byte, short, int, long, char); a boolean as 0/1. */
	protected static int getInt(String cls, String name) {
		return toInt(get(cls, name));
	}

	protected static boolean getBool(String cls, String name) {
		// A field that is not a boolean fails with ClassCastException.
		return ((Boolean) get(cls, name)).booleanValue();
	}

	/** Element i of a static array field, boxed; an int[][] gives int[] for each i. */
	protected static Object getElement(String cls, String name, int i) {
		return Array.get(get(cls, name), i);
	}

	/** A GameCanvas static as int: canvas("menuState"). */
	protected static int canvas(String name) {
		return getInt("GameCanvas", name);
	}

	static int toInt(Object v) {
		// A long keeps only its low 32 bits.
		if (v instanceof Number)
			return ((Number) v).intValue();
		if (v instanceof Character)
			return ((Character) v).charValue();
		if (v instanceof Boolean)
			return ((Boolean) v).booleanValue() ? 1 : 0;
		throw new AssertionError("not a number: " + v);
	}

	/** Sets a static field; an int value is narrowed to the field's byte or short type. */
	protected static void set(String cls, String name, Object value) {
		Field f = field(gameClass(cls), name);
		try {
			// Field.set refuses static final fields even after setAccessible; this gives a clearer
			// message.
			if (Modifier.isFinal(f.getModifiers()))
				throw new AssertionError("final field " + cls + "." + name);
			f.set(null, convert(value, f.getType()));
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Object convert(Object value, Class<?> type) {
		if (value instanceof Number) {
			Number n = (Number) value;
			// Narrowing keeps the low bits: 900 put into a byte field becomes -124, while a short
			// keeps 900.
			if (type == byte.class)
				return Byte.valueOf(n.byteValue());
			if (type == short.class)
				return Short.valueOf(n.shortValue());
			if (type == int.class)
				return Integer.valueOf(n.intValue());
			if (type == long.class)
				return Long.valueOf(n.longValue());
			if (type == char.class)
				return Character.valueOf((char) n.intValue());
		}
		// Anything else passes unchanged. Field.set widens a value but never narrows it, hence the
		// cases above.
		return value;
	}

	/**
	 * Calls a static method of a game class by name; the first method with that name and as many
	 * parameters is taken, and int arguments are narrowed to byte or short parameters. Runs on the
	 * test thread, next to the game thread.
	 */
	protected static Object call(String cls, String name, Object... args) {
		for (Class<?> k = gameClass(cls); k != null; k = k.getSuperclass()) {
			for (Method m : k.getDeclaredMethods()) {
				// The order of getDeclaredMethods is not specified, so only a name with no other
				// overload of the same parameter count picks a known method.
				if (!m.getName().equals(name) || m.getParameterTypes().length != args.length)
					continue;
				Object[] a = new Object[args.length];
				for (int i = 0; i < args.length; i++)
					a[i] = convert(args[i], m.getParameterTypes()[i]);
				m.setAccessible(true);
				try {
					// Instance methods are invoked on Screen.canvas.
					return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : get("Screen", "canvas"), a);
				} catch (Exception e) {
					// An exception thrown inside the game arrives as InvocationTargetException and
					// is kept as the cause.
					throw new AssertionError("call " + cls + "." + name, e);
				}
			}
		}
		throw new AssertionError("no method " + cls + "." + name + " with " + args.length + " parameters");
	}

	/** The game thread is still running (it ends when the game quits or dies). */
	protected static boolean gameThreadAlive() {
		Object canvas = get("Screen", "canvas");
		// False before the canvas exists.
		return canvas != null && ((Thread) getField(canvas, "gameThread")).isAlive();
	}

	// ------------------------------------------------------------------ keys

	private static J2SEButton button(String name) {
		for (Iterator<?> it = DeviceFactory.getDevice().getButtons().iterator(); it.hasNext();) {
			J2SEButton b = (J2SEButton) it.next();
			if (b.getName().equals(name))
				return b;
		}
		throw new AssertionError("no button " + name);
	}

	private static J2SEInputMethod input() {
		return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
	}

	/**
	 * Presses and releases a device button, then waits until the game loop has taken the key
	 * (GameCanvas.keyBuffer[2] cleared) and one more frame has run.
	 */
	protected static void press(String name) {
		J2SEButton b = button(name);
		// Press and release are sent back to back, so the game sees a tap, not a hold.
		input().buttonPressed(b, '\0');
		input().buttonReleased(b, '\0');
		// the emulator's event thread delivers the key later: wait until its queue has passed it
		CountDownLatch delivered = new CountDownLatch(1);
		// callSerially is queued behind the key events, so its countDown shows they have been
		// handled.
		javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(delivered::countDown);
		waitFor("key " + name + " delivered", 5000, () -> delivered.getCount() == 0);
		waitFor("key " + name + " taken by the game loop", 5000,
				() -> ((int[]) get("GameCanvas", "keyBuffer"))[2] == 0);
		// a frame that handles a key can be slow (opening a player, loading): wait for its update
		int frame = canvas("frameCount");
		// A dead game thread also ends the wait, so a key that quits the game does not time out.
		waitFor("the frame of key " + name, 5000, () -> canvas("frameCount") != frame || !gameThreadAlive());
		// Two more frames, so the key's effects show in the fields and on screen.
		sleep(2 * FRAME);
	}

	protected static void press(String name, int times) {
		for (int i = 0; i < times; i++)
			press(name);
	}

	/** Holds a button down for ms milliseconds (the map walks while an arrow is held). */
	protected static void hold(String name, long ms) {
		J2SEButton b = button(name);
		input().buttonPressed(b, '\0');
		sleep(ms);
		input().buttonReleased(b, '\0');
		sleep(2 * FRAME);
	}

	/** Presses the button until the condition holds, at most max times; false if it never held. */
	protected static boolean pressUntil(String name, int max, BooleanSupplier condition) {
		for (int i = 0; i < max; i++) {
			// Checked before each press, so nothing is pressed if it already holds; one last check
			// follows the final press.
			if (condition.getAsBoolean())
				return true;
			press(name);
		}
		return condition.getAsBoolean();
	}

	// ------------------------------------------------------------------ waiting

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Polls the condition every frame; false if it did not hold within timeoutMs. */
	protected static boolean pollFor(long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			if (condition.getAsBoolean())
				return true;
			// The condition is evaluated at least once, even with a zero timeout.
			if (System.currentTimeMillis() > end)
				return false;
			sleep(FRAME);
		}
	}

	/**
	 * Waits until the condition holds, else fails naming what was awaited, with the main
	 * GameCanvas states, a screenshot (target/screens/failed-*.png) and the console's end.
	 */
	protected static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
		if (!pollFor(timeoutMs, condition))
			fail("timed out waiting for " + what + "\n" + describe());
	}

	/** A line of the main GameCanvas states, a screenshot and the end of the console. */
	protected static String describe() {
		StringBuilder s = new StringBuilder();
		// Names that GameCanvas lacks are skipped.
		for (String name : new String[] { "menuState", "subMenuState", "gameMode", "phase", "gameSubState" }) {
			try {
				s.append(name).append('=').append(canvas(name)).append(' ');
			} catch (Throwable e) {
				// not a field of GameCanvas
			}
		}
		try {
			s.append("gameThreadAlive=").append(gameThreadAlive());
		} catch (Throwable e) {
			// no canvas yet
		}
		try {
			s.append("\nscreen: ").append(saveScreen("failed-" + System.currentTimeMillis()));
		} catch (Throwable e) {
			s.append("\nno screen: ").append(e);
		}
		String c = console();
		// Only the last 4000 characters of the console.
		s.append("\nconsole (end):\n").append(c.length() > 4000 ? c.substring(c.length() - 4000) : c);
		return s.toString();
	}

	// ------------------------------------------------------------------ screen and console

	/** A copy of the 240x320 screen as the emulator last painted it. */
	protected static BufferedImage screen() {
		J2SEMutableImage image = (J2SEMutableImage) displayComponent.getDisplayImage();
		if (image == null)
			throw new AssertionError("nothing painted yet");
		java.awt.Image awt = image.getImage();
		// Drawn into a fresh RGB image, so later frames do not change the saved copy.
		BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(awt, 0, 0, null);
		return copy;
	}

	/** Saves the screen as target/screens/NAME.png and returns the file. */
	protected static File saveScreen(String name) throws IOException {
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		ImageIO.write(screen(), "png", file);
		return file;
	}

	/** Everything printed so far (the game's System.out and the emulator's log). */
	protected static String console() {
		// Same lock as the Tee writes, so a read never sees half of a write.
		synchronized (console) {
			try {
				return console.toString("UTF-8");
			} catch (IOException e) {
				return console.toString();
			}
		}
	}

	private static final class Tee extends OutputStream {
		private final OutputStream a, b;

		Tee(OutputStream a, OutputStream b) {
			this.a = a;
			this.b = b;
		}

		public void write(int c) throws IOException {
			// The first stream is written outside the lock; only the buffer is shared by both
			// tees.
			a.write(c);
			synchronized (b) {
				b.write(c);
			}
		}

		public void write(byte[] buf, int off, int len) throws IOException {
			a.write(buf, off, len);
			synchronized (b) {
				b.write(buf, off, len);
			}
		}

		/**
		 * Only the first stream is flushed; the in-memory buffer needs none.
		 */
		public void flush() throws IOException {
			a.flush();
		}
	}
}
