import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * One level: the tile map, both sides' worms and buildings, the turns, the building and weapon
 * menus, what flies, and the computer side. Game creates it for a level and calls paint once a
 * frame until paint returns another state than STATE_NOCHANGE.
 */
public final class Ingame
{
	/**
	 * Turns of its own side a wonder must stand for that side to win. Game's help puts its first
	 * digit into the texts.
	 */
	public static final char WONDER_TURNS = 5;

	/**
	 * Scheme of the level being played: 0 oriental, 1 egyptian, 2 grecoroman, 3 medieval, the
	 * order of every image group in Resource.
	 */
	public static char scheme;

	/**
	 * Roof line of the tower, keep, castle and citadel images per scheme: pixels in from the left
	 * and from the right edge, and down from the top.
	 */
	public static final int[][][] BUILDING_ROOF_X_OFFSET = {
		{ { 2, 2 }, { 2, 2 }, { 2, 2 }, { 2, 2 } }, { { 2, 2 }, { 2, 2 }, { 2, 2 }, { 2, 2 } },
		{ { 2, 2 }, { 2, 2 }, { 2, 2 }, { 2, 2 } }, { { 2, 2 }, { 2, 2 }, { 2, 2 }, { 2, 2 } } };
	public static final int[][] BUILDING_ROOF_Y_OFFSET = { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };

	/**
	 * Map tiles: 0 sky, 1 grass, 2 earth, 3 rock, 4 water, 10 foundations.
	 */
	public static final byte TILE_EMPTY = 0;
	public static final byte TILE_WATER_1 = 4;
	public static final byte TILE_FOUNDATIONS = 10;

	/**
	 * Level states. Worm sets STATE_WORM_DIED and STATE_WORM_LEFT_MAP through change_state;
	 * Game.hideNotify takes STATE_LOADING for the first phase.
	 */
	public static final char STATE_LOADING = 0;
	public static final char STATE_WORM_DIED = 1;
	public static final char STATE_TURN_START = 2;
	public static final char STATE_BUILD_MENU = 3;
	public static final char STATE_PLACE = 4;
	public static final char STATE_MOVE = 5;
	public static final char STATE_WEAPON_MENU = 6;
	public static final char STATE_AIM = 7;
	public static final char STATE_SETTLE = 8;
	public static final char STATE_PAUSE = 9;
	public static final char STATE_GAME_OVER = 10;
	public static final char STATE_AI = 11;
	public static final char STATE_WORM_LEFT_MAP = 18;

	public static final int MAX_BUILDINGS = 8;
	public static final int ITEM_STRONGHOLD = 4;
	public static final int ITEM_HOSPITAL = 5;
	public static final int ITEM_WEAPONS_FACTORY = 6;
	public static final int ITEM_SCIENCE_LAB = 7;
	public static final int ITEM_WONDER = 8;
	public static final int ITEM_FOUNDATIONS = 9;
	/**
	 * How many of each building item 0..9 a side may lay in a level.
	 */
	private static final int[] BUILD_COUNTS = { 3, 2, 2, 1, 1, 1, 1, 1, 1, 6 };
	/**
	 * Weapon items each fortification type 0..3 gives, the sets IngameMenu.open offers.
	 */
	public static final int[][] FORT_WEAPONS = { { 0, 3, 7, 15 }, { 4, 9, 16, 20, 22 }, { 1, 2, 21 }, { 5, 8, 18, 23 } };
	public static final int WEAPONS_PER_FORT = 2;
	/**
	 * What the computer builds, first to last, once its stronghold stands.
	 */
	private static final int[] AI_BUILD_ORDER = { 0, 1, 2, 3, ITEM_WEAPONS_FACTORY, ITEM_HOSPITAL, ITEM_SCIENCE_LAB, ITEM_WONDER };

	/**
	 * How each weapon behaves, by convertWeaponItem index: kind, anim, blast radius in pixels,
	 * strength, and a count whose meaning the kind gives (fuse ticks, bounces, pieces, or the
	 * anim of the pieces a splitting weapon breaks into).
	 */
	public static final int KIND_SHELL = 0;
	public static final int KIND_HOMING = 1;
	public static final int KIND_FUSE = 2;
	public static final int KIND_SPLIT = 3;
	public static final int KIND_BOUNCE = 4;
	public static final int KIND_QUAKE = 5;
	public static final int KIND_FLOOD = 6;
	public static final int KIND_RAIN = 7;
	public static final int KIND_BURST = 8;
	public static final int KIND_STRAIGHT = 9;
	public static final int KIND_BEAM = 10;
	public static final int[][] WEAPONS = {
		{ KIND_SHELL, Resource.weapon_anim_rocket, 20, 35, 0 },
		{ KIND_SHELL, Resource.weapon_anim_mortar, 25, 40, 0 },
		{ KIND_HOMING, Resource.weapon_anim_homing_pigeon, 20, 35, 0 },
		{ KIND_SPLIT, Resource.weapon_anim_cluster, 15, 20, Resource.weapon_anim_small_cluster },
		{ KIND_FUSE, Resource.weapon_anim_grenade, 20, 35, 30 },
		{ KIND_SHELL, Resource.weapon_anim_fridge, 30, 60, 0 },
		{ KIND_BOUNCE, Resource.weapon_anim_chilli_pepper, 15, 25, 3 },
		{ KIND_SPLIT, Resource.weapon_anim_banana_bomb, 25, 40, Resource.weapon_anim_banana_bomb_small },
		{ KIND_FUSE, Resource.weapon_anim_holy_hand_grenade, 40, 70, 30 },
		{ KIND_QUAKE, -1, 0, 20, 0 },
		{ KIND_FLOOD, -1, 0, 0, 0 },
		{ KIND_RAIN, Resource.weapon_anim_rocket, 25, 35, 8 },
		{ KIND_BURST, Resource.weapon_anim_small_cluster, 6, 10, 6 },
		{ KIND_STRAIGHT, Resource.weapon_anim_giant_crossbow, 12, 50, 0 },
		{ KIND_SHELL, Resource.weapon_anim_trebuchet, 30, 65, 0 },
		{ KIND_BEAM, -1, 10, 40, 0 } };
	/**
	 * Weapon items by convertWeaponItem index.
	 */
	public static final int[] WEAPON_ITEMS = { 0, 1, 2, 3, 4, 5, 7, 8, 9, 15, 16, 18, 20, 21, 22, 23 };

	// 24.8 fixed point physics, per frame
	private static final int GRAVITY = 96;
	private static final int MAX_SPEED = 16 << 8;
	private static final int STRAIGHT_SPEED = 12 << 8;
	public static final int WIND_FP = 4;
	private static final int MAX_WIND = 3;
	private static final int MESSAGE_TICKS = 20;
	private static final int AI_DELAY = 8;
	private static final int MAX_SHOTS = 16;
	// fields of a shot
	private static final int SX = 0, SY = 1, SVX = 2, SVY = 3, STICK = 4, SKIND = 5, SANIM = 6, SRADIUS = 7, SSTRENGTH = 8, SCOUNT = 9;

	public Game game;
	public int game_state;
	private int paused_state;
	private int pause_choice;
	private int state_tick;
	private final char mode;

	public boolean players_turn;
	public Building[] player_building_list;
	public Building[] ai_building_list;
	public boolean player_stronghold_placed;
	public boolean ai_stronghold_placed;
	private Worm[][] worms;
	private final int[] worm_index = new int[2];
	private final int[] wonder_turns = new int[2];
	private final IngameMenu[] build_menu = new IngameMenu[2];
	private final IngameMenu[] weapon_menu = new IngameMenu[2];

