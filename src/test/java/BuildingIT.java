/*
 * Integration tests that drive a single-player level with key presses on a Phone and check
 * Ingame's buildings, map tiles and worms. The pick helper opens the build menu and selects an
 * item, place moves the placement cursor and confirms it, and untilPlayersTurn runs frames through
 * the computer's turn. A place call must follow a pick, and each new pick needs the player's turn
 * back, so the tests call untilPlayersTurn between builds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Building forts in a single player level: the building menu, where a building may stand,
 * foundations, a fortification's weapons and the hospital.
 */
public class BuildingIT
{
	/** Frames, through the computer's turns, until the player's next turn opens. */
	static void untilPlayersTurn(Phone phone)
	{
		// One frame is taken before the check, so a call made while the player's turn is already
		// at its start still advances. The 3000-frame cap makes a stuck turn fail at the
		// assertTrue instead of hanging.
		Ingame ingame = LevelIT.ingame(phone);
		phone.frame();
		for (int i = 0; i < 3000 && !(ingame.players_turn && ingame.game_state == Ingame.STATE_TURN_START); i++)
		{
			phone.frame();
		}
		assertTrue(ingame.players_turn);
	}

	/**
	 * Reads the Ingame field with that name through Phone.get, casts it to an IngameMenu array and
	 * returns its first menu.
	 */
	static IngameMenu menu(Phone phone, String name)
	{
		return ((IngameMenu[])Phone.get(LevelIT.ingame(phone), name))[0];
	}

	/** Opens the building menu on the turn's message and picks the item at row, column. */
	static void pick(Phone phone, int row, int column)
	{
		phone.press('5');
		assertEquals(Ingame.STATE_BUILD_MENU, LevelIT.state(phone));
		// The keys run '5', then '8' once per row, '4', '6' once per column, and '5'; for example,
		// pick(phone, 1, 0) presses 5, 8, 4, 5.
		for (int i = 0; i < row; i++)
		{
			phone.press('8');
		}
		phone.press('4');
		for (int i = 0; i < column; i++)
		{
			phone.press('6');
		}
		phone.press('5');
	}

	/** Places what is picked: the cursor moves by columns from the current worm's. */
	static void place(Phone phone, int columns)
	{
		assertEquals(Ingame.STATE_PLACE, LevelIT.state(phone));
		// A negative count presses '4' and a positive one presses '6', as many times as its
		// absolute value: place(phone, -2) presses 4, 4, 5, and zero presses only '5'.
		for (int i = 0; i < Math.abs(columns); i++)
		{
			phone.press(columns < 0 ? '4' : '6');
		}
		phone.press('5');
	}

	static Building building(Phone phone, int type)
	{
		return find(LevelIT.ingame(phone).player_building_list, type);
	}

	/**
	 * Returns the first building of that type, or null when there is none.
	 */
	static Building find(Building[] list, int type)
	{
		for (int b = 0; b < list.length; b++)
		{
			if (list[b].building_type == type) return list[b];
		}
		return null;
	}

	@Test
	public void strongholdFirstThenAFortificationBesideIt() throws Exception
	{
		Phone phone = LevelIT.level();
		Ingame ingame = LevelIT.ingame(phone);
		pick(phone, 0, 0);
		place(phone, 0);
		assertTrue(ingame.player_stronghold_placed);
		// The stronghold stands at x 32 and y 112.
		assertEquals(2 * 16, building(phone, Ingame.ITEM_STRONGHOLD).x);
		assertEquals(9 * 16 - 32, building(phone, Ingame.ITEM_STRONGHOLD).y);
		untilPlayersTurn(phone);
		assertTrue(ingame.ai_stronghold_placed);

		pick(phone, 1, 0);
		place(phone, 0);
		// Type 0 is the fortification picked from row 1; it stands at x 96.
		Building tower = building(phone, 0);
		assertEquals(6 * 16, tower.x);
		assertEquals(100, tower.health);
		// Four frames let the placement finish before the turn is checked.
		phone.frames(4);
		assertFalse("laying a building ends the turn", ingame.players_turn);
		IngameMenu weapons = menu(phone, "weapon_menu");
		weapons.open(0);
		for (int w = 0; w < Ingame.FORT_WEAPONS[0].length; w++)
		{
			assertTrue(weapons.item_selectable((char)Ingame.FORT_WEAPONS[0][w], false));
		}
		// Item 4 is refused when the second argument is true.
		assertFalse(weapons.item_selectable((char)4, true));

		// a screen too short for the whole building menu
		phone.game.slyc = 110;
		// A new menu is built after slyc is lowered, so it lays itself out for the short screen.
		IngameMenu builds = new IngameMenu(ingame, false);
		builds.open(0);
		assertTrue("the menu stays on the screen", ((Character)Phone.get(builds, "offset_y")).charValue() < phone.game.slyc);
	}

