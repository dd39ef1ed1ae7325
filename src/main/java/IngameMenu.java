/**
 * A grid menu of items, drawn as a tiled box, that serves as either a weapon menu or a building
 * menu depending on a constructor flag. Each slot has an item id in menu_items, a count in
 * num_menu_items (INFINITE, NOT_AVAILABLE or a non-negative stock) and an active flag in
 * menu_items_active; the three jagged arrays always share one shape, and every lookup by item id
 * scans them row by row. add_item, remove_item and remove_weapons change counts. open recomputes
 * the active flags from game state and puts the cursor on the first selectable slot. move steps
 * the cursor and scrolls the visible window, and disp draws box, icons, counts or masks, cursor
 * and description.
 */
public final class IngameMenu
{
	public static final int MAX_ROWS_WEAPONS = 6;
	public static final int MAX_ROWS_BUILDINGS = 5;
	
	/**
	 * Count meaning unlimited stock: remove_item only decrements positive counts, add_item leaves
	 * it unchanged, disp shows neither number nor mask, and item_selectable accepts it.
	 */
	public static final int INFINITE = -1;
	/**
	 * Count meaning the slot is not offered: item_selectable and item_available both reject it,
	 * and disp masks it.
	 */
	public static final int NOT_AVAILABLE = -2;
	
	private static final int Y_PADDING = 8;
	
	private Ingame ingame;
	/**
	 * Screen width and height in pixels, copied once from the game (height from slyc); used for
	 * clamping, centring and the description position.
	 */
	private int slx, sly;

	private Anim menu_topleft;
	private Anim menu_top;
	private Anim menu_topright;
	private Anim menu_left;
	private Anim menu_middle;
	private Anim menu_right;
	private Anim menu_bottomleft;
	private Anim menu_bottom;
	private Anim menu_bottomright;
	private Anim menu_selection;
	private Anim menu_mask;
	private Anim menu_icons;
	private Anim special_flags;
	
	/**
	 * Box size in tiles, counting both border tiles; it is also the size of the visible window
	 * that move scrolls over menu_items.
	 */
	private char tiles_x;
	private char tiles_y;
	/**
	 * Pixel position of the box's top-left corner, fixed at construction.
	 */
	private char offset_x;
	private char offset_y;
	
	/**
	 * Cursor slot as row and column into menu_items, not an item id.
	 */
	public char menu_choice_row;
	public char menu_choice_column;
	/**
	 * First visible row and column; move keeps the cursor inside the window of tiles_x by tiles_y
	 * slots that starts here.
	 */
	public char menu_disp_x0;
	public char menu_disp_y0;
	
	/**
	 * Item ids per slot; rows may differ in length, and an id is looked up by scanning, not by
	 * index.
	 */
	private char menu_items[][];
	private boolean menu_items_active[][];
	private int num_menu_items[][];
	
	/**
	 * disp draws only while this is true; close clears it and open sets it.
	 */
	private boolean open;
	private boolean weapon_menu;

	
	//weapon_menu == true => weapon menu, otherwise building menu

