/*
 * Drives the application as a frame-by-frame state machine: main_paint promotes new_state to
 * game_state, flags the first pass through a state as is_init so that pass can build its screen,
 * then calls menu_paint, help_paint, splash_paint or Ingame.paint, whose result picks the next
 * state. menu_start lays out a list of strings, menu_paint draws it and turns key presses into
 * MENU_RETURN codes, and menu_end releases it and stores a cursor position for the next menu.
 * Sound, vibration, wind and the unlocked level count per scheme persist through ctx_load and
 * ctx_save. Gameplay runs in an Ingame object that exists only during the two in-game states.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;

public final class Game extends CCanvas
{
	public static final int	MILLIS_PER_TICK		= 92;
	
	public static final int ALLOC_FONT_SYSTEM		= 2;
	/**
	 * The two negative indices are the only ones get_system_font resolves, to a small proportional
	 * system font in white or black. FONT_WHITE, FONT_MENU and FONT_MENU_HL are non-negative, so
	 * get_system_font falls to its default case for them and reports a null font.
	 */
	public static final int FONT_DEFAULT_WHITE		= -1;
	public static final int FONT_DEFAULT_BLACK		= -2;
	public static final int ALLOC_FONT_USER			= 3;
	public static final int FONT_WHITE				= 0;
	public static final int FONT_MENU             	= 1;
	public static final int FONT_MENU_HL          	= 2;
	
	public static final int RMS_MAX_ALLOC			= 128;

	public static final int	SOUND_ALLOC			= 5;
	/**
	 * main_paint restarts this sound whenever it is not playing and the canvas is visible, except
	 * on the splash and in-game states; entering an in-game state stops it.
	 */
	public static final int	SOUND_FIRST			= Resource.tune;
		
	/**
	 * These statics carry the results of get_system_font and conv_user_char, which return void and
	 * store two values each. A caller must read them right after the call, because the next call
	 * to either method overwrites them.
	 */
	public static Font			    return_get_system_font_font;
	public static int			    return_get_system_font_color;

	public static int			    return_get_conv_user_char_u;
	public static int			    return_get_conv_user_char_v;
	/**
	 * Fills return_get_system_font_font and return_get_system_font_color for a font index. Only
	 * FONT_DEFAULT_BLACK and FONT_DEFAULT_WHITE yield a font; any other index, including the
	 * FONT_* values, yields a null font with colour 0, so callers must check for null.
	 */
	public static void get_system_font(int index)
	{
		switch (index)
		{
			case Game.FONT_DEFAULT_BLACK:
				Game.return_get_system_font_font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) ;
				Game.return_get_system_font_color = 0x0;
				break;
			case Game.FONT_DEFAULT_WHITE:
				Game.return_get_system_font_font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) ;
				Game.return_get_system_font_color = 0xFFFFFF;
				break;
			default:
				Game.return_get_system_font_font = null;
				Game.return_get_system_font_color = 0x0;
				break;
		}
	}
	
	/**
	 * Maps a character code to a cell (u, v) of a glyph sheet with 32 columns: u is the low five
	 * bits and v the row c >> 5, shifted up by one row when v is at least 1 and by two more rows
	 * when the result is at least 5. Example: c = 65 gives u = 1, v = 2, then v = 1. Example: c =
	 * 233 gives u = 9, v = 7, then 6, then 4. Three codes are given fixed cells; the results go to
	 * the two static return fields.
	 */
	public static void conv_user_char(int c, int index)
	{
		int u = c & 31;
		int v = c >> 5;
		if (v >= 1) v--;
		
		// The 0xA1 and 0xBF overrides are checked only in the else branch, so they apply only when
		// the adjusted row is below 5. For 0xA1, v starts at 5 and drops to 4, which still reaches
		// this branch.
		if (v >= 5)
		{v-=2;
		}
		else 
		{
			if (c == 0xA1)
			{
				v = 3;
				u = 23;
			}
			if (c == 0xBF)
			{
				v = 4;
				u = 23;
			}
		}
		// This column override is applied after both branches, so 0x92 keeps the adjusted row (146
		// >> 5 = 4, then 3) but moves to column 7.
		if (c == 0x92) u = 7;
		
		return_get_conv_user_char_u = u;
		return_get_conv_user_char_v = v;
	}
		
	//menu
	public static final int MENU_RETURN_NULL  = 0;
	/**
	 * menu_paint returns MENU_RETURN_NULL when nothing was pressed, MENU_RETURN_BACK on back, and
	 * MENU_RETURN_VAL + cursor on select. In a seven-item menu, selecting the fifth item (cursor
	 * 4) returns 6, which is why main_paint switches on the values 2 to 8.
	 */
	public static final int MENU_RETURN_BACK  = 1;
	public static final int MENU_RETURN_VAL   = 2;
	/**
	 * Image drawn behind the list. When menu_is_menu is set, its height also decides where the
	 * list starts, and several screens place their title just below it, so those screens need it
	 * to be non-null.
	 */
	private Anim             menu_image_background;
	/**
	 * String resource ids for the select and back labels of the banner; -1 means no label on that
	 * side. menu_paint can replace them on the results and completion screens.
	 */
	private int              menu_res_str_val;  
	private int              menu_res_str_back; 
	private String[]         menu_items;        
	/**
	 * True for selectable menus, which use black text with a blinking white highlight and place
	 * the list below the background image. False for text pages, which use white text with no
	 * highlight.
	 */
	private boolean          menu_is_menu;     
	private int              menu_cur_pos;    
	/**
	 * Cursor position that menu_end stores for the next menu. The next menu_start with reset_pos
	 * and is_menu copies it into menu_cur_pos and then clears it, so leaving a submenu can put the
	 * parent's cursor back on the entry that was chosen.
	 */
	private int              menu_next_pos;   
	private int              menu_offset_y0; 
	/**
	 * Number of list lines that fit on screen, capped at the item count and made one smaller
	 * whenever the list must scroll.
	 */
	private int              menu_disp_n;   
	/**
	 * Screen y of the first visible line. menu_start centres the block of menu_disp_n lines inside
	 * the free area.
	 */
	private int              menu_text_y0; 
	/**
	 * Index of the first item shown, that is, the scroll position. menu_paint adjusts it each
	 * frame so the cursor stays in view.
	 */
	private int              menu_pos0;   
	/**
	 * Option state per item, allocated only for menus: 0 means unset, and menu_set_option writes 1
	 * for off and 2 for on.
	 */
	private int[]            menu_checks;
	
	/**
	 * Persisted option toggled from the options menu; ctx_save stores it as the third value in the
	 * record store.
	 */
	public boolean	wind_on;
	
	/**
	 * Name of the record store that ctx_load reads and ctx_save writes.
	 */
	public static final String RMS_FILENAME = "rms_wormsforts";
	
	//menu
	public void menu_init( boolean reset_pos )
	{
		if ( reset_pos ) menu_next_pos = menu_cur_pos = 0;
		arrow = res_get_anim( Resource.arrow );
	}
	
	public void menu_start( int res_text, String[] data, int res_image_background, int res_str_val, int res_str_back, boolean is_menu, int offset_y0, boolean reset_pos )
	{
		// Builds the item lines from a text resource with res_get_text, passing data along with it
		// (the credits screen uses this to insert the version string), then lays them out through
		// the overload below.
		menu_start( res_get_text( res_text, data ), res_image_background, res_str_val, res_str_back, is_menu, offset_y0, reset_pos );
	}

	/**
	 * Lays out a list for menu_paint. It keeps the items and banner labels, loads the background,
	 * computes the visible line count and the first line's y, and sets the starting cursor. It
	 * must run before menu_paint, which reads all of these fields. update_language and
	 * update_options call it again with reset_pos false to rebuild the labels and keep the cursor
	 * where it is.
	 */
	public void menu_start( String[] _menu_items, int res_image_background, int res_str_val, int res_str_back, boolean is_menu, int offset_y0, boolean reset_pos )
	{	
		arrow = res_get_anim( Resource.arrow );
		menu_items  = _menu_items;   
		menu_res_str_val =  res_str_val;
		menu_res_str_back = res_str_back;
		
		if (res_image_background >= 0) menu_image_background = res_get_anim( res_image_background );
		else menu_image_background = null;
		
		menu_is_menu = is_menu;	
		menu_offset_y0 = offset_y0;
		// For menus the caller's offset is replaced by the background height plus a margin (5 on
		// the main menu, 15 elsewhere), so here a menu needs a background resource id of 0 or
		// more.
		if (menu_is_menu) 
		{
			if (game_state == STATE_MENU_MAIN) menu_offset_y0 = menu_image_background.ly + 5;
			else menu_offset_y0 = menu_image_background.ly + 15;
		}
		int font_index = ( menu_is_menu ? FONT_DEFAULT_BLACK : FONT_DEFAULT_WHITE );
		
		int font_height = font_get_height( font_index );
		// Free area runs from just below the offset to just above slyc. Example: offset 100, slyc
		// 300 and font height 15 give b0 = 101, lb = 198 and 13 lines. With 20 items that drops to
		// 12, and the first line is at 101 + (198 - 180) / 2 = 110.
		int b0 = menu_offset_y0 + 1;
		int b1 = slyc - 1;
		int lb = b1 - b0;
		
		menu_disp_n = lb / font_height;
		if( menu_disp_n > menu_items.length ) menu_disp_n = menu_items.length;
		// When everything fits, the count equals the item count and is kept; otherwise one line is
		// given up.
		if( menu_disp_n != menu_items.length ) menu_disp_n--;
	
		menu_text_y0 = b0 + ( lb - menu_disp_n * font_height ) / 2;

		// A new options array is made on every call, so option states set before a rebuild with
		// menu_start are not kept.
		if( is_menu ) menu_checks = new int[ menu_items.length ];
	
		//restore stored menu position
		if( reset_pos ) 
		{
			menu_pos0 = menu_cur_pos = 0;
			if( is_menu )
			{
				menu_cur_pos = menu_next_pos;
				if( menu_cur_pos > menu_items.length - 1 ) menu_cur_pos = 0;
				menu_next_pos = 0;
			}
		}
		set_clip( 0, 0, slx, sly );
	}
	
	/**
	 * Ends the current list screen. The background is freed only when free_images_on is set,
	 * otherwise its reference is dropped, and every call in this class passes false. return_pos
	 * becomes the cursor for the next menu; for example, backing out of options passes 2, the
	 * options entry on the main menu. Any help icon strips that were loaded are freed here too.
	 */
	public void menu_end( boolean free_images_on, int return_pos )
	{
		if( free_images_on ) menu_image_background = res_free_anim( menu_image_background );
		else menu_image_background = null;
		menu_checks = null;
		menu_next_pos = return_pos;
		menu_items  = null;
		
		//help image
		if (this.help_icons != null)
		{
			this.help_icons = res_free_anim( this.help_icons );
		}
		
		//help image
		if (this.help_icons2 != null)
		{
			this.help_icons2 = res_free_anim( this.help_icons2 );
		}
		
		//help image
		if (this.help_icons3 != null)
		{
			this.help_icons3 = res_free_anim( this.help_icons3 );
		}
		
		//help image
		if (this.help_icons4 != null)
		{
			this.help_icons4 = res_free_anim( this.help_icons4 );
		}
	}																		
	
	/**
	 * Stores 2 for on and 1 for off, so 0 still means the option was never set. It needs a menu
	 * started with is_menu, since only those have menu_checks.
	 */
	public void menu_set_option( int pos, boolean value ) { menu_checks[ pos ] = ( value ? 2 : 1 ); }
	public void menu_set_cur_pos( int pos ) { menu_cur_pos = pos; }
	
	/**
	 * Draws the current list for one frame and reads one key press. It sets the banner, adjusts
	 * the scroll position, paints the background, the scroll arrows, an optional title and the
	 * visible lines, and then returns a MENU_RETURN code. It depends on the fields that menu_start
	 * set.
	 */
	public int menu_paint()
	{
		// On the results and completion screens, which start with no banner labels, the labels are
		// set on the first frame whose number is a multiple of 8 and then stay set. Back is
		// offered on the results screen only while neither player has a majority: with a best of
		// 3, (3 >> 1) + 1 = 2 wins end the series.
		if (((this.game_state == STATE_MULTI_RESULTS) || (this.game_state == STATE_LEVEL_COMPLETE) || (this.game_state == STATE_WORLD_COMPLETE)) && (this.frame % 8 == 0))
		{
			this.menu_res_str_val = Resource.general_ok;
			if ((this.game_state == STATE_MULTI_RESULTS) && (this.player_one_games_won < ((this.num_multiplayer_games >> 1) + 1)) && (this.player_two_games_won < ((this.num_multiplayer_games >> 1) + 1))) this.menu_res_str_back = Resource.general_back;
		}
        banner_set( menu_res_str_val != -1 ? res_get_string( menu_res_str_val ) : null,
                    menu_res_str_back != -1 ? res_get_string( menu_res_str_back ) : null,
                    true, 0xFFFFFF, false );		

		// On these text pages the cursor is the top visible line, clamped so the last page stays
		// full. Example: 20 lines and 12 visible clamp the cursor to at most 8.
		if( ( game_state == STATE_HELP_BASICS || game_state == STATE_HELP_CONTROLS || game_state == STATE_ABOUT || game_state == STATE_CREDITS || game_state == STATE_MULTI_RESULTS ) )
		{
			if( menu_cur_pos + menu_disp_n >= menu_items.length ) menu_cur_pos = menu_items.length - menu_disp_n;	
			menu_pos0 = menu_cur_pos;
		} 
		else
		{
			// Selectable menus scroll only as far as needed to keep the cursor visible. Example: 5
			// visible lines, cursor 7 and pos0 2 give pos0 = 7 - 4 = 3.
			if( menu_pos0 > menu_cur_pos ) menu_pos0 = menu_cur_pos;
			else if( menu_pos0 < menu_cur_pos - ( menu_disp_n - 1 ) ) menu_pos0 = menu_cur_pos - ( menu_disp_n - 1 );			
		}
		
		graphics.setColor( 0x2538C4 );
		graphics.fillRect( 0, 0, slx, sly );

		if (menu_image_background != null) 
		{
			draw_image_centred( menu_image_background, 0, 0, true, 0, false, 5 );
		}
		
		// Arrows appear only on lists that scroll: the upward frame 0 above the first line once
		// the list has scrolled, and the downward frame 1 near slyc while more items lie below.
		if( menu_disp_n < menu_items.length )
		{
			if( menu_pos0 != 0 ) 
			{
				arrow.disp( ( slx - arrow.lx ) >> 1, menu_text_y0 - arrow.ly - 2, 0, 0 );
			}
			
			if( menu_pos0 + menu_disp_n < menu_items.length ) 
			{
				arrow.disp( ( slx - arrow.lx ) >> 1, slyc - arrow.ly - 2, 1, 0 );
			}
		}

		int font_index = ( menu_is_menu ? FONT_DEFAULT_BLACK : FONT_DEFAULT_WHITE );
		// On menus the highlighted line switches between white and black every two frames, as bit
		// 1 of frame changes. Text pages draw every line in the same font.
		int font_index_hl = ( menu_is_menu && ( frame & 2 ) == 0 ? FONT_DEFAULT_WHITE : font_index );
		int font_height = font_get_height( font_index );
		
		// Picks a title for the current state. Screens with a background put it just below the
		// image, so those states need a background; the two help text pages put it at the top.
		// Other states get no title.
		int title = -1;
		int y_offset = 5;
		if (this.game_state == STATE_SINGLE_CHOOSE_LEVEL) 
		{
			title = Resource.level_select_select_level;
			y_offset += this.menu_image_background.ly;
		}
		else if (this.game_state == STATE_MENU_OPTIONS)
		{
			title = Resource.main_menu_options;
			y_offset += this.menu_image_background.ly;
		}
		else if ((this.game_state == STATE_SINGLE_CHOOSE_SCHEME) || (this.game_state == STATE_MULTI_CHOOSE_SCHEME))
		{
			title = Resource.world_select_select_world;
			y_offset += this.menu_image_background.ly;
		}
		else if (this.game_state == STATE_HELP)
		{
			title = Resource.help_menu_help_menu;
			y_offset += this.menu_image_background.ly;
		}
		else if (this.game_state == STATE_HELP_BASICS)
		{
			title = Resource.help_menu_basics;
			y_offset = 5;
		}
		else if (this.game_state == STATE_HELP_CONTROLS)
		{
			title = Resource.help_menu_controls;
			y_offset = 5;
		}
		else if (this.game_state == STATE_LANGUAGE)
		{
			title = Resource.language_screen_choose_language;
			y_offset += this.menu_image_background.ly;
		}
		else if (this.game_state == STATE_MULTI_CHOOSE_GAMES)
		{
			title = Resource.multiplayer_pick_game_type;
			y_offset += this.menu_image_background.ly;
		}
				
		if (title != -1)
		{
			draw_string_centred( res_get_string( title ), font_index, true, 0, false, y_offset);
		}
		
		// Only lines that exist are drawn, so a short list leaves the remaining rows empty.
		for( int i = 0; i < menu_disp_n; i++ )
		{
			int line = menu_pos0 + i;

			if( line < menu_items.length )
			{
				int line_font = ( line == menu_cur_pos ? font_index_hl : font_index );
				draw_string_centred( menu_items[ line ], line_font, true, 0, false, i * font_height + menu_text_y0 );
			}
		}

		// G_UP and G_DOWN move the cursor by one and stop at either end. update_language only acts
		// in the language screen, where moving the cursor switches the language right away.
		if( g_press == G_UP ) 
		{
			if( menu_cur_pos > 0 )
			{
				menu_cur_pos--;
				update_language();
			}
		}
		else if( g_press == G_DOWN )
		{
			if( menu_cur_pos < menu_items.length - 1 ) 
			{
				menu_cur_pos++;
				update_language();
			}
		}

		// G_VAL always selects. G_FIRE also selects, except on the listed text pages.
		if( g_press == G_VAL || ( g_press == G_FIRE && !( game_state == STATE_HELP_BASICS || game_state == STATE_HELP_CONTROLS || game_state == STATE_CREDITS || game_state == STATE_ABOUT || game_state == STATE_LEVEL_COMPLETE || game_state == STATE_WORLD_COMPLETE ) ) ) 
		{
			// On these screens any select returns MENU_RETURN_VAL whatever the cursor is, because
			// main_paint only matches that value there.
			if ((game_state == STATE_MULTI_RESULTS) || (game_state == STATE_WORLD_COMPLETE) || (game_state == STATE_LEVEL_COMPLETE) ) return MENU_RETURN_VAL;
			
			return MENU_RETURN_VAL + menu_cur_pos;
		}
		
		// Back is ignored on the completion screens, so the player can only leave them with
		// select.
		if( g_press == G_BACK && ((game_state != STATE_WORLD_COMPLETE) && (game_state != STATE_LEVEL_COMPLETE)) ) return MENU_RETURN_BACK;
	
		return MENU_RETURN_NULL;
	}

	/** Application constants */
	public static final char STATE_NULL					= 0x001;
	public static final char STATE_MENU_MAIN 				= 0x002;
	public static final char STATE_MENU_OPTIONS 			= 0x003;
	public static final char STATE_CREDITS 				= 0x004;
	public static final char STATE_EXIT 					= 0x005;
	public static final char STATE_SPLASH 					= 0x006;
	public static final char STATE_INGAME_SINGLE			= 0x007;
	public static final char STATE_INGAME_MULTI			= 0x008;
	public static final char STATE_HELP					= 0x009;
	public static final char STATE_SINGLE_CHOOSE_SCHEME	= 0x00A;
	public static final char STATE_MULTI_CHOOSE_SCHEME		= 0x00B;
	public static final char STATE_END_GAME_AI_WON			= 0x00C;
	public static final char STATE_END_GAME_PLAYER_WON		= 0x00D;
	public static final char STATE_SINGLE_CHOOSE_LEVEL		= 0x00E;
	public static final char STATE_LEVEL_COMPLETE			= 0x00F;
	public static final char STATE_WORLD_COMPLETE			= 0x010;
	public static final char STATE_MULTI_CHOOSE_LEVEL		= 0x011;
	public static final char STATE_MULTI_CHOOSE_GAMES		= 0x012;
	public static final char STATE_MULTI_RESULTS			= 0x013;
	public static final char STATE_MULTI_PLAYER_ONE_WON	= 0x014;
	public static final char STATE_MULTI_PLAYER_TWO_WON	= 0x015;
	public static final char STATE_HELP_BASICS				= 0x016;
	public static final char STATE_HELP_BUILDINGS			= 0x017;
	public static final char STATE_HELP_BONUS_BUILDINGS	= 0x018;
	public static final char STATE_HELP_WEAPONS			= 0x019;
	public static final char STATE_HELP_CONTROLS			= 0x01A;
	public static final char STATE_RESET					= 0x01B;
	public static final char STATE_LANGUAGE				= 0x01C;
	public static final char STATE_ABOUT					= 0x01D;
	public static final char STATE_QUIT					= 0x01E;
	
	public static final char FPS							= 8;
	/**
	 * Values of state_tick at which splash_paint moves on: the first logo gives way at 24, the
	 * second at 48, and the main menu background at 72 hands over to the language screen.
	 */
	public static final char SPLASH_TICKS_THQ				= 24;
	public static final char SPLASH_TICKS_ROCKPOOL			= 48;
	public static final char SPLASH_TICKS_WORMS			= 72;
	
	/**
	 * Non-null only from the first frame of an in-game state until its paint returns a state
	 * change; hideNotify uses this to tell whether a game is running.
	 */
	private Ingame ingame;
	
	private int game_state;
	/**
	 * Next state requested by the current frame. main_paint promotes it at the start of the next
	 * frame and then resets it to STATE_NOCHANGE.
	 */
	private int new_state;
	private int prev_state; //used by language menu to tell whether we're coming from the splash screen or the options menu
	
	/**
	 * Set to half of slyc in the constructor. menus replace it with the background height, so it
	 * only affects text screens that are passed this value.
	 */
	private int menu_header_offset;
	/**
	 * Frames spent on the splash while the canvas was visible; splash_paint compares it with the
	 * SPLASH_TICKS_* values.
	 */
	private int state_tick = 0;
	/**
	 * Zero-based level within the scheme. It holds menu_paint's raw return code until a level is
	 * picked.
	 */
	private int level;
	/**
	 * Zero-based scheme (world), 0 to 3. Like level, it briefly holds the raw menu return code on
	 * the selection screen.
	 */
	private int scheme;
	/**
	 * Set by hideNotify and cleared by showNotify. While it is set, splash ticks stop, the menu
	 * music is not restarted, and main_paint calls hideNotify again every frame.
	 */
	private boolean canvas_hidden;
	
	//loading state
	private boolean loading_state;
	/**
	 * Lets the first main_paint, not the constructor, load the arrow and the saved settings.
	 */
	private boolean init_complete = false;
		
	//multiplayer variables
	private boolean first_player_is_player = true;
	/**
	 * Length of the multiplayer series (1, 3 or 5). While the series menu is open it briefly holds
	 * menu_paint's raw return code.
	 */
	private char num_multiplayer_games = 0;
	private char player_one_games_won = 0;
	private char player_two_games_won = 0;
	
	/**Random number generator */
	public Random random;
	
	//help
	private Anim help_icons;
	private Anim arrow;
	/**
	 * For each bonus icon frame (0 stronghold, 1 hospital, 2 weapons factory, 3 science lab, 4
	 * wonder), the index of the text line where that frame is drawn, or -1 if its name was not
	 * found.
	 */
	private int[] bonus_icons_loc;
	
	public boolean game_interupted = false;
	
	/**
	 * Language in use when the language screen opened; Back restores it, since moving the cursor
	 * changes the language at once.
	 */
	int old_localisation;
	private Anim help_icons2;
	private Anim help_icons3;
	private Anim help_icons4;
	
	/**
	 * Reads the fields in exactly the order ctx_save writes them: sound, vibration and wind, then
	 * one byte per scheme. Changing either method means changing both. If the store cannot be
	 * opened, ResetRMS writes the defaults instead. rms_load_buffer_end is called on both paths.
	 */
	public void ctx_load()
	{
		if( rms_t_load_buffer_start( RMS_FILENAME ) )
		{
			sound_on = rms_get_bool();
			vibration_on = rms_get_bool();
			wind_on = rms_get_bool();
			for (int x = 0;x < this.current_level.length;x++) this.current_level[x] = (byte)rms_get_byte();
		}
		else ResetRMS();
        rms_load_buffer_end();
	}
		
    /**
     * Writes the three option flags and then the unlocked level count of each scheme, in the order
     * ctx_load expects.
     */
    public void ctx_save() 
    {
        rms_save_buffer_start();

        rms_set_bool( sound_on );
        rms_set_bool( vibration_on );
        rms_set_bool( wind_on );
		for (int x = 0;x < this.current_level.length;x++) rms_set_byte(this.current_level[x]);
 
        rms_save_buffer_end( RMS_FILENAME );
    }

    /**
     * Restores the defaults (sound on, vibration off, wind on, one level open in each scheme) and
     * saves them at once, so the store exists for the next ctx_load.
     */
    public void ResetRMS()
    {
    	this.sound_on = true;
    	vibration_on = false;
    	wind_on = true;
        for (int x = 0;x < this.current_level.length;x++) this.current_level[x] = 1; //unlock first level of every scheme
    	ctx_save();
    }
    
	//number of unlocked levels per scheme
	byte[] current_level = new byte[4];
	
	/**
	 * Sentinel for no transition. It is kept apart from the STATE_* values, which start at 1.
	 */
	public static final char STATE_NOCHANGE					= 0x00;
	
	/*---- Functions ----*/
	public Game( CMIDlet parent ) 
	{
        super( parent );

		// Two cheat key sequences are matched by check_cheats; a cheat_type_idx of 0xFF means no
		// sequence is under way.
		num_cheats = 2;
		cheat_idx = 0;
		cheat_type_idx = 0xFF;
		cheat_sequence = new int[][] { { 50, 54, 50, 50, 57, 50 }, { 52, 54, 54, 51, 52, 51, 55 } };

		menu_header_offset = this.slyc/2; //default offset for menu items to start from
		// The application starts on the splash. Setting prev_state to the same value means the
		// first language screen counts as reached from the splash.
		game_state = prev_state = new_state = STATE_SPLASH;
		init_complete = false;
		wind_on = true;
		first_player_is_player = true;
		this.num_multiplayer_games = this.player_one_games_won = this.player_two_games_won = 0;
		old_localisation = 0;
		
		game_interupted = false;
		
		this.random = new Random(System.currentTimeMillis());
		// The language starts as localisation 0 on every launch; ctx_save and ctx_load do not
		// store it.
		res_set_localisation(0);
	}
	
	/**
	 * Frees the menu background, the arrow and every other loaded animation before a game loads.
	 * menu_init or menu_start reload the arrow when a menu is shown again.
	 */
	public void close_everything()
	{
		
		this.menu_image_background = res_free_anim( this.menu_image_background );
		this.arrow = res_free_anim( this.arrow );
		
		res_free_all_anims();
		System.gc();
	}
	
	/**
	 * Fills the screen with the menu blue and centres the two lines of the loading text, one line
	 * height above the middle and at the middle.
	 */
	public void loading_paint()
	{
		update_clip();
		
		graphics.setColor( 0x2538C4 );
		graphics.fillRect( 0, 0, this.slx, this.sly );
		
		int font_index = FONT_DEFAULT_WHITE;
		String[] loadingTxt = this.res_get_text(Resource.loading_loading___, null);
		
	    draw_string_centred( loadingTxt[0], font_index, true, 0, false, ( this.sly >> 1 ) - this.font_get_height(font_index) );
	    draw_string_centred( loadingTxt[1], font_index, true, 0, false, ( this.sly >> 1 ) );
	}
	
	public void main_paint()
	{			
		// Returning here before the state is promoted keeps new_state pending, so the costly state
		// setup runs on the next frame, after the loading text has been shown.
		if (this.loading_state)
		{
			loading_paint();
			this.loading_state = false;
			
			return;
		}
		
		// Deferred first-time setup: the arrow and the saved settings are loaded on the first real
		// frame.
		if (!this.init_complete)
		{
			menu_init( true );
			ctx_load();
			this.init_complete = true;
		}
		String[] data = null;
		// True only on the first frame of a new state. Each case uses it to build its screen once
		// and then only paint on later frames.
		boolean is_init = this.new_state != STATE_NOCHANGE;
		if (is_init)
		{
			this.prev_state = this.game_state;
			this.game_state = this.new_state;
		}
		
		if ((this.game_state != STATE_SPLASH) && (this.game_state != STATE_INGAME_SINGLE) && (this.game_state != STATE_INGAME_MULTI) && (!this.check_sound_playing(SOUND_FIRST)) && (!this.canvas_hidden)) 
		{
			this.hdl_sound(SOUND_FIRST);
		}
		if (this.canvas_hidden) this.hideNotify();

		// Cleared before the switch so that a case which sets nothing leaves the machine where it
		// is.
		this.new_state = STATE_NOCHANGE;
		switch (this.game_state)
		{	
			case STATE_SPLASH:
			{
				// The splash uses a one-item menu only to hold the first logo as
				// menu_image_background; splash_paint swaps that image as state_tick grows.
				if (is_init)
				{
					String[] items = new String[1];
					items[0] = this.res_get_string(Resource.main_menu_credits);
					
					menu_start( items, Resource.thqlogo, -1, -1, true, 0, true);
					this.state_tick = 0;
				}
				
				this.new_state = this.splash_paint();
				
				// Ticks are counted only while visible, so hiding the canvas stops the splash
				// timer.
				if (!this.canvas_hidden) this.state_tick++;
				break;
			}
			case STATE_MENU_MAIN:
			{					
				if (is_init)
				{
					this.first_player_is_player = true;
					
					String[] items = new String[7];
					items[0] = this.res_get_string(Resource.main_menu_single_player);
					items[1] = this.res_get_string(Resource.main_menu_multiplayer);
					items[2] = this.res_get_string(Resource.main_menu_options);
					items[3] = this.res_get_string(Resource.main_menu_help);
					items[4] = this.res_get_string(Resource.main_menu_credits);
					items[5] = this.res_get_string(Resource.main_menu_about);
					items[6] = this.res_get_string(Resource.main_menu_quit);
					
					menu_start( items, Resource.mainmenu_bkgnd, Resource.general_select, -1, true, menu_header_offset, true);
				}
				
				// Cheat keys are read only while the main menu is on screen.
				this.check_cheats();
				
				this.new_state = STATE_NOCHANGE;
				
				// Return codes 2 to 8 match the seven items in order. Each path calls menu_end
				// with 0, so the submenu opens at its first entry.
				switch ( menu_paint() ) 
				{
					case 2:
					{
						this.new_state = STATE_SINGLE_CHOOSE_SCHEME;
						menu_end( false, 0 );
						break;
					}
					case 3:
					{
						this.new_state = STATE_MULTI_CHOOSE_GAMES;
						menu_end( false, 0 );
						break;
					}		
					case 4:
					{
						this.new_state = STATE_MENU_OPTIONS;
						menu_end( false, 0 );
						break;
					}
					case 5:
					{
						this.new_state = STATE_HELP;
						menu_end( false, 0 );
						break;
					}
					case 6:
					{
						this.new_state = STATE_CREDITS;
						menu_end( false, 0 );
						break;
					}
					case 7:
					{
						this.new_state = STATE_ABOUT;
						menu_end( false, 0 );
						break;
					}
					case 8:
					{
						this.new_state = STATE_QUIT;
						menu_end( false, 0 );
						break;
					}
				}
				break;
			}
			case STATE_MENU_OPTIONS:
			{
				if (is_init)
				{
					// Builds the four option lines. The return codes are 2 for language, 3 for
					// sound, 4 for wind and 5 for reset.
					update_options( true );
				}
				
				this.new_state = STATE_NOCHANGE;
				
				switch ( menu_paint() ) 
				{
					case 1:
					{
						this.new_state = STATE_MENU_MAIN;
						// Passing 2 puts the main menu cursor back on Options.
						menu_end( false, 2 );
						break;
					}
					case 2:
					{
						this.new_state = STATE_LANGUAGE;
						// The current language index is stored as the cursor, although the
						// language screen sets its own cursor on entry.
						menu_end( false, res_get_localisation() );
						break;
					}
					case 3:
					{						
						// Sounds are stopped before sound_on flips; the options list is rebuilt
						// without moving the cursor, and the change is saved right away.
						this.stop_all_sounds();
						sound_on = !sound_on;
						
						update_options( false );
	
						ctx_save();
						break;
					}
					case 4:
					{
						wind_on = !wind_on;
						
						update_options( false );
	
						ctx_save();
						break;
					}
					case 5:
					{
						this.new_state = STATE_RESET;
						menu_end( false, 0 );
						ctx_save();
						break;
					}
				}
				break;
			}
			case STATE_CREDITS:
			{
				if (is_init)
				{
					// The MIDlet-Version application property is passed in as data for the credits
					// text.
					String version = this.parent.getAppProperty("MIDlet-Version");
					data = new String[1];
					data[0] = version;
					
					this.menu_start( Resource.credits_screen_credits, data, -1, -1, Resource.general_back, false, 0, true);
				}
				
				this.new_state = STATE_NOCHANGE;
				
				switch ( menu_paint() ) 
				{
					case 1:
					{
						this.new_state = STATE_MENU_MAIN;
						menu_end( false, 4 );
						break;
					}
				}
				break;
			}
			case STATE_EXIT: 
			{
				this.parent.exitRequested();
				break;
			}
			case STATE_INGAME_SINGLE:
			{
				if (is_init)
				{
					// The menu music is stopped and all animations freed before the game is built,
					// to make room for it.
					sound_stop(SOUND_FIRST);
			    	this.close_everything();
					res_free_all_anims();
					System.gc();
					
					// create random number generator
					this.random = new Random(System.currentTimeMillis());
	
					// Single-player game: the first argument selects the mode (0 here, 1 for
					// multiplayer) and the game gets the chosen scheme and level.
					this.ingame = new Ingame((char) 0, (char) this.scheme, this, this.level, this.first_player_is_player);
				}
				
				this.new_state = this.ingame.paint();

				// Any state that ingame.paint returns ends the game; the Ingame object is closed
				// and dropped before the next state is chosen.
				if (this.new_state != STATE_NOCHANGE)
				{
					//game over - free up memory
					this.ingame.close();
					this.ingame = null;
					System.gc();
					
					if (this.new_state == STATE_END_GAME_PLAYER_WON)
					{
						//update saved unlocked level and go onto next level
						if ((this.current_level[this.scheme] < 5) && (this.current_level[this.scheme] == (this.level + 1))) this.current_level[this.scheme]++; //next level
						this.first_player_is_player = !this.first_player_is_player;
						
						// Level 4 with all five open leads to the world screen. This also happens
						// when level 4 is replayed after the world is complete.
						if ((this.level == 4) && (this.current_level[this.scheme] == 5))
						{
							//world complete
							this.new_state = STATE_WORLD_COMPLETE;
						}
						else
						{
							this.new_state = STATE_LEVEL_COMPLETE;
						}
					}
					else
					{
						this.new_state = STATE_MENU_MAIN;
					}
					
					//save game
			    	ctx_save();
				    this.reset_keys();					
				}
				break;
			}
			case STATE_INGAME_MULTI: //multiplayer!!
			{
				if (is_init)
				{
					sound_stop(SOUND_FIRST);
					this.close_everything();
					
					// create random number generator
					this.random = new Random(System.currentTimeMillis());
	
					// Multiplayer reuses the scheme and level chosen by STATE_MULTI_CHOOSE_LEVEL;
					// first_player_is_player decides who starts.
					this.ingame = new Ingame((char) 1, (char) this.scheme, this, this.level, this.first_player_is_player);
				}
				
				this.new_state = this.ingame.paint();

				if (this.new_state != STATE_NOCHANGE)
				{
					//game over - free up memory
					this.ingame.close();
					this.ingame = null;

					// STATE_END_GAME_PLAYER_WON counts for player one and STATE_END_GAME_AI_WON
					// for player two. Any other end state leaves the series and returns to the
					// main menu with its cursor on Multiplayer.
					if (this.new_state == STATE_END_GAME_PLAYER_WON)
					{
						this.player_one_games_won++;						
						this.new_state = STATE_MULTI_RESULTS;
					}
					else if (this.new_state == STATE_END_GAME_AI_WON)
					{
						this.player_two_games_won++;						
						this.new_state = STATE_MULTI_RESULTS;
					}
					else
					{
						this.new_state = STATE_MENU_MAIN;
						this.menu_end( false, 1 );
					}
					
				    this.reset_keys();
				}
				break;
			}
			case STATE_HELP:
			{
				if (is_init)
				{
					String[] items = new String[5];
					items[0] = this.res_get_string(Resource.help_menu_basics);
					items[1] = this.res_get_string(Resource.help_menu_buildings);
					items[2] = this.res_get_string(Resource.help_menu_bonus_buildings);
					items[3] = this.res_get_string(Resource.help_menu_weapons);
					items[4] = this.res_get_string(Resource.help_menu_controls);
					
					menu_start( items, Resource.mainmenu_bkgnd, Resource.general_select, Resource.general_back, true, this.menu_header_offset, true);
				}
				
				this.new_state = STATE_NOCHANGE;
				
				// Return codes 2 to 6 match the five help topics. Each topic sets loading_state,
				// because building its text and icons can take a while.
				switch ( menu_paint() ) 
				{
					case 1:
					{
						this.new_state = STATE_MENU_MAIN;
						menu_end( false, 3 );
						break;
					}
					case 2:
					{
						this.loading_state = true;
						this.new_state = STATE_HELP_BASICS;
						menu_end( false, 0 );
						break;
					}
					case 3:
					{
						this.loading_state = true;
						this.new_state = STATE_HELP_BUILDINGS;
						menu_end( false, 0 );
						break;
					}
					case 4:
					{
						this.loading_state = true;
						this.new_state = STATE_HELP_BONUS_BUILDINGS;
						menu_end( false, 0 );
						break;
					}
					case 5:
					{
						this.loading_state = true;
						this.new_state = STATE_HELP_WEAPONS;
						menu_end( false, 0 );
						break;
					}
					case 6:
					{
						this.loading_state = true;
						this.new_state = STATE_HELP_CONTROLS;
						menu_end( false, 0 );
						break;
					}
				}
				break;
			}
			case STATE_SINGLE_CHOOSE_SCHEME:
			case STATE_MULTI_CHOOSE_SCHEME:
			{
				if (is_init)
				{
					String[] items = new String[4];
					items[0] = this.res_get_string(Resource.world_names_oriental);
					items[1] = this.res_get_string(Resource.world_names_egyptian);
					items[2] = this.res_get_string(Resource.world_names_greco_roman);
					items[3] = this.res_get_string(Resource.world_names_medieval);
					
					menu_start( items, Resource.mainmenu_bkgnd, Resource.general_select, Resource.general_back, true, this.menu_header_offset, true);
				}
				// Codes 2 to 5 become scheme 0 to 3. Back returns to the main menu in single
				// player and to the series choice in multiplayer.
				this.scheme = menu_paint();
				this.new_state = STATE_NOCHANGE;

				switch ( this.scheme ) 
				{
					case 1: //back	
					{
						if (this.game_state == STATE_SINGLE_CHOOSE_SCHEME) this.new_state = STATE_MENU_MAIN;
						else this.new_state = STATE_MULTI_CHOOSE_GAMES;
						
						menu_end( false, 0 );
						break;
					}
					case 2: 
					case 3:
					case 4:
					case 5:
					{
						this.scheme -= 2;
						if (this.game_state == STATE_SINGLE_CHOOSE_SCHEME) this.new_state = STATE_SINGLE_CHOOSE_LEVEL;
						else this.new_state = STATE_MULTI_CHOOSE_LEVEL;
						
						menu_end( false, 0 );
						break;
					}
				}
				break;
			}
			case STATE_SINGLE_CHOOSE_LEVEL:
			{
				if (is_init)
				{
					// One item per open level, so only open levels can be picked. Codes 2 to 6
					// become level 0 to 4.
					String[] items = new String[this.current_level[this.scheme]];
					
					for (int x = 0;x < items.length;x++)
					{
						items[x] = this.res_get_string(Resource.level_select_level) + " " + (x + 1); //level + level num
					}
					
					menu_start( items, Resource.mainmenu_bkgnd, Resource.general_select, Resource.general_back, true, this.menu_header_offset, true );					
				}
				
				this.level = menu_paint();
				this.new_state = STATE_NOCHANGE;

				switch ( this.level ) 
				{
					case 1: //back	
					{
						this.new_state = STATE_SINGLE_CHOOSE_SCHEME;
						// The scheme index becomes the stored cursor, so the scheme screen reopens
						// on the scheme just left.
						menu_end( false, this.scheme );
						break;
					}
					case 2: 
					case 3:
					case 4:
					case 5:
					case 6:
					{
						this.level -= 2;				
						
						this.new_state = STATE_INGAME_SINGLE;
						
						this.loading_state = true;
						
						menu_end( false, 0 );
						break;
					}
				}
				break;
			}
			case STATE_LEVEL_COMPLETE:
			{
				if (is_init)
				{
					StringBuffer all_text = new StringBuffer(this.res_get_string( Resource.level_completion_level_complete_ ));
					
					this.menu_start( this.res_get_text( all_text, null ), Resource.mainmenu_bkgnd, -1, -1, false, this.menu_header_offset, true );				
				}
				
				this.new_state = STATE_NOCHANGE;
				
				switch ( this.menu_paint() ) 
				{
					case MENU_RETURN_VAL:
					{
						//next level
						if (this.level < 4) //go onto next level
						{
							this.level++;
							this.new_state = STATE_INGAME_SINGLE;
						}
						else
						{
							if (this.scheme < 3) //go onto next chapter
							{
								this.scheme++;
								this.level = 0;
								this.new_state = STATE_INGAME_SINGLE;
							}
							else this.new_state = STATE_MENU_MAIN;
						}
					
						menu_end( false, 0 );
						break;
					}
				}
				break;
			}
			case STATE_WORLD_COMPLETE:
			{
				if (is_init)
				{
					StringBuffer all_text = new StringBuffer(this.res_get_string( Resource.world_completion_world_complete_ ));
					
					//get next chapter description
					String[] items = null; 
					// The scheme is advanced here, on the first frame, so that the next world's
					// name can go into the text. Example: finishing scheme 1 shows the name for
					// scheme 2.
					this.scheme++;
					if (this.scheme < 4)
					{
						switch (this.scheme)
						{
							case 0: items = this.res_get_text(all_text, this.res_get_text(Resource.world_names_oriental, null)); break;
							case 1: items = this.res_get_text(all_text, this.res_get_text(Resource.world_names_egyptian, null)); break;
							case 2: items = this.res_get_text(all_text, this.res_get_text(Resource.world_names_greco_roman, null)); break;
							case 3: items = this.res_get_text(all_text, this.res_get_text(Resource.world_names_medieval, null)); break;
						}
					}
					else
					{	
						// After the last world there is no name to insert, so only the first lines
						// of the text are kept: three in Spanish and Italian, two otherwise.
						String[] temp = this.res_get_text(all_text, null);
						
						//keep only the leading lines of the text
						if (this.res_get_localisation() == Resource.LOCALISATION_Spanish || this.res_get_localisation() == Resource.LOCALISATION_Italian) items = new String[3];
						else items = new String[2];
						
						for (int x = 0;x < items.length;x++) items[x] = temp[x];
					}
					
					this.menu_start( items, Resource.mainmenu_bkgnd, -1, -1, false, this.menu_header_offset, true );				
				}
				
				this.new_state = STATE_NOCHANGE;
				
				switch ( this.menu_paint() ) 
				{
					case MENU_RETURN_VAL:
					{
						//next level
						if (this.scheme < 4) //go onto next chapter
						{
							this.level = 0;
							this.new_state = STATE_INGAME_SINGLE;
						}
						else 
						{
							this.new_state = STATE_MENU_MAIN;
							this.scheme = 0;
							this.level = 0;
						}
					
						menu_end( false, 0 );
						break;
					}
				}
				break;
			}
			// Has no screen of its own: on its first frame it either ends the series or chooses
			// the next game and moves straight on.
			case STATE_MULTI_CHOOSE_LEVEL:
			{
				boolean continue_game = true;
				// A majority is (n >> 1) + 1 wins, for example 3 of 5. Reaching it ends the series
				// on the matching winner screen.
				if (this.player_one_games_won >= ((this.num_multiplayer_games >> 1) + 1)) 
				{
					this.new_state = STATE_MULTI_PLAYER_ONE_WON;
					continue_game = false;
				}
				else if (this.player_two_games_won >= ((this.num_multiplayer_games >> 1) + 1)) 
				{
					this.new_state = STATE_MULTI_PLAYER_TWO_WON;
					continue_game = false;
				}
				
				if (continue_game)
				{
					// The remainder can be negative, so its sign is flipped. Example: -7 % 3 = -1,
					// giving level 1. The level is always one of the open levels of the scheme.
					this.level = this.random.nextInt() % this.current_level[this.scheme];
					if (this.level < 0) this.level *= -1; //make level positive
					// After the first game the starting side alternates. For the first game the
					// sign of a random int decides.
					if ((this.player_one_games_won != 0) || (this.player_two_games_won != 0)) this.first_player_is_player = !this.first_player_is_player;
					else if (this.random.nextInt() < 0) this.first_player_is_player = false;
					else this.first_player_is_player = true;
					
					this.new_state = STATE_INGAME_MULTI;
					this.loading_state = true;
				}
				else
				{
					this.menu_end( false, 0 );
				}
				break;
			}
			case STATE_MULTI_CHOOSE_GAMES:
			{
				if (is_init)
				{
					// Counters are cleared each time this screen opens, so every series starts
					// from zero.
					this.player_one_games_won = this.player_two_games_won = this.num_multiplayer_games = 0;
					String[] items = new String[3];
					items[0] = this.res_get_string(Resource.multiplayer_game_types_single_match);
					items[1] = this.res_get_string(Resource.multiplayer_game_types_best_of_three);
					items[2] = this.res_get_string(Resource.multiplayer_game_types_best_of_five);
					
					menu_start( items, Resource.mainmenu_bkgnd, Resource.general_select, Resource.general_back, true, this.menu_header_offset, true );
				}
				
				this.new_state = STATE_NOCHANGE;
				this.num_multiplayer_games = (char)this.menu_paint();
				
				// Codes 2, 3 and 4 select series of 1, 3 and 5 games.
				switch ( this.num_multiplayer_games ) 
				{
					case 1: //back	
					{
						this.new_state = STATE_MENU_MAIN;						
						menu_end( false, 1 );
						break;
					}
					case 2:
					{
						this.num_multiplayer_games = 1;		
						this.new_state = STATE_MULTI_CHOOSE_SCHEME;
						menu_end( false, 0 );
						break;
					}
					case 3:
					{
						this.num_multiplayer_games = 3;		
						
						this.new_state = STATE_MULTI_CHOOSE_SCHEME;
						
						menu_end( false, 0 );
						break;
					}
					case 4:
					{
						this.num_multiplayer_games = 5;		
						
						this.new_state = STATE_MULTI_CHOOSE_SCHEME;
						
						menu_end( false, 0);
						break;
					}
				}
				break;
			}
			case STATE_MULTI_RESULTS:
			{
				if (is_init)
				{
					String[] items = new String[8];
					items[0] = this.res_get_string(Resource.multiplayer_results_screen_games);
					items[1] = "" + (this.player_one_games_won + this.player_two_games_won) + "/" + (int) this.num_multiplayer_games;
					items[2] = "";
					items[3] = this.res_get_string(Resource.general___player_names_player_1);
					items[4] = this.res_get_string(Resource.multiplayer_results_screen_won) + " " + (int) this.player_one_games_won;
					items[5] = "";
					items[6] = this.res_get_string(Resource.general___player_names_player_2);
					items[7] = this.res_get_string(Resource.multiplayer_results_screen_won) + " " + (int) this.player_two_games_won;
					
					menu_start( items, Resource.mainmenu_bkgnd, -1, -1, false, this.menu_header_offset, true);
				}
				this.new_state = STATE_NOCHANGE;
				
				switch ( this.menu_paint() ) 
				{
					case MENU_RETURN_BACK: 
					{
						// Back works only while the series is still open. Once a player has a
						// majority, the choose-level state below shows the winner screen.
						if ((this.player_one_games_won < (((this.num_multiplayer_games) >> 1) + 1)) && (this.player_two_games_won < (((this.num_multiplayer_games) >> 1) + 1)))
						{
							this.new_state = STATE_MENU_MAIN;
							menu_end( false, 0 );
						}
						break;
					}
					case MENU_RETURN_VAL:
					{
						this.new_state = STATE_MULTI_CHOOSE_LEVEL; //next game in series
						menu_end( false, 0);
						break;
					}
				}
				break;
			}
			case STATE_MULTI_PLAYER_ONE_WON:
			case STATE_MULTI_PLAYER_TWO_WON:
			{
				if (is_init)
				{
					StringBuffer all_text = new StringBuffer(this.res_get_string(Resource.general___end_of_game_success__));

					// The same success text gets the winning player's name in one of the two
					// branches.
					if (this.game_state == STATE_MULTI_PLAYER_ONE_WON) this.menu_start( this.res_get_text( all_text, this.res_get_text( Resource.general___player_names_player_1, null ) ), Resource.mainmenu_bkgnd, Resource.general_ok, -1, false, this.menu_header_offset, true );							
					else this.menu_start( this.res_get_text( all_text, this.res_get_text( Resource.general___player_names_player_2, null ) ), Resource.mainmenu_bkgnd, Resource.general_ok, -1, false, this.menu_header_offset, true );							
				}
				
				this.new_state = STATE_NOCHANGE;
				
				switch ( this.menu_paint() ) 
				{
					case MENU_RETURN_VAL:
					{
						this.new_state = STATE_MENU_MAIN; 
						menu_end( false, 0 );
						break;
					}
				}
				break;
			}
			case STATE_HELP_BASICS:
			{
				if (is_init)
				{
					String text = this.res_get_string(Resource.basics_you_can_do_two_);
					StringBuffer message_wonder = new StringBuffer(text);
					// Each '%' in the text is replaced by the first character of the decimal form
					// of Ingame.WONDER_TURNS.
					message_wonder = new StringBuffer(message_wonder.toString().replace('%', ("" + (int) Ingame.WONDER_TURNS).charAt(0)));
					String[] all_text = this.res_get_text(message_wonder, null);
					
					this.menu_start(all_text, -1, -1, Resource.general_back, false, this.font_get_height(FONT_DEFAULT_WHITE) * 2, true);
				}
				this.new_state = STATE_NOCHANGE;
				
				switch (this.menu_paint())
				{
					case MENU_RETURN_BACK:
					{
						this.new_state = STATE_HELP;						
						menu_end( false, 0 );						
						break;
					}
				}
				break;
			}
			case STATE_HELP_BUILDINGS:
			{
				if (is_init)
				{
					// All four building icon strips are loaded so that help_paint can draw them
					// side by side; menu_end frees them on leaving.
					this.help_icons = res_get_anim( Resource.oriental_building_icons );
					this.help_icons2 = res_get_anim( Resource.egyptian_building_icons );
					this.help_icons3 = res_get_anim( Resource.grecoroman_building_icons );
					this.help_icons4 = res_get_anim( Resource.medieval_building_icons );
					
					String[] all_text = this.res_get_text(Resource.buildings_you_can_lay, null);
					
					// The 15 slots are mostly null; help_paint skips null lines. The names in
					// slots 2, 6, 10 and 14 are four lines apart, so (line - icon_start) >> 2
					// steps to the next icon frame for each one.
					String[] buildings = new String[15];
					
					buildings[2] = this.res_get_string(Resource.fortifications_tower);
					buildings[6] = this.res_get_string(Resource.fortifications_keep);
					buildings[10] = this.res_get_string(Resource.fortifications_castle);
					buildings[14] = this.res_get_string(Resource.fortifications_citadel);

					// Layout is the intro text, one blank line, then the building slots;
					// help_paint's icon_start per language has to match where these slots begin.
					String[]  total_items = new String[all_text.length + buildings.length + 1];
					for (int s = 0;s < all_text.length;s++)  total_items[s] = all_text[s];
					
					//new line
					total_items[all_text.length] = "";
					
					for (int s = 0;s < buildings.length;s++) total_items[s + all_text.length + 1] = buildings[s];
	
					this.menu_start(total_items, -1, -1, Resource.general_back, false, this.font_get_height(FONT_DEFAULT_WHITE) * 2, true);
	
					//cleanup
					total_items = null;
					buildings = null;
				}
				this.new_state = STATE_NOCHANGE;
				
				switch (this.help_paint())
				{
					case MENU_RETURN_BACK:
					{
						this.new_state = STATE_HELP;						
						menu_end( false, 1 );						
						break;
					}
				}
				break;
			} 
			case STATE_HELP_BONUS_BUILDINGS:
			{
				if (is_init)
				{
					this.help_icons = res_get_anim( Resource.special_flags );
					
					StringBuffer all_text = new StringBuffer(this.res_get_string(Resource.bonus_buildings_these_buildings));
					// Entries are separated by "\n \n" before res_get_text splits the whole text
					// into lines.
					all_text.append("\n \n");
					all_text.append(this.res_get_string(Resource.special_buildings_weapons_factory));
					all_text.append("\n \n");
					all_text.append(this.res_get_string(Resource.bonus_building_descriptions__weapons_factory__weapons_crates));
					all_text.append("\n \n");
					all_text.append(this.res_get_string(Resource.special_buildings_hospital));
					all_text.append("\n \n");
					all_text.append(this.res_get_string(Resource.bonus_building_descriptions__hospital__any_of_your));
					all_text.append("\n \n");
					all_text.append(this.res_get_string(Resource.special_buildings_science_lab));
					all_text.append("\n \n");
					all_text.append(this.res_get_string(Resource.bonus_building_descriptions__science_lab__doubles_the));
					all_text.append("\n \n");
					all_text.append(this.res_get_string(Resource.special_buildings_wonder));
					all_text.append("\n \n");
					String message_wonder = this.res_get_string(Resource.bonus_building_descriptions__wonder__you_win_the);
					// Same '%' replacement as on the basics page.
					message_wonder = message_wonder.replace('%', ("" + (int) Ingame.WONDER_TURNS).charAt(0));
					all_text.append(message_wonder);
					all_text.append("\n \n");
					all_text.append(this.res_get_string(Resource.special_buildings_stronghold));
					all_text.append("\n \n");
					all_text.append(this.res_get_string(Resource.bonus_building_descriptions__stronghold__this_must_be));
										
					String[] items = this.res_get_text(all_text, null);
					
					this.menu_start(items, -1, -1, Resource.general_back, false, this.font_get_height(FONT_DEFAULT_WHITE) * 2, true);
					
					this.bonus_icons_loc = new int[5];
					for (int x = 0;x < bonus_icons_loc.length;x++) bonus_icons_loc[x] = -1;
					
					//remember the first line of each building name to draw its icon there
					for (int x = 0;x < items.length;x++)
					{
						if (items[x].equals(this.res_get_string(Resource.special_buildings_weapons_factory)))
						{
							if (this.bonus_icons_loc[2] < 0) this.bonus_icons_loc[2] = x;
							continue;
						}
						if (items[x].equals(this.res_get_string(Resource.special_buildings_stronghold)))
						{
							if (this.bonus_icons_loc[0] < 0) this.bonus_icons_loc[0] = x;
							continue;
						}
						if (items[x].equals(this.res_get_string(Resource.special_buildings_hospital)))
						{
							if (this.bonus_icons_loc[1] < 0) this.bonus_icons_loc[1] = x;
							continue;
						}
						if (items[x].equals(this.res_get_string(Resource.special_buildings_science_lab)))
						{
							if (this.bonus_icons_loc[3] < 0) this.bonus_icons_loc[3] = x;
							continue;
						}
						if (items[x].equals(this.res_get_string(Resource.special_buildings_wonder)))
						{
							if (this.bonus_icons_loc[4] < 0) this.bonus_icons_loc[4] = x;
							continue;
						}
					}
				}
				this.new_state = STATE_NOCHANGE;
				
				switch (this.help_paint())
				{
					case MENU_RETURN_BACK:
					{
						this.new_state = STATE_HELP;						
						menu_end( false, 2 );						
						break;
					}
				}
				break;
			}
			case STATE_HELP_WEAPONS:
			{
				if (is_init)
				{
					this.help_icons = res_get_anim( Resource.weapon_icons );
					
					String[] text = this.res_get_text(Resource.weapons_gain_access_to, null);
					
					// Each weapon name goes to slot 4j + 2, where j is its compact index from
					// convertWeaponItem. Example: item 15 maps to 9, and 9 * 2 + 20 = 38 = 4 * 9 +
					// 2. The largest compact index used, 15, gives slot 62, inside the 64 slots.
					String[] weapons = new String[64];
					weapons[convertWeaponItem(0) + 2] = this.res_get_string(Resource.weapons_list_rocket_launcher);
					weapons[convertWeaponItem(1) * 2 + 4] = this.res_get_string(Resource.weapons_list_mortar);
					weapons[convertWeaponItem(2) * 2 + 6] = this.res_get_string(Resource.weapons_list_homing_pigeon);
					weapons[convertWeaponItem(3) * 2 + 8] = this.res_get_string(Resource.weapons_list_cluster_bombs);
					weapons[convertWeaponItem(4) * 2 + 10] = this.res_get_string(Resource.weapons_list_grenade);
					weapons[convertWeaponItem(5) * 2 + 12] = this.res_get_string(Resource.weapons_list_fridge_launcher);
					weapons[convertWeaponItem(7) * 2 + 14] = this.res_get_string(Resource.weapons_list_chilli_pepper);
					weapons[convertWeaponItem(8) * 2 + 16] = this.res_get_string(Resource.weapons_list_banana_bomb);
					weapons[convertWeaponItem(9) * 2 + 18] = this.res_get_string(Resource.weapons_list_holy_hand_grenade);
					weapons[convertWeaponItem(15) * 2 + 20] = this.res_get_string(Resource.weapons_list_earthquake);
					weapons[convertWeaponItem(16) * 2 + 22] = this.res_get_string(Resource.weapons_list_flood);
					weapons[convertWeaponItem(18) * 2 + 24] = this.res_get_string(Resource.weapons_list_armageddon);
					weapons[convertWeaponItem(20) * 2 + 26] = this.res_get_string(Resource.weapons_list_mini_gun);
					weapons[convertWeaponItem(21) * 2 + 28] = this.res_get_string(Resource.weapons_list_giant_crossbow);
					weapons[convertWeaponItem(22) * 2 + 30] = this.res_get_string(Resource.weapons_list_trebuchet);
					weapons[convertWeaponItem(23) * 2 + 32] = this.res_get_string(Resource.weapons_list_giant_laser);

					String[]  total_items = new String[text.length + weapons.length + 1];
					for (int s = 0;s < text.length;s++)  total_items[s] = text[s];
					
					//new line
					total_items[text.length] = "";
					
					//weapons info list
					for (int s = 0;s < weapons.length;s++) total_items[s + text.length + 1] = weapons[s];
	
					this.menu_start(total_items, -1, -1, Resource.general_back, false, this.font_get_height(FONT_DEFAULT_WHITE) * 2, true);
				}
				this.new_state = STATE_NOCHANGE;
				
				switch (this.help_paint())
				{
					case MENU_RETURN_BACK:
					{
						this.new_state = STATE_HELP;						
						menu_end( false, 3 );						
						break;
					}
				}
				break;
			}
			case STATE_HELP_CONTROLS:
			{
				if (is_init)
				{
					StringBuffer all_text = new StringBuffer(this.res_get_string(Resource.controls__1__use_the_2_4_6_8));
					all_text.append("\n \n");
					all_text.append(this.res_get_string(Resource.controls__2__to_fire_a));
					
					this.menu_start(this.res_get_text(all_text, null), -1, -1, Resource.general_back, false, this.font_get_height(FONT_DEFAULT_WHITE) * 2, true);
				}
				
				this.new_state = STATE_NOCHANGE;
				
				switch (this.menu_paint())
				{
					case MENU_RETURN_BACK:
					{
						this.new_state = STATE_HELP;						
						menu_end( false, 4 );						
						break;
					}
				}
				break;
			}
			case STATE_RESET:
			{
				if (is_init)
				{
					StringBuffer all_text = new StringBuffer(this.res_get_string(Resource.options_menu_reset_game_));
					
					this.menu_start(this.res_get_text(all_text, null), Resource.mainmenu_bkgnd, Resource.general_yes, Resource.general_no, false, this.menu_header_offset, true );				
				}
				
				this.new_state = STATE_NOCHANGE;
				
				switch ( this.menu_paint() ) 
				{
					case MENU_RETURN_BACK: 
					{
						this.new_state = STATE_MENU_OPTIONS; 
						menu_end( false, 3 );
						break;
					}
					case MENU_RETURN_VAL:
					{
						// ResetRMS already saves; the cursor then returns to Reset on the options
						// menu.
						this.ResetRMS();
						ctx_save();
						
						this.new_state = STATE_MENU_OPTIONS; 
						menu_end( false, 3 );
						break;
					}
				}
				break;
			}
			case STATE_LANGUAGE:
			{
				if (is_init)
				{
					// The cursor starts on the current language, and update_language builds the
					// list with reset_pos false so that this cursor is kept.
					this.old_localisation = res_get_localisation();
					this.menu_cur_pos = this.old_localisation;
					update_language();
				}

				this.new_state = STATE_NOCHANGE;
				
				int result = this.menu_paint(); 
				switch ( result )
				{
					case MENU_RETURN_BACK: 
					{						
						// Coming from the splash, Back does nothing but save, because there is no
						// earlier screen. Otherwise the language from before this screen is
						// restored.
						if (this.prev_state != STATE_SPLASH)
						{
							res_set_localisation(this.old_localisation);							
							this.new_state = STATE_MENU_OPTIONS; 
							menu_end( false, 0 );
						}
						ctx_save();
						break;
					}
					case 2: 
					case 3:
					case 4:
					case 5:
					case 6:
					{
						// Codes 2 to 6 become languages 0 to 4. The language was already applied
						// while the cursor moved; this call confirms it.
						res_set_localisation(result - 2);
						
						if (this.prev_state == STATE_SPLASH) this.new_state = STATE_MENU_MAIN;
						else this.new_state = STATE_MENU_OPTIONS;
						
						menu_end( false, 0 );
						break;
					}
				}
				break;
			}
			case STATE_ABOUT:
			{
				if (is_init)
				{
					this.menu_start(Resource.about_screen_worms_c__2004, null, -1, -1, Resource.general_back, false, 0, true);
				}
				
				this.new_state = STATE_NOCHANGE;
				
				switch ( this.menu_paint() ) 
				{
					case MENU_RETURN_BACK: 
					{
						this.new_state = STATE_MENU_MAIN; 
						menu_end( false, 5 );
						break;
					}
				}
				break;
			}
			case STATE_QUIT:
			{
				if (is_init)
				{
					this.menu_start(this.res_get_text(Resource.quit_do_you_wish, null), -1, Resource.general_yes, Resource.general_no, false, this.font_get_height(FONT_DEFAULT_WHITE) * 2, true);
				}
				
				this.new_state = STATE_NOCHANGE;
				
				switch ( this.menu_paint() ) 
				{
					case MENU_RETURN_BACK: 
					{
						this.new_state = STATE_MENU_MAIN; 
						menu_end( false, 6 );
						break;
					}
					case MENU_RETURN_VAL:
					{
						this.stop_all_sounds();
						this.new_state = STATE_EXIT; 
						menu_end( false, 0 );

						break;
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Used on the language screen only, when it opens and after each cursor move. It switches the
	 * language to the cursor position and rebuilds the language names, so the list itself shows
	 * the new language. Coming from the splash the list gets no Back label.
	 */
	public void update_language()
	{
		if (this.game_state == STATE_LANGUAGE)
		{
			this.res_set_localisation(this.menu_cur_pos);
			String[] items = new String[5];
			items[0] = this.res_get_string(Resource.language_screen_english);
			items[1] = this.res_get_string(Resource.language_screen_french);
			items[2] = this.res_get_string(Resource.language_screen_german);
			items[3] = this.res_get_string(Resource.language_screen_spanish);
			items[4] = this.res_get_string(Resource.language_screen_italian);
			if (this.prev_state == STATE_SPLASH) this.menu_start( items, Resource.mainmenu_bkgnd, Resource.general_select, -1, true, this.menu_header_offset, false );
			else this.menu_start( items, Resource.mainmenu_bkgnd, Resource.general_select, Resource.general_back, true, this.menu_header_offset, false );
		}
	}
	
	/**
	 * Rebuilds the option lines so the on/off labels show the current flags. On its first frame
	 * the options state passes true to reset the cursor; toggles pass false so the cursor stays on
	 * the toggled line.
	 */
	public void update_options(boolean reset_pos)
	{
		if (this.game_state == STATE_MENU_OPTIONS)
		{
			String[] items = new String[4];
			
			items[0] = this.res_get_string(Resource.options_menu_language); //language
			
			if (!sound_on) items[1] = this.res_get_string(Resource.options_menu_sound) + " " + this.res_get_string(Resource.options_menu_off); //sound + off
			else items[1] = this.res_get_string(Resource.options_menu_sound) + " " + this.res_get_string(Resource.options_menu_on); //sound + on
			
			if (!this.wind_on) items[2] = this.res_get_string(Resource.options_menu_wind) + " " + this.res_get_string(Resource.options_menu_off); //wind + off
			else items[2] = this.res_get_string(Resource.options_menu_wind) + " " + this.res_get_string(Resource.options_menu_on); //wind + on

			items[3] = this.res_get_string(Resource.options_menu_reset_game); //reset progress
			
			menu_start( items, Resource.mainmenu_bkgnd, Resource.general_select, Resource.general_back, true, this.menu_header_offset, reset_pos);			
		}
	}
	
	/**
	 * Draws the current splash image and returns STATE_LANGUAGE when the splash is over. The image
	 * showing is found by comparing menu_image_background with the animation res_get_anim gives
	 * for each logo, and each logo has its own fill colour.
	 */
	public char splash_paint()
	{
		//draw the splash screens one after another for a set amount of time
		if (this.menu_is_menu)
		{
			//work out which image to use
			if (this.menu_image_background == this.res_get_anim(Resource.thqlogo))
			{
				this.graphics.setColor(0xB20000);
				this.graphics.fillRect(0, 0, this.slx, this.sly);
				this.draw_image_centred( this.menu_image_background, 0, 0, true, 0, true, 0 );
			}
			else if (this.menu_image_background == this.res_get_anim(Resource.rockpoollogo))
			{
				this.graphics.setColor(0x2538C4);
				this.graphics.fillRect(0, 0, this.slx, this.sly);
				this.draw_image_centred( this.menu_image_background, 0, 0, true, 0, true, 0 );
			}
			else if (this.menu_image_background == this.res_get_anim(Resource.mainmenu_bkgnd))
			{
				this.graphics.setColor(0x2538C4);
				this.graphics.fillRect(0, 0, this.slx, this.sly);
				this.draw_image_centred( this.menu_image_background, 0, 0, true, 0, true, 0 );
			}
		}
		else
		{
			this.graphics.setColor(0xFFFFFF);
			this.graphics.fillRect(0, 0, this.slx, this.sly);
		}
		
		//throw away current image & get next image to use
		if (!this.canvas_hidden)
		{
			// At tick 24 the first logo is replaced by the second, at 48 by the main menu
			// background, and at 72 the background is freed and the arrow loaded for the language
			// screen. These checks are skipped while the canvas is hidden.
			if (this.state_tick == SPLASH_TICKS_ROCKPOOL)
			{
				this.menu_image_background = res_free_anim( this.menu_image_background );
				this.menu_image_background = res_get_anim(Resource.mainmenu_bkgnd);
				System.gc();
			}
			else if (this.state_tick == SPLASH_TICKS_THQ)
			{
				this.menu_image_background = res_free_anim( this.menu_image_background );
				this.menu_image_background = res_get_anim(Resource.rockpoollogo);
				System.gc();
			}
			else if (this.state_tick == SPLASH_TICKS_WORMS)
			{
				this.arrow = res_get_anim( Resource.arrow );
				this.menu_image_background = res_free_anim( this.menu_image_background );
				System.gc();
				return STATE_LANGUAGE;
			}
		}
		
		return STATE_NOCHANGE;
	}

    /**
     * Paints one frame of the buildings, bonus buildings or weapons help page and reads one key
     * press. It uses the same fields as menu_paint, but the cursor is always the top visible line,
     * the text is always white, and icon strips are drawn beside chosen lines. It returns the same
     * MENU_RETURN codes.
     */
    private int help_paint()
    {
        banner_set( menu_res_str_val != -1 ? res_get_string( menu_res_str_val ) : null, menu_res_str_back != -1 ? res_get_string( menu_res_str_back ) : null, true, 0xFFFFFF, false );		

	    // The cursor is clamped so the last page stays full, then used directly as the scroll
	    // position.
	    if( menu_cur_pos + menu_disp_n >= menu_items.length ) menu_cur_pos = menu_items.length - menu_disp_n;	
        menu_pos0 = menu_cur_pos;

		int font_index = FONT_DEFAULT_WHITE;
		int font_height = font_get_height( font_index );
        
        graphics.setColor( 0x2538C4 );
        graphics.fillRect( 0, 0, slx, sly );

        int icon_start = 0;
        if (this.game_state == STATE_HELP_WEAPONS)
        {
            draw_string_centred( res_get_string( Resource.help_menu_weapons ), font_index, true, 0, false, 5 );
            icon_start = 7;
        }
        else if (this.game_state == STATE_HELP_BUILDINGS)
        {
            draw_string_centred( res_get_string( Resource.help_menu_buildings ), font_index, true, 0, false, 5 );
			//first icon line depends on the length of the translated text
			switch (res_get_localisation())
			{
				case Resource.LOCALISATION_English:
				case Resource.LOCALISATION_German:
					icon_start = 30; break;
				case Resource.LOCALISATION_French:
					icon_start = 34; break;
				case Resource.LOCALISATION_Spanish:
					icon_start = 32; break;
				case Resource.LOCALISATION_Italian:
					icon_start = 28; break;
			}
        }
		else if (this.game_state == STATE_HELP_BONUS_BUILDINGS)
		{
            draw_string_centred( res_get_string( Resource.help_menu_bonus_buildings ), font_index, true, 0, false, 5 );
		}

        if( menu_disp_n < menu_items.length )
        {
            if( menu_pos0 != 0 )
            {
                arrow.disp( ( slx - arrow.lx ) >> 1, menu_text_y0 - arrow.ly - 2, 0, 0 );
            }

            if( menu_pos0 + menu_disp_n < menu_items.length )
            {
                arrow.disp( ( slx - arrow.lx ) >> 1, slyc - arrow.ly - 2, 1, 0 );
            }
        }

		// Starting x for the icon strips; each row below sets it again.
		int offset = this.help_icons.lx + 7;
        for( int i = 0; i < menu_disp_n; i++ )
        {
            int line = menu_pos0 + i;
            
			switch (this.game_state)
			{
				case STATE_HELP_BUILDINGS:
				case STATE_HELP_WEAPONS:
					// The first two visible lines and any line before icon_start are drawn as
					// plain text, with null slots skipped.
					if ((i < 2) || (line < icon_start))
					{
						if( line < menu_items.length && menu_items[line] != null ) draw_string_centred( menu_items[ line ], font_index, true, 0, false, i * font_height + menu_text_y0 );
						break;
					}
					// Icon rows sit on every second line from icon_start. The frame index is (line -
					// icon_start) >> 2. Example: icon_start 30 and line 34 give frame 1. Icons are
					// drawn two lines above their text line.
					if( ( line - icon_start ) % 2 == 0 && menu_items[ line ] != null && line < menu_items.length ) 
					{
						if (this.game_state == STATE_HELP_WEAPONS)
						{
							// Weapons have one icon strip, centred. Buildings place the first of
							// their four strips left of centre and draw the rest to its right,
							// each offset by the width of the one before.
							offset  = ( ( slx - this.help_icons.lx ) >> 1 );
							this.help_icons.disp( offset, i * font_height + menu_text_y0 - font_height * 2, ( line - icon_start ) >> 2, 0 );
						}
						else
						{
							offset  = ( slx >> 1 );
							offset = offset - (this.help_icons.lx << 1) - 8;
							this.help_icons.disp( offset + 5, i * font_height + menu_text_y0 - font_height * 2, ( line - icon_start ) >> 2, 0 );
						}
						
						offset += this.help_icons.lx + 7;						
						if (this.help_icons2 != null)
						{
							this.help_icons2.disp( offset, i * font_height + menu_text_y0 - font_height * 2, ( line - icon_start ) >> 2, 0 );
							offset += this.help_icons2.lx + 2;
						}
						if (this.help_icons3 != null)
						{
							this.help_icons3.disp( offset, i * font_height + menu_text_y0 - font_height * 2, ( line - icon_start ) >> 2, 0 );
							offset += this.help_icons3.lx + 2;
						}
						if (this.help_icons4 != null)
						{
							this.help_icons4.disp( offset, i * font_height + menu_text_y0 - font_height * 2, ( line - icon_start ) >> 2, 0 );
							offset += this.help_icons4.lx + 7;
						}
						
						draw_string_centred( menu_items[ line ], font_index, true, 0, false, i * font_height + menu_text_y0 );
					}
					break;
				case STATE_HELP_BONUS_BUILDINGS:
					if (line < menu_items.length)
					{
						for (int x = 0;x < this.bonus_icons_loc.length;x++) 
						{
							if (line == this.bonus_icons_loc[x])
							{
								// Bonus icons are drawn at the left edge on the same line as the
								// building name, using the frame whose bonus_icons_loc entry
								// points at this line.
								this.help_icons.disp( 1, i * font_height + menu_text_y0, x, 0 );
							}
						}
						draw_string_centred( menu_items[ line ], font_index, true, 0, false, i * font_height + menu_text_y0 );
					}
					break;
				default:
					break;
			}
        }

        if( g_press == G_UP )
        {            
            if( menu_cur_pos > 0 ) menu_cur_pos--;
        }
        else if( g_press == G_DOWN )
        {
            if( menu_cur_pos < menu_items.length - 1 ) menu_cur_pos++;
        }

        // Unlike menu_paint, only G_VAL selects here, and there is no blinking highlight.
        if( g_press == G_VAL )
        {
            return MENU_RETURN_VAL + menu_cur_pos;
        }
        else if( g_press == G_BACK )
        {
            return MENU_RETURN_BACK;
        }
        return MENU_RETURN_NULL;
    }
		
	/**
	 * Maps the weapon numbers used by the help page to compact indices 0 to 17 by removing gaps in
	 * the numbering. Examples: 7 gives 6, 15 gives 9, 30 gives 17. Any number not listed gives 0.
	 */
	public int convertWeaponItem(int item)
	{
		switch (item)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				return item;
			case 7:
			case 8:
			case 9:
				return item - 1;
			case 15:
			case 16:
				return item - 6;
			case 18:
				return item - 7;
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:	
				return item - 8;
			case 30:
				return item - 13;
		}
		
		return 0;
	}
	
	/** cheat codes */
    public boolean everything_unlocked = false;
	public final int num_cheats;
	public int cheat_idx;
	public int  cheat_type_idx;
	public final int cheat_sequence[][];

	/**
	 * Matches key presses against the cheat sequences one key at a time. The first sequence whose
	 * opening key matches is chosen; each later key must be the next one in that sequence, or
	 * matching starts over. When a sequence is complete, sequence 0 opens every level and sequence
	 * 1 sets everything_unlocked. A wrong key only resets, so that key is not tried as the start
	 * of a new sequence.
	 */
	public void check_cheats() 
	{
		if ( k_press == K_NULL ) return;
		if ( cheat_type_idx == 0xFF ) 
		{
			for ( int i = 0; i < num_cheats; i++ ) 
			{
				if ( k_press == cheat_sequence[ i ][ 0 ] ) 
				{
					cheat_type_idx = i;
					cheat_idx = 1;
					return;
				}
			}
		} 
		else 
		{
			if ( k_press == cheat_sequence[ cheat_type_idx ][ cheat_idx ] ) 
			{
				cheat_idx++;
				if ( cheat_idx >= cheat_sequence[ cheat_type_idx ].length ) 
				{
					if ( cheat_type_idx == 0 ) unlock_levels();
					else if ( cheat_type_idx == 1 ) 
					{
						everything_unlocked = true;
					}
					
					cheat_idx = 0;
					cheat_type_idx = 0xFF;
					return;
				}
			} 
			else 
			{
				cheat_type_idx = 0xFF;
				cheat_idx = 0;
				return;
			}
		}
	}

	/**
	 * Opens all five levels in every scheme and saves at once, so the change survives a restart.
	 */
	private void unlock_levels() 
	{
		for (int x = 0;x < this.current_level.length;x++) this.current_level[x] = 5; //unlock everything
		
		ctx_save();
		
		return;
	}

	/**
	 * While a game is running it is paused. If the game is still loading, the current state is
	 * queued again with the loading screen; the next main_paint then sees it as a new state, so
	 * is_init builds the Ingame again.
	 */
	public void hideNotify()
	{
		//pause game state
		if (this.ingame != null)
		{
			if (this.ingame.game_state != Ingame.STATE_LOADING) this.ingame.pause_game();
			else
			{
				this.loading_state = true;
				this.new_state = this.game_state;
			}
		}
		
		this.canvas_hidden = true;
	}
	
	/**
	 * Lets the splash timer and the menu music resume; an Ingame paused by hideNotify is not
	 * resumed from here.
	 */
	public void showNotify()
	{
		this.canvas_hidden = false;
	}
}