	public int ingame_font = Game.FONT_DEFAULT_WHITE;
	public Anim building_special_flags;
	public Anim[] worm_anim;
	private Anim crate_anim;
	private Anim crosshair;
	private Anim wind_hud;
	private Anim tick_cross;
	public final int[] building_names = { Resource.fortifications_tower, Resource.fortifications_keep,
		Resource.fortifications_castle, Resource.fortifications_citadel, Resource.special_buildings_stronghold,
		Resource.special_buildings_hospital, Resource.special_buildings_weapons_factory,
		Resource.special_buildings_science_lab, Resource.special_buildings_wonder, Resource.fortifications_foundations };
	public final int[] weapon_names = { Resource.weapons_list_rocket_launcher, Resource.weapons_list_mortar,
		Resource.weapons_list_homing_pigeon, Resource.weapons_list_cluster_bombs, Resource.weapons_list_grenade,
		Resource.weapons_list_fridge_launcher, Resource.weapons_list_chilli_pepper, Resource.weapons_list_banana_bomb,
		Resource.weapons_list_holy_hand_grenade, Resource.weapons_list_earthquake, Resource.weapons_list_flood,
		Resource.weapons_list_armageddon, Resource.weapons_list_mini_gun, Resource.weapons_list_giant_crossbow,
		Resource.weapons_list_trebuchet, Resource.weapons_list_giant_laser };

	/**
	 * Worms thrown by a blast die without ending the turn; the current worm was hit.
	 */
	public boolean fling_worms;
	public boolean worm_stop_movement;
	/**
	 * Result of find_intersect_point, 24.8 fixed point.
	 */
	public int intersect_x;
	public int intersect_y;

	private int cam_x;
	private int cam_y;
	private int wind;
	private String message;
	private int winner;
	private int ai_turns;

	private int place_item;
	private int place_col;
	private int weapon;
	private int aim_angle;
	private int power;
	private boolean charging;
	private final int[][] shots = new int[MAX_SHOTS][];
	private Building homing_target;
	private int blast_x, blast_y, blast_r, blast_tick;
	private int beam_x0, beam_y0, beam_x1, beam_y1, beam_tick;
	private int quake_tick;
	private boolean crate_on;
	private int crate_x;
	private int crate_y;
	private final Random random;

	/**
	 * Loads level 68 + scheme * 5 + level with the scheme's tiles, both sides' worms at the cells
	 * the level header gives, and each side's menus. mode 0 is the player against the computer,
	 * mode 1 two players on one phone.
	 */
	public Ingame(char mode, char scheme, Game game, int level, boolean first_player_is_player)
	{
		this.game = game;
		this.mode = mode;
		Ingame.scheme = scheme;
		this.random = game.random;
		game.EMPTY_TILE = TILE_EMPTY;
		game.WATER_TILE = TILE_WATER_1;

		// Five levels per scheme; scheme 2 level 3 is resource level_01 + 13.
		int res_level = Resource.level_01 + scheme * 5 + level;
		game.bkgnd_init(res_level, Resource.oriental_level_tiles + scheme);
		this.worm_anim = new Anim[] { game.res_get_anim(Resource.worms_anim_walk), game.res_get_anim(Resource.worms_anim_jump) };
		this.building_special_flags = game.res_get_anim(Resource.special_flags);
		this.crate_anim = game.res_get_anim(Resource.crate);
		this.crosshair = game.res_get_anim(Resource.crosshair);
		this.wind_hud = game.res_get_anim(Resource.wind_hud);
		this.tick_cross = game.res_get_anim(Resource.tick_cross);

		// Header: byte 0 worms a side, bytes 1 and 2 the size bkgnd_init read, then the cells
		// (column, row) of side one's worms and of side two's.
		game.bitres_init(res_level);
		// This read order must follow the layout Pack.level writes.
		int n = game.bitres_read_u(8);
		game.bitres_read_u(16);
		this.worms = new Worm[2][n];
		for (int side = 0; side < 2; side++)
		{
			for (int w = 0; w < n; w++)
			{
				int column = game.bitres_read_u(8);
				int row = game.bitres_read_u(8);
				// The worm stands centred in its cell, its centre half its height above the cell's
				// bottom.
				this.worms[side][w] = new Worm(column * game.bkgnd_clx + (game.bkgnd_clx >> 1), (row + 1) * game.bkgnd_cly - (this.worm_anim[0].ly >> 1), this.worm_anim[0], side == 1, this);
			}
		}
		game.bitres_close();

		this.player_building_list = new Building[MAX_BUILDINGS];
		this.ai_building_list = new Building[MAX_BUILDINGS];
		for (int b = 0; b < MAX_BUILDINGS; b++)
		{
			this.player_building_list[b] = new Building();
			this.ai_building_list[b] = new Building();
		}
		for (int side = 0; side < 2; side++)
		{
			this.build_menu[side] = new IngameMenu(this, false);
			for (int item = 0; item < BUILD_COUNTS.length; item++)
			{
				this.build_menu[side].add_item(item, BUILD_COUNTS[item]);
			}
			this.weapon_menu[side] = new IngameMenu(this, true);
		}
		// start_turn hands the first turn over, so it starts from the other side.
		this.players_turn = !first_player_is_player;
		// Each side starts at its last worm, so start_turn picks worm 0 first.
		this.worm_index[0] = this.worm_index[1] = n - 1;
		this.winner = -1;
		this.game_state = STATE_LOADING;
	}

	/**
	 * Frees what the level loaded.
	 */
	public void close()
	{
		this.game.bkgnd_close();
		this.game.res_free_all_anims();
		this.worms = null;
		this.player_building_list = this.ai_building_list = null;
	}

	/**
	 * Shows the pause screen; the level goes on from the same moment on resume.
	 */
	public void pause_game()
	{
		// From the loading state there is no turn yet to go back to.
		if (this.game_state != STATE_PAUSE && this.game_state != STATE_LOADING)
		{
			this.paused_state = this.game_state;
			this.pause_choice = 0;
			this.game_state = STATE_PAUSE;
		}
	}

	/**
	 * Resuming from pause sets game_state directly, so state_tick keeps counting across the pause.
	 */
	public void change_state(char state)
	{
		this.game_state = state;
		this.state_tick = 0;
	}

	public boolean blocking_tile(int tile)
	{
		return tile != TILE_EMPTY && tile != TILE_WATER_1;
	}

	public boolean empty_tile(int tile)
	{
		return tile == TILE_EMPTY;
	}

	/**
	 * Non-zero while there is map, ground, air or water, under the worm at (x, y) whose half height
	 * is half_h; Worm.apply_gravity then finds what it stands on.
	 */
	public int collides_with_ground(int x, int y, int half_h)
	{
		return (x >= 0 && x < this.game.bkgnd_slx && y + half_h < this.game.bkgnd_sly) ? 1 : 0;
	}

	/**
	 * Where the segment (x0, y0)-(x1, y1) meets the top of the tile whose corner is (tile_px,
	 * tile_py): the segment is in 24.8 fixed point, the tile in pixels. The point goes to
	 * intersect_x and intersect_y.
	 */
	public void find_intersect_point(int x0, int y0, int x1, int y1, int tile_px, int tile_py)
	{
		this.intersect_y = tile_py << 8;
		// Linear interpolation in 24.8; the long product keeps the coordinates' product from
		// overflowing. A horizontal segment gives x0.
		this.intersect_x = (y1 == y0) ? x0 : x0 + (int)(((long)(x1 - x0) * (this.intersect_y - y0)) / (y1 - y0));
	}

