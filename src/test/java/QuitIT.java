import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Quit ends the MIDlet, so it runs in a JVM of its own.
 */
public class QuitIT
{
	@Test
	public void quitAsksFirstNoReturnsYesEndsTheMidlet() throws Exception
	{
		Phone phone = new Phone().toMainMenu();
		phone.choose(6);
		assertEquals(Game.STATE_QUIT, phone.state());
		// Back on the quit prompt means no.
		phone.back();
		assertEquals(Game.STATE_MENU_MAIN, phone.state());
		phone.choose(6);
		phone.press(Phone.LEFT_SOFT);
		phone.frames(3);
		// Once the MIDlet has ended, the bridge no longer reports it as current.
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
