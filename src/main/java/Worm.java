/**
 * Simulates one worm in a side-view level: position and velocity kept in fixed point with 8
 * fractional bits, walking over map tiles, jumping, falling under a gravity of SPEED_FP per step,
 * landing on ground or on building roofs, and taking blast damage and knockback. Movement methods
 * update fpx and fpy first, derive the pixel fields x and y from them, then call apply_gravity,
 * which chooses between standing and falling and hands roof landings to check_roof_collision.
 * Death sets health to 0; except in hit, it also switches the Ingame state, for falls and drowning
 * only when fling_worms is off.
 */
public final class Worm {
    /**
     * One pixel in fixed point (256), also the gravity added to fpvy each step; SPEED is the same
     * amount in whole pixels, 1. These fields are mutable statics shared by every worm.
     */
    public static int SPEED_FP =    1 << 8;
    public static int SPEED = SPEED_FP >> 8;
    /**
     * 768 is 3 px per step sideways and 2048 is 8 px per step upward, so a jump rises for 8 steps
     * before gravity brings fpvy back to 0.
     */
    public static int SPEED_FPVX = 768;
    public static int MAX_FPVY = 2048;
    private Ingame ingame;
	public Anim worm_anim;
	public int x;
	public int y;	
	/**
	 * Sprite centre with 8 fractional bits; x and y are refreshed from these with >> 8 before they
	 * are used.
	 */
	public int fpx;
	public int fpy;
	public int fpvx; // fixed point velocity
	public int fpvy; // fixed point velocity
	/**
	 * move cycles this from 0 to 5, fall advances it up to 4 and holds there, and set_anim resets
	 * it to 0 when the animation changes.
	 */
	public char frame;
	public boolean dir; // right = false, left = true
	public boolean falling;
	public boolean on_building;
    /**
     * Roof span and type of the building last landed on or climbed, copied from that Building.
     */
    private int building_roof_start_x;
    private int building_roof_end_x;
	public char building_type;
	public int health;
	/**
	 * Set by hit once the worm is dead: true when its side owns a hospital building.
	 */
	public boolean respawn;
    public Worm(int _x, int _y, Anim _worm_anim, boolean _dir, Ingame ing) {
        ingame = ing;
        x = _x;
        y = _y;
        // Fixed-point copies start at the given pixel position with a zero fraction.
        fpx = x << 8;
        fpy = y << 8;
        fpvx = 0;
        fpvy = 0;
        falling = false;
        on_building = false;
        respawn = false;
        building_roof_start_x = 0;
        building_roof_end_x = 0;
        building_type = 0;
        health = 100;        
        worm_anim = _worm_anim;
        dir = _dir;
    }
    public void set_anim(int anim) {        
        // Switches only when the resource differs, so repeated calls with the same animation keep
        // the current frame.
        if (worm_anim.res_index != ingame.worm_anim[anim].res_index) {
            frame = 0;
            // Keeps the bottom edge in place: going from a 20 px high animation to a 30 px one
            // adds (-10 << 8) >> 1, lifting the centre 5 px so the feet stay where they were.
            fpy += ((worm_anim.ly-ingame.worm_anim[anim].ly) << 8) >> 1;
            y = fpy >> 8;
            worm_anim = ingame.worm_anim[anim];
        }
    }   
	public void disp(int cam_x, int cam_y)
	{
	    x = fpx >> 8;
	    y = fpy >> 8;
	    int new_x = x - cam_x;
	    int new_y = y - cam_y;
		// Culls with the whole width and height around the centre, so a sprite partly past a
		// screen edge is still drawn; the draw position is the top-left corner, the centre minus
		// half the size.
		if (health > 0 && new_x - worm_anim.lx < ingame.game.slx && new_x + worm_anim.lx >= 0 && 
		    new_y - worm_anim.ly < ingame.game.sly && new_y + worm_anim.ly >= 0)
		{
			worm_anim.disp(new_x - (worm_anim.lx >> 1), new_y - (worm_anim.ly >> 1), frame, dir ? 1:0);
		}
	}
	public void disp_health(int cam_x, int cam_y, int back_col, int border_col)
	{
	    x = fpx >> 8;
	    y = fpy >> 8;
	    int new_x = x - cam_x;
	    // Puts the number's centre 5 px above the sprite top, raised again by half the font
	    // height.
	    int new_y = y - (worm_anim.ly >> 1) - 5 - (ingame.game.font_get_height(ingame.ingame_font) >> 1) - cam_y;
		if (health > 0 && new_x - worm_anim.lx < ingame.game.slx && new_x + worm_anim.lx >= 0 && 
		    new_y - worm_anim.ly < ingame.game.sly && new_y + worm_anim.ly >= 0)
		{
		    
		    if (health > 0)
		    {
                ingame.game.draw_bordered_text("" + health, new_x, new_y, 
                                       ingame.ingame_font, back_col, border_col, false);
		    }
		}
	}
	public void move(int mx, int my)
	{
	    int map_x;
	    int map_y;
	    // Probes the tile a quarter of the sprite width ahead in the facing direction at centre
	    // height; only a non-blocking tile lets the step happen, but the frame still advances when
	    // blocked.
	    if (dir) {
	        map_x = (x - (worm_anim.lx >> 2))/ingame.game.bkgnd_clx;
	        map_y = y/ingame.game.bkgnd_cly;
	    } else {
	        map_x = (x + (worm_anim.lx >> 2))/ingame.game.bkgnd_clx;
	        map_y = y/ingame.game.bkgnd_cly;
	    }
	    // get tile under worm middle
	    int tile = ingame.game.getMapTile(map_x, map_y);
	    // mx and my are fixed-point offsets; apply_gravity then snaps the worm onto the ground
	    // below or starts a fall.
	    if (!ingame.blocking_tile(tile)) {
			fpx += mx;
			fpy += my;
			x = fpx >> 8;
			y = fpy >> 8;
			apply_gravity(true);
	    }
        frame++;
        if (frame > 5) {
            frame = 0;
        }
	    // Leaving the background bounds kills the worm and reports STATE_WORM_LEFT_MAP whether or
	    // not fling_worms is set.
	    if (x <= 0 || x >= ingame.game.bkgnd_slx || y >= ingame.game.bkgnd_sly) {
	        health = 0;
	        stop_fall();
	        ingame.change_state(Ingame.STATE_WORM_LEFT_MAP);
	    }
	    ingame.check_crate_collision();
	}
	public void apply_gravity(boolean adjust_location)
	{
	    // Tests the bottom edge, y plus half the height, against the lower bound.
	    if (x <= 0 || x >= ingame.game.bkgnd_slx || y + (worm_anim.ly >> 1) >= ingame.game.bkgnd_sly) {
            health = 0;
            stop_fall();
            if (!ingame.fling_worms)
            {
                ingame.change_state(Ingame.STATE_WORM_DIED);
            }
            return ;
	    }
	    // Nothing changes when collides_with_ground returns 0 for the bottom edge.
	    if (ingame.collides_with_ground(x, y, (worm_anim.ly >> 1)) != 0) {
	        int map_x = x/ingame.game.bkgnd_clx;
	        int map_y = y /ingame.game.bkgnd_cly;
	        if (map_x < 0 || map_x >= ingame.game.bkgnd_mlx || map_y < 0 || map_y >= ingame.game.bkgnd_mly) {
	            health = 0;
	            stop_fall();
	            if (!ingame.fling_worms)
	            {
	                ingame.change_state(Ingame.STATE_WORM_DIED);
	            }
	            return ;
	        }
            int tile = ingame.game.getMapTile(map_x, map_y);
    	    // An empty tile at centre height falls back to the tile one row lower, which is also
    	    // the tile used for the intersection below.
    	    if (ingame.empty_tile(tile)) {
    	        map_y++;
    	        tile = ingame.game.getMapTile(map_x, map_y);
    	    }
    	    // Still empty, or water: start a fall. Water cancels sideways motion; otherwise a worm
    	    // with no sideways speed gets 128, half a pixel per step, in its facing direction, so
    	    // it slides off an edge.
    	    if (ingame.empty_tile(tile) || tile == ingame.TILE_WATER_1) {
    	        if (tile == ingame.TILE_WATER_1) {
    	            fpvx = 0;
            	} else if (fpvx == 0) {
    	            if (dir) {
    	                fpvx = -SPEED_FP/2;
    	            } else {
    	                fpvx = SPEED_FP/2;
    	            }
        	    }
        	    falling = true;
        	    on_building = false;
        	    // check roof collision
                check_roof_collision();
        	    if (!on_building) {
                    set_anim(1);
        	    }
        	    return;
    	    }    	    
	        // Casts a vertical segment from the centre down one tile height against the chosen
	        // tile; the result comes back in ingame.intersect_x and intersect_y, which the next
	        // find_intersect_point call overwrites.
	        ingame.find_intersect_point(fpx, fpy,
	                                    fpx, fpy + (ingame.game.bkgnd_cly << 8),
	                                    map_x*ingame.game.bkgnd_clx, map_y*ingame.game.bkgnd_cly);
	        // Ground less than 762 (just under 3 px) below the feet, or above them, counts as
	        // standing; a larger gap starts a fall.
	        if (ingame.intersect_y - (fpy + ((worm_anim.ly >> 1) << 8)) < 762) {
                on_building = false;
                check_roof_collision();
    	        if (adjust_location) {
        	        fpx = ingame.intersect_x;
        	        if (dir) {
        	            // Snapped to the intersection, one pixel further left when facing left,
        	            // with fpy placed so the bottom edge rests on it.
        	            fpx -= SPEED_FP;
        	        }
        	        fpy = ingame.intersect_y - ((worm_anim.ly >> 1) << 8);
        			x = fpx >> 8;
        			y = fpy >> 8;
        			// Skipped after a roof hit, because check_roof_collision already stopped the
        			// fall and stop_fall would clear on_building.
        			if (!on_building) {
        			    stop_fall();
        			}
    	        }
	        } else {
	            set_anim(1);
	            falling = true;
	            on_building = false;
	            // check roof collision
	            check_roof_collision();
	            return;
	        }
	    }
	}
	public void start_jump(boolean jump_dir)
	{
	    // true jumps toward the facing direction, false away from it. The first step is applied at
	    // once and gravity added, so fall continues with fpvy at -1792.
	    if (jump_dir) {
    	    if (dir) {
    	        fpvx = -SPEED_FPVX;
    		} else {
    		    fpvx = SPEED_FPVX;
    		}
            fpvy = -MAX_FPVY;
	    } else {
	        if (dir) {
	            fpvx = SPEED_FPVX;
	        } else {
	            fpvx = -SPEED_FPVX;
	        }
	        fpvy = -MAX_FPVY;
	    }
        fpx += fpvx;
        fpy += fpvy;        
        x = fpx >> 8;
        y = fpy >> 8;
        fpvy += SPEED_FP;
        set_anim(1);
        falling = true;	    
	}
	public void fall()
	{
        int map_x = 0;
        int map_y = 0;
	    // Probes half the sprite width ahead along fpvx, rightward when it is 0; outside the map
	    // the fall just stops, with no damage.
	    if (fpvx < 0) {
	        map_x = (x - (worm_anim.lx >> 1))/ingame.game.bkgnd_clx;
	        map_y = y/ingame.game.bkgnd_cly;
	    } else {
	        map_x = (x + (worm_anim.lx >> 1))/ingame.game.bkgnd_clx;
	        map_y = y/ingame.game.bkgnd_cly;
	    }
        if (map_x < 0 || map_x >= ingame.game.bkgnd_mlx || map_y < 0 || map_y >= ingame.game.bkgnd_mly) {
            stop_fall();
            return ;
        }
        // if collision with wall then invert velocity
        int tile = ingame.game.getMapTile(map_x, map_y);
        if (ingame.blocking_tile(tile)) {
            // Reversing before the step makes the worm bounce off a wall.
            fpvx *= -1;
        }
        
        fpx += fpvx;
        fpy += fpvy;        
        x = fpx >> 8;
        y = fpy >> 8;
        // Gravity is added after moving, so each step falls 1 px per step faster than the previous
        // one.
        fpvy += SPEED_FP;
        if (frame < 4) {
            frame++;
        }
        // check if hit ground
        apply_gravity(true);
    		
    		        
        ingame.check_crate_collision();
	}	
	private void stop_fall()
	{
	    fpvx = 0;
	    fpvy = 0;
	    x = fpx >> 8;
	    y = fpy >> 8;
		falling = false;
		on_building = false;
		// set_anim may move fpy to keep the feet in place and refreshes y itself. Drowning is then
		// checked at centre height half a width to either side.
		set_anim(0);
        if (x <= 0 && 
            x >= ingame.game.bkgnd_slx && 
            y + (worm_anim.ly >> 1) >= ingame.game.bkgnd_sly)
        {
            return ;
        } 
        // if landed on water, set health to 0
        int tile1 = ingame.game.getMapTile((x + (worm_anim.lx >> 1))/ingame.game.bkgnd_clx, 
                                    y/ingame.game.bkgnd_cly);
        int tile2 = ingame.game.getMapTile((x - (worm_anim.lx >> 1))/ingame.game.bkgnd_clx, 
                                    y/ingame.game.bkgnd_cly);
        if (tile1 == ingame.TILE_WATER_1 || tile2 == ingame.TILE_WATER_1) {
            health = 0;
            if (!ingame.fling_worms)
            {
                ingame.change_state(Ingame.STATE_WORM_DIED);
            }
        }
	}
	public void check_roof_collision()
	{
        Building building = null;
        // Searches only the current side's buildings, with the loop bound taken from
        // ai_building_list even on the player's turn, so player_building_list needs at least as
        // many entries; the feet point is tested and the first Building returned wins.
        for (int b = 0; b < ingame.ai_building_list.length; b++) {
            if (ingame.players_turn) {
                building = ingame.player_building_list[b].check_roof_collision(x, y + (worm_anim.ly >> 1));
            } else {
                building = ingame.ai_building_list[b].check_roof_collision(x, y + (worm_anim.ly >> 1));
            }
            if (building != null) {
                break;
            }
        }
        if (building != null) {
            // stop_fall runs first because it clears on_building; y is set after the animation
            // change so set_anim cannot shift it, using the per-scheme, per-type roof offset.
            stop_fall();
            set_anim(0);
            on_building = true;
            building_roof_start_x = building.roof_start_x;
            building_roof_end_x = building.roof_end_x;
            building_type = (char)building.building_type;
            y = building.y - (worm_anim.ly >> 1) + Ingame.BUILDING_ROOF_Y_OFFSET[Ingame.scheme][building_type];
            fpy = y << 8;
        }		
	}
    public void climb_building() {
        // check collision with buildings
        Building building = null;
        // Same search as check_roof_collision but by x alone; a hit also centres the worm on the
        // building at building.x plus half its animation width.
        for (int b = 0; b < ingame.ai_building_list.length; b++) {
            if (ingame.players_turn) {
                building = ingame.player_building_list[b].get_collided_building(x, false);
            } else {
                building = ingame.ai_building_list[b].get_collided_building(x, false);
            }
            if (building != null) {
                break;
            }
        }
        if (building != null) {
            stop_fall();
            set_anim(0);
            on_building = true;
            x = building.x + (building.building_anim.lx >> 1);
            building_roof_start_x = building.roof_start_x;
            building_roof_end_x = building.roof_end_x;
            building_type = (char)building.building_type;
            y = building.y - (worm_anim.ly >> 1) + Ingame.BUILDING_ROOF_Y_OFFSET[Ingame.scheme][building_type];
            fpx = x << 8;
            fpy = y << 8;        
        } else {
            on_building = false;            
        }
    }
	public void hit(int check_x, int check_y, int radius, int strength, boolean player_worm, Worm current_worm)
	{
		// explosion spot in theory should be half the collision rectangle
		// of the weapon		
		if (health > 0) {
		    long new_x = 0;
		    long new_y = 0;
    	    // Clamps the fixed-point blast point to the worm's bounding box to get the nearest
    	    // point on it; a blast inside the box gives distance 0.
    	    if ((check_x >> 8) > x + (worm_anim.lx >> 1)) {
    	        new_x = x + (worm_anim.lx >> 1);
    	    } else if ((check_x >> 8) < x - (worm_anim.lx >> 1)) {
    	        new_x = x - (worm_anim.lx >> 1);
    	    } else {
    	        new_x = check_x >> 8;
    	    }
            if ((check_y >> 8) > y + (worm_anim.ly >> 1)) {
                new_y = y + (worm_anim.ly >> 1);
            } else if ((check_y >> 8) < y - (worm_anim.ly >> 1)) {
                new_y = y - (worm_anim.ly >> 1);
            } else {
    	        new_y = check_y >> 8;
    	    }
		    new_x = (new_x << 8)-check_x;
		    new_y = (new_y << 8)-check_y;
		    // Squared distance and squared radius, both with 8 fractional bits; radius is in
		    // pixels and radius squared shifted left by 8 must fit an int, so radius has to stay
		    // below 2897.
		    long result = ((new_x*new_x) >> 8) + ((new_y*new_y) >> 8);
		    radius = radius*radius << 8;
		    if (result <= radius) {
		    	// Falloff from 256 at the centre to 0 at the edge (the subtraction binds before
		    	// the shift), raised to 256 from 243 and to at least 38. Example: radius 20 with
		    	// the nearest point 10 px away gives 25600 against 102400, so 192; strength 50
		    	// then costs (192 × 12800) >> 16 = 37 health.
		    	result = ((radius-result << 8)/radius);
		    	if (result >= 243) {
		    		result = 256;
		    	} else if (result < 38) {
		    		result = 38;
		    	}
		        health -= ((result*(strength << 8)) >> 16);
		        if (health < 0) {
		            health = 0;
		        }
				// Knockback points away from the blast and scales with the falloff: at 192 it is
				// 576 sideways and -1536 vertically.
				if (check_x > fpx) {
					fpvx = (int)(-SPEED_FPVX*result) >> 8;
				} else {
					fpvx = (int)(SPEED_FPVX*result) >> 8;

				}
				fpvy = (int)(-MAX_FPVY*result) >> 8;
            	falling = true;
            	on_building = false;
            	set_anim(1);
                // Only the worm whose turn it is raises worm_stop_movement.
                if (this == current_worm) {
                    ingame.worm_stop_movement = true;
                }
		    }
		}
        // Runs for any dead worm, even one already at 0 or outside the blast; respawn becomes true
        // as soon as its side owns an ITEM_HOSPITAL building, with the loop bound taken from
        // player_building_list for both sides.
        if (health <= 0) {
            respawn = false;
            for (int b = 0; b < ingame.player_building_list.length; b++) {
                if (player_worm) {
                    if (ingame.player_building_list[b].building_type == Ingame.ITEM_HOSPITAL) {
                        respawn = true;
                        return;
                    }
                } else {
                    if (ingame.ai_building_list[b].building_type == Ingame.ITEM_HOSPITAL) {
                        respawn = true;
                        return;
                    }
                }
            }
        }
	}
}