	/**
	 * A worm of the side whose turn it is picks up the crate it touches: two of a weapon for its
	 * side.
	 */
	public void check_crate_collision()
	{
		Worm w = current_worm();
		if (this.crate_on && Math.abs(w.x - this.crate_x) < ((w.worm_anim.lx + this.crate_anim.lx) >> 1) && Math.abs(w.y - this.crate_y) < ((w.worm_anim.ly + this.crate_anim.ly) >> 1))
		{
			this.crate_on = false;
			// The shift keeps the random value non-negative before the modulo.
			this.weapon_menu[side()].add_item(WEAPON_ITEMS[(this.random.nextInt() >>> 1) % WEAPON_ITEMS.length], WEAPONS_PER_FORT);
		}
	}

	private int side()
	{
		return this.players_turn ? 0 : 1;
	}

	private Building[] buildings(int side)
	{
		return (side == 0) ? this.player_building_list : this.ai_building_list;
	}

	private Worm current_worm()
	{
		return this.worms[side()][this.worm_index[side()]];
	}

	private boolean ai_side()
	{
		return this.mode == 0 && !this.players_turn;
	}

	private String side_name(int side)
	{
		if (side == 0) return this.game.res_get_string(Resource.general___player_names_player_1);
		return this.game.res_get_string((this.mode == 0) ? Resource.general___ai_name_wormulon : Resource.general___player_names_player_2);
	}

	private Building find_building(int side, int type)
	{
		Building[] list = buildings(side);
		for (int b = 0; b < list.length; b++)
		{
			if (list[b].building_type == type) return list[b];
		}
		return null;
	}

	/**
	 * Row of the first tile from the top of a column that is not sky, or the map height.
	 */
	private int surface(int column)
	{
		int row = 0;
		while (row < this.game.bkgnd_mly && empty_tile(this.game.getMapTile(column, row))) row++;
		return row;
	}

	//
	// turns
	//

	private void start_turn()
	{
		this.players_turn = !this.players_turn;
		int side = side();
		this.fling_worms = false;

		// the hospital brings back the worms Worm.hit marked for it
		Building hospital = find_building(side, ITEM_HOSPITAL);
		Worm[] list = this.worms[side];
		for (int w = 0; w < list.length; w++)
		{
			if (list[w].health <= 0 && list[w].respawn && hospital != null)
			{
				list[w].respawn = false;
				list[w].falling = false;
				list[w].health = 100;
				list[w].fpx = (hospital.x + (hospital.building_anim.lx >> 1)) << 8;
				list[w].fpy = (hospital.y + hospital.building_anim.ly - (list[w].worm_anim.ly >> 1)) << 8;
				list[w].x = list[w].fpx >> 8;
				list[w].y = list[w].fpy >> 8;
			}
		}
		// The search starts after the current worm. With no worm alive the index stays where it
		// is.
		for (int k = 1; k <= list.length; k++)
		{
			int w = (this.worm_index[side] + k) % list.length;
			if (list[w].health > 0)
			{
				this.worm_index[side] = w;
				break;
			}
		}

		// nextInt() % 4 gives -3..3; the sign is the wind's direction.
		this.wind = this.game.wind_on ? (this.random.nextInt() % (MAX_WIND + 1)) : 0;
		StringBuffer text = new StringBuffer();
		text.append(this.game.res_get_string(Resource.general___player_call____it_s)).append(' ').append(side_name(side)).append(' ').append(this.game.res_get_string(Resource.general___player_call___)).append('\n');
		text.append(this.game.res_get_string(ai_side() ? Resource.general___player_call_get_ready : Resource.general___player_call_your_go_));

		if (find_building(side, ITEM_WONDER) != null)
		{
			// The turn count is kept while a wonder stands; game_over sets the message and state,
			// so this returns at once.
			if (++this.wonder_turns[side] >= WONDER_TURNS)
			{
				game_over(side, Resource.general___end_of_game_wonder_complete, side);
				return;
			}
			append_text(text, this.game.res_get_text(Resource.general___end_of_game_wonder_still, new String[] { "" + (WONDER_TURNS - this.wonder_turns[side]) }));
		}
		// A weapons factory always brings a crate; otherwise it comes one turn in eight, and never
		// while one is out.
		if (!this.crate_on && (find_building(side, ITEM_WEAPONS_FACTORY) != null || (this.random.nextInt() & 7) == 0))
		{
			this.crate_on = true;
			// Within 47 pixels of the worm, and at least a crate width from either map edge.
			this.crate_x = current_worm().x + (this.random.nextInt() % 48);
			this.crate_x = Math.max(this.crate_anim.lx, Math.min(this.game.bkgnd_slx - this.crate_anim.lx, this.crate_x));
			this.crate_y = 0;
			append_text(text, this.game.res_get_text(Resource.crate_appears_reinforcements, null));
		}
		this.message = text.toString();
		change_state(STATE_TURN_START);
	}

	private void append_text(StringBuffer text, String[] lines)
	{
		for (int l = 0; l < lines.length; l++) text.append('\n').append(lines[l]);
	}

	private void end_turn()
	{
		this.build_menu[side()].close();
		this.weapon_menu[side()].close();
		if (!check_end()) start_turn();
	}

	/**
	 * A side whose stronghold has fallen, or that has no worm left and none for a hospital to
	 * bring back, loses.
	 */
	private boolean check_end()
	{
		for (int side = 0; side < 2; side++)
		{
			// A side that never laid its stronghold cannot lose by its fall.
			boolean placed = (side == 0) ? this.player_stronghold_placed : this.ai_stronghold_placed;
			if (placed && find_building(side, ITEM_STRONGHOLD) == null)
			{
				game_over(1 - side, Resource.general___end_of_game___has_no, side);
				return true;
			}
			boolean alive = false;
			for (int w = 0; w < this.worms[side].length; w++)
			{
				// A dead worm still counts while it waits to respawn and its hospital stands.
				alive |= this.worms[side][w].health > 0 || (this.worms[side][w].respawn && find_building(side, ITEM_HOSPITAL) != null);
			}
			if (!alive)
			{
				game_over(1 - side, Resource.general___end_of_game___has_no_2, side);
				return true;
			}
		}
		return false;
	}

	private void game_over(int winner, int reason, int named_side)
	{
		this.winner = winner;
		StringBuffer text = new StringBuffer();
		append_text(text, this.game.res_get_text(reason, new String[] { side_name(named_side) }));
		// Against the computer, a computer win shows game over, not success.
		if (this.mode == 0 && winner == 1) append_text(text, this.game.res_get_text(Resource.general___end_of_game_game_over, null));
		else append_text(text, this.game.res_get_text(Resource.general___end_of_game_success__, new String[] { side_name(winner) }));
		// Drop the newline that append_text puts before the first line.
		this.message = text.toString().substring(1);
		this.game.hdl_sound(Resource.win);
		change_state(STATE_GAME_OVER);
	}

	//
	// building
	//

	private int building_image(int item)
	{
		// Keep and castle share one image, and every special building shares another.
		switch (item)
		{
			case 0: return Resource.oriental_tower + scheme;
			case 1:
			case 2: return Resource.oriental_keep + scheme;
			case 3: return Resource.oriental_citadel + scheme;
		}
		return Resource.oriental_special + scheme;
	}

