/*
 * Integration tests that reach a level through the real menus and then drive the Ingame frame by
 * frame, reading its private fields with Phone.get. level() stops at the first turn's message and
 * toMove() leaves it for walking. worm() finds the active worm of the side whose turn it is, and
 * assertWormDrawn() compares one pixel of its sprite with the rendered screen. WeaponsIT reuses
 * these static helpers, and each call to level() starts from a new Phone, so the record store
 * starts empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A level started from the menus: loading, drawing, turns, the worm's moves and pause.
 */
public class LevelIT
{
	/** Single player, the first world and level, up to the first turn's message. */
	static Phone level() throws Exception
	{
		// Each choose(0) first presses up eight times, so it takes the top item whatever cursor
		// position an earlier screen left.
		Phone phone = new Phone().toMainMenu();
		phone.choose(0);
		phone.choose(0);
		phone.choose(0);
		// The first test expects STATE_TURN_START right after these two frames.
		phone.frames(2);
		return phone;
	}

	static Ingame ingame(Phone phone)
	{
		return (Ingame)Phone.get(phone.game, "ingame");
	}

	static int state(Phone phone)
	{
		return ingame(phone).game_state;
	}

	static Worm worm(Phone phone)
	{
		Ingame ingame = ingame(phone);
		// players_turn true picks side 0 and false picks side 1; worm_index holds the active worm
		// of each side, so the result follows the turn.
		int side = ingame.players_turn ? 0 : 1;
		return ((Worm[][])Phone.get(ingame, "worms"))[side][((int[])Phone.get(ingame, "worm_index"))[side]];
	}

	/** From the turn's message past the building menu to walking the worm. */
	static void toMove(Phone phone)
	{
		// If the 5-then-back flow lands anywhere but STATE_MOVE, the assertion stops the caller
		// before it drives the wrong state.
		phone.press('5');
		phone.back();
		assertEquals(Ingame.STATE_MOVE, state(phone));
	}

	/** The current worm's colour is on the screen at its place under the camera. */
	static void assertWormDrawn(Phone phone)
	{
		Worm w = worm(phone);
		int[] rgb = new int[1];
		// Samples the centre of the current frame in the sprite sheet: frames lie side by side, lx
		// wide, and dir selects the second row, each ly high. For lx 16, ly 16, frame 2 and dir
		// true, that is (40, 24).
		w.worm_anim.frames.getRGB(rgb, 0, 1, w.frame * w.worm_anim.lx + (w.worm_anim.lx >> 1), (w.dir ? 1 : 0) * w.worm_anim.ly + (w.worm_anim.ly >> 1), 1, 1);
		int cam_x = ((Integer)Phone.get(ingame(phone), "cam_x")).intValue();
		int cam_y = ((Integer)Phone.get(ingame(phone), "cam_y")).intValue();
		// Alpha is masked off because Phone.rgb returns only the low 24 bits; the worm's x and y
		// minus the camera must be where that centre pixel appears.
		assertEquals(rgb[0] & 0xFFFFFF, phone.rgb(w.x - cam_x, w.y - cam_y));
	}

	@Test
	public void levelFromTheMenusShowsMapWormsAndTheTurnMessage() throws Exception
	{
		Phone phone = level();
		Ingame ingame = ingame(phone);
		assertEquals(Ingame.STATE_TURN_START, ingame.game_state);
		assertTrue(ingame.players_turn);
		assertTrue(((String)Phone.get(ingame, "message")).startsWith("It's Player 1 ...\nyour go!"));
		Worm[][] worms = (Worm[][])Phone.get(ingame, "worms");
		assertEquals(3, worms[0].length);
		assertEquals(3, worms[1].length);
		// level_01 puts side one's first worm on the sky cell (2, 8) and side two's last at (37, 8)
		assertEquals(2 * 16 + 8, worms[0][0].x);
		assertEquals(37 * 16 + 8, worms[1][2].x);
		assertEquals(9 * 16 - 8, worms[1][2].y);
		phone.frame();
		assertWormDrawn(phone);
		// the grass row under the worm, drawn from the scheme's tiles
		int[] grass = new int[1];
		// The tile sheet is read at (8, 24), the middle of a tile in its second 16-pixel row; only
		// cam_y is subtracted for the screen point.
		phone.game.bkgnd_tiles.frames.getRGB(grass, 0, 1, 8, 16 + 8, 1, 1);
		int cam_y = ((Integer)Phone.get(ingame, "cam_y")).intValue();
		assertEquals(grass[0] & 0xFFFFFF, phone.rgb(4, 9 * 16 + 8 - cam_y));
	}

