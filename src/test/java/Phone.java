import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: boots the packaged MIDlet once per JVM in MicroEmulator's headless mode, stops the
 * frame loop of its Game and drives a Game frame by frame with the key codes the phone sends.
 */
final class Phone
{
	static final int LEFT_SOFT = CCanvas.KEY_SOFTKEY1;
	static final int RIGHT_SOFT = CCanvas.KEY_SOFTKEY2;

	static CMIDlet midlet;
	final Game game;
	final Image screen;

	/**
	 * A new Game on the booted MIDlet, made as CMIDlet makes its own, over an empty record store.
	 */
	Phone() throws Exception
	{
		if (midlet == null)
		{
			// The MIDlet is static, so it is booted only once per JVM and shared by every test.
			Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", System.getProperty("forts.jad"), "CMIDlet" });
			// Waits at most 400 × 25 ms = 10 s for the MIDlet to show its Game.
			for (int t = 0; t < 400 && !(MIDletBridge.getCurrentMIDlet() instanceof CMIDlet && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof Game); t++)
			{
				Thread.sleep(25);
			}
			midlet = (CMIDlet)MIDletBridge.getCurrentMIDlet();
			((Game)Display.getDisplay(midlet).getCurrent()).stop();
			Thread.sleep(200);
		}
		try
		{
			// Each Phone starts from an empty record store, as on a first start; the exception
			// only means none exists yet.
			RecordStore.deleteRecordStore(Game.RMS_FILENAME);
		}
		catch (RecordStoreException e)
		{
			// no record yet
		}
		game = new Game(midlet);
		screen = Image.createImage(game.slx, game.sly);
	}

	void frame()
	{
		// One paint call is one frame, because the game advances inside paint.
		game.paint(screen.getGraphics());
	}

	void frames(int n)
	{
		for (int i = 0; i < n; i++)
		{
			frame();
		}
	}

	/** A key pressed for one frame, then released. */
	void press(int key)
	{
		game.keyPressed(key);
		frame();
		game.keyReleased(key);
	}

	/** The right soft key, then the screen it leads to. */
	void back()
	{
		press(RIGHT_SOFT);
		// The extra frame lets the next screen appear.
		frame();
	}

	/** A key held for n frames. */
	void hold(int key, int n)
	{
		game.keyPressed(key);
		// n - 1 frames held plus one after the release make n frames in all.
		frames(n - 1);
		game.keyReleased(key);
		frame();
	}

	void keys(String keys)
	{
		for (int i = 0; i < keys.length(); i++)
		{
			press(keys.charAt(i));
			// A free frame between keys keeps repeated characters apart as separate presses.
			frame();
		}
	}

	/** Through the splash screens and the language screen, in English, to the main menu. */
	Phone toMainMenu()
	{
		// These frames pass the splash onto the language screen, where the left soft key takes
		// English.
		frames(Game.SPLASH_TICKS_WORMS + 3);
		press(LEFT_SOFT);
		frame();
		return this;
	}

	/** Picks item pos of the menu on screen and shows the next screen. */
	void choose(int pos)
	{
		// Presses up return the cursor to the first item, so pos counts from the top.
		for (int i = 0; i < 8; i++)
		{
			press('2');
		}
		for (int i = 0; i < pos; i++)
		{
			press('8');
		}
		press(LEFT_SOFT);
		frames(2);
	}

	int state()
	{
		return ((Integer)get(game, "game_state")).intValue();
	}

	String[] menu()
	{
		return (String[])get(game, "menu_items");
	}

	int rgb(int x, int y)
	{
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	static Object get(Object owner, String name)
	{
		try
		{
			// Only fields declared on the runtime class itself are found; any failure is rethrown
			// unchecked.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	static void set(Object owner, String name, Object value)
	{
		try
		{
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner, value);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
