/*
 * Integration tests that set up a player's turn on a fortification's roof and fire weapons, either
 * through the keys (weapon menu, aim, charge) or by calling Ingame's private fire, update_shots,
 * explode and ai_miss by reflection. armed() builds with BuildingIT's helpers, lets the computer
 * play its turns and walks the worm onto the roof; weapon() and fireAt() drive the menu and the
 * aim, and settle() waits for shots to finish. Each row of the shots table holds x in fixed point
 * with 8 fraction bits at index 0, horizontal speed at 2 and the animation id at 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Weapons fired from a fortification: aim, wind, blasts, splitting, earthquake, mini gun, flood,
 * crates and the science lab.
 */
public class WeaponsIT
{
	/**
	 * The player's third turn: a stronghold at column 2 and a fortification at column 6 stand, the
	 * computer has built, and the third worm has walked onto the fortification's roof.
	 */
	static Phone armed(int fortification) throws Exception
	{
		// Menu row is the fortification's index plus one, since row 0 is the stronghold laid
		// first; the worm then walks to column 6's pixel 12, 6 * 16 + 12 = 108.
		return armed(new int[][] { { fortification + 1, 0 } }, 6 * 16 + 12);
	}

	/**
	 * The player lays a stronghold at column 2, then on each next turn a build (building menu row,
	 * columns from the turn's worm) while the computer builds; then the turn's worm walks to x and
	 * climbs onto the fortification there.
	 */
	static Phone armed(int[][] builds, int x) throws Exception
	{
		Phone phone = LevelIT.level();
		BuildingIT.pick(phone, 0, 0);
		BuildingIT.place(phone, 0);
		// untilPlayersTurn lets the computer's turn run, so each build costs a full round.
		BuildingIT.untilPlayersTurn(phone);
		for (int b = 0; b < builds.length; b++)
		{
			BuildingIT.pick(phone, builds[b][0], 0);
			BuildingIT.place(phone, builds[b][1]);
			BuildingIT.untilPlayersTurn(phone);
		}
		LevelIT.toMove(phone);
		Worm w = LevelIT.worm(phone);
		// Crates are switched off so none falls while the worm is walked and climbs.
		Phone.set(LevelIT.ingame(phone), "crate_on", Boolean.FALSE);
		// Keys 4 and 6 walk left and right; walking stops once the worm is within 2 pixels of x.
		char key = (w.x > x) ? '4' : '6';
		phone.game.keyPressed(key);
		while (Math.abs(w.x - x) > 2)
		{
			phone.frame();
		}
		phone.game.keyReleased(key);
		phone.frames(2);
		// Two frames let the worm stop, then '5' climbs onto the building under it, which
		// on_building confirms.
		phone.press('5');
		assertTrue(w.on_building);
		return phone;
	}

	static Building enemy(Phone phone, int type)
	{
		return BuildingIT.find(LevelIT.ingame(phone).ai_building_list, type);
	}

	/** From the roof: the weapon rows down and columns right of the menu's first, to aim. */
	static void weapon(Phone phone, int row, int column)
	{
		// '5' opens the weapon menu, '8' moves down rows, '6' moves right along columns, and a
		// second '5' picks the weapon and starts aiming.
		phone.press('5');
		assertEquals(Ingame.STATE_WEAPON_MENU, LevelIT.state(phone));
		for (int i = 0; i < row; i++)
		{
			phone.press('8');
		}
		for (int i = 0; i < column; i++)
		{
			phone.press('6');
		}
		phone.press('5');
		assertEquals(Ingame.STATE_AIM, LevelIT.state(phone));
	}

	/** Turns, aims and charges with the keys along the shot that passes nearest the target. */
	static void fireAt(Phone phone, Building target) throws Exception
	{
		Ingame ingame = LevelIT.ingame(phone);
		Worm w = LevelIT.worm(phone);
		// '6' faces the worm right, toward side two's worms at the far columns.
		phone.press('6');
		Method miss = Ingame.class.getDeclaredMethod("ai_miss", Worm.class, int.class, int.class, int.class, int.class);
		miss.setAccessible(true);
		// Angles from -30 to 80 and powers from 20 to 100, in steps of 5, make 23 by 17 = 391
		// calls; the strict comparison keeps the first pair with the least ai_miss distance to the
		// target's centre.
		long best = Long.MAX_VALUE;
		int angle = 0, power = 0;
		for (int a = -30; a <= 80; a += 5)
		{
			for (int p = 20; p <= 100; p += 5)
			{
				long m = ((Long)miss.invoke(ingame, w, a, p, target.x + (target.building_anim.lx >> 1), target.y + (target.building_anim.ly >> 1))).longValue();
				if (m < best)
				{
					best = m;
					angle = a;
					power = p;
				}
			}
		}
		// Aim starts at 45 and each held frame moves it 5: for angle 60, '2' is held (60 - 45) / 5
		// = 3 frames, which the aim_angle check confirms.
		if (angle != 45)
		{
			phone.hold(angle > 45 ? '2' : '8', Math.abs(angle - 45) / 5);
		}
		assertEquals(angle, ((Integer)Phone.get(ingame, "aim_angle")).intValue());
		// The first '5' starts the charge and the second fires; power rises 5 per frame, so for
		// power 60 the press's own frame plus 60 / 5 - 1 = 11 more give 12 frames.
		phone.press('5');
		phone.frames(power / 5 - 1);
		phone.press('5');
		assertEquals(Ingame.STATE_SETTLE, ingame.game_state);
	}