	public IngameMenu(Ingame _ingame, boolean _weapon_menu)
	{
		ingame = _ingame;
		slx = ingame.game.slx;
		sly = ingame.game.slyc;
		
		weapon_menu = _weapon_menu;
		menu_choice_row = 0;
		menu_choice_column = 0;
		menu_disp_x0 = 0;
		menu_disp_y0 = 0;
		
		open = true;
		
		menu_topleft	= ingame.game.res_get_anim(Resource.menu_TL);
		menu_top		= ingame.game.res_get_anim(Resource.menu_T);
		menu_topright	= ingame.game.res_get_anim(Resource.menu_TR);
		menu_left		= ingame.game.res_get_anim(Resource.menu_L);
		menu_middle		= ingame.game.res_get_anim(Resource.menu_M);
		menu_right		= ingame.game.res_get_anim(Resource.menu_R);
		menu_bottomleft	= ingame.game.res_get_anim(Resource.menu_BL);
		menu_bottom		= ingame.game.res_get_anim(Resource.menu_B);
		menu_bottomright= ingame.game.res_get_anim(Resource.menu_BR);
		menu_selection	= ingame.game.res_get_anim(Resource.menu_selection);
		menu_mask		= ingame.game.res_get_anim(Resource.menu_mask);
		special_flags	= ingame.building_special_flags;
		
		// Weapon layout: five rows of 3, 4, 2, 3 and 4 slots holding non-consecutive item ids.
		if(weapon_menu)
		{
			menu_icons		= ingame.game.res_get_anim(Resource.weapon_icons);
			
			menu_items 		= new char[5][];
			menu_items[0]	= new char[3];
			menu_items[1]	= new char[4];
			menu_items[2]	= new char[2];
			menu_items[3]	= new char[3];
			menu_items[4]	= new char[4];
			
			menu_items[0][0]	= 0;
			menu_items[0][1]	= 1;
			menu_items[0][2]	= 2;
			
			menu_items[1][0]	= 3;
			menu_items[1][1]	= 4;
			menu_items[1][2]	= 5;
			menu_items[1][3]	= 7;
			
			menu_items[2][0]	= 8;
			menu_items[2][1]	= 9;
			
			menu_items[3][0]	= 15;
			menu_items[3][1]	= 16;
			menu_items[3][2]	= 18;
	
			menu_items[4][0]	= 20;
			menu_items[4][1]	= 21;
			menu_items[4][2]	= 22;
			menu_items[4][3]	= 23;
	
			num_menu_items = new int[5][];
			num_menu_items[0] = new int[3];
			num_menu_items[1] = new int[4];
			num_menu_items[2] = new int[2];
			num_menu_items[3] = new int[3];
			num_menu_items[4] = new int[4];
			
			menu_items_active = new boolean[5][];
			menu_items_active[0] = new boolean[3];
			menu_items_active[1] = new boolean[4];
			menu_items_active[2] = new boolean[2];
			menu_items_active[3] = new boolean[3];
			menu_items_active[4] = new boolean[4];
			
			// Every slot starts NOT_AVAILABLE but active, so nothing is selectable until add_item
			// gives it a count.
			for(int r = 0; r < num_menu_items.length; r++)
			{
				for(int c = 0; c < num_menu_items[r].length; c++)
				{
					num_menu_items[r][c] = NOT_AVAILABLE;
					menu_items_active[r][c] = true;
				}
			}
		}
		else
		{
			// The building icon sheet is picked by adding Ingame.scheme to the first sheet's
			// resource number.
			menu_icons		= ingame.game.res_get_anim(Resource.oriental_building_icons + Ingame.scheme);
			
			// Building layout: five rows of two slots, with ids 0 to 9 each used once.
			menu_items 		= new char[MAX_ROWS_BUILDINGS][];
			menu_items[0]	= new char[2];
			menu_items[1]	= new char[2];
			menu_items[2]	= new char[2];
			menu_items[3]	= new char[2];
			menu_items[4]	= new char[2];
			
			menu_items[0][0]	= 4;
			menu_items[0][1]	= 9;
			
			menu_items[1][0]	= 0;
			menu_items[1][1]	= 6;
			
			menu_items[2][0]	= 1;
			menu_items[2][1]	= 5;
			
			menu_items[3][0]	= 2;
			menu_items[3][1]	= 7;

			menu_items[4][0]	= 3;
			menu_items[4][1]	= 8;
			
			num_menu_items = new int[MAX_ROWS_BUILDINGS][];
			num_menu_items[0] = new int[2];
			num_menu_items[1] = new int[2];
			num_menu_items[2] = new int[2];
			num_menu_items[3] = new int[2];
			num_menu_items[4] = new int[2];
			
			menu_items_active = new boolean[MAX_ROWS_BUILDINGS][];
			menu_items_active[0] = new boolean[2];
			menu_items_active[1] = new boolean[2];
			menu_items_active[2] = new boolean[2];
			menu_items_active[3] = new boolean[2];
			menu_items_active[4] = new boolean[2];

			for(int r = 0; r < num_menu_items.length; r++)
			{
				for(int c = 0; c < num_menu_items[r].length; c++)
				{
					num_menu_items[r][c] = NOT_AVAILABLE;
					menu_items_active[r][c] = true;
				}
			}			
		}

		int x, y;
		
		// Height is two border tiles plus (tiles_y - 2) middle tiles. With 5 rows and 16-pixel
		// tiles, y = 3*16 + 16 + 16 = 80; if sly were 64, y becomes 64 - 32 = 32 and tiles_y =
		// 32/16 + 2 = 4, so rows must scroll.
		tiles_y = (char)(menu_items.length);
		y = (tiles_y - 2) * menu_left.ly + menu_topleft.ly  + menu_bottomleft.ly;

		if(y >= sly)
		{
			y = sly - menu_topleft.ly  - menu_bottomleft.ly;
			tiles_y = (char)((y / menu_left.ly) + 2);
		}
		
		// Width in tiles is the widest row: 4 for the weapon layout, 2 for the building layout.
		tiles_x = (char)(menu_items[0].length);
		
		for(int t = 1; t < menu_items.length; t++)
		{
			if(menu_items[t].length > tiles_x)
			{
				tiles_x = (char)(menu_items[t].length);
			}
		}
		
		x = (tiles_x - 2) * menu_left.lx + menu_topleft.lx  + menu_bottomleft.lx;
		
		if(x >= slx)
		{
			x = slx - menu_topleft.lx  - menu_bottomleft.lx;
			tiles_x = (char)((x / menu_left.lx) + 2);
		}
		
		// The width used for centring is recomputed from the top-row pieces, which disp places at
		// these x positions.
		x = (tiles_x - 2) * menu_top.lx + menu_topleft.lx  + menu_topright.lx;
		// Centres the box horizontally; the vertical offset below is lifted a further Y_PADDING
		// pixels to leave room for the description text at the bottom, but not above the top.
		offset_x = (char)((slx - x) / 2);
		
		// Worked example: sly = 320 and y = 80 give offset_y = (320 - 80)/2 - 8 = 112; a box as
		// tall as the screen gives 0.
		y = (tiles_y - 2) * menu_left.ly + menu_topleft.ly  + menu_bottomleft.ly;
		offset_y = (char)Math.max((sly - y) / 2 - Y_PADDING, 0);
	}
	
