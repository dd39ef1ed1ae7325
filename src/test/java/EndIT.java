/*
 * Integration tests that play a level to its end, check the end message, then follow Game through
 * the screens that come after. A level is ended by a shot at the computer's stronghold, by setting
 * a side's worm health to zero, by a wonder that stands its turns, or by the computer's own fire.
 * After each end, the tests check where Game goes next: the next level or world, the saved
 * progress, the main menu or the two-player series.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The computer side, the ends of a level and Game's flow after them: progress and the two-player
 * series.
 */
public class EndIT
{
	static String message(Phone phone)
	{
		// Reads Ingame's message field through Phone.get.
		return (String)Phone.get(LevelIT.ingame(phone), "message");
	}

	/** Past the end-of-game message to Game's next screen. */
	static void leave(Phone phone)
	{
		assertEquals(Ingame.STATE_GAME_OVER, LevelIT.state(phone));
		// 25 frames let the game-over message settle before LEFT_SOFT is pressed; the later frame
		// lets Game drop its Ingame, which the null check confirms.
		phone.frames(25);
		phone.press(Phone.LEFT_SOFT);
		phone.frame();
		assertNull(Phone.get(phone.game, "ingame"));
	}

	/** Takes every worm of a side, then ends the turn with a stronghold, so the level ends. */
	static void wormsGone(Phone phone, int side)
	{
		Worm[] worms = ((Worm[][])Phone.get(LevelIT.ingame(phone), "worms"))[side];
		for (int w = 0; w < worms.length; w++)
		{
			// Health is set directly, with no hit, so no respawn is flagged and the side counts as
			// having no worms.
			worms[w].health = 0;
		}
		BuildingIT.pick(phone, 0, 0);
		BuildingIT.place(phone, 0);
		// Four frames let the placement end the turn, and the level-end check runs with it.
		phone.frames(4);
	}

	/** Ends the player's turn by laying foundations at column 4, beside its stronghold. */
	static void passTurn(Phone phone)
	{
		BuildingIT.pick(phone, 0, 1);
		// The offset moves the cursor from the worm's column to column 4: a worm at x 96 gives 4 -
		// 6 = -2, using integer division by 16.
		BuildingIT.place(phone, 4 - LevelIT.worm(phone).x / 16);
		assertEquals(Ingame.STATE_SETTLE, LevelIT.state(phone));
	}

	@Test
	public void levelWonByFellingTheComputersStrongholdOpensAndSavesTheNextLevel() throws Exception
	{
		Phone phone = WeaponsIT.armed(0);
		Building stronghold = WeaponsIT.enemy(phone, Ingame.ITEM_STRONGHOLD);
		// Health of 30 lets one shot from weapon 0 fell the stronghold.
		stronghold.health = 30;
		WeaponsIT.weapon(phone, 0, 0);
		WeaponsIT.fireAt(phone, stronghold);
		for (int i = 0; i < 300 && LevelIT.state(phone) != Ingame.STATE_GAME_OVER; i++)
		{
			phone.frame();
		}
		assertEquals("Wormulon has no\nstronghold left!\nSuccess!\nPlayer 1 wins!", message(phone));
		leave(phone);
		assertEquals(Game.STATE_LEVEL_COMPLETE, phone.state());
		// A fresh Game that loads the saved context shows the progress was stored, with the first
		// entry moved from 1 to 2.
		Game again = new Game(Phone.midlet);
		again.ctx_load();
		assertArrayEquals(new byte[] { 2, 1, 1, 1 }, again.current_level);
		// Eight frames pass before LEFT_SOFT, and three more let the next level start.
		phone.frames(8);
		phone.press(Phone.LEFT_SOFT);
		phone.frames(3);
		assertEquals("the next level starts", 1, ((Integer)Phone.get(phone.game, "level")).intValue());
		assertEquals(Game.STATE_INGAME_SINGLE, phone.state());
	}

	@Test
	public void lastLevelOfAWorldWonMovesOnToTheNextWorld() throws Exception
	{
		Phone phone = new Phone().toMainMenu();
		phone.keys("262292");
		phone.choose(0);
		phone.choose(0);
		phone.choose(4);
		phone.frames(2);
		// The computer's side, index 1, loses its worms, which ends the world's last level.
		wormsGone(phone, 1);
		leave(phone);
		assertEquals(Game.STATE_WORLD_COMPLETE, phone.state());
		assertEquals("Egyptian", phone.menu()[4]);
		phone.frames(8);
		phone.press(Phone.LEFT_SOFT);
		phone.frames(3);
		assertEquals(Game.STATE_INGAME_SINGLE, phone.state());
		// After the next world starts, the scheme is 1.
		assertEquals(1, Ingame.scheme);
	}

