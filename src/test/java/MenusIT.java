/*
 * Integration tests that walk the Game's menu screens with key presses through Phone and check the
 * state, menu_items, the localisation and what ctx_load reads back from the record store. Each
 * test starts from a new Phone whose record store has been deleted, so settings saved by one test
 * do not reach the next. A second Game built on the same MIDlet serves as the reader: calling its
 * ctx_load shows what the running game has already written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The menu screens of Game with the packed resources, on the MIDlet booted in MicroEmulator.
 */
public class MenusIT
{
	@Test
	public void firstStartShowsSplashThenLanguageChoiceThenMainMenuInThatLanguage() throws Exception
	{
		Phone phone = new Phone();
		// After SPLASH_TICKS_WORMS frames the game is still on a splash; three more reach the
		// language screen, the same count toMainMenu uses.
		phone.frames(Game.SPLASH_TICKS_WORMS);
		assertEquals(Game.STATE_SPLASH, phone.state());
		phone.frames(3);
		assertEquals(Game.STATE_LANGUAGE, phone.state());
		// One step down selects French, as the assertions show; back is ignored here because there
		// is no earlier choice to return to.
		phone.press('8');
		phone.back();
		assertEquals("back does not leave the first language choice", Game.STATE_LANGUAGE, phone.state());
		phone.press(Phone.LEFT_SOFT);
		phone.frame();
		assertEquals(Game.STATE_MENU_MAIN, phone.state());
		assertEquals(Resource.LOCALISATION_French, phone.game.res_get_localisation());
		assertEquals("Un joueur", phone.menu()[0]);
	}

	@Test
	public void languageFromOptionsAppliesAndBackRestoresThePreviousOne() throws Exception
	{
		Phone phone = new Phone().toMainMenu();
		// Options is item 2 of the main menu and Language item 0 of options.
		phone.choose(2);
		phone.choose(0);
		assertEquals(Game.STATE_LANGUAGE, phone.state());
		// Two steps down already show German text, so the screen previews each language under the
		// cursor, and back must undo that preview.
		phone.press('8');
		phone.press('8');
		assertEquals("Sprache waehlen", phone.game.res_get_string(Resource.language_screen_choose_language));
		phone.back();
		assertEquals(Game.STATE_MENU_OPTIONS, phone.state());
		assertEquals(Resource.LOCALISATION_English, phone.game.res_get_localisation());
		assertEquals("Language", phone.menu()[0]);

		phone.choose(0);
		// Choosing item 4 applies Italian at once and returns to options.
		phone.choose(4);
		assertEquals(Game.STATE_MENU_OPTIONS, phone.state());
		assertEquals(Resource.LOCALISATION_Italian, phone.game.res_get_localisation());
		assertEquals("Lingua", phone.menu()[0]);
	}

	@Test
	public void soundAndWindTogglesAreSavedInTheRecordStore() throws Exception
	{
		Phone phone = new Phone().toMainMenu();
		phone.choose(2);
		// Sound is item 1 and wind item 2 of options; each choose toggles one and relabels its
		// entry.
		phone.choose(1);
		phone.choose(2);
		assertEquals("Sound off", phone.menu()[1]);
		assertEquals("Wind off", phone.menu()[2]);

		// The second Game reads what the first saved, so each toggle is written when chosen; the
		// second wind toggle is seen by a fresh ctx_load too.
		Game again = new Game(Phone.midlet);
		again.ctx_load();
		assertFalse(again.sound_on);
		assertFalse(again.wind_on);
		phone.choose(2);
		again.ctx_load();
		assertTrue(again.wind_on);
	}

	@Test
	public void resetProgressKeepsLevelsOnNoAndRestoresDefaultsOnYes() throws Exception
	{
		Phone phone = new Phone().toMainMenu();
		// This key sequence on the main menu sets every world's current level to 5, as the cheat
		// test confirms from the store.
		phone.keys("262292");
		phone.choose(2);
		phone.choose(3);
		assertEquals(Game.STATE_RESET, phone.state());
		// Back on the reset question answers no and leaves the levels as they were.
		phone.back();
		assertEquals(Game.STATE_MENU_OPTIONS, phone.state());
		assertArrayEquals(new byte[] { 5, 5, 5, 5 }, phone.game.current_level);

		phone.choose(3);
		// Left soft answers yes: the stored levels return to 1 each, and wind_on is still true.
		phone.press(Phone.LEFT_SOFT);
		phone.frame();
		assertEquals(Game.STATE_MENU_OPTIONS, phone.state());
		Game again = new Game(Phone.midlet);
		again.ctx_load();
		assertArrayEquals(new byte[] { 1, 1, 1, 1 }, again.current_level);
		assertTrue(again.wind_on);
	}

	@Test
	public void helpOpensEachPageThatScrollsAndGoesBack() throws Exception
	{
		Phone phone = new Phone().toMainMenu();
		phone.choose(3);
		int[] pages = { Game.STATE_HELP_BASICS, Game.STATE_HELP_BUILDINGS, Game.STATE_HELP_BONUS_BUILDINGS, Game.STATE_HELP_WEAPONS, Game.STATE_HELP_CONTROLS };
		for (int page = 0; page < pages.length; page++)
		{
			assertEquals(Game.STATE_HELP, phone.state());
			// Each page is chosen by its position in the help list, in the order of pages.
			phone.choose(page);
			assertEquals(pages[page], phone.state());
			phone.press('8');
			// One press down must move menu_cur_pos from 0 to 1; back then returns to the help
			// list for the next page.
			assertEquals("page " + page + " scrolls", 1, ((Integer)Phone.get(phone.game, "menu_cur_pos")).intValue());
			phone.back();
		}
		assertEquals(Game.STATE_HELP, phone.state());
	}

	@Test
	public void creditsShowTheMidletVersionAndAboutGoesBack() throws Exception
	{
		Phone phone = new Phone().toMainMenu();
		phone.choose(4);
		assertEquals(Game.STATE_CREDITS, phone.state());
		// The last credits line carries the MIDlet version; About's fourth line is checked next.
		assertEquals("Version 1.0.0", phone.menu()[phone.menu().length - 1]);
		phone.back();
		phone.choose(5);
		assertEquals(Game.STATE_ABOUT, phone.state());
		assertEquals("(c) 2004", phone.menu()[3]);
		phone.back();
		assertEquals(Game.STATE_MENU_MAIN, phone.state());
	}

	@Test
	public void cheatCodesOpenEveryLevelAndUnlockEverything() throws Exception
	{
		Phone phone = new Phone().toMainMenu();
		// The value read by a second Game shows the levels were saved, not only set.
		phone.keys("262292");
		Game again = new Game(Phone.midlet);
		again.ctx_load();
		assertArrayEquals(new byte[] { 5, 5, 5, 5 }, again.current_level);
		assertFalse(phone.game.everything_unlocked);
		// A second sequence sets everything_unlocked on the running game.
		phone.keys("4663437");
		assertTrue(phone.game.everything_unlocked);
	}
}