	/**
	 * Only the first slot holding item is changed, and the method then returns; an unknown id
	 * changes nothing. Under everything_unlocked the count becomes INFINITE whatever the quantity.
	 * An INFINITE slot fails both branches below and keeps its count. Example: count 1 and
	 * quantity -2 give -1, which is then set to NOT_AVAILABLE.
	 */
	public void add_item(int item, int quantity)
	{
		for(int r = 0; r < menu_items.length; r++)
		{
			for(int c = 0; c < menu_items[r].length; c++)
			{
				if(menu_items[r][c] == item)
				{
					if(ingame.game.everything_unlocked)
					{
						num_menu_items[r][c] = INFINITE;	
					}
					else
					{
						// A zero quantity never makes a NOT_AVAILABLE slot available. A non-zero
						// quantity sets the count outright, so passing NOT_AVAILABLE here (as
						// remove_weapons does) leaves the slot NOT_AVAILABLE. A count taken below
						// zero becomes NOT_AVAILABLE, not INFINITE.
						if(quantity != 0 && num_menu_items[r][c] == NOT_AVAILABLE)
						{
							num_menu_items[r][c] = quantity;
						}
						else if(num_menu_items[r][c] > INFINITE)
						{
							// A count of 0 also takes this branch, so restocking an item that
							// remove_item ran down to 0 works by addition.
							num_menu_items[r][c] += quantity;
							if(num_menu_items[r][c] < 0)
							{
								num_menu_items[r][c] = NOT_AVAILABLE;
							}
						}
					}
			
					return;
				}
			}
		}
	}
	
	/**
	 * Unlike add_item, this updates every slot holding item rather than only the first; unknown
	 * ids are ignored.
	 */
	public void set_item_state(int item, boolean state)
	{
		for(int r = 0; r < menu_items.length; r++)
		{
			for(int c = 0; c < menu_items[r].length; c++)
			{
				if(menu_items[r][c] == item)
				{
					menu_items_active[r][c] = state;
				}
			}
		}
	}
	