	/**
	 * Whether place_item may stand at place_col: foundations on the ground of a column no building
	 * stands over, a building on level ground clear of every other; both, but the stronghold,
	 * within 4 columns of one of the side's own.
	 */
	private boolean placement_ok()
	{
		int clx = this.game.bkgnd_clx;
		int columns = 1;
		int row = surface(this.place_col);
		if (this.place_item == ITEM_FOUNDATIONS)
		{
			// Foundations are laid on the cell above the surface, so the column needs ground below
			// and a row above.
			if (row < 2 || row >= this.game.bkgnd_mly || !blocking_tile(this.game.getMapTile(this.place_col, row))) return false;
		}
		else
		{
			Anim anim = this.game.res_get_anim(building_image(this.place_item));
			columns = anim.lx / clx;
			// The width in whole cells must fit on the map and the image's height above the
			// surface.
			if (this.place_col + columns > this.game.bkgnd_mlx || row * this.game.bkgnd_cly < anim.ly) return false;
			for (int c = this.place_col; c < this.place_col + columns; c++)
			{
				// Every column it covers must have its surface at the same row, so the ground is
				// level.
				if (surface(c) != row || row >= this.game.bkgnd_mly || !blocking_tile(this.game.getMapTile(c, row))) return false;
			}
		}
		// Only the stronghold may stand away from the side's own buildings.
		boolean near = this.place_item == ITEM_STRONGHOLD;
		for (int side = 0; side < 2; side++)
		{
			Building[] list = buildings(side);
			for (int b = 0; b < list.length; b++)
			{
				if (list[b].check_collision(this.place_col * clx, (this.place_col + columns) * clx, true, false, 0, 0)) return false;
				if (side == side() && list[b].check_distance(this.place_col, clx, columns)) near = true;
			}
		}
		return near;
	}

	/**
	 * Lays place_item at place_col, takes it from the side's building menu and gives the side a
	 * fortification's weapons.
	 */
	private void place()
	{
		int side = side();
		int row = surface(this.place_col);
		// The item is taken from the menu before it is laid.
		this.build_menu[side].remove_item(this.place_item);
		if (this.place_item == ITEM_FOUNDATIONS)
		{
			this.game.setMapTile(this.place_col, row - 1, TILE_FOUNDATIONS);
			return;
		}
		Building[] list = buildings(side);
		for (int b = 0; b < list.length; b++)
		{
			if (list[b].building_type < 0)
			{
				Anim anim = this.game.res_get_anim(building_image(this.place_item));
				list[b].add_building(this.place_col * this.game.bkgnd_clx, row * this.game.bkgnd_cly - anim.ly, anim, this.place_item);
				break;
			}
		}
		if (this.place_item == ITEM_STRONGHOLD)
		{
			if (side == 0) this.player_stronghold_placed = true;
			else this.ai_stronghold_placed = true;
		}
		else if (this.place_item < ITEM_STRONGHOLD)
		{
			for (int w = 0; w < FORT_WEAPONS[this.place_item].length; w++)
			{
				this.weapon_menu[side].add_item(FORT_WEAPONS[this.place_item][w], WEAPONS_PER_FORT);
			}
		}
	}

	/**
	 * Takes away the buildings that fell: their slot is free again, a fortification's weapons go,
	 * and worms on their roof fall.
	 */
	private void remove_fallen_buildings()
	{
		for (int side = 0; side < 2; side++)
		{
			Building[] list = buildings(side);
			for (int b = 0; b < list.length; b++)
			{
				if (list[b].building_type >= 0 && list[b].health <= 0)
				{
					// The type is still needed for the weapons here, so the slot is cleared last.
					if (list[b].building_type < ITEM_STRONGHOLD) this.weapon_menu[side].remove_weapons(list[b].building_type);
					for (int s = 0; s < 2; s++)
					{
						for (int w = 0; w < this.worms[s].length; w++)
						{
							Worm worm = this.worms[s][w];
							if (worm.on_building && list[b].get_collided_building(worm.x, true) != null)
							{
								worm.on_building = false;
								worm.falling = true;
							}
						}
					}
					list[b] = new Building();
				}
			}
		}
	}

	//
	// weapons
	//

	private int[] weapon_spec()
	{
		return WEAPONS[this.game.convertWeaponItem(this.weapon)];
	}

	/**
	 * Fires the chosen weapon from the current worm along aim_angle with power, and uses it up.
	 */
	private void fire()
	{
		int[] spec = weapon_spec();
		Worm w = current_worm();
		this.weapon_menu[side()].remove_item(this.weapon);
		this.charging = false;
		this.fling_worms = true;
		this.game.hdl_sound(Resource.bang_deploy);
		int[] shot = aim_shot(w, spec[0], this.aim_angle, this.power);
		int x = shot[SX];
		int y = shot[SY];
		int vx = shot[SVX];
		int vy = shot[SVY];
		switch (spec[0])
		{
			case KIND_QUAKE:
				for (int side = 0; side < 2; side++)
				{
					Building[] list = buildings(side);
					for (int b = 0; b < list.length; b++)
					{
						// Every standing building is hit at its centre with its own width as
						// radius.
						if (list[b].building_anim != null) list[b].hit((list[b].x + (list[b].building_anim.lx >> 1)) << 8, (list[b].y + (list[b].building_anim.ly >> 1)) << 8, list[b].building_anim.lx, strength(spec[3]), this);
					}
					for (int n = 0; n < this.worms[side].length; n++)
					{
						// the quake hurts a worm where it stands: the throw of Worm.hit is taken back
						Worm worm = this.worms[side][n];
						// The quake hurts worms at a quarter of its strength, without the science
						// lab; their velocity and footing are put back so it does not throw them.
						int fpvx = worm.fpvx, fpvy = worm.fpvy;
						boolean falling = worm.falling, on_building = worm.on_building;
						worm.hit(worm.fpx, worm.fpy + (4 << 8), 8, spec[3] >> 2, side == 0, w);
						worm.fpvx = fpvx;
						worm.fpvy = fpvy;
						worm.falling = falling;
						worm.on_building = on_building;
						if (!falling) worm.set_anim(0);
					}
				}
				this.quake_tick = 10;
				break;
			case KIND_FLOOD:
				this.game.flood_level(TILE_WATER_1);
				for (int side = 0; side < 2; side++)
				{
					Building[] list = buildings(side);
					for (int b = 0; b < list.length; b++) list[b].check_flood(this);
					for (int n = 0; n < this.worms[side].length; n++)
					{
						Worm worm = this.worms[side][n];
						if (this.game.getMapTile(worm.x / this.game.bkgnd_clx, (worm.y + (worm.worm_anim.ly >> 1)) / this.game.bkgnd_cly) == TILE_WATER_1) worm.health = 0;
					}
				}
				break;
			case KIND_RAIN:
				for (int n = 0; n < spec[4]; n++)
				{
					// Rain starts at random columns above the map, 24 pixels apart in height, so
					// the shells land one after another: -16 for the first, -184 for the eighth.
					spawn_shot(KIND_SHELL, spec[1], spec[2], spec[3], 0, ((this.random.nextInt() >>> 1) % this.game.bkgnd_slx) << 8, -(16 + n * 24) << 8, 0, 0);
				}
				break;
			case KIND_BURST:
				// bullet n waits n frames in the barrel, so they leave it one after another
				for (int n = 0; n < spec[4]; n++)
				{
					spawn_shot(KIND_STRAIGHT, spec[1], spec[2], spec[3], n, x, y, vx, vy);
				}
				break;
			case KIND_BEAM:
				fire_beam(x, y, vx, vy, spec);
				break;
			default:
				// The target is taken for every kind here, though only homing shots steer to it.
				this.homing_target = ai_target(1 - side());
				spawn_shot(spec[0], spec[1], spec[2], spec[3], spec[4], x, y, vx, vy);
				break;
		}
		change_state(STATE_SETTLE);
	}