	/** Frames until what was fired has settled and the turn passes. */
	static void settle(Phone phone)
	{
		// Capped at 400 frames so a shot that never settles ends in the caller's assertions
		// instead of hanging.
		for (int i = 0; i < 400 && LevelIT.state(phone) == Ingame.STATE_SETTLE; i++)
		{
			phone.frame();
		}
	}

	static int[][] shots(Phone phone)
	{
		return (int[][])Phone.get(LevelIT.ingame(phone), "shots");
	}

	static int[][] counts(Phone phone)
	{
		// num_menu_items of the first weapon menu holds how many of each weapon remain, by row and
		// column.
		return (int[][])Phone.get(((IngameMenu[])Phone.get(LevelIT.ingame(phone), "weapon_menu"))[0], "num_menu_items");
	}

	@Test
	public void rocketFromTheTowerHitsTheEnemyStronghold() throws Exception
	{
		Phone phone = armed(0);
		Building stronghold = enemy(phone, Ingame.ITEM_STRONGHOLD);
		assertEquals(150, stronghold.health);
		weapon(phone, 0, 0);
		fireAt(phone, stronghold);
		assertEquals("one rocket of two used", 1, counts(phone)[0][0]);
		// With its health set to 0 the tower falls during the following rounds, and its remaining
		// rocket must then not be selectable.
		BuildingIT.building(phone, 0).health = 0;
		BuildingIT.untilPlayersTurn(phone);
		assertTrue(stronghold.health < 150);
		assertFalse("the fallen tower's last rocket went with it", BuildingIT.menu(phone, "weapon_menu").item_selectable((char)0, true));
	}

	@Test
	public void windPushesWhatFliesOnlyWhileTheOptionIsOn() throws Exception
	{
		Phone phone = armed(0);
		Ingame ingame = LevelIT.ingame(phone);
		weapon(phone, 0, 0);
		// Nine frames after the press's one give power 50; after one more frame the shot's
		// horizontal speed has grown by 3 * WIND_FP, so wind adds wind * WIND_FP each frame.
		Phone.set(ingame, "wind", Integer.valueOf(3));
		phone.press('5');
		phone.frames(9);
		phone.press('5');
		int vx = shots(phone)[0][2];
		phone.frame();
		assertEquals(3 * Ingame.WIND_FP, shots(phone)[0][2] - vx);
		// With the option off, the wind read once players_turn flips, within 3000 frames, must be
		// 0.
		phone.game.wind_on = false;
		for (int i = 0; i < 3000 && ingame.players_turn; i++)
		{
			phone.frame();
		}
		assertEquals(0, ((Integer)Phone.get(ingame, "wind")).intValue());
	}

	@Test
	public void clusterBombBreaksIntoSmallClustersWhereItStrikes() throws Exception
	{
		Phone phone = armed(0);
		weapon(phone, 1, 0);
		// Aim is lowered steeply and the charge is as short as the keys allow, so the bomb strikes
		// close by and the player's own tower takes the blast.
		phone.hold('8', 21);
		phone.press('5');
		phone.press('5');
		int pieces = 0;
		// Frames run until small clusters first appear, up to 40; five must be in flight together.
		for (int i = 0; i < 40 && pieces == 0; i++)
		{
			phone.frame();
			for (int s = 0; s < shots(phone).length; s++)
			{
				if (shots(phone)[s] != null && shots(phone)[s][6] == Resource.weapon_anim_small_cluster) pieces++;
			}
		}
		assertEquals(5, pieces);
		assertTrue("the tower took the blast", BuildingIT.building(phone, 0).health < 100);
	}