	/**
	 * Counts and active flags are left as they are, so stock survives closing and reopening.
	 */
	public void close()
	{
		open = false;
		menu_choice_row = 0;
		menu_choice_column = 0;
		menu_disp_x0 = 0;
		menu_disp_y0 = 0;
	}
	
	/**
	 * Calls close first so cursor and scroll restart at 0,0, then reopens. The active flags are
	 * rebuilt on each call and reflect game state at that moment; counts are not touched, and a
	 * slot still needs a count to be selectable.
	 */
	public void open(int current_building_type)
	{
		close();
		open = true;
		
		//STATE CONTROL
		//start by setting everything to be inactive, unless everything is unlocked
		for(int r = 0; r < menu_items.length; r++)
		{
			for(int c = 0; c < menu_items[r].length; c++)
			{
				// Under everything_unlocked every slot starts active, and the steps below only
				// switch slots on, so nothing ends up inactive.
				if(ingame.game.everything_unlocked)
				{
					set_item_state(menu_items[r][c], true);
				}
				else
				{
					set_item_state(menu_items[r][c], false);
				}
			}
		}
		
		if(weapon_menu)//activate only those items the current building provides
		{
			// Building types 0 to 3 each switch on a fixed set of weapon ids; these are the same
			// sets that remove_weapons uses for the same number. Any other type leaves every
			// weapon inactive unless everything is unlocked.
			switch(current_building_type) 
			{
				case 0 :
					set_item_state(0, true);
					set_item_state(3, true);
					set_item_state(7, true);
					set_item_state(15, true);
					break;
				case 1 :
					set_item_state(4, true);
					set_item_state(22, true);
					set_item_state(9, true);
					set_item_state(16, true);
					set_item_state(20, true);
					break;
				case 2 :	
					set_item_state(1, true);
					set_item_state(2, true);
					set_item_state(21, true);
					break;
				case 3 :
					set_item_state(5, true);
					set_item_state(8, true);
					set_item_state(18, true);
					set_item_state(23, true);
					break;
				default : 
			}//switch
		}
		else
		{
			boolean building_ok = false;

			// Counts used slots (building_type >= 0) in the building list of whichever side is
			// playing; building is allowed only while that list still has a slot with a negative
			// type.
			int num_buildings = 0;
			if(ingame.players_turn)
			{
				for(int b = 0; b < ingame.player_building_list.length; b++)
				{
					if(ingame.player_building_list[b].building_type >= 0)
					{
						num_buildings++;
					}
				}
				
				if(num_buildings < ingame.player_building_list.length)
				{
					building_ok = true;
				}
			}
			else if(ingame.players_turn == false)
			{
				for(int b = 0; b < ingame.ai_building_list.length; b++)
				{
					if(ingame.ai_building_list[b].building_type >= 0)
					{
						num_buildings++;
					}
				}
				
				if(num_buildings < ingame.ai_building_list.length)
				{
					building_ok = true;
				}				
			}
						
			if(building_ok)//only then check if item can be selected
			{
				// Before a stronghold has been placed, free space is enough; after that, a slot of
				// type Ingame.ITEM_STRONGHOLD must also be found.
				building_ok = false;
				// Once a stronghold is placed, the stronghold must still stand before
				// anything but item 9 can be offered.
				if((ingame.players_turn && ingame.player_stronghold_placed) || (ingame.players_turn == false && ingame.ai_stronghold_placed))
				{
					for(int b = 0; b < ingame.player_building_list.length; b++)
					{
						if((ingame.players_turn && ingame.player_building_list[b].building_type == Ingame.ITEM_STRONGHOLD) || (ingame.players_turn == false && ingame.ai_building_list[b].building_type == Ingame.ITEM_STRONGHOLD))
						{
							building_ok = true;	
						}
						
						if(building_ok)
						{
							break;
						}
					}
				}
				else
				{
					building_ok = true;
				}				
			}
			
			// Item 9 is active in every case; item 4 needs building_ok, and items 0 to 3 and 5 to
			// 8 also need a placed stronghold.
			set_item_state(9, true);
			if(building_ok)
			{
				set_item_state(4, true);
				if((ingame.players_turn && ingame.player_stronghold_placed) || (ingame.players_turn == false && ingame.ai_stronghold_placed))
				{
					set_item_state(0, true);
					set_item_state(1, true);
					set_item_state(2, true);
					set_item_state(3, true);
					
					set_item_state(5, true);
					set_item_state(6, true);
					set_item_state(7, true);
					set_item_state(8, true);
				}
			}
		}
		
		// Scans row by row from 0,0 to the first selectable slot. If none exists, the cursor
		// returns to 0,0 and rests on a slot that cannot be chosen, so get_menu_choice then
		// returns -1.
		while(item_selectable(menu_items[menu_choice_row][menu_choice_column], false) == false)
		{
			menu_choice_column++;
			
			if(menu_choice_column >= menu_items[menu_choice_row].length)
			{
				menu_choice_column = 0;
				menu_choice_row++;
			}
			
			if(menu_choice_row >= menu_items.length)
			{
				menu_choice_row = 0;
				menu_choice_column = 0;
				break;
			}			
		}

	} //open(current_building_type)
	