	@Test
	public void wormWalkedIntoWaterDiesAndTheTurnPasses() throws Exception
	{
		Phone phone = level();
		toMove(phone);
		Worm walker = worm(phone);
		// The key is held rather than pressed, and frames run until the state leaves STATE_MOVE,
		// capped at 300 so a worm that never dies fails the assertion instead of looping.
		phone.game.keyPressed('6');
		for (int i = 0; i < 300 && state(phone) == Ingame.STATE_MOVE; i++)
		{
			phone.frame();
		}
		phone.game.keyReleased('6');
		assertEquals(Ingame.STATE_WORM_DIED, state(phone));
		assertEquals(0, walker.health);
		// Twelve frames let STATE_WORM_DIED play out and hand the turn to the other side.
		phone.frames(12);
		Ingame ingame = ingame(phone);
		assertFalse(ingame.players_turn);
		assertEquals(Ingame.STATE_TURN_START, ingame.game_state);
		assertTrue(((String)Phone.get(ingame, "message")).startsWith("It's Wormulon ...\nGet ready!"));
		// The computer's turn message clears by itself; the loop waits for STATE_AI, then checks
		// that side's worm is drawn.
		while (ingame.game_state == Ingame.STATE_TURN_START)
		{
			phone.frame();
		}
		assertEquals(Ingame.STATE_AI, ingame.game_state);
		assertWormDrawn(phone);
	}

	@Test
	public void wormJumpsForwardAndBackAndLandsOnTheGround() throws Exception
	{
		Phone phone = level();
		toMove(phone);
		Worm w = worm(phone);
		int x = w.x, y = w.y;
		// '2' jumps forward, the way the worm faces, and '8' backward; 20 frames let either arc
		// land at the starting height.
		phone.press('2');
		assertTrue(w.falling);
		phone.frames(20);
		assertFalse(w.falling);
		assertEquals(y, w.y);
		assertTrue("forward is the way it faces (right)", w.x > x);
		x = w.x;
		phone.press('8');
		phone.frames(20);
		assertEquals(y, w.y);
		assertTrue(w.x < x);
	}

	@Test
	public void pauseResumesTheSameMomentAndQuitLeavesTheLevel() throws Exception
	{
		Phone phone = level();
		toMove(phone);
		// A short walk, then one frame after release so the worm has stopped before x is read.
		phone.game.keyPressed('6');
		phone.frames(5);
		phone.game.keyReleased('6');
		phone.frame();
		int x = worm(phone).x;
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(Ingame.STATE_PAUSE, state(phone));
		// While paused, '6' must not move the worm.
		phone.press('6');
		phone.frames(3);
		assertEquals(x, worm(phone).x);
		phone.press(Phone.LEFT_SOFT);
		assertEquals(Ingame.STATE_MOVE, state(phone));

		// hideNotify then showNotify must put the game in pause on its own.
		phone.game.hideNotify();
		phone.frame();
		phone.game.showNotify();
		assertEquals(Ingame.STATE_PAUSE, state(phone));
		// '8' moves to the pause menu's second item, which left soft picks to quit; one more frame
		// drops ingame and returns to the main menu.
		phone.press('8');
		phone.press(Phone.LEFT_SOFT);
		phone.frame();
		assertNull(Phone.get(phone.game, "ingame"));
		assertEquals(Game.STATE_MENU_MAIN, phone.state());
		assertNotNull(phone.menu());
	}
}
