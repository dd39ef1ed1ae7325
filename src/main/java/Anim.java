/*
 * Draws single frames from a sprite-sheet image. The constructor works out the cell size. disp
 * clips the canvas Graphics to one cell and draws the whole sheet shifted so that cell lands at
 * the target point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Anim
{ 
    public static final int NOFLIP=0,HFLIP=1,VFLIP=2;    
    public		   static final int ANIM_TYPE_NORMAL = 0x000;
    public         static final int ANIM_TYPE_HFLIP= 0x001;
    public         static final int ANIM_TYPE_VFLIP= 0x002;
    public         static final int ANIM_TYPE_HVFLIP= 0x003;
    public 	       static final int ANIM_MASK_NONE = 0;
    public         static final int ANIM_MASK_SINGLE = 1;
    public         static final int ANIM_MASK_ALL = 2;
    private  	   CCanvas canvas;
    public           int    type, n_frames_ex;
    public           int    n_rows;
    public           Image  frames;
    public           int    lx,ly,res_index,pindex;
    private          int    px,py;

    /**
     * Cell width is total_lx/n_frames_ex and height is total_ly/n_rows, then halved for one flip
     * or quartered for HVFLIP; e.g. 64x32 with 4 frames, 2 rows and HFLIP gives 16x8.
     */
    public Anim(CCanvas _g,int total_lx,int total_ly,int _n_frames_ex,int _n_rows,int _type,int _mask_type,Image _frames,int _px,int _py,boolean optimize,int res_index,int pindex, boolean transp_on)
    { 
		canvas=_g;
		this.res_index=res_index;this.pindex=pindex;
		px=_px; py=_py;
		n_frames_ex=_n_frames_ex;
		n_rows=_n_rows;
		type=_type;
		ly=total_ly;
		this.frames=_frames;
		lx=total_lx/n_frames_ex;
		ly/=_n_rows;

		// flipped variants are stacked vertically in the image
		switch (type)
		{
			case ANIM_TYPE_NORMAL:break;
			case ANIM_TYPE_HFLIP:
			case ANIM_TYPE_VFLIP:ly>>=1;break;
			case ANIM_TYPE_HVFLIP:ly>>=2;break;
		}
    }
    public final void disp(int x,int y,int frame_x,int frame_y)
    {
		int cx0,cy0,cx1,cy1;
		Graphics g=canvas.graphics;
		// The cell rectangle is intersected with the canvas clip bounds, so drawing stays inside
		// the current clip.
		cx0=x; cy0=y; cx1=x+lx; cy1=y+ly;
		if (canvas.clip_x0>cx0) cx0=canvas.clip_x0;
		if (canvas.clip_y0>cy0) cy0=canvas.clip_y0;
		if (canvas.clip_x1<cx1) cx1=canvas.clip_x1;
		if (canvas.clip_y1<cy1) cy1=canvas.clip_y1;
		g.setClip(cx0,cy0,cx1-cx0,cy1-cy0);
		// For VFLIP only bit 2 of frame_y counts, picking row 0 or 1.
		if (type==ANIM_TYPE_VFLIP) frame_y=((frame_y&2)!=0)?1:0;
		// Shifting by whole cells plus the px,py anchor aligns the wanted cell with x,y; frame_x 2
		// with lx 16 draws the sheet 32 pixels further left.
		g.drawImage(frames, x-frame_x*lx-px, y-ly*frame_y-py, 0);
    }
    public final void disp_part(int x,int y,int frame_x,int frame_y,int x_offset,int y_offset,int width,int height)
    {
		int cx0,cy0,clx,cly;
		// The canvas clip is saved here and restored after drawing, so later draws are not limited
		// to the sub-rectangle.
		cx0=canvas.clip_x0; cy0=canvas.clip_y0; clx=canvas.clip_lx; cly=canvas.clip_ly;
		canvas.set_clip(x+x_offset,y+y_offset,width,height);
		disp(x,y,frame_x,frame_y);
		canvas.set_clip(cx0,cy0,clx,cly);
    }
}