	public int get_menu_choice()
	{
		// Returns -1 when the item under the cursor cannot be chosen.
		if(item_selectable(menu_items[menu_choice_row][menu_choice_column], false))
		{
			// The result is an item id, e.g. 7 for weapon row 1, column 3, not a grid position.
			return menu_items[menu_choice_row][menu_choice_column];
		}
		
		return -1;
	}//get_menu_choice
	
	/**
	 * Only the signs of x and y count. A horizontal step is applied first, then a vertical one, so
	 * one call can do both; old_col and old_row restore the cursor when no selectable slot is
	 * found.
	 */
	public void move(int x, int y)
	{
		char old_col = menu_choice_column;
		char old_row = menu_choice_row;

		if(x > 0)
		{
			// Moving right looks for the next selectable slot in the same row only; if there is
			// none, the column goes back to old_col. Rows never wrap here.
			if(menu_choice_column < menu_items[menu_choice_row].length - 1)
			{
				menu_choice_column++;
					
				while(item_selectable(menu_items[menu_choice_row][menu_choice_column], false) == false)
				{
					menu_choice_column++;
					
					if(menu_choice_column >= menu_items[menu_choice_row].length)
					{
						menu_choice_column = old_col;
						break;
					}
				}
			}
		}
		else if(x < 0)
		{
			// Moving left mirrors moving right: it scans towards column 0 and restores old_col if
			// nothing to the left can be selected.
			if(menu_choice_column > 0)
			{
				menu_choice_column--;

				while(item_selectable(menu_items[menu_choice_row][menu_choice_column], false) == false)
				{
					if(menu_choice_column <= 0)
					{
						menu_choice_column = old_col;
						break;
					}			
					
					menu_choice_column--;
				}
			}
		}
		
		if(y > 0)
		{
			if(menu_choice_row < menu_items.length - 1)
			{
				// The column is clamped to the new row's length; e.g. from weapon row 1, column 3
				// down to row 2 (two slots) gives column 1. If that slot cannot be selected, the
				// search restarts at column 0 and runs on through later rows, restoring both old
				// values at the end of the grid.
				menu_choice_row++;
					
				if(menu_choice_column >= menu_items[menu_choice_row].length)
				{
					menu_choice_column = (char)(menu_items[menu_choice_row].length - 1);
				}
				
				if(num_menu_items[menu_choice_row][menu_choice_column] == NOT_AVAILABLE || num_menu_items[menu_choice_row][menu_choice_column] == 0 || item_selectable(menu_items[menu_choice_row][menu_choice_column], false) == false)
				{
					menu_choice_column = 0;
				}
				
				while(item_selectable(menu_items[menu_choice_row][menu_choice_column], false) == false)
				{
					menu_choice_column++;
					
					if(menu_choice_column >= menu_items[menu_choice_row].length)
					{
						menu_choice_column = 0;
						menu_choice_row++;
						
						if(menu_choice_row >= menu_items.length)
						{
							menu_choice_row = old_row;
							menu_choice_column = old_col;
							break;
						}
					}
				}
			}
		}
		else if(y < 0)
		{
			if(menu_choice_row > 0)
			{
				// Moving up works like moving down, but when a row holds nothing selectable the
				// search continues from column 0 of the row above, and it restores the old
				// position once row 0 is exhausted.
				menu_choice_row--;

				if(menu_choice_column >= menu_items[menu_choice_row].length)
				{
					menu_choice_column = (char)(menu_items[menu_choice_row].length - 1);
				}
				
				if(num_menu_items[menu_choice_row][menu_choice_column] == NOT_AVAILABLE || num_menu_items[menu_choice_row][menu_choice_column] == 0 || item_selectable(menu_items[menu_choice_row][menu_choice_column], false) == false)
				{
					menu_choice_column = 0;
				}
				
				while(item_selectable(menu_items[menu_choice_row][menu_choice_column], false) == false)
				{
					menu_choice_column++;
					
					if(menu_choice_column >= menu_items[menu_choice_row].length)
					{
						if(menu_choice_row > 0)
						{
							menu_choice_column = 0;
							menu_choice_row--;
						}
						else
						{
							menu_choice_row = old_row;
							menu_choice_column = old_col;
							break;
						}
					}
				}			
			}
		}

		// Keeps the column inside the final row even when no branch above clamped it.
		if(menu_choice_column >= menu_items[menu_choice_row].length)
		{
			menu_choice_column = (char)(menu_items[menu_choice_row].length - 1);
		}
		
		// Scrolls the window just enough to show the cursor; e.g. tiles_y = 4, disp_y0 = 0 and row
		// 4 selected gives 4 > 3, so disp_y0 = 1 and rows 1 to 4 are shown.
		if(menu_choice_row > menu_disp_y0 + tiles_y - 1)
		{
			menu_disp_y0 = (char)(menu_choice_row - tiles_y + 1);
		}
		else if(menu_choice_row < menu_disp_y0)
		{
			menu_disp_y0 = menu_choice_row;
		}
		
		if(menu_choice_column > menu_disp_x0 + tiles_x - 1)
		{
			menu_disp_x0 = (char)(menu_choice_column - tiles_x + 1);
		}
		else if(menu_choice_column < menu_disp_x0)
		{
			menu_disp_x0 = menu_choice_column;
		}
	} //move
	
