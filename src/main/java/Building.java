/**
 * Holds one building slot: sprite, world position, type, roof span and health. add_building fills
 * an empty slot, and until then nearly every method does nothing or reports no hit. Types 0-3 get
 * a roof span from Ingame tables and can be stood on. Types 4-8 carry a flag, start with 150
 * health and are skipped by collision checks unless ignore_utility is set. hit and check_flood can
 * drop health to zero, which plays a sound through the game.
 */
public final class Building
{
   public Anim building_anim=null;
   public int x=-1,y=-1;
   public int building_type=-1;
   public int roof_start_x=0,roof_end_x=0;
   public int health=100,max_health=100;
   /**
    * Draws only when part of the sprite falls inside the slx by sly view; types 4-8 overlay flag
    * frame 0-4 at a scheme-dependent offset.
    */
   public void disp(int cam_x,int cam_y,int slx,int sly,Anim flags)
   {
	  if (building_anim!=null)
	  {
	     int new_x=x-cam_x,new_y=y-cam_y;
	     if (new_x<slx&&new_x+building_anim.lx>=0)
		 {
		    if (new_y<sly&&new_y+building_anim.ly>=0)
			{
			   building_anim.disp(new_x,new_y,0,0);
			   int xOffset=18,yOffset=0;
		       switch (Ingame.scheme)
			   {
			 	   case 1:xOffset=22;yOffset=-5;break;
				   case 2:xOffset=26;yOffset=-10;break;
				   case 3:xOffset=-6;yOffset=0;break;
		       }
			   switch (building_type)
			   {
				  case 4:flags.disp(new_x+xOffset,new_y+yOffset,0,0);break;
				  case 5:flags.disp(new_x+xOffset,new_y+yOffset,1,0);break;
				  case 6:flags.disp(new_x+xOffset,new_y+yOffset,2,0);break;
				  case 7:flags.disp(new_x+xOffset,new_y+yOffset,3,0);break;
				  case 8:flags.disp(new_x+xOffset,new_y+yOffset,4,0);break;
			   }
			}
	     }
	  }
   }
   public void disp_health(Game game,int cam_x,int cam_y)
   {
	  int new_x=x-cam_x,new_y=y-cam_y-15;
	  if (building_anim!=null&&new_x<game.slx&&new_x+building_anim.lx>=0&&new_y<game.sly&&new_y+building_anim.ly>=0) {
		  game.update_clip();
	     game.graphics.setColor(0);
	     game.graphics.fillRect(new_x,new_y,building_anim.lx+2,7);
	     game.graphics.setColor(0xff0000);
	     game.graphics.drawRect(new_x,new_y,building_anim.lx+2,7);
	     // The health ratio is in 8.8 fixed point; scaling by 50<<10 then >>16 maps it to 0..200
	     // green. E.g. 75/150 gives 128, then 100 green and 155 red.
	     long green=(health<<8)/max_health;
	     green=(green*(50<<10))>>16;
	     game.graphics.setColor((int)(255-green),(int)green,0);
	     // The bar width is (lx+1) times the ratio, so with lx 40 at half health it is 20 pixels.
	     game.graphics.fillRect(new_x+1,new_y+1,((((building_anim.lx+1)<<8)*((health<<8)/max_health))>>16),6);
	  }
   }
   /**
    * Does nothing if the slot is already filled; max_health copies the starting health, 100 or 150
    * for utilities.
    */
   public void add_building(int _x,int _y,Anim _anim,int _type)
   {
	  if (building_anim==null)
	  {
	     x=_x;y=_y;building_anim=_anim;building_type=_type;
		 switch (building_type) {
			case 0:
			case 1:
			case 2:
			case 3:
				roof_start_x=x+Ingame.BUILDING_ROOF_X_OFFSET[Ingame.scheme][building_type][0];
			    roof_end_x=x+building_anim.lx-Ingame.BUILDING_ROOF_X_OFFSET[Ingame.scheme][building_type][1];
			    break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				roof_start_x=roof_end_x=0;
				health=150;
			    break;
		 }
		 
		 max_health=health;
	  }
   }
   /**
    * When the span is wider than the building, a building edge must lie inside it; otherwise a
    * span end must lie inside the building. With check_y, the same test runs vertically, but both
    * bounds must fall inside.
    */
   public boolean check_collision(int start_x,int end_x,boolean ignore_utility,boolean check_y,int start_y,int end_y)
   {
	  if (ignore_utility||(building_type!=4&&building_type!=5&&building_type!=6&&building_type!=7&&building_type!=8))
	  {
	   if (building_anim!=null)
	   {
	      if (end_x-start_x>building_anim.lx)
		  {
			 if ((x>=start_x&&x<end_x)||(x+building_anim.lx>start_x&&x+building_anim.lx<=end_x))
			 {
			    if (!check_y)
				   return true;
				else
				{
			       if (end_y-start_y>building_anim.ly)
				   {
					  if ((y>=start_y&&y<end_y)&&(y+building_anim.ly>start_y&&y+building_anim.ly<=end_y))
					     return true;
					}
					else
					{
					   if ((start_y>=y&&start_y<y+building_anim.ly)&&(end_y>y&&end_y<=y+building_anim.ly))
					      return true;
					}
			    }
			 }
		  }
	      else
		  {
			 if ((start_x>=x&&start_x<x+building_anim.lx)||(end_x>x&&end_x<=x+building_anim.lx))
			 {
			    if (!check_y)
				   return true;
				else
				{
			       if (end_y-start_y>building_anim.ly)
				   {
					  if ((y>=start_y&&y<end_y)&&(y+building_anim.ly>start_y&&y+building_anim.ly<=end_y))
					     return true;
					}
					else
					{
					   if ((start_y>=y&&start_y<y+building_anim.ly)&&(end_y>y&&end_y<=y+building_anim.ly))
					      return true;
					}
			    }
			 }
		  }
	   }}
	   return false;
   }
   public Building get_collided_building(int check_x,boolean ignore_utility)
   {
	  if (ignore_utility||(building_type!=4&&building_type!=5&&building_type!=6&&building_type!=7&&building_type!=8))
	  {
	   if (building_anim!=null)
	   {
	      // The x test includes both ends, [x, x+lx].
	      if (check_x<x||check_x>x+building_anim.lx)
		     return null;
		  else
		     return this;
	   }}
	   return null;
   }
   /**
    * Works in tiles of clx pixels. It measures from the building's right edge when check_x is to
    * the right; otherwise it treats check_x as the left of a building_len-tile span. True if the
    * gap is at most 4 tiles, e.g. x 80, lx 32, clx 8, check_x 17 gives a gap of 3.
    */
   public boolean check_distance(int check_x,int clx,int building_len)
   {
	  int map_x=x/clx;
	  if (building_anim!=null)
	  {
		 if (check_x>map_x)
		    map_x+=building_anim.lx/clx;
		 else
		 {
		    map_x--;check_x+=building_len-1;
		 }
		 if (check_x>map_x)
		 {
		    if (check_x-map_x>=0&&check_x-map_x<=4) return true;
		 }
		 else
		 {
		    if (map_x-check_x>=0&&map_x-check_x<=4) return true;
		 }
	  }
	  return false;
   }
   public Building check_roof_collision(int check_x,int check_y)
   {
	  if (building_anim!=null&&building_type<=3)
	  {
	   // The point must lie within 4 pixels of the scheme's roof line and between roof_start_x and
	   // roof_end_x.
	   if (check_y>=y+Ingame.BUILDING_ROOF_Y_OFFSET[Ingame.scheme][building_type]-4&&check_y<=y+Ingame.BUILDING_ROOF_Y_OFFSET[Ingame.scheme][building_type]+4)
	   {
	   if (building_type!=4&&building_type!=5&&building_type!=6&&building_type!=7&&building_type!=8)
	   {
	        if (check_x>=roof_start_x&&check_x<=roof_end_x) return this;
	   }
	   }}
	   return null;
   }
   public void hit(int check_x,int check_y,int radius,int strength,Ingame ingame)
   {
	  if (health>0)
	  {
	     if (building_anim!=null)
		 {
		    long new_x=0,new_y=0;
		    // check_x and check_y are 8.8 fixed point; clamping to the sprite box gives the
		    // nearest point of the building to the blast.
		    if ((check_x>>8)>x+building_anim.lx)
			   new_x=x+building_anim.lx;
			else if ((check_x>>8)<x)
			   new_x=x;
			else
			   new_x=(check_x>>8);
			if ((check_y>>8)>y+building_anim.ly)
			   new_y=y+building_anim.ly;
			else if ((check_y>>8)<y)
			   new_y=y;
			else
			   new_y=(check_y>>8);
			
		    // The squared distance is kept in 8.8, and radius is in pixels, so r² is shifted by 8
		    // to compare on the same scale.
		    new_x=(new_x<<8)-check_x; new_y=(new_y<<8)-check_y;
		    long result=((new_x*new_x)>>8)+((new_y*new_y)>>8);
		    long new_radius=(radius*radius)<<8;
		    if (result<=new_radius)
		    {
		       // damage falloff factor in 8.8 fixed point, clamped to [38,256]
		       result=(((new_radius-result)<<8)/new_radius);
			   if (result>=230)
			      result=256;
			   else if (result<38)
			      result=38;
		       // Damage is falloff*strength/256, e.g. falloff 128 and strength 40 remove 20.
		       health-=((result*(strength<<8))>>16);
			   // Falling to 20% of max or below destroys the building outright, e.g. 30 for a max
			   // of 150.
			   if (health<=max_health*20/100)
			   {
			  	  health=0;ingame.game.hdl_sound(Resource.bang_deploy);
			   }
			}
		 }
	  }
   }
   
   public void check_flood(Ingame ingame)
   {
      if (building_anim!=null)
	  {
	     boolean flooded=false;
		 // Scans every tile under the sprite for water. Failing that, it counts as flooded only if
		 // both tiles just below its bottom corners are water.
		 int lx=building_anim.lx/ingame.game.bkgnd_clx,ly=building_anim.ly/ingame.game.bkgnd_cly;
		 int map_x=x/ingame.game.bkgnd_clx,map_y=y/ingame.game.bkgnd_cly;
		 for (int r=0;r<ly;r++)
		 {
		    for (int c=0;c<lx;c++)
			{
			   if (ingame.game.getMapTile(map_x+c,map_y+r)==ingame.TILE_WATER_1)
			   {
			      flooded=true;break;
			   }
			}
		 }
		 if (!flooded)
		 {
		    if (ingame.game.getMapTile(map_x,map_y+ly)==ingame.TILE_WATER_1&&ingame.game.getMapTile(map_x+lx-1,map_y+ly)==ingame.TILE_WATER_1)
			   flooded=true;
		 }
		 if (flooded)
		 {
		    health=0;ingame.game.hdl_sound(Resource.bang_deploy);
		 }
	  }
   }
   
}