	@Test
	public void floodRaisesTheWaterSoBuildingsFallAndWormsDrown() throws Exception
	{
		Phone phone = armed(1);
		// Four flood_level calls raise the water first; (0, 9) is still TILE_EMPTY + 1 after them
		// and turns to water only when the flood, row 2 of this fortification's menu, is fired.
		for (int row = 0; row < 4; row++)
		{
			phone.game.flood_level(Ingame.TILE_WATER_1);
		}
		assertEquals(Ingame.TILE_EMPTY + 1, phone.game.getMapTile(0, 9));
		weapon(phone, 2, 0);
		phone.press('5');
		assertEquals(Ingame.TILE_WATER_1, phone.game.getMapTile(0, 9));
		phone.frames(40);
		Ingame ingame = LevelIT.ingame(phone);
		// Forty frames later the player's stronghold has fallen, all three of the player's worms
		// have drowned, and the game is over.
		assertEquals(null, BuildingIT.building(phone, Ingame.ITEM_STRONGHOLD));
		Worm[] worms = ((Worm[][])Phone.get(ingame, "worms"))[0];
		for (int w = 0; w < worms.length; w++)
		{
			assertEquals(0, worms[w].health);
		}
		assertEquals(Ingame.STATE_GAME_OVER, ingame.game_state);
	}

	@Test
	public void wormThatTouchesACrateGainsTwoWeapons() throws Exception
	{
		Phone phone = LevelIT.level();
		LevelIT.toMove(phone);
		Ingame ingame = LevelIT.ingame(phone);
		Worm w = LevelIT.worm(phone);
		// The crate is set through its fields 24 pixels right of the worm at y 0; after 40 frames
		// it rests 2 pixels below the worm's y.
		Phone.set(ingame, "crate_on", Boolean.TRUE);
		Phone.set(ingame, "crate_x", Integer.valueOf(w.x + 24));
		Phone.set(ingame, "crate_y", Integer.valueOf(0));
		phone.frames(40);
		assertEquals("it fell to the ground", w.y + 2, ((Integer)Phone.get(ingame, "crate_y")).intValue());
		// Walking right for 10 frames reaches the crate, which is taken and clears crate_on.
		phone.hold('6', 10);
		assertFalse(((Boolean)Phone.get(ingame, "crate_on")).booleanValue());
		int sum = 0;
		int[][] counts = counts(phone);
		for (int r = 0; r < counts.length; r++)
		{
			for (int c = 0; c < counts[r].length; c++)
			{
				// Negative counts add nothing to the sum, which must equal WEAPONS_PER_FORT after
				// the pickup.
				sum += Math.max(0, counts[r][c]);
			}
		}
		assertEquals(Ingame.WEAPONS_PER_FORT, sum);
	}