	/**
	 * Draws nothing while closed. It draws the border, then the visible icons with counts or
	 * masks, then the cursor, then the description, so each layer covers the one before.
	 */
	public void disp()
	{
		if(open)
		{
			ingame.game.update_clip();
			
			//BORDERS
			for(int y = 0; y <= tiles_y; y++)
			{
				if(y < 0 || y >= tiles_y)
				{
					continue;
				}
				
				// Nine-piece box: corners, top and bottom edges, left and right edges, and middle
				// fill. Each piece at grid x sits at the corner width plus (x - 1) tile widths;
				// e.g. with 16-pixel pieces and tiles_x = 4, the top-right corner is at offset_x +
				// 16 + 2*16.
				for(int x = 0; x <= tiles_x; x++)
				{
					if(y == 0 && x == 0)
					{
						ingame.game.graphics.drawImage(menu_topleft.frames,  offset_x, offset_y, 0);
					}
					else if(y == 0 && x == tiles_x - 1)
					{
						ingame.game.graphics.drawImage(menu_topright.frames, offset_x + menu_topleft.lx + (tiles_x - 2) * menu_top.lx, offset_y, 0);
					}
					else if(y == tiles_y - 1 && x == 0)
					{
						ingame.game.graphics.drawImage(menu_bottomleft.frames,  offset_x, offset_y + menu_topleft.ly+ (tiles_y - 2) * menu_left.ly, 0);
					}
					else if(y == tiles_y - 1 && x == tiles_x - 1)
					{
						ingame.game.graphics.drawImage(menu_bottomright.frames, offset_x + menu_bottomleft.lx + (tiles_x - 2) * menu_bottom.lx, offset_y + menu_topright.ly + (tiles_y - 2) * menu_right.ly, 0);
					}
					else if(y == 0 && x >= 0 && x < tiles_x)
					{
						ingame.game.graphics.drawImage(menu_top.frames,  offset_x + menu_topleft.lx + (x - 1) * menu_top.lx, offset_y, 0);
					}
					else if(y == tiles_y - 1 && x >= 0 && x < tiles_x)
					{
						ingame.game.graphics.drawImage(menu_bottom.frames, offset_x + menu_bottomleft.lx + (x - 1) * menu_bottom.lx, offset_y + menu_topright.ly + (y - 1) * menu_right.ly, 0);
					}
					else if(x == 0)
					{
						ingame.game.graphics.drawImage(menu_left.frames,  offset_x, offset_y + menu_topleft.ly + (y - 1) * menu_left.ly, 0);
					}
					else if(x == tiles_x - 1)
					{
						ingame.game.graphics.drawImage(menu_right.frames, offset_x + menu_topleft.lx + (x - 1) * menu_top.lx, offset_y + menu_topright.ly + (y - 1) * menu_right.ly, 0);
					}
					else if(x >= 0 && x < tiles_x)
					{
						ingame.game.graphics.drawImage(menu_middle.frames,  offset_x + menu_topleft.lx + (x - 1) * menu_middle.lx, offset_y + menu_topleft.ly + (y - 1) * menu_middle.ly, 0);
					}
				} // x 
			} // y
			
			//
			//CONTENT
			//
			
			for(int y = menu_disp_y0; y < menu_items.length && y < menu_disp_y0 + tiles_y; y++)
			{			
				// Only slots inside the visible window are drawn, placed relative to
				// menu_disp_x0/y0 with a 5-pixel inset and spaced by the middle tile size.
				for(int x = menu_disp_x0; x < menu_items[y].length && x < tiles_x + menu_disp_x0; x++)
				{
					if(menu_items[y] == null)
					{
						continue;
					}
					
					//draw building icon
					if(weapon_menu == false)
					{
						// Building ids 0 to 4 use their own frame in the icon sheet, id 9 uses a
						// map tile, and ids 5 to 8 use special_flags frames 1 to 4 (id - 4).
						if(menu_items[y][x] <= 4)
						{
							menu_icons.disp(offset_x + 5 + (x - menu_disp_x0) * menu_middle.lx, offset_y + 5 + (y - menu_disp_y0) * menu_middle.ly, menu_items[y][x], 0);	
						}
						else if(menu_items[y][x] == 9)//item 9 is drawn as a map tile
						{
							ingame.game.disp_tile(offset_x + 5 + (x - menu_disp_x0) * menu_middle.lx, offset_y + 5 + (y - menu_disp_y0) * menu_middle.ly, Ingame.TILE_FOUNDATIONS);	
						}
						else
						{
							special_flags.disp(offset_x + 5 + (x - menu_disp_x0) * menu_middle.lx, offset_y + 5 + (y - menu_disp_y0) * menu_middle.ly, menu_items[y][x] - 4, 0);
						}						
					}
					else
					{
						// Weapon ids are mapped to icon frames through convertWeaponItem, since
						// the ids are not consecutive.
						menu_icons.disp(offset_x + 5 + (x - menu_disp_x0) * menu_middle.lx, offset_y + 5 + (y - menu_disp_y0) * menu_middle.ly, ingame.game.convertWeaponItem(menu_items[y][x]), 0);
					}
					
					//draw number of remaining items available
					if(num_menu_items[y][x] > 0 && menu_items_active[y][x])
					{
						ingame.game.draw_string("" + num_menu_items[y][x], offset_x + 5 + (x - menu_disp_x0) * menu_middle.lx + menu_icons.lx - ingame.game.font_get_width(ingame.ingame_font, "" + num_menu_items[y][x]), offset_y + 7 + (y - menu_disp_y0) * menu_middle.ly + menu_icons.ly - ingame.game.font_get_height(ingame.ingame_font), 0, ingame.ingame_font);	
					}
					else if(num_menu_items[y][x] == 0 || num_menu_items[y][x] == NOT_AVAILABLE || menu_items_active[y][x] == false)
					{
						menu_mask.disp(offset_x + 5 + (x - menu_disp_x0) * menu_middle.lx, offset_y + 5 + (y - menu_disp_y0) * menu_middle.ly, 0, 0);
					}
				}
			}

			//disp selection
			menu_selection.disp(offset_x + 5 + (menu_choice_column - menu_disp_x0) * menu_middle.lx, offset_y + 5 + (menu_choice_row - menu_disp_y0) * menu_middle.ly, 0, 0);
			
			//draw item description
			if(weapon_menu == false)
			{
				// The name of the item under the cursor is drawn centred at slx/2 along the bottom
				// of the screen, even when that item cannot be selected; building names are
				// indexed by id, weapon names by the converted id.
				String item = ingame.game.res_get_string(ingame.building_names[menu_items[menu_choice_row][menu_choice_column]]);
				ingame.game.draw_bordered_text(item, slx >> 1, sly - ingame.game.font_get_height(ingame.ingame_font), ingame.ingame_font, 0, 0xDD0000, true);	
			}
			else
			{	
				String item = ingame.game.res_get_string(ingame.weapon_names[ingame.game.convertWeaponItem(menu_items[menu_choice_row][menu_choice_column])]);
				ingame.game.draw_bordered_text(item, slx >> 1, sly - ingame.game.font_get_height(ingame.ingame_font), ingame.ingame_font, 0, 0xDD0000, true);				
			}
		} //if open
	} //disp
	