	@Test
	public void placementRulesRefuseWhatTheyMust() throws Exception
	{
		Phone phone = LevelIT.level();
		IngameMenu builds = menu(phone, "build_menu");
		// '5' opens the build menu, where the fortification is refused until a stronghold stands;
		// RIGHT_SOFT backs out to moving.
		phone.press('5');
		assertFalse("no fortification before the stronghold", builds.item_selectable((char)0, false));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(Ingame.STATE_MOVE, LevelIT.state(phone));
		// '0' then '5' lead to placement again, as the STATE_PLACE assertion in place shows.
		phone.press('0');
		phone.press('5');
		place(phone, 12);
		assertEquals("no building over water", Ingame.STATE_PLACE, LevelIT.state(phone));
		place(phone, -12);
		untilPlayersTurn(phone);

		pick(phone, 1, 0);
		place(phone, -4);
		// A refused spot leaves the state at STATE_PLACE, so the next place call still passes its
		// own assertion.
		assertEquals("onto the stronghold", Ingame.STATE_PLACE, LevelIT.state(phone));
		place(phone, 7);
		assertEquals("more than 4 columns away", Ingame.STATE_PLACE, LevelIT.state(phone));
		place(phone, -1);
		assertEquals(8 * 16, building(phone, 0).x);
	}

	@Test
	public void foundationsRaiseAColumnBesideOwnBuildings() throws Exception
	{
		Phone phone = LevelIT.level();
		pick(phone, 0, 1);
		place(phone, 0);
		// Foundations are refused while the side has no building.
		assertEquals("not before a building of the side's own", Ingame.STATE_PLACE, LevelIT.state(phone));
		phone.press(Phone.RIGHT_SOFT);
		phone.press(Phone.RIGHT_SOFT);
		phone.press('0');
		phone.press('5');
		// This placement ends the turn, so the computer moves before the next pick.
		place(phone, 0);
		untilPlayersTurn(phone);
		pick(phone, 0, 1);
		place(phone, 2);
		// The first foundations fill tile (8, 8) and leave (8, 7) empty until the second
		// foundations.
		assertEquals(Ingame.TILE_FOUNDATIONS, phone.game.getMapTile(8, 8));
		assertEquals(Ingame.TILE_EMPTY, phone.game.getMapTile(8, 7));
		untilPlayersTurn(phone);
		pick(phone, 0, 1);
		place(phone, -2);
		assertEquals("the column rises", Ingame.TILE_FOUNDATIONS, phone.game.getMapTile(8, 7));
	}

	@Test
	public void hospitalBringsBackItsSidesWormsKilledByBlasts() throws Exception
	{
		Phone phone = LevelIT.level();
		pick(phone, 0, 0);
		place(phone, 0);
		untilPlayersTurn(phone);
		pick(phone, 2, 1);
		place(phone, 0);
		Building hospital = building(phone, Ingame.ITEM_HOSPITAL);
		assertEquals(150, hospital.health);
		Worm[] worms = ((Worm[][])Phone.get(LevelIT.ingame(phone), "worms"))[0];
		// Damage from worm 0 drops worm 2 to 0 health and sets respawn instead of removing it.
		worms[2].hit(worms[2].fpx, worms[2].fpy, 10, 200, true, worms[0]);
		assertEquals(0, worms[2].health);
		assertTrue(worms[2].respawn);
		untilPlayersTurn(phone);
		assertEquals(100, worms[2].health);
		// After the computer's turn, the worm comes back at full health, 16 pixels to the right of
		// the hospital.
		assertEquals(hospital.x + 16, worms[2].x);
	}
}