	@Test
	public void computerBuildsThenFiresAtThePlayerAndWins() throws Exception
	{
		Phone phone = LevelIT.level();
		Ingame ingame = LevelIT.ingame(phone);
		BuildingIT.pick(phone, 0, 0);
		BuildingIT.place(phone, 0);
		Building stronghold = BuildingIT.building(phone, Ingame.ITEM_STRONGHOLD);
		BuildingIT.untilPlayersTurn(phone);
		assertTrue(ingame.ai_stronghold_placed);
		passTurn(phone);
		BuildingIT.untilPlayersTurn(phone);
		// After the first passed turn, the computer has built a fortification of type 0.
		assertTrue("a fortification", WeaponsIT.enemy(phone, 0) != null);
		passTurn(phone);
		BuildingIT.untilPlayersTurn(phone);
		assertEquals(150, stronghold.health);
		// At 30 health, the computer's fire can fell the player's stronghold within the 3000
		// frames.
		stronghold.health = 30;
		passTurn(phone);
		for (int i = 0; i < 3000 && ingame.game_state != Ingame.STATE_GAME_OVER; i++)
		{
			phone.frame();
		}
		assertEquals(0, stronghold.health);
		assertEquals("Player 1 has no\nstronghold left!\nGame over", message(phone));
		leave(phone);
		assertEquals(Game.STATE_MENU_MAIN, phone.state());
		// A loss leaves current_level unchanged at its first entries.
		assertArrayEquals(new byte[] { 1, 1, 1, 1 }, phone.game.current_level);
	}

	@Test
	public void sideWithoutWormsLoses() throws Exception
	{
		Phone phone = LevelIT.level();
		wormsGone(phone, 1);
		assertEquals("Wormulon has no\nworms left!\nSuccess!\nPlayer 1 wins!", message(phone));
		leave(phone);
		assertEquals(Game.STATE_LEVEL_COMPLETE, phone.state());
	}

	@Test
	public void wonderStandingItsTurnsWins() throws Exception
	{
		Phone phone = LevelIT.level();
		BuildingIT.pick(phone, 0, 0);
		BuildingIT.place(phone, 0);
		BuildingIT.untilPlayersTurn(phone);
		BuildingIT.pick(phone, 4, 1);
		BuildingIT.place(phone, 0);
		assertEquals(150, BuildingIT.building(phone, Ingame.ITEM_WONDER).health);
		BuildingIT.untilPlayersTurn(phone);
		assertTrue(message(phone).indexOf("\nWonder stands: " + (Ingame.WONDER_TURNS - 1) + " turns\nstill to go") > 0);
		((int[])Phone.get(LevelIT.ingame(phone), "wonder_turns"))[0] = Ingame.WONDER_TURNS - 1;
		passTurn(phone);
		for (int i = 0; i < 3000 && LevelIT.state(phone) != Ingame.STATE_GAME_OVER; i++)
		{
			phone.frame();
		}
		assertEquals("Player 1 has completed\na wonder!\nSuccess!\nPlayer 1 wins!", message(phone));
		leave(phone);
		assertEquals(Game.STATE_LEVEL_COMPLETE, phone.state());
	}

	/** One game of a two-player series, won by the side whose enemy's worms are all gone. */
	static void game(Phone phone, int winner)
	{
		assertEquals(Game.STATE_INGAME_MULTI, phone.state());
		assertTrue(message(phone).indexOf("...\nyour go!") > 0);
		wormsGone(phone, 1 - winner);
		// The loser is shown as Player 2 - winner and the winner as Player winner + 1: winner 0
		// gives "Player 2 has no worms left" and "Player 1 wins!".
		assertEquals("Player " + (2 - winner) + " has no\nworms left!\nSuccess!\nPlayer " + (winner + 1) + " wins!", message(phone));
		leave(phone);
		assertEquals(Game.STATE_MULTI_RESULTS, phone.state());
		// Eight frames before LEFT_SOFT and three after start the next game of the series.
		phone.frames(8);
		phone.press(Phone.LEFT_SOFT);
		phone.frames(3);
	}

	@Test
	public void twoPlayerBestOfThreeRunsToItsWinner() throws Exception
	{
		Phone phone = new Phone().toMainMenu();
		phone.choose(1);
		phone.choose(1);
		phone.choose(0);
		phone.frames(2);
		game(phone, 0);
		game(phone, 1);
		// After one win each, both counters hold 1, so the series needs a third game.
		assertEquals(1, ((Character)Phone.get(phone.game, "player_one_games_won")).charValue());
		assertEquals(1, ((Character)Phone.get(phone.game, "player_two_games_won")).charValue());
		game(phone, 0);
		// The third win for player one ends the series on its result screen.
		assertEquals(Game.STATE_MULTI_PLAYER_ONE_WON, phone.state());
		assertEquals("Player 1 wins!", phone.menu()[1]);
		phone.press(Phone.LEFT_SOFT);
		phone.frame();
		assertEquals(Game.STATE_MENU_MAIN, phone.state());
	}
}