	@Test
	public void everyWeaponLeavesItsOwnMarkAndSettles() throws Exception
	{
		Phone phone = armed(0);
		Ingame ingame = LevelIT.ingame(phone);
		Method fire = Ingame.class.getDeclaredMethod("fire");
		Method update = Ingame.class.getDeclaredMethod("update_shots");
		fire.setAccessible(true);
		update.setAccessible(true);
		// Expected shots in flight right after fire, by WEAPON_ITEMS index; 0 marks weapons that
		// leave no shot with their animation, while 8 and 6 mark weapons that fire several shots
		// at once.
		int[] pieces = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 8, 6, 1, 1, 0 };
		for (int i = 0; i < Ingame.WEAPON_ITEMS.length; i++)
		{
			int water = 0;
			// Water tiles along row 13 are counted before firing, so the flood case can show the
			// row was not yet full.
			for (int c = 0; c < phone.game.bkgnd_mlx; c++)
			{
				water += (phone.game.getMapTile(c, 13) == Ingame.TILE_WATER_1) ? 1 : 0;
			}
			// Weapon, aim 30 and power 60 are written to the fields and fire is called directly,
			// bypassing the menu and the stock.
			Phone.set(ingame, "weapon", Integer.valueOf(Ingame.WEAPON_ITEMS[i]));
			Phone.set(ingame, "aim_angle", Integer.valueOf(30));
			Phone.set(ingame, "power", Integer.valueOf(60));
			fire.invoke(ingame);
			int flying = 0;
			for (int s = 0; s < shots(phone).length; s++)
			{
				flying += (shots(phone)[s] != null && shots(phone)[s][6] == Ingame.WEAPONS[i][1]) ? 1 : 0;
			}
			assertEquals("weapon " + i, pieces[i], flying);
			// Kinds with effects beyond shots are checked by them: quake_tick 10, water at (0,
			// 13), or beam_tick 6.
			switch (Ingame.WEAPONS[i][0])
			{
				case Ingame.KIND_QUAKE:
					assertEquals(10, ((Integer)Phone.get(ingame, "quake_tick")).intValue());
					break;
				case Ingame.KIND_FLOOD:
					assertTrue(water < phone.game.bkgnd_mlx);
					assertEquals(Ingame.TILE_WATER_1, phone.game.getMapTile(0, 13));
					break;
				case Ingame.KIND_BEAM:
					assertEquals(6, ((Integer)Phone.get(ingame, "beam_tick")).intValue());
					break;
			}
			int t = 0;
			// update_shots runs up to 400 times until no slot is filled, counting every shot, not
			// only this weapon's animation, so split pieces are awaited too.
			while (t < 400 && flying > 0)
			{
				update.invoke(ingame);
				flying = 0;
				for (int s = 0; s < shots(phone).length; s++)
				{
					flying += (shots(phone)[s] != null) ? 1 : 0;
				}
				t++;
			}
			assertEquals("weapon " + i + " settles", 0, flying);
			// change_state puts the game back in STATE_MOVE so each weapon starts from the same
			// state.
			ingame.change_state(Ingame.STATE_MOVE);
		}
	}

	@Test
	public void scienceLabDoublesTheDamageOfItsSidesWeapons() throws Exception
	{
		Phone phone = armed(0);
		Ingame ingame = LevelIT.ingame(phone);
		Building stronghold = enemy(phone, Ingame.ITEM_STRONGHOLD);
		Method explode = Ingame.class.getDeclaredMethod("explode", int.class, int.class, int.class, int.class);
		explode.setAccessible(true);
		// explode takes fixed-point coordinates with 8 fraction bits, here 16 pixels into the
		// stronghold; the first blast takes it from 150 to 120, a loss of 30.
		int x = (stronghold.x + 16) << 8, y = (stronghold.y + 16) << 8;
		explode.invoke(ingame, x, y, 10, 30);
		assertEquals(120, stronghold.health);
		// A science lab added to list 7 at (0, 0) doubles the same blast's damage: 120 - 60 = 60.
		ingame.player_building_list[7].add_building(0, 0, phone.game.res_get_anim(Resource.oriental_special), Ingame.ITEM_SCIENCE_LAB);
		explode.invoke(ingame, x, y, 10, 30);
		assertEquals(60, stronghold.health);
	}

	@Test
	public void earthquakeHurtsEveryWormWhereItStands() throws Exception
	{
		Phone phone = armed(0);
		Worm[][] worms = (Worm[][])Phone.get(LevelIT.ingame(phone), "worms");
		// Worm w maps to side w / 3 and worm w % 3; for example, 4 is side 1, worm 1.
		int[][] at = new int[6][];
		for (int w = 0; w < at.length; w++)
		{
			at[w] = new int[] { worms[w / 3][w % 3].x, worms[w / 3][w % 3].y };
		}
		weapon(phone, 2, 0);
		phone.press('5');
		settle(phone);
		for (int w = 0; w < at.length; w++)
		{
			Worm worm = worms[w / 3][w % 3];
			// Each worm loses health but lives, and moves less than one 16-pixel tile in x and y.
			assertTrue("worm " + w + " hurt", worm.health > 0 && worm.health < 100);
			assertTrue("worm " + w + " stays", Math.abs(worm.x - at[w][0]) < 16 && Math.abs(worm.y - at[w][1]) < 16);
		}
	}

	@Test
	public void miniGunBurstLeavesTheBarrelAlongTheAim() throws Exception
	{
		// a citadel at columns 4-6 stands behind the keep at columns 7-8
		Phone phone = armed(new int[][] { { 4, -2 }, { 2, -3 } }, 7 * 16 + 16);
		Building citadel = BuildingIT.building(phone, 3);
		Worm w = LevelIT.worm(phone);
		// '6' faces right and holding '8' for 9 frames lowers the aim before the burst is fired.
		weapon(phone, 3, 0);
		phone.press('6');
		phone.hold('8', 9);
		phone.press('5');
		// the burst's six bullets, all ahead of the worm
		for (int s = 0; s < 6; s++)
		{
			// Shot x is fixed point, so >> 8 gives pixels.
			assertTrue(shots(phone)[s][0] >> 8 > w.x);
		}
		settle(phone);
		// The citadel keeps 100 health after the burst has settled, so no bullet struck it.
		assertEquals(100, citadel.health);
	}

	@Test
	public void aimChosenBesideATallerBuildingOfItsOwnClearsIt() throws Exception
	{
		// a tower at column 6 with a citadel at columns 7-9 beside it
		Phone phone = armed(new int[][] { { 1, 0 }, { 4, -3 } }, 6 * 16 + 8);
		Building citadel = BuildingIT.building(phone, 3);
		weapon(phone, 0, 0);
		// fireAt's ai_miss search picks the shot; the citadel's unchanged 100 health shows the arc
		// passed over it.
		fireAt(phone, enemy(phone, Ingame.ITEM_STRONGHOLD));
		settle(phone);
		assertEquals(100, citadel.health);
	}
}