	/**
	 * Decrements the first slot holding item that has a positive count. INFINITE, 0 and
	 * NOT_AVAILABLE are unchanged; a count of 1 becomes 0, which makes the slot masked and
	 * unselectable but still able to be restocked by add_item.
	 */
	public void remove_item(int item)
	{
		for(int r = 0; r < menu_items.length; r++)
		{
			for(int c = 0; c < menu_items[r].length; c++)
			{
				if(menu_items[r][c] == item && num_menu_items[r][c] > 0)
				{
					num_menu_items[r][c]--;
					return;
				}
			}
		}
	}//remove_item
	
	/**
	 * True if any slot holding item has a positive or INFINITE count and is either active or
	 * ignore_active is set; slots with 0 or NOT_AVAILABLE never qualify.
	 */
	public boolean item_selectable(char item, boolean ignore_active)
	{
		for(int r = 0; r < menu_items.length; r++)
		{
			for(int c = 0; c < menu_items[r].length; c++)
			{
				if(menu_items[r][c] == item && num_menu_items[r][c] != 0 && num_menu_items[r][c] != NOT_AVAILABLE && (ignore_active || menu_items_active[r][c]))
				{
					return true;
				}
			}
		}
		
		return false;		
	}

	/**
	 * Checks counts only, never active flags: a slot with 0 counts, while INFINITE (-1) and
	 * NOT_AVAILABLE do not.
	 */
	public boolean item_available(char item)
	{
		for(int r = 0; r < menu_items.length; r++)
		{
			for(int c = 0; c < menu_items[r].length; c++)
			{
				if(menu_items[r][c] == item && num_menu_items[r][c] >= 0)
				{
					return true;
				}
			}
		}		
		
		return false;
	}
	