	/**
	 * A shot of a weapon kind leaving worm w at angle (degrees up from its facing) and power: it
	 * starts 8 pixels out; bursts, straight shots and beams fly at one fixed speed.
	 */
	private int[] aim_shot(Worm w, int kind, int angle, int power)
	{
		double a = angle * Math.PI / 180;
		// Power is a percentage of MAX_SPEED: 50 gives 8 pixels a frame.
		int speed = (kind == KIND_BURST || kind == KIND_STRAIGHT || kind == KIND_BEAM) ? STRAIGHT_SPEED : power * MAX_SPEED / 100;
		int vx = (int)(Math.cos(a) * speed) * (w.dir ? -1 : 1);
		int vy = -(int)(Math.sin(a) * speed);
		int step = Math.max(1, speed >> 8);
		// The start is one frame's travel scaled to 8 pixels: at power 50 the speed is 2048, step
		// 8, so the shot starts vx, vy from the worm. At power 0 the speed is 0 and it starts on
		// the worm. Bursts and beams then fly as straight shots.
		return new int[] { (w.x << 8) + vx * 8 / step, (w.y << 8) + vy * 8 / step, vx, vy, 0, (kind == KIND_BURST || kind == KIND_BEAM) ? KIND_STRAIGHT : kind, 0, 0, 0, 0 };
	}

	/**
	 * The science lab doubles the damage of its side's weapons.
	 */
	private int strength(int strength)
	{
		return (find_building(side(), ITEM_SCIENCE_LAB) != null) ? strength * 2 : strength;
	}

	/**
	 * With all MAX_SHOTS slots in use the shot is dropped.
	 */
	private void spawn_shot(int kind, int anim, int radius, int strength, int count, int x, int y, int vx, int vy)
	{
		for (int s = 0; s < MAX_SHOTS; s++)
		{
			if (this.shots[s] == null)
			{
				this.shots[s] = new int[] { x, y, vx, vy, 0, kind, anim, radius, strength, count };
				return;
			}
		}
	}

	/**
	 * The giant laser: a straight beam to the map's edge or the ground, hurting every building and
	 * worm it crosses.
	 */
	private void fire_beam(int x, int y, int vx, int vy, int[] spec)
	{
		Worm shooter = current_worm();
		// Flags per building and per worm make sure each is hurt once, though the beam checks
		// every half step.
		boolean[][] hit = new boolean[2][MAX_BUILDINGS + this.worms[0].length];
		this.beam_x0 = x >> 8;
		this.beam_y0 = y >> 8;
		// The beam ends at a map side or the bottom, 64 pixels above the top, or at a blocking
		// tile.
		while (x >= 0 && (x >> 8) < this.game.bkgnd_slx && (y >> 8) < this.game.bkgnd_sly && y > -(64 << 8) && !blocking_tile(tile_at(x >> 8, y >> 8)))
		{
			for (int side = 0; side < 2; side++)
			{
				Building[] list = buildings(side);
				for (int b = 0; b < list.length; b++)
				{
					if (!hit[side][b] && inside(list[b], x >> 8, y >> 8))
					{
						hit[side][b] = true;
						list[b].hit(x, y, spec[2], strength(spec[3]), this);
					}
				}
				for (int n = 0; n < this.worms[side].length; n++)
				{
					Worm worm = this.worms[side][n];
					if (worm != shooter && !hit[side][MAX_BUILDINGS + n] && touches(worm, x >> 8, y >> 8))
					{
						hit[side][MAX_BUILDINGS + n] = true;
						worm.hit(x, y, spec[2], strength(spec[3]), side == 0, shooter);
					}
				}
			}
			x += vx >> 1;
			y += vy >> 1;
		}
		this.beam_x1 = x >> 8;
		this.beam_y1 = y >> 8;
		this.beam_tick = 6;
	}

	private int tile_at(int px, int py)
	{
		// Pixels are turned to cells with 16-pixel tiles; any row above the map is asked for as
		// -1.
		return this.game.getMapTile(px >> 4, (py < 0) ? -1 : py >> 4);
	}

	private boolean touches(Worm worm, int px, int py)
	{
		return worm.health > 0 && Math.abs(worm.x - px) <= (worm.worm_anim.lx >> 1) && Math.abs(worm.y - py) <= (worm.worm_anim.ly >> 1);
	}

	private boolean inside(Building b, int px, int py)
	{
		return b.building_anim != null && px >= b.x && px < b.x + b.building_anim.lx && py >= b.y && py < b.y + b.building_anim.ly;
	}

	/**
	 * What a shot at (px, py) strikes: a building, the ground, or a worm other than the one that
	 * fired it while it is still leaving.
	 */
	private boolean strikes(int px, int py, int tick)
	{
		if (blocking_tile(tile_at(px, py))) return true;
		for (int side = 0; side < 2; side++)
		{
			Building[] list = buildings(side);
			for (int b = 0; b < list.length; b++)
			{
				if (inside(list[b], px, py)) return true;
			}
			for (int n = 0; n < this.worms[side].length; n++)
			{
				Worm worm = this.worms[side][n];
				// For its first four ticks a shot passes through the worm that fired it, which it
				// starts beside.
				if ((tick > 4 || worm != current_worm()) && touches(worm, px, py)) return true;
			}
		}
		return false;
	}

	/**
	 * Moves a shot one frame, with gravity and wind unless it flies straight.
	 */
	private void move_shot(int[] s)
	{
		if (s[SKIND] == KIND_HOMING && this.homing_target != null && this.homing_target.building_anim != null)
		{
			int dx = this.homing_target.x + (this.homing_target.building_anim.lx >> 1) - (s[SX] >> 8);
			int dy = this.homing_target.y + (this.homing_target.building_anim.ly >> 1) - (s[SY] >> 8);
			int len = Math.max(1, (int)Math.sqrt(dx * dx + dy * dy));
			// The homing shot keeps 3/4 of its velocity and adds 1/4 of STRAIGHT_SPEED toward the
			// target's centre, with no gravity. Once the target is gone it falls like a shell.
			s[SVX] = (s[SVX] * 3 + dx * STRAIGHT_SPEED / len) >> 2;
			s[SVY] = (s[SVY] * 3 + dy * STRAIGHT_SPEED / len) >> 2;
		}
		else if (s[SKIND] != KIND_STRAIGHT)
		{
			s[SVY] += GRAVITY;
			s[SVX] += this.wind * WIND_FP;
		}
		s[SX] += s[SVX];
		s[SY] += s[SVY];
		s[STICK]++;
	}

	private void update_shots()
	{
		for (int n = 0; n < MAX_SHOTS; n++)
		{
			int[] s = this.shots[n];
			if (s == null) continue;
			// a burst's bullet waits in the barrel for its count of frames
			if (s[SKIND] == KIND_STRAIGHT && s[SCOUNT]-- > 0) continue;
			move_shot(s);
			int px = s[SX] >> 8;
			int py = s[SY] >> 8;
			if (gone(s, px, py))
			{
				this.shots[n] = null;
				continue;
			}
			boolean struck = strikes(px, py, s[STICK]);
			if (s[SKIND] == KIND_FUSE || s[SKIND] == KIND_BOUNCE)
			{
				if (struck)
				{
					// bounce back off what it struck
					s[SX] -= s[SVX];
					s[SY] -= s[SVY];
					s[SVX] = -s[SVX] >> 1;
					s[SVY] = -s[SVY] >> 1;
					if (s[SKIND] == KIND_BOUNCE)
					{
						explode(s[SX], s[SY], s[SRADIUS], s[SSTRENGTH]);
						if (--s[SCOUNT] <= 0) this.shots[n] = null;
					}
				}
				// A fuse goes off once its ticks reach the count, struck or not, so 30 frames
				// after leaving the barrel.
				if (s[SKIND] == KIND_FUSE && s[STICK] >= s[SCOUNT])
				{
					explode(s[SX], s[SY], s[SRADIUS], s[SSTRENGTH]);
					this.shots[n] = null;
				}
			}
			else if (struck)
			{
				// The slot is freed before the blast so the split pieces can take it.
				this.shots[n] = null;
				explode(s[SX], s[SY], s[SRADIUS], s[SSTRENGTH]);
				if (s[SKIND] == KIND_SPLIT)
				{
					for (int p = -2; p <= 2; p++)
					{
						// Five pieces, p * 200 sideways and 3 pixels a frame up, start 6 pixels
						// above the last point before the strike with half the radius and
						// strength; a split weapon's count is their anim.
						spawn_shot(KIND_SHELL, s[SCOUNT], s[SRADIUS] >> 1, s[SSTRENGTH] >> 1, 0, s[SX] - s[SVX], s[SY] - s[SVY] - (6 << 8), p * 200, -3 << 8);
					}
				}
			}
		}
	}

