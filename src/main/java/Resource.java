/**
 * Assigns fixed integer ids to the game's resources in independent numbering runs: images and
 * animations from 0 to 62, text strings that start above texts and step by 0x2000, levels, sounds
 * and build strings from 0x44 to 95, and two small separate tables for localisations and combined
 * groups. Most ids are written as the previous id plus a step, so inserting, removing or
 * reordering an entry shifts every later id in its run. All members are static final primitives
 * with constant initialisers, which Java inlines into the classes that read them, so those classes
 * need recompiling after a change here.
 */
class Resource
{
	/**
	 * Equals 96, one more than DEVICE, the highest id outside the text run, so an array of this
	 * length has a slot for every image, level, sound and build id below; the values 63 to 67
	 * between the two runs have no name in this class.
	 */
	public static final int LENGTH_RES = 0x60;
	/**
	 * Equals 63, one more than medieval_level_tiles, the last id of the image run, so it counts
	 * ids 0 through 62 and no text or level id.
	 */
	public static final int LENGTH_RES_ANIM = 63;
	/**
	 * Start of the image run; every following id up to medieval_level_tiles adds one to the
	 * previous, so each id equals its position in this run.
	 */
	public static final int mainmenu_bkgnd = 0;
	public static final int rockpoollogo = mainmenu_bkgnd + 1;
	public static final int thqlogo = rockpoollogo + 1;
	public static final int arrow = thqlogo + 1;
	public static final int wind_hud = arrow + 1;
	public static final int crosshair = wind_hud + 1;
	public static final int crate = crosshair + 1;
	/**
	 * The three worm animations take ids 7, 8 and 9, just before the two weapon-holding images at
	 * 10 and 11.
	 */
	public static final int worms_anim_walk = crate + 1;
	public static final int worms_anim_jump = worms_anim_walk + 1;
	public static final int worms_anim_laser = worms_anim_jump + 1;
	public static final int worm_weapon_rocket_launcher = worms_anim_laser + 1;
	public static final int worm_weapon_launcher = worm_weapon_rocket_launcher + 1;
	/**
	 * Thirteen weapon animation ids, from weapon_anim_rocket at 12 to weapon_anim_giant_crossbow
	 * at 24; this order has no relation to the weapons_list text order further down.
	 */
	public static final int weapon_anim_rocket = worm_weapon_launcher + 1;
	public static final int weapon_anim_cluster = weapon_anim_rocket + 1;
	public static final int weapon_anim_small_cluster = weapon_anim_cluster + 1;
	public static final int weapon_anim_grenade = weapon_anim_small_cluster + 1;
	public static final int weapon_anim_fridge = weapon_anim_grenade + 1;
	public static final int weapon_anim_mortar = weapon_anim_fridge + 1;
	public static final int weapon_anim_chilli_pepper = weapon_anim_mortar + 1;
	public static final int weapon_anim_banana_bomb = weapon_anim_chilli_pepper + 1;
	public static final int weapon_anim_banana_bomb_small = weapon_anim_banana_bomb + 1;
	public static final int weapon_anim_holy_hand_grenade = weapon_anim_banana_bomb_small + 1;
	public static final int weapon_anim_homing_pigeon = weapon_anim_holy_hand_grenade + 1;
	public static final int weapon_anim_trebuchet = weapon_anim_homing_pigeon + 1;
	public static final int weapon_anim_giant_crossbow = weapon_anim_trebuchet + 1;
	/**
	 * The nine menu_ pieces take ids 25 to 33, followed by menu_selection at 34 and menu_mask at
	 * 35.
	 */
	public static final int menu_TL = weapon_anim_giant_crossbow + 1;
	public static final int menu_T = menu_TL + 1;
	public static final int menu_TR = menu_T + 1;
	public static final int menu_L = menu_TR + 1;
	public static final int menu_M = menu_L + 1;
	public static final int menu_R = menu_M + 1;
	public static final int menu_BL = menu_R + 1;
	public static final int menu_B = menu_BL + 1;
	public static final int menu_BR = menu_B + 1;
	public static final int menu_selection = menu_BR + 1;
	public static final int menu_mask = menu_selection + 1;
	public static final int weapon_icons = menu_mask + 1;
	/**
	 * This group and every later group of four up to the level tiles lists worlds in the same
	 * order, oriental, egyptian, grecoroman, medieval, so a world keeps the same offset inside
	 * each group: oriental_building_icons is 37 and egyptian_building_icons 38, oriental_tower is
	 * 41 and egyptian_tower 42.
	 */
	public static final int oriental_building_icons = weapon_icons + 1;
	public static final int egyptian_building_icons = oriental_building_icons + 1;
	public static final int grecoroman_building_icons = egyptian_building_icons + 1;
	public static final int medieval_building_icons = grecoroman_building_icons + 1;
	public static final int oriental_tower = medieval_building_icons + 1;
	public static final int egyptian_tower = oriental_tower + 1;
	public static final int grecoroman_tower = egyptian_tower + 1;
	public static final int medieval_tower = grecoroman_tower + 1;
	/**
	 * Keeps take 45 to 48 and citadels 49 to 52, directly after the towers at 41 to 44.
	 */
	public static final int oriental_keep = medieval_tower + 1;
	public static final int egyptian_keep = oriental_keep + 1;
	public static final int grecoroman_keep = egyptian_keep + 1;
	public static final int medieval_keep = grecoroman_keep + 1;
	public static final int oriental_citadel = medieval_keep + 1;
	public static final int egyptian_citadel = oriental_citadel + 1;
	public static final int grecoroman_citadel = egyptian_citadel + 1;
	public static final int medieval_citadel = grecoroman_citadel + 1;
	/**
	 * The four world specials take 53 to 56.
	 */
	public static final int oriental_special = medieval_citadel + 1;
	public static final int egyptian_special = oriental_special + 1;
	public static final int grecoroman_special = egyptian_special + 1;
	public static final int medieval_special = grecoroman_special + 1;
	/**
	 * special_flags is 57 and tick_cross 58; they sit between the world groups, so code that steps
	 * through groups by fours has to skip these two ids.
	 */
	public static final int special_flags = medieval_special + 1;
	public static final int tick_cross = special_flags + 1;
	/**
	 * Level tiles take 59 to 62; medieval_level_tiles is the last image id, which is why
	 * LENGTH_RES_ANIM is 63.
	 */
	public static final int oriental_level_tiles = tick_cross + 1;
	public static final int egyptian_level_tiles = oriental_level_tiles + 1;
	public static final int grecoroman_level_tiles = egyptian_level_tiles + 1;
	public static final int medieval_level_tiles = grecoroman_level_tiles + 1;
	/**
	 * Base of the text run. 0x103F is below 0x2000, so every text id keeps 0x103F in its low 13
	 * bits and holds its position, from 1 upward, in the bits above: main_menu_single_player is
	 * 0x303F, position 1, and main_menu_multiplayer is 0x503F, position 2.
	 */
	public static final int texts = 0x103F;
	// text ids step by 0x2000
	public static final int main_menu_single_player = texts + 0x2000;
	public static final int main_menu_multiplayer = main_menu_single_player + 0x2000;
	public static final int main_menu_options = main_menu_multiplayer + 0x2000;
	public static final int main_menu_help = main_menu_options + 0x2000;
	public static final int main_menu_credits = main_menu_help + 0x2000;
	public static final int main_menu_quit = main_menu_credits + 0x2000;
	public static final int general_yes = main_menu_quit + 0x2000;
	public static final int general_no = general_yes + 0x2000;
	public static final int options_menu_sound = general_no + 0x2000;
	public static final int options_menu_language = options_menu_sound + 0x2000;
	public static final int options_menu_vibration = options_menu_language + 0x2000;
	public static final int options_menu_on = options_menu_vibration + 0x2000;
	public static final int options_menu_off = options_menu_on + 0x2000;
	public static final int options_menu_reset_game = options_menu_off + 0x2000;
	public static final int options_menu_reset_game_ = options_menu_reset_game + 0x2000;
	public static final int reset_game_game_reset = options_menu_reset_game_ + 0x2000;
	public static final int credits_screen_credits = reset_game_game_reset + 0x2000;
	public static final int general_back = credits_screen_credits + 0x2000;
	public static final int general_select = general_back + 0x2000;
	public static final int language_screen_choose_language = general_select + 0x2000;
	/**
	 * The language screen entries run English, French, German, Italian, Spanish, while
	 * LOCALISATION_Spanish is 3 and LOCALISATION_Italian is 4, so an offset from
	 * language_screen_english gives the wrong locale index for those two.
	 */
	public static final int language_screen_english = language_screen_choose_language + 0x2000;
	public static final int language_screen_french = language_screen_english + 0x2000;
	public static final int language_screen_german = language_screen_french + 0x2000;
	public static final int language_screen_italian = language_screen_german + 0x2000;
	public static final int language_screen_spanish = language_screen_italian + 0x2000;
	public static final int quit_do_you_wish = language_screen_spanish + 0x2000;
	public static final int multiplayer_pick_game_type = quit_do_you_wish + 0x2000;
	public static final int multiplayer_game_types_single_match = multiplayer_pick_game_type + 0x2000;
	public static final int multiplayer_game_types_best_of_three = multiplayer_game_types_single_match + 0x2000;
	public static final int multiplayer_game_types_best_of_five = multiplayer_game_types_best_of_three + 0x2000;
	public static final int general_loading = multiplayer_game_types_best_of_five + 0x2000;
	/**
	 * general_back_2 and general_select_2 are separate entries with their own ids, not aliases of
	 * general_back and general_select.
	 */
	public static final int general_back_2 = general_loading + 0x2000;
	public static final int general_select_2 = general_back_2 + 0x2000;
	/**
	 * Seventeen weapon names follow, from weapons_list_mortar to weapons_list_giant_laser, in
	 * their own order.
	 */
	public static final int weapons_list_mortar = general_select_2 + 0x2000;
	public static final int weapons_list_cluster_bombs = weapons_list_mortar + 0x2000;
	public static final int weapons_list_banana_bomb = weapons_list_cluster_bombs + 0x2000;
	public static final int weapons_list_earthquake = weapons_list_banana_bomb + 0x2000;
	public static final int weapons_list_grenade = weapons_list_earthquake + 0x2000;
	public static final int weapons_list_chilli_pepper = weapons_list_grenade + 0x2000;
	public static final int weapons_list_holy_hand_grenade = weapons_list_chilli_pepper + 0x2000;
	public static final int weapons_list_flood = weapons_list_holy_hand_grenade + 0x2000;
	public static final int weapons_list_mini_gun = weapons_list_flood + 0x2000;
	public static final int weapons_list_homing_pigeon = weapons_list_mini_gun + 0x2000;
	public static final int weapons_list_fridge_launcher = weapons_list_homing_pigeon + 0x2000;
	public static final int weapons_list_plague = weapons_list_fridge_launcher + 0x2000;
	public static final int weapons_list_giant_crossbow = weapons_list_plague + 0x2000;
	public static final int weapons_list_rocket_launcher = weapons_list_giant_crossbow + 0x2000;
	public static final int weapons_list_trebuchet = weapons_list_rocket_launcher + 0x2000;
	public static final int weapons_list_armageddon = weapons_list_trebuchet + 0x2000;
	public static final int weapons_list_giant_laser = weapons_list_armageddon + 0x2000;
	/**
	 * Four fortification names sit together here; fortifications_foundations is added much later
	 * in the run and is not next to them.
	 */
	public static final int fortifications_tower = weapons_list_giant_laser + 0x2000;
	public static final int fortifications_keep = fortifications_tower + 0x2000;
	public static final int fortifications_castle = fortifications_keep + 0x2000;
	public static final int fortifications_citadel = fortifications_castle + 0x2000;
	/**
	 * Five special building names, with stronghold first; the bonus_building_descriptions entries
	 * below put stronghold last, so the two groups cannot share an offset.
	 */
	public static final int special_buildings_stronghold = fortifications_citadel + 0x2000;
	public static final int special_buildings_weapons_factory = special_buildings_stronghold + 0x2000;
	public static final int special_buildings_science_lab = special_buildings_weapons_factory + 0x2000;
	public static final int special_buildings_hospital = special_buildings_science_lab + 0x2000;
	public static final int special_buildings_wonder = special_buildings_hospital + 0x2000;
	public static final int general___player_names_player_1 = special_buildings_wonder + 0x2000;
	public static final int general___player_names_player_2 = general___player_names_player_1 + 0x2000;
	public static final int general___ai_name_wormulon = general___player_names_player_2 + 0x2000;
	public static final int general___end_of_game___has_no = general___ai_name_wormulon + 0x2000;
	public static final int general___end_of_game___has_no_2 = general___end_of_game___has_no + 0x2000;
	public static final int general___end_of_game_wonder_complete = general___end_of_game___has_no_2 + 0x2000;
	public static final int general___end_of_game_wonder_still = general___end_of_game_wonder_complete + 0x2000;
	public static final int general___end_of_game_success__ = general___end_of_game_wonder_still + 0x2000;
	public static final int general___end_of_game_game_over = general___end_of_game_success__ + 0x2000;
	public static final int general___player_call____it_s = general___end_of_game_game_over + 0x2000;
	public static final int general___player_call___ = general___player_call____it_s + 0x2000;
	public static final int general___player_call_your_go_ = general___player_call___ + 0x2000;
	public static final int general___player_call_get_ready = general___player_call_your_go_ + 0x2000;
	public static final int level_select_select_level = general___player_call_get_ready + 0x2000;
	public static final int world_select_select_world = level_select_select_level + 0x2000;
	/**
	 * World names run egyptian, greco_roman, oriental, medieval, unlike the image groups and the
	 * comb_ ids, which start with oriental, so a world's offset in one does not carry over to the
	 * other.
	 */
	public static final int world_names_egyptian = world_select_select_world + 0x2000;
	public static final int world_names_greco_roman = world_names_egyptian + 0x2000;
	public static final int world_names_oriental = world_names_greco_roman + 0x2000;
	public static final int world_names_medieval = world_names_oriental + 0x2000;
	public static final int level_completion_level_complete_ = world_names_medieval + 0x2000;
	public static final int world_completion_world_complete_ = level_completion_level_complete_ + 0x2000;
	public static final int multiplayer_results_screen_games = world_completion_world_complete_ + 0x2000;
	public static final int multiplayer_results_screen_won = multiplayer_results_screen_games + 0x2000;
	public static final int multiplayer_results_screen_lost = multiplayer_results_screen_won + 0x2000;
	public static final int multiplayer_results_screen_pos = multiplayer_results_screen_lost + 0x2000;
	public static final int crate_appears_reinforcements = multiplayer_results_screen_pos + 0x2000;
	public static final int options_menu_wind = crate_appears_reinforcements + 0x2000;
	public static final int in_game_pause = options_menu_wind + 0x2000;
	public static final int in_game_paused = in_game_pause + 0x2000;
	public static final int in_game_resume = in_game_paused + 0x2000;
	public static final int general_ok = in_game_resume + 0x2000;
	public static final int level_select_level = general_ok + 0x2000;
	public static final int help_menu_help_menu = level_select_level + 0x2000;
	public static final int help_menu_basics = help_menu_help_menu + 0x2000;
	public static final int help_menu_buildings = help_menu_basics + 0x2000;
	public static final int help_menu_bonus_buildings = help_menu_buildings + 0x2000;
	public static final int help_menu_weapons = help_menu_bonus_buildings + 0x2000;
	public static final int help_menu_controls = help_menu_weapons + 0x2000;
	public static final int basics_you_can_do_two_ = help_menu_controls + 0x2000;
	public static final int buildings_you_can_lay = basics_you_can_do_two_ + 0x2000;
	public static final int bonus_buildings_these_buildings = buildings_you_can_lay + 0x2000;
	/**
	 * Descriptions run weapons factory, science lab, hospital, wonder, stronghold.
	 */
	public static final int bonus_building_descriptions__weapons_factory__weapons_crates = bonus_buildings_these_buildings + 0x2000;
	public static final int bonus_building_descriptions__science_lab__doubles_the = bonus_building_descriptions__weapons_factory__weapons_crates + 0x2000;
	public static final int bonus_building_descriptions__hospital__any_of_your = bonus_building_descriptions__science_lab__doubles_the + 0x2000;
	public static final int bonus_building_descriptions__wonder__you_win_the = bonus_building_descriptions__hospital__any_of_your + 0x2000;
	public static final int bonus_building_descriptions__stronghold__this_must_be = bonus_building_descriptions__wonder__you_win_the + 0x2000;
	public static final int weapons_gain_access_to = bonus_building_descriptions__stronghold__this_must_be + 0x2000;
	public static final int controls__1__use_the_2_4_6_8 = weapons_gain_access_to + 0x2000;
	public static final int controls__2__to_fire_a = controls__1__use_the_2_4_6_8 + 0x2000;
	/**
	 * Added after the control texts, so it follows controls__2__to_fire_a and not
	 * fortifications_citadel.
	 */
	public static final int fortifications_foundations = controls__2__to_fire_a + 0x2000;
	public static final int loading_loading___ = fortifications_foundations + 0x2000;
	public static final int select_worm_select_worm = loading_loading___ + 0x2000;
	public static final int main_menu_about = select_worm_select_worm + 0x2000;
	/**
	 * Last text id, 0xE303F.
	 */
	public static final int about_screen_worms_c__2004 = main_menu_about + 0x2000;
	/**
	 * Third run, starting at 0x44 (68) rather than after the image run; level_01 to level_20 take
	 * 68 to 87.
	 */
	public static final int level_01 = 0x0044;
	public static final int level_02 = level_01 + 1;
	public static final int level_03 = level_02 + 1;
	public static final int level_04 = level_03 + 1;
	public static final int level_05 = level_04 + 1;
	public static final int level_06 = level_05 + 1;
	public static final int level_07 = level_06 + 1;
	public static final int level_08 = level_07 + 1;
	public static final int level_09 = level_08 + 1;
	public static final int level_10 = level_09 + 1;
	public static final int level_11 = level_10 + 1;
	public static final int level_12 = level_11 + 1;
	public static final int level_13 = level_12 + 1;
	public static final int level_14 = level_13 + 1;
	public static final int level_15 = level_14 + 1;
	public static final int level_16 = level_15 + 1;
	public static final int level_17 = level_16 + 1;
	public static final int level_18 = level_17 + 1;
	public static final int level_19 = level_18 + 1;
	public static final int level_20 = level_19 + 1;
	/**
	 * Sound ids follow the levels: tune is 88 and bang_deploy 92.
	 */
	public static final int tune = level_20 + 1;
	public static final int win = tune + 1;
	public static final int jump = win + 1;
	public static final int explosion = jump + 1;
	public static final int bang_deploy = explosion + 1;
	/**
	 * GAME_NAME is 93, VERSION 94 and DEVICE 95, the last ids below LENGTH_RES.
	 */
	public static final int GAME_NAME = bang_deploy + 1;
	public static final int VERSION = GAME_NAME + 1;
	public static final int DEVICE = VERSION + 1;
	/**
	 * Five locales, numbered 0 to 4 independently of every other run.
	 */
	public static final int LENGTH_LOCALISATION = 5;
	public static final int LOCALISATION_English = 0;
	public static final int LOCALISATION_French = 1;
	public static final int LOCALISATION_German = 2;
	public static final int LOCALISATION_Spanish = 3;
	public static final int LOCALISATION_Italian = 4;
	/**
	 * Eight combined groups numbered 0 to 7; comb_oriental to comb_medieval at 2 to 5 keep the
	 * same world order as the image groups.
	 */
	public static final int LENGTH_COMBINED = 8;
	public static final int comb_hud = 0;
	public static final int comb_worms = 1;
	public static final int comb_oriental = 2;
	public static final int comb_egyptian = 3;
	public static final int comb_grecoroman = 4;
	public static final int comb_medieval = 5;
	public static final int comb_weapons_set1 = 6;
	public static final int comb_weapons_set2 = 7;
	/**
	 * Being compile-time constants, these flags make any if statement that tests them a constant
	 * condition, whose untaken branch Java is allowed to leave out at compile time.
	 */
	public static final boolean REQ_SUPPORT_EXTERNAL_TEXTS = true;
	public static final boolean REQ_SUPPORT_UNICODE = false;
	public static final boolean REQ_SUPPORT_UTF8 = false;
}