	/**
	 * add_item with NOT_AVAILABLE only marks slots that are still NOT_AVAILABLE and subtracts 2
	 * from finite counts, down to NOT_AVAILABLE. Under everything_unlocked it sets INFINITE
	 * instead.
	 */
	public void remove_weapons(int building)
	{
		// Building numbers and item sets are the same as in open's weapon switch; any other number
		// changes nothing.
		switch(building) 
		{
			case 0 :
				add_item(0, NOT_AVAILABLE);
				add_item(3, NOT_AVAILABLE);
				add_item(7, NOT_AVAILABLE);
				add_item(15, NOT_AVAILABLE);
				break;
			case 1 :
				add_item(4, NOT_AVAILABLE);
				add_item(22, NOT_AVAILABLE);
				add_item(9, NOT_AVAILABLE);
				add_item(16, NOT_AVAILABLE);
				add_item(20, NOT_AVAILABLE);
				break;
			case 2 :	
				add_item(1, NOT_AVAILABLE);
				add_item(2, NOT_AVAILABLE);
				add_item(21, NOT_AVAILABLE);
				break;
			case 3 :
				add_item(5, NOT_AVAILABLE);
				add_item(8, NOT_AVAILABLE);
				add_item(18, NOT_AVAILABLE);
				add_item(23, NOT_AVAILABLE);
				break;
			default : 
		}//switch
	}//remove_weapons
}//menu