	/**
	 * Whether a shot at (px, py) has left the map, flown its time out or sunk in the water.
	 */
	private boolean gone(int[] s, int px, int py)
	{
		// Above the map top is not gone, since rain starts there; 300 ticks is the longest a shot
		// lives.
		return px < 0 || px >= this.game.bkgnd_slx || py >= this.game.bkgnd_sly || s[STICK] > 300 || tile_at(px, py) == TILE_WATER_1;
	}

	/**
	 * A blast at (x, y), 24.8 fixed point: buildings and worms in the radius are hurt and worms
	 * thrown.
	 */
	private void explode(int x, int y, int radius, int strength)
	{
		// The lab of the side whose turn it is doubles the strength, whichever side's shot this
		// is.
		strength = strength(strength);
		for (int side = 0; side < 2; side++)
		{
			Building[] list = buildings(side);
			for (int b = 0; b < list.length; b++) list[b].hit(x, y, radius, strength, this);
			// Worm.hit credits every blast to the worm whose turn it is.
			for (int n = 0; n < this.worms[side].length; n++) this.worms[side][n].hit(x, y, radius, strength, side == 0, current_worm());
		}
		this.blast_x = x >> 8;
		this.blast_y = y >> 8;
		this.blast_r = radius;
		this.blast_tick = 4;
		this.game.hdl_sound(Resource.explosion);
	}

	/**
	 * Moves the falling worms on a frame; true while anything still flies or falls.
	 */
	private boolean moving()
	{
		// The blast, beam and quake ticks count down in disp, so settling waits until they have
		// been drawn.
		boolean busy = this.blast_tick > 0 || this.beam_tick > 0 || this.quake_tick > 0;
		for (int n = 0; n < MAX_SHOTS; n++) busy |= this.shots[n] != null;
		for (int side = 0; side < 2; side++)
		{
			for (int n = 0; n < this.worms[side].length; n++)
			{
				Worm worm = this.worms[side][n];
				if (worm.health > 0 && worm.falling)
				{
					worm.fall();
					busy = true;
				}
			}
		}
		return busy;
	}

	//
	// the computer side
	//

	/**
	 * The building a side aims at: the enemy stronghold first, else any of theirs.
	 */
	private Building ai_target(int enemy)
	{
		Building target = find_building(enemy, ITEM_STRONGHOLD);
		Building[] list = buildings(enemy);
		for (int b = 0; b < list.length && target == null; b++)
		{
			if (list[b].building_type >= 0) target = list[b];
		}
		return target;
	}

	/**
	 * One computer turn with the actions a player has: its stronghold first, then it fires at the
	 * player's buildings every other turn and builds in between.
	 */
	private void ai_turn()
	{
		// The computer fires on even turns and builds on odd ones, once its stronghold stands.
		this.ai_turns++;
		Building target = ai_target(0);
		if (!this.ai_stronghold_placed)
		{
			if (ai_build(ITEM_STRONGHOLD)) return;
		}
		else if (target != null && (this.ai_turns & 1) == 0 && ai_fire(target))
		{
			return;
		}
		this.build_menu[1].open(0);
		for (int i = 0; i < AI_BUILD_ORDER.length; i++)
		{
			if (this.build_menu[1].item_selectable((char)AI_BUILD_ORDER[i], false) && ai_build(AI_BUILD_ORDER[i])) return;
		}
		if (target == null || !ai_fire(target)) end_turn();
	}

	/**
	 * Lays an item at the allowed column nearest to the current worm.
	 */
	private boolean ai_build(int item)
	{
		int start = current_worm().x / this.game.bkgnd_clx;
		this.place_item = item;
		// The search goes outward from the worm's column, left before right; at d = 0 the same
		// column is tried twice.
		for (int d = 0; d < this.game.bkgnd_mlx; d++)
		{
			for (int sign = -1; sign <= 1; sign += 2)
			{
				this.place_col = start + d * sign;
				if (this.place_col >= 0 && this.place_col < this.game.bkgnd_mlx && placement_ok())
				{
					place();
					change_state(STATE_SETTLE);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Climbs a fortification that has a weapon left and fires it along the aim that passes
	 * nearest the target.
	 */
	private boolean ai_fire(Building target)
	{
		Worm w = current_worm();
		for (int b = 0; b < MAX_BUILDINGS; b++)
		{
			Building fort = this.ai_building_list[b];
			if (fort.building_type < 0 || fort.building_type >= ITEM_STRONGHOLD) continue;
			this.weapon_menu[1].open(fort.building_type);
			int item = this.weapon_menu[1].get_menu_choice();
			if (item < 0 || !this.weapon_menu[1].item_selectable((char)item, false)) continue;
			// The worm is moved onto the fortification before it climbs.
			w.x = fort.x + (fort.building_anim.lx >> 1);
			w.fpx = w.x << 8;
			w.climb_building();
			this.weapon = item;
			int tx = target.x + (target.building_anim.lx >> 1);
			int ty = target.y + (target.building_anim.ly >> 1);
			w.dir = tx < w.x;
			long best = Long.MAX_VALUE;
			// A grid of 23 angles by 17 powers, each flown for up to 200 frames with the current
			// wind.
			for (int angle = -30; angle <= 80; angle += 5)
			{
				for (int p = 20; p <= 100; p += 5)
				{
					long miss = ai_miss(w, angle, p, tx, ty);
					if (miss < best)
					{
						best = miss;
						this.aim_angle = angle;
						this.power = p;
					}
				}
			}
			this.weapon_menu[1].close();
			fire();
			return true;
		}
		return false;
	}

	/**
	 * Squared distance in pixels by which a shot at angle and power from worm w passes (tx, ty),
	 * flown and stopped as update_shots flies and stops it.
	 */
	private long ai_miss(Worm w, int angle, int p, int tx, int ty)
	{
		int[] s = aim_shot(w, weapon_spec()[0], angle, p);
		long best = Long.MAX_VALUE;
		for (int t = 0; t < 200; t++)
		{
			move_shot(s);
			int px = s[SX] >> 8;
			int py = s[SY] >> 8;
			long d = (long)(px - tx) * (px - tx) + (long)(py - ty) * (py - ty);
			if (d < best) best = d;
			if (gone(s, px, py) || strikes(px, py, s[STICK])) break;
		}
		return best;
	}

	//
	// frame
	//

	/**
	 * One frame of the level: returns Game.STATE_NOCHANGE while it runs, the won state of the
	 * winning side at its end, and the main menu when the level is left.
	 */
	public char paint()
	{
		Game game = this.game;
		game.set_clip(0, 0, game.slx, game.sly);
		int kb = game.get_kb_state();
		int g_press = game.g_press;
		Worm w = current_worm();
		String left = null;
		String right = game.res_get_string(Resource.in_game_pause);
		this.state_tick++;

		// the right soft key pauses wherever it shows the pause label
		if (g_press == Game.G_BACK && (this.game_state == STATE_TURN_START || this.game_state == STATE_MOVE || this.game_state == STATE_AI || this.game_state == STATE_SETTLE || this.game_state == STATE_WORM_DIED || this.game_state == STATE_WORM_LEFT_MAP))
		{
			pause_game();
			g_press = Game.G_NULL;
		}
		switch (this.game_state)
		{
			case STATE_LOADING:
				start_turn();
				break;
			case STATE_TURN_START:
				if (!ai_side()) left = game.res_get_string(Resource.general_ok);
				// The computer's turn message waits MESSAGE_TICKS frames; a player may skip it.
				if (this.state_tick > MESSAGE_TICKS || (!ai_side() && (g_press == Game.G_FIRE || g_press == Game.G_VAL)))
				{
					this.message = null;
					if (ai_side())
					{
						change_state(STATE_AI);
					}
					else
					{
						this.build_menu[side()].open(0);
						change_state(STATE_BUILD_MENU);
					}
				}
				break;
			case STATE_AI:
				if (this.state_tick > AI_DELAY) ai_turn();
				break;
			case STATE_BUILD_MENU:
			case STATE_WEAPON_MENU:
			{
				left = game.res_get_string(Resource.general_select);
				right = game.res_get_string(Resource.general_back);
				IngameMenu menu = (this.game_state == STATE_BUILD_MENU) ? this.build_menu[side()] : this.weapon_menu[side()];
				if (g_press == Game.G_UP) menu.move(0, -1);
				else if (g_press == Game.G_DOWN) menu.move(0, 1);
				else if (g_press == Game.G_LEFT) menu.move(-1, 0);
				else if (g_press == Game.G_RIGHT) menu.move(1, 0);
				else if (g_press == Game.G_BACK)
				{
					menu.close();
					change_state(STATE_MOVE);
				}
				else if (g_press == Game.G_FIRE || g_press == Game.G_VAL)
				{
					int item = menu.get_menu_choice();
					if (item >= 0 && menu.item_selectable((char)item, false))
					{
						if (this.game_state == STATE_BUILD_MENU)
						{
							this.place_item = item;
							this.place_col = Math.max(0, Math.min(game.bkgnd_mlx - 1, w.x / game.bkgnd_clx));
							change_state(STATE_PLACE);
						}
						else
						{
							this.weapon = item;
							this.aim_angle = 45;
							this.power = 0;
							this.charging = false;
							change_state(STATE_AIM);
						}
					}
				}
				break;
			}
			case STATE_PLACE:
				left = game.res_get_string(Resource.general_select);
				right = game.res_get_string(Resource.general_back);
				if (g_press == Game.G_LEFT && this.place_col > 0) this.place_col--;
				else if (g_press == Game.G_RIGHT && this.place_col < game.bkgnd_mlx - 1) this.place_col++;
				else if (g_press == Game.G_BACK) change_state(STATE_BUILD_MENU);
				else if ((g_press == Game.G_FIRE || g_press == Game.G_VAL) && placement_ok())
				{
					place();
					this.build_menu[side()].close();
					change_state(STATE_SETTLE);
				}
				break;
			case STATE_MOVE:
				if (w.falling)
				{
					w.fall();
				}
				else if (g_press == Game.G_UP || g_press == Game.G_DOWN)
				{
					w.start_jump(g_press == Game.G_UP);
					game.hdl_sound(Resource.jump);
				}
				else if (g_press == Game.G_FIRE)
				{
					// On a fortification fire opens its weapons; anywhere else it climbs.
					if (w.on_building && w.building_type < ITEM_STRONGHOLD)
					{
						this.weapon_menu[side()].open(w.building_type);
						change_state(STATE_WEAPON_MENU);
					}
					else
					{
						w.climb_building();
					}
				}
				else if (game.k_press == Game.K_NUM0)
				{
					this.build_menu[side()].open(0);
					change_state(STATE_BUILD_MENU);
				}
				else if ((kb & (Game.KB_LEFT | Game.KB_RIGHT)) != 0)
				{
					w.dir = (kb & Game.KB_LEFT) != 0;
					w.move(w.dir ? -2 * Worm.SPEED_FP : 2 * Worm.SPEED_FP, 0);
				}
				break;
			case STATE_AIM:
				right = game.res_get_string(Resource.general_back);
				if (g_press == Game.G_BACK)
				{
					change_state(STATE_WEAPON_MENU);
				}
				else if (this.charging)
				{
					this.power += 5;
					// Power grows 5 a frame and fires by itself at 100, after 20 frames.
					if (this.power >= 100 || g_press == Game.G_FIRE) fire();
				}
				else
				{
					if ((kb & Game.KB_UP) != 0 && this.aim_angle < 90) this.aim_angle += 5;
					if ((kb & Game.KB_DOWN) != 0 && this.aim_angle > -60) this.aim_angle -= 5;
					if (g_press == Game.G_LEFT) w.dir = true;
					if (g_press == Game.G_RIGHT) w.dir = false;
					if (g_press == Game.G_FIRE)
					{
						int kind = weapon_spec()[0];
						// Kinds that fly at fixed speed or need no aim fire at once.
						if (kind == KIND_QUAKE || kind == KIND_FLOOD || kind == KIND_RAIN || kind == KIND_BURST || kind == KIND_STRAIGHT || kind == KIND_BEAM) fire();
						else this.charging = true;
					}
				}
				break;
			case STATE_SETTLE:
				update_shots();
				remove_fallen_buildings();
				// Settling lasts at least three frames.
				if (!moving() && this.state_tick > 2) end_turn();
				break;
			case STATE_WORM_DIED:
			case STATE_WORM_LEFT_MAP:
				if (this.state_tick > MESSAGE_TICKS >> 1) end_turn();
				break;
			case STATE_PAUSE:
				left = game.res_get_string(Resource.general_select);
				right = game.res_get_string(Resource.general_back);
				if (g_press == Game.G_UP || g_press == Game.G_DOWN) this.pause_choice = 1 - this.pause_choice;
				else if (g_press == Game.G_BACK || ((g_press == Game.G_FIRE || g_press == Game.G_VAL) && this.pause_choice == 0)) this.game_state = this.paused_state;
				else if (g_press == Game.G_FIRE || g_press == Game.G_VAL) return Game.STATE_MENU_MAIN;
				break;
			case STATE_GAME_OVER:
				left = game.res_get_string(Resource.general_ok);
				right = null;
				if (this.state_tick > MESSAGE_TICKS && (g_press == Game.G_VAL || g_press == Game.G_FIRE))
				{
					// Winner 0 is the first side, so in two-player mode a second-player win
					// returns STATE_END_GAME_AI_WON.
					return (this.winner == 0) ? Game.STATE_END_GAME_PLAYER_WON : Game.STATE_END_GAME_AI_WON;
				}
				break;
		}
		update_crate();
		disp(current_worm(), left, right);
		return Game.STATE_NOCHANGE;
	}

	private void update_crate()
	{
		if (this.crate_on)
		{
			// it falls 4 pixels a frame and rests on the top of the ground
			int bottom = this.crate_y + (this.crate_anim.ly >> 1) + 4;
			// The crate rests at the top of the cell below its bottom plus one fall step.
			int tile = tile_at(this.crate_x, bottom);
			if (tile == TILE_WATER_1 || bottom >= this.game.bkgnd_sly) this.crate_on = false;
			else if (!blocking_tile(tile)) this.crate_y += 4;
			else this.crate_y = bottom / this.game.bkgnd_cly * this.game.bkgnd_cly - (this.crate_anim.ly >> 1);
		}
	}

	//
	// drawing
	//

	private void disp(Worm w, String left, String right)
	{
		Game game = this.game;
		Graphics g = game.graphics;
		int slx = game.slx;
		int sly = game.slyc;

		// the camera follows what flies, the building being laid, or the current worm
		int tx = w.x;
		int ty = w.y;
		// The camera follows the first live shot by slot.
		for (int n = 0; n < MAX_SHOTS; n++)
		{
			if (this.shots[n] != null)
			{
				tx = this.shots[n][SX] >> 8;
				ty = this.shots[n][SY] >> 8;
				break;
			}
		}
		if (this.game_state == STATE_PLACE)
		{
			tx = this.place_col * game.bkgnd_clx;
			ty = surface(this.place_col) * game.bkgnd_cly;
		}
		this.cam_x = Math.max(0, Math.min(game.bkgnd_slx - slx, tx - (slx >> 1)));
		this.cam_y = Math.max(0, Math.min(game.bkgnd_sly - sly, ty - (sly >> 1)));
		if (this.quake_tick > 0)
		{
			this.quake_tick--;
			// The quake shakes the view 4 pixels down on alternate frames.
			this.cam_y += (this.quake_tick & 1) * 4;
		}

		g.setColor(0x88C8F8);
		g.fillRect(0, 0, slx, game.sly);
		game.bkgnd_disp(this.cam_x, this.cam_y, TILE_FOUNDATIONS);
		game.set_clip(0, 0, slx, game.sly);
		for (int side = 0; side < 2; side++)
		{
			Building[] list = buildings(side);
			for (int b = 0; b < list.length; b++)
			{
				list[b].disp(this.cam_x, this.cam_y, slx, sly, this.building_special_flags);
				list[b].disp_health(game, this.cam_x, this.cam_y);
			}
		}
		game.set_clip(0, 0, slx, game.sly);
		if (this.crate_on)
		{
			this.crate_anim.disp(this.crate_x - (this.crate_anim.lx >> 1) - this.cam_x, this.crate_y - (this.crate_anim.ly >> 1) - this.cam_y, 0, 0);
		}
		for (int side = 0; side < 2; side++)
		{
			for (int n = 0; n < this.worms[side].length; n++)
			{
				Worm worm = this.worms[side][n];
				if (worm == w && (this.game_state == STATE_AIM || this.game_state == STATE_WEAPON_MENU))
				{
					Anim held = game.res_get_anim(weapon_spec()[0] == KIND_BEAM ? Resource.worms_anim_laser : (weapon_spec()[0] == KIND_SHELL ? Resource.worm_weapon_rocket_launcher : Resource.worm_weapon_launcher));
					if (worm.health > 0) held.disp(worm.x - (held.lx >> 1) - this.cam_x, worm.y - (held.ly >> 1) - this.cam_y, 0, worm.dir ? 1 : 0);
				}
				else
				{
					worm.disp(this.cam_x, this.cam_y);
				}
				worm.disp_health(this.cam_x, this.cam_y, (side == 0) ? 0x0000A0 : 0xA00000, (worm == w) ? 0xFFFF00 : 0xFFFFFF);
				game.set_clip(0, 0, slx, game.sly);
			}
		}
		for (int n = 0; n < MAX_SHOTS; n++)
		{
			int[] s = this.shots[n];
			if (s != null)
			{
				Anim anim = game.res_get_anim(s[SANIM]);
				anim.disp((s[SX] >> 8) - (anim.lx >> 1) - this.cam_x, (s[SY] >> 8) - (anim.ly >> 1) - this.cam_y, 0, (anim.n_rows > 1 && s[SVX] < 0) ? 1 : 0);
			}
		}
		game.set_clip(0, 0, slx, game.sly);
		if (this.blast_tick > 0)
		{
			this.blast_tick--;
			g.setColor(0xFFA000);
			g.fillArc(this.blast_x - this.blast_r - this.cam_x, this.blast_y - this.blast_r - this.cam_y, this.blast_r * 2, this.blast_r * 2, 0, 360);
		}
		if (this.beam_tick > 0)
		{
			this.beam_tick--;
			g.setColor(0xFF0000);
			g.drawLine(this.beam_x0 - this.cam_x, this.beam_y0 - this.cam_y, this.beam_x1 - this.cam_x, this.beam_y1 - this.cam_y);
		}
		if (this.game_state == STATE_AIM)
		{
			double a = this.aim_angle * Math.PI / 180;
			int cx = w.x + (int)(Math.cos(a) * 24) * (w.dir ? -1 : 1);
			int cy = w.y - (int)(Math.sin(a) * 24);
			this.crosshair.disp(cx - (this.crosshair.lx >> 1) - this.cam_x, cy - (this.crosshair.ly >> 1) - this.cam_y, 0, 0);
			g.setColor(0xFF0000);
			// The power bar is 24 pixels long at 100.
			g.fillRect(w.x - 12 - this.cam_x, w.y + 12 - this.cam_y, this.power * 24 / 100, 3);
		}
		if (this.game_state == STATE_PLACE)
		{
			boolean ok = placement_ok();
			int x = this.place_col * game.bkgnd_clx - this.cam_x;
			int y = surface(this.place_col) * game.bkgnd_cly - this.cam_y;
			if (this.place_item == ITEM_FOUNDATIONS)
			{
				game.disp_tile(x, y - game.bkgnd_cly, TILE_FOUNDATIONS);
				y -= game.bkgnd_cly;
			}
			else
			{
				Anim anim = game.res_get_anim(building_image(this.place_item));
				y -= anim.ly;
				anim.disp(x, y, 0, 0);
			}
			this.tick_cross.disp(x, y - this.tick_cross.ly, ok ? 0 : 1, 0);
		}

		this.wind_hud.disp((slx - this.wind_hud.lx) >> 1, 2, 0, 0);
		g.setColor(0x00FF00);
		// Wind -3..3 maps to half the hud width each way; a negative bar is drawn left of the
		// centre.
		int bar = this.wind * (this.wind_hud.lx >> 1) / MAX_WIND;
		g.fillRect((slx >> 1) + Math.min(0, bar), 4, Math.abs(bar), this.wind_hud.ly - 4);

		if (this.game_state == STATE_BUILD_MENU) this.build_menu[side()].disp();
		if (this.game_state == STATE_WEAPON_MENU) this.weapon_menu[side()].disp();
		game.set_clip(0, 0, slx, game.sly);
		if (this.game_state == STATE_PAUSE)
		{
			int h = game.font_get_height(Game.FONT_DEFAULT_WHITE);
			g.setColor(0x2538C4);
			g.fillRect(slx / 6, sly / 3 - h, slx * 2 / 3, h * 5);
			game.draw_string_centred(game.res_get_string(Resource.in_game_paused), Game.FONT_DEFAULT_WHITE, true, 0, false, sly / 3 - h / 2);
			game.draw_string_centred(game.res_get_string(Resource.in_game_resume), (this.pause_choice == 0) ? Game.FONT_DEFAULT_WHITE : Game.FONT_DEFAULT_BLACK, true, 0, false, sly / 3 + h);
			game.draw_string_centred(game.res_get_string(Resource.main_menu_quit), (this.pause_choice == 1) ? Game.FONT_DEFAULT_WHITE : Game.FONT_DEFAULT_BLACK, true, 0, false, sly / 3 + h * 2);
		}
		else if (this.message != null && (this.game_state == STATE_TURN_START || this.game_state == STATE_GAME_OVER))
		{
			game.draw_bordered_text(this.message, slx >> 1, sly >> 1, this.ingame_font, 0, 0xDD0000, false);
		}
		game.banner_set(left, right, true, 0xFFFFFF, false);
	}
}
