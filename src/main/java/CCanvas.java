/*
 * Provides a full-screen MIDP game canvas base that runs a timed repaint loop and supplies the
 * services a subclass game needs: packed resource loading, cached animations, system fonts, MIDI
 * sounds, key latching, a soft-key banner, record-store saves and a tile-map background. A thread
 * started by start() calls repaint and serviceRepaints. Each paint sets the shared graphics field,
 * publishes stored key presses, calls the subclass's main_paint, draws the banner, then snapshots
 * the keyboard. The drawing helpers need graphics to be set, so they only work from inside
 * main_paint. Resources come from one offset table in resource.bin indexed by id, with larger
 * items in separate numbered files; animations and composite sheets are cached by id and released
 * through the res_free_anim methods.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Subclasses supply main_paint, which paint calls once per frame with graphics set; the other
 * members are helpers called from it.
 */
public abstract class CCanvas 
  extends GameCanvas
  implements Runnable
{

    //
    // Constructor
    //
    public    CCanvas(CMIDlet p)              
    { 
        // Passing false keeps the normal keyPressed and keyReleased events, which the key latching
        // below depends on.
        super(false);
        bkgnd_optimize_on = true;
        setFullScreenMode( true );
        parent      = p; 
        // Read after full-screen mode is requested so slx and sly cover the whole display; the
        // clip starts as the full screen because clip_x0 and clip_y0 default to zero.
        slx         = getWidth(); 
        sly         = getHeight(); 
        // A negative count means idle; paint only counts it down while it is above zero.
        vibraCount  = -1;
        clip_x1     = slx; 
        clip_y1     = sly; 
        clip_lx     = slx;
        clip_ly     = sly; 
        // Order matters: the resource table must be loaded before sound_init reads sound data from
        // it, and the banner font (-2) must be loaded before banner_init measures its height.
        res_init();
        font_init();
        font_t_load(-1);
        font_t_load(BANNER_FONT);
        banner_init();
        sound_init();
        reset_keys();

    }

    //
    // Start and stop game loop
    //
    
    private volatile Thread   animationThread = null;

    /**
     * Each call makes and records a new thread; a thread already running sees animationThread
     * change and leaves its loop, so only the newest one keeps painting.
     */
    public synchronized void start()
    { 
      animationThread = new Thread(this); 
      animationThread.start(); 
    }
    
    public synchronized void stop () 
    { 
      // Clearing the reference ends run's loop after the frame in progress; the thread is not
      // interrupted.
      animationThread = null; 
    }

    /**
     * Paints one frame per pass and pads each pass to at least 92 ms: if painting takes 30 ms the
     * thread waits 62 ms, and when it takes 92 ms or more it only yields. serviceRepaints blocks
     * until paint has returned, so the timing covers the whole frame. Any exception ends the loop
     * and is printed.
     */
    public final void run() 
    { 
         long timeTaken; 
     try {
       Thread currentThread = Thread.currentThread(); 
        while (currentThread == animationThread) { 
          long startTime = System.currentTimeMillis(); 
          repaint(0, 0, slx, sly); 
          serviceRepaints(); 
          timeTaken = System.currentTimeMillis() - startTime; 
          if (timeTaken < 92) { 
              // wait must be called holding this object's monitor; it releases the monitor while
              // waiting, so start and stop can still run.
              synchronized (this) { 
                  wait(92 - timeTaken); 
              } 
          } else { 
              Thread.yield(); 
          } 
        } 
      } catch (Exception e) { 
          System.out.println("Exception in run method "+ e);
      } 
    }
    
    //
    // Control Game loop
    //

    public void paint(Graphics g)
    {
        // set graphics context
        graphics = g;
        // restore clipping
        graphics.setClip(clip_x0,clip_y0,clip_lx,clip_ly);
        // key management
        key_paint_start();
        
        //
        // draw game itself
        //
        main_paint();
        
        //
        // display banner if needed
        //
        banner_paint_end();
        
        //
        // record key state
        //
        key_paint_end();
        // increment frame counter
        frame ++;

        // clear graphics context
        graphics = null;

        // Manage Vibrations
        if( vibraCount > 0 ) {
            // Counted down once per painted frame, so a positive count lasts that many frames;
            // graphics was already cleared above, so no drawing helper can be used once paint
            // returns.
            vibraCount --;
        }
    }

    /**
     * Names start with '/', so they resolve from the root of the application's resources.
     */
    private final InputStream get_InputStream(String res)
    {
        return getClass().getResourceAsStream(res);
    }

    //
    // clipping
    //
    public  void set_clip(int _clip_x0, int _clip_y0, int _clip_lx, int _clip_ly)
    {
        // Stores the rectangle and its exclusive far edges: clip (10, 20, 100, 50) gives clip_x1
        // 110 and clip_y1 70, which the centring helpers use. Needs graphics to be set, so it only
        // works during paint.
        clip_x0 = _clip_x0;
        clip_y0 = _clip_y0;
        clip_lx = _clip_lx;
        clip_ly = _clip_ly;
        clip_x1 = clip_x0 + clip_lx;
        clip_y1 = clip_y0 + clip_ly;

        graphics.setClip(clip_x0,clip_y0,clip_lx,clip_ly);
    }

    public  void update_clip()
    {
        // Re-applies the stored clip, since other code may have changed the Graphics clip
        // directly; the drawing helpers call it before each draw.
        graphics.setClip(clip_x0,clip_y0,clip_lx,clip_ly);
    }

  //
  // methods to be overriden by derived class
  //

    protected void main_paint()
    {
    }

    /**
     * Empty hooks for the platform's hide and show notifications; subclasses override them.
     */
    public void hideNotify()
    {
    }

    public void showNotify()
    {
    }
    
    public void t_set_fullscreen_on(boolean val)
    {
    }

  //
  // internal methods
  //

    private final byte[] get_resource(String res)
    {
        byte[] data = null;
        try
        {
            // The stream cannot be rewound, so it is opened once to count its bytes with skip and
            // again to read them; skipping Integer.MAX_VALUE returns the full length of any
            // shorter resource.
            InputStream is = get_InputStream(res);
            int tmp = (int)is.skip(Integer.MAX_VALUE);
            is.close();
            is = get_InputStream(res);
            data = new byte[tmp];

            // read may return fewer bytes than asked, so the loop keeps reading until the array is
            // full.
            for(int i = 0; i < data.length;)
              i += is.read(data, i, data.length - i);
            is.close();
        }
        catch (IOException e)
        {
            // An IOException is printed and whatever data holds at that point is returned, null if
            // it struck before the array was made.
            System.out.println(e);
        }

        return data;
    }

    private final Image get_image(String res,boolean optimize)
    {
        Image img = null;

        try
        {
            // Loads the image by its resource path; an IOException is printed and null is
            // returned.
            img = Image.createImage(res);
        }
        catch (IOException e)
        {
            System.out.println(e);
        }

        return img;
    }

    private final int getb(int ofs)
    {
        // Masks off the sign so bytes read as 0 to 255.
        return resource[ofs] & 0xff;
    }

    private final int getw(int ofs)
    {
        // Reads a 16-bit little-endian word: bytes 0x34, 0x12 give 0x1234.
        return (resource[ofs] & 0xff) | ((resource[ofs + 1] & 0xff) << 8);
    }

    private final void res_init()
    {
        // resource.bin starts with a table of 16-bit offsets, one per resource id; res_get_raw
        // shows how each entry is read.
        resource           = get_resource("/resource.bin");
        // Fixed table sizes. Composite indices and anim ids must stay below them.
        resource_composites                = new Image[Resource.LENGTH_COMBINED];
        resource_composite_counts          = new int[Resource.LENGTH_COMBINED];
        resource_anims                     = new Anim[Resource.LENGTH_RES_ANIM];
    }

    public final void res_set_localisation(int id)
    {
        // Added to ids that carry the RES_ID_LOC_SPECIAL bit, selecting a language-specific
        // resource.
        localisation = id;
    }

    public final int res_get_localisation()
    {
        return localisation;
    }

//-----------------------------------------------------------------------------------------------------------------
    public final byte[] res_get_raw(int id)
    {
        // Localised ids are rebased: with localisation 3, id 0x1005 becomes 0x1005 + 3 - 0x1000 =
        // 8.
        if ((id & RES_ID_LOC_SPECIAL) != 0)
        {
            id += localisation - RES_ID_LOC_SPECIAL;
        }
        // Entry id starts at table word id and ends where entry id + 1 begins, so the table holds
        // one more word than there are resources. The entry's first byte is an info byte, kept in
        // res_return_inf for res_get_string; the rest is the payload.
        int ptr0       = getw(id * 2);
        int ptr1       = getw((id + 1) * 2);
        res_return_inf = getb(ptr0++);
        int len        = ptr1 - ptr0;
        // An entry flagged absent yields null.
        if ((res_return_inf & RES_ABSENT) != 0)
        {
        return null;
    }
        else if ((res_return_inf & RES_EXTERNAL) == 0)
    {
            // Inline entries are copied out so callers get their own array.
            byte[] data = new byte[len];
            for(int i=0;i<len;i++)
            {
                data[i] = resource[ptr0+i];
            }
            return data;
        }
        // External entries live in a file named from the id's four octal digits: id 83 (octal
        // 0123) loads /r0123.bin. Only the low 12 bits of the id take part in the name.
        return get_resource("/r" + ((id >> 9) & 7) + ((id >> 6) & 7) + ((id >> 3) & 7) + ((id >> 0) & 7) + ".bin");
    }


    public final String res_get_string(int id)
    {
        // Ids at or above RES_STRING_MULTI pick one string from a table: the bits from bit 13 up
        // give the string number plus one, the low 13 bits the resource id. For id 0x4007, t_index
        // is 1 and the resource is 7. The mask keeps bit 12, so table ids can still be localised.
        int     t_index = -1;
        if (id >= RES_STRING_MULTI)
        {
            t_index = (id >> 13) - 1;
            id &= RES_ID_MAXIMUM_STRING;
        }
        byte[]  data    = res_get_raw(id);
        String  str;

        if (data == null)
        {
            return null;
        }
        if (t_index >= 0)
        {
            // A table resource starts with 16-bit little-endian offsets; string t_index spans from
            // offset t_index to offset t_index + 1, so t_index 1 reads the words at bytes 2 and 4
            // and copies the bytes between those offsets.
            int pos0 = (data[t_index * 2 + 0] & 0xff) | ((data[t_index * 2 + 1] & 0xff) << 8);
            int pos1 = (data[t_index * 2 + 2] & 0xff) | ((data[t_index * 2 + 3] & 0xff) << 8);
            byte[] subdata = new byte[pos1 - pos0];
            for (int pos = pos0; pos < pos1; pos++)
            {
                subdata[pos - pos0] = data[pos];
            }
            data = subdata;
        }
        str = null;
        // res_return_inf was set by the res_get_raw call above; the bytes become a String in the
        // platform's default encoding when neither language bit is set in it.
        if (((res_return_inf & RES_LANG_EN) == 0) && ((res_return_inf & RES_LANG_FR) == 0))
        {
            str = new String(data);
        }
        data = null;
        // Every U+0092 character is replaced by an ASCII apostrophe.
        str  = str.replace('\u0092', '\'');

        return str;
    }

    public final char[] res_get_char_array(int id)
    {
        // Returns null when the string resource is absent.
        String s = res_get_string(id);

        if (s == null)
        {
            return null;
        }
        return s.toCharArray();
    }

    public final Anim res_get_anim(int id)
    {
        // Returns the cached Anim for the id, building it from the resource table on first use.
        // The entry's first byte holds flags: bit 7 redirects to another id, bits 0 and 1 clear
        // mean transparency and optimisation are on, bits 2-3 and 4-5 give the animation and mask
        // types, and bit 6 marks a frame taken from a shared composite sheet. The next two bytes
        // give the frame counts across and down.
        Anim anim = null;
        int  n_anim;
        int  n_anim_y;
        boolean    transp_on;
        boolean    optimize;
        int  anim_type;
        int  anim_mask_type;
        boolean    is_comb;
        boolean    store_composite;
        int  flags;
        int  comb;
        Image      composite;
        int  px;
        int  py;
        int  lx;
        int  ly;
        // Localised ids are rebased the same way as in res_get_raw before they index the cache.
        if ((id & RES_ID_LOC_SPECIAL) != 0)
        {
            id += localisation - RES_ID_LOC_SPECIAL;
        }
        if (resource_anims[id] == null)
        {
            int ptr0       = getw(id * 2);
            flags = getb(ptr0++);
            // A redirect entry holds the target id as a word, with 0xffff meaning no animation;
            // the result is cached under the target id, not this one.
            if ((flags >> 7) != 0)
            {
                int new_res = getw(ptr0);
                if (new_res == RES_ID_ABSENT)
{
                    return null;
                }
                return res_get_anim(new_res);
            }
            n_anim        = getb(ptr0++);
            n_anim_y      = getb(ptr0++);
            transp_on     = ((flags >> 0) & 1) == 0;
            optimize      = ((flags >> 1) & 1) == 0;
            anim_type     = (flags >> 2) & 3;
            anim_mask_type= (flags >> 4) & 3;
            is_comb       = ((flags >> 6) & 1) != 0;
            if (!is_comb)
            {
                // A standalone animation loads /rNNNN.png, named from the id's octal digits as in
                // res_get_raw, and uses the whole image.
                Image img   = get_image("/r" + ((id >> 9) & 7) + ((id >> 6) & 7) + ((id >> 3) & 7) + ((id >> 0) & 7) + ".png",optimize);
                anim        = new Anim(this, img.getWidth(), img.getHeight(), n_anim, n_anim_y,anim_type,anim_mask_type, img, 0, 0, optimize, id, -1, transp_on);
            }
            else
            {
                // A composite entry adds a one-byte sheet index, then the x, y, width and height
                // of this animation's region in the sheet as 16-bit words.
                comb = getb(ptr0++);
                px   = getw(ptr0);
                ptr0 += 2;
                py   = getw(ptr0);
                ptr0 += 2;
                lx   = getw(ptr0);
                ptr0 += 2;
                ly   = getw(ptr0);
                ptr0 += 2;
                store_composite = true;
                // A sheet already cached is shared; otherwise /cNNNN.png is loaded, named from the
                // octal digits of the sheet index.
                composite       = resource_composites[comb];
                if (composite == null)
                {
                    composite = get_image("/c" + ((comb >> 9) & 7) + ((comb >> 6) & 7) + ((comb >> 3) & 7) + ((comb >> 0) & 7) + ".png",optimize);
                }
                anim                    = new Anim(this, lx, ly, n_anim, n_anim_y,anim_type,anim_mask_type, composite, px, py, optimize, id, comb, transp_on);
                // The sheet is cached and its use count raised only when the new Anim reports a
                // pindex other than -1; res_free_anim lowers the count through that same pindex,
                // so the two must agree.
                if (anim.pindex != -1)
                {
                    resource_composites[comb]       = composite;
                    resource_composite_counts[comb] ++;
                }
            }
            // Repeated calls return this same Anim until it is freed.
            resource_anims[id] = anim;
        }
        return resource_anims[id];
    }

    public final Anim res_free_anim(int id)
    {
        // Drops the cached Anim and, when it used a counted sheet, lowers that sheet's count,
        // releasing the sheet once no cached Anim uses it. Freeing an id that is not cached does
        // nothing.
        if (resource_anims[id] != null)
        {
            int pindex = resource_anims[id].pindex;
            if (pindex != -1)
            {
                if (-- resource_composite_counts[pindex] == 0)
                {
                    resource_composites[pindex] = null;
                }
            }
            resource_anims[id] = null;
        }
        // Returns null so callers can clear their own reference in one step, as bkgnd_close does.
        return null;
    }

    public final Anim res_free_anim(Anim anim)
    {
        if (anim != null)
        {
            // Frees the cache slot named by the Anim's res_index; a null Anim is ignored.
            res_free_anim(anim.res_index);
        }

        return null;
    }

    public final void res_free_all_anims()
    {
        // Frees each slot through res_free_anim so sheet counts drop, then clears every sheet
        // reference.
        for (int i = 0; i < resource_anims.length; i++)
        {
            res_free_anim(i);
        }
        for (int i = 0; i < resource_composites.length; i++)
        {
            resource_composites[i] = null;
        }
    }

//-----------------------------------------------------------------------------------------------------------------
    public final void font_init()
    {
        // Two slots: font index -1 maps to slot 0 and -2 (BANNER_FONT) to slot 1.
        system_fonts          = new Font[2];
        system_font_colors    = new int[2];
    }

    public final void font_t_load(int font_index)
    {
        if (font_index < 0)
        {
            // Loads only once per slot; Game.get_system_font reports its result through two static
            // fields, read right after the call.
            if (system_fonts[-font_index - 1] == null)
            {
                Game.get_system_font(font_index);
                system_fonts[-font_index - 1]       = Game.return_get_system_font_font;
                system_font_colors[-font_index - 1] = Game.return_get_system_font_color;
            }
        }
    }

    public final void font_t_unload(int font_index)
    {
        if (font_index < 0)
        {
            // Clears the slot so the next font_t_load fetches the font again.
            system_fonts[-font_index - 1]           = null;
            system_font_colors[-font_index - 1]     = 0;
        }
    }

    public final int font_get_width(int font_index, String str)
    {
        // Non-negative indices have no font here and measure as 0; a negative index needs its font
        // loaded first.
        return (font_index < 0)? system_fonts[-font_index - 1].stringWidth(str): 0;
    }

    public final int font_get_width(int font_index, char[] str)
    {
        return (font_index < 0)? system_fonts[-font_index - 1].charsWidth(str, 0, str.length): 0;
    }

    public final int font_get_height(int font_index)
    {
        return (font_index < 0)? system_fonts[-font_index - 1].getHeight(): 0;
    }

    public  final void draw_string(String str, int x, int y, int anchor, int font_index)
    {
        char[] tmp =    str.toCharArray();
        draw_string(tmp, x, y, anchor, font_index);
    }

    public final void draw_bordered_text(String text, int x, int y,
                                        int font_index, int back_colour,
                                        int border_colour, boolean restrictX)
    {
        // Draws a filled, outlined box holding text split at '\n', centred horizontally on x, with
        // the box's bottom edge just below y. The box is sized to the widest line plus 2 pixels of
        // padding each side.
        int x_padding = 2;
        int font_height = font_get_height(font_index);
        int font_width = 0;
        int y_padding = 2;
        int text_start_x = 0;
        int text_start_y = 0;

        int num_lines = 0;
        // Lines are counted first so the array can be sized: n newlines make n + 1 lines.
        for(int w = 0; w < text.length(); w++)
            if(text.charAt(w)=='\n')
                num_lines++;
        num_lines++;
        StringBuffer[] new_text = new StringBuffer[num_lines];
        num_lines = 0;
        new_text[num_lines] = new StringBuffer("");

        for(int w = 0; w < text.length(); w++)
        {
            if(text.charAt(w)=='\n')
            {
                num_lines++;
                if(num_lines>=new_text.length)
                    break;
                new_text[num_lines] = new StringBuffer("");
            }
            else
                new_text[num_lines].append(text.charAt(w));
        }

        num_lines = 0;
        // Finds the widest line; with >= a later line of equal width wins, which gives the same
        // width.
        for(int w = 0; w < new_text.length; w++)
            if(font_get_width(font_index,new_text[w].toString())>=font_get_width(font_index,new_text[num_lines].toString()))
                num_lines = w;

        font_width = font_get_width(font_index,new_text[num_lines].toString());
        num_lines = new_text.length;

        text_start_x = x - (font_width>>1);
        // When restrictX is set the box never starts left of TIMER_X_BORDER.
        if(text_start_x < TIMER_X_BORDER && restrictX)
            text_start_x = TIMER_X_BORDER;

        // Top of the text block, placed so that its bottom sits at y.
        text_start_y = y - ((font_height*new_text.length));

        update_clip();

        graphics.setColor(back_colour);
        graphics.fillRect(text_start_x-x_padding,text_start_y-y_padding,
                          font_width+(x_padding<<1),
                          font_height*new_text.length+(y_padding<<1));
        graphics.setColor(border_colour);
        graphics.drawRect(text_start_x-x_padding, text_start_y-y_padding,
                          font_width+(x_padding<<1),
                          font_height*new_text.length+(y_padding<<1));

        // Lines are then placed around a centre point half the block height above y.
        text_start_y = y - (((font_height*new_text.length)>>1));
        int y_offset = 0;
        for(int w = 0; w < new_text.length; w++)
        {
            // y_offset is font_height * (w - num_lines / 2) in 8.8 fixed point. For 12-pixel lines
            // and 3 lines it gives -18, -6 and 6, so with text_start_y = y - 18 and 2 pixels of
            // padding the lines start at y - 34, y - 22 and y - 10, inside the box whose top is y
            // - 38 and bottom y + 2.
            y_offset = ((font_height<<8)*((w<<8)-(num_lines<<8>>1)))>>16;

            // Each line is centred in the widest line's width, nudged 1 pixel right by half the x
            // padding.
            draw_string_centred(new_text[w].toString(),font_index,false,
                                (text_start_x+(font_width>>1))-(font_get_width(font_index,new_text[w].toString())>>1)+(x_padding>>1),
                                false, text_start_y+y_offset+y_padding);
        }
    }

    public  final void draw_string(char[] str, int x, int y, int anchor, int font_index)
    {
        // Only system fonts draw, in the colour stored with the font; non-negative indices draw
        // nothing.
        if (font_index < 0)
        {
            update_clip();
            graphics.setColor(system_font_colors[-font_index - 1]);
            graphics.setFont(system_fonts[-font_index - 1]);
            graphics.drawChars(str, 0, str.length, x, y, anchor);
        }
    }

    public final void draw_string_wrap(String str,int x, int y, int anchor, int font_index)
    {
        // Draws each '\n'-separated part one font height below the previous, and consecutive
        // newlines leave an empty line: for "ab\ncd", "ab" is drawn at y and "cd" one font height
        // lower.
        int h = font_get_height(font_index);
        char charArr[] = null;
        int start = 0,cur = 0;

        for(cur = start; cur < str.length(); cur++)
        {
            if(str.charAt(cur)=='\n')
            {
                charArr = new char[cur-start];
                str.getChars(start,cur,charArr,0);
                draw_string(charArr,x,y,anchor,font_index);
                // The next line starts after the newline; the loop checks its first character too.
                start = cur + 1;
                charArr = null;
                y = y+h;
            }
        }
        // Draws the part after the last newline; nothing more is drawn when the string ends with a
        // newline.
        if(start!=cur)
        {
            charArr = new char[cur-start];
            str.getChars(start,cur,charArr,0);
            draw_string(charArr,x,y,anchor,font_index);
            charArr = null;
        }
    }

//-----------------------------------------------------------------------------------------------------------------
    public final void debug_halt()
    {
        // Never returns; called from paint it freezes the game loop.
        while (true)
        {
        }
    }

//-----------------------------------------------------------------------------------------------------------------
    public  static Player[] sound ;
    /**
     * When false, hdl_sound, sound_stop and check_sound_playing do nothing.
     */
    public  boolean vibration_on;
    public  boolean sound_on;
    private int sound_playing = -1;

    boolean sound_call   = false;
    long sound_start_time = 0;
    private int vibraCount;

    private final void sound_init()
    {
        // Builds one MIDI Player for each of the SOUND_LENGTH resources starting at id
        // SOUND_OFFSET, so slot i holds resource SOUND_OFFSET + i. A Player that cannot be created
        // leaves its slot null and only prints an error.
        sound_on   = true;
        sound      = new Player[SOUND_LENGTH];
        
        for( int i = 0; i< SOUND_LENGTH; i++)
        {
            byte[] data = res_get_raw( i + SOUND_OFFSET );
            try
            {
                 ByteArrayInputStream is = new ByteArrayInputStream(data);
                 sound[i] = Manager.createPlayer(is, "audio/midi");
                 is.close();
            }
            catch (MediaException pe)
            {
                System.out.println("sound error - MediaException");                
            }
            catch (IOException ioe)
            {
                System.out.println("sound error - IOException");
            }
        }       
    }
    
    public boolean check_sound_playing(int sound_id)
    {
        if( sound_on )
        {
            // Callers pass resource ids, which the offset turns into slots; the result is true
            // only while that Player is in the STARTED state.
            sound_id = sound_id -SOUND_OFFSET;
            boolean sound_playing=false;
            if( sound != null && (sound_id >=0 && sound_id < SOUND_LENGTH) && sound[sound_id] != null)
            {
                if( sound[sound_id].getState() == Player.STARTED )
                {
                    sound_playing = true;
                }
            }
            return sound_playing;
        }
        
        return false;
    }
    
    public void stop_all_sounds()
    {
        int s = 0;
        // Stops each Player by its resource id, which sound_stop turns back into a slot.
        for(s=0;s<sound.length;s++)
        {
            sound_stop(s+SOUND_OFFSET);
        }
    }

    public void deallocate()
    {
        int s = 0;
        for(s=0;s<sound.length;s++)
        {
            try
            {
                // deallocate returns each Player to the REALIZED state, releasing what it held for
                // playback.
                sound[s].stop();
                sound[s].deallocate();
            }
            catch (MediaException e)
            {
                e.printStackTrace();           
            }
        }
    }
    
    private void startSound(int idx) 
    {
        // Converts the resource id to a slot; any failure to start, a null slot included, is
        // ignored.
        idx -= SOUND_OFFSET;
        try
        {
            sound[idx].start();
        }
        catch(Exception ex)
        {
            
        }
    }

    public final void hdl_sound(int id)
    {
        // Plays the sound with this resource id when sound is on and the id lies in SOUND_OFFSET
        // up to SOUND_OFFSET + sound.length - 1; other ids are ignored. Resource.tune + 2 plays
        // slot 2.
        if( sound_on )
        {
            try
            {
                if (sound != null)
                {
                    if (id >= SOUND_OFFSET && id < SOUND_OFFSET + sound.length)
                    {
                        startSound( id );
                    }
                }
            }
            catch (Exception e)
            {
                sound_on = false;
            }
        }
    }

    public final void sound_stop(int id)
    {
        if(sound_on)
        {
            // Resource id to slot; ids outside the five slots and null slots are skipped, and stop
            // failures are ignored.
            id = id -SOUND_OFFSET;
            if ( id >=0 && id < SOUND_LENGTH )
            {
                if( sound[id] != null )
                { 
                    try
                    {
                        sound[id].stop();
                    }
                    catch (Exception e)
                    {         
                    }
                }
            }
        }
    }

  //
  // key management
  //

    private final void key_paint_start()
    {
        // Moves the presses stored since the last frame into k_press and g_press and clears the
        // stores, so main_paint sees each press in exactly one frame. is_kb_read is cleared so the
        // next get_kb_state call takes a fresh snapshot.
        k_press         = k_press_store;
        k_press_store   = K_NULL;
        g_press         = g_press_store;
        g_press_store   = G_NULL;
        is_kb_read      = false;
    }

    private final void key_paint_end()
    {
        // read the keyboard
        get_kb_state();
    }

    private final void key_simulate_g_press(int g)
    {
        // Keeps a real press made earlier in the frame instead of overwriting it.
        if (g_press_store == G_NULL)
        {
            g_press_store = g;
        }
    }

    public static final int K_NULL           = 0;
    public static final int K_NUM0           = '0';
    public static final int K_NUM1           = '1';
    public static final int K_NUM2           = '2';
    public static final int K_NUM3           = '3';
    public static final int K_NUM4           = '4';
    public static final int K_NUM5           = '5';
    public static final int K_NUM6           = '6';
    public static final int K_NUM7           = '7';
    public static final int K_NUM8           = '8';
    public static final int K_NUM9           = '9';
    public static final int K_STAR           = '*';
    public static final int K_POUND          = '#';
    /**
     * Soft-key codes compared against raw key codes in keyPressed.
     */
    public static final int KEY_SOFTKEY1     = -1;
    public static final int KEY_SOFTKEY2     = -4;
    /**
     * Logical actions delivered through g_press and g_press_down.
     */
    public static final int G_NULL           = 0;
    public static final int G_UP             = 1;
    public static final int G_DOWN           = 2;
    public static final int G_LEFT           = 3;
    public static final int G_RIGHT          = 4;
    public static final int G_FIRE           = 5;
    public static final int G_A              = 6;
    public static final int G_B              = 7;
    public static final int G_C              = 8;
    public static final int G_D              = 9;
    public static final int G_VAL            = 10;
    public static final int G_BACK           = 11;
    /**
     * Bit flags combined in the held-key state returned by get_kb_state.
     */
    public static final int KB_UP            = (1 << 0);
    public static final int KB_DOWN          = (1 << 1);
    public static final int KB_LEFT          = (1 << 2);
    public static final int KB_RIGHT         = (1 << 3);
    public static final int KB_FIRE          = (1 << 4);
    public static final int KB_UP_LEFT       = (1 << 5);
    public static final int KB_DOWN_LEFT       = (1 << 6);
    public static final int KB_UP_RIGHT       = (1 << 7);
    public static final int KB_DOWN_RIGHT       = (1 << 8);

    /**
     * Presses stored by the key callbacks until the next paint publishes them.
     */
    private int             k_press_store;

    private int             g_press_store;

    /**
     * kb_state collects every direction bit pressed since the last snapshot, kb_state_cur holds
     * the bits held now, and kb_state_read is the snapshot for the current frame.
     */
    private int             kb_state;
    private int             kb_state_cur;
    private boolean         is_kb_read;
    private int             kb_state_read;

    /**
     * key_released stays true after a release until the next press; k_press and g_press hold this
     * frame's press, while the _down fields hold the last press until a release.
     */
    public  boolean         key_released;
    public  int             k_press;
    public  int             k_press_down;
    public  int             g_press;
    public  int             g_press_down;
    
    /**
     * Records the raw code and, for known keys, a logical action and held-direction bits. Keypad
     * digits are checked first and any other key goes through getGameAction, so a digit never
     * reaches the game-action mapping. Digits 0 and 3 both set KB_UP_RIGHT, and the diagonal
     * digits set only held bits with no action.
     */
    protected final void keyPressed(int key_code)
    {
        key_released        = false;
        k_press_store       = key_code;
        k_press_down        = key_code;
        boolean handled     = true;
        switch (key_code)
        {
            // left and right soft keys
                    
            case KEY_SOFTKEY1:  
                // Soft keys give G_VAL or G_BACK only while the banner showed that label on the
                // last frame; the flag is cleared so a repeat press before the next paint adds
                // nothing.
                if(banner_str_val_on)
                {
                    g_press_store = G_VAL; 
                    banner_str_val_on = false;
                }
                break;
            case KEY_SOFTKEY2:
                if(banner_str_back_on)
                {
                    g_press_store = G_BACK;
                    banner_str_back_on = false;
                }
                break;
            case K_NUM0:
                kb_state_cur   |= KB_UP_RIGHT;
                break;
            case K_NUM1:
                kb_state_cur   |= KB_UP_LEFT;
                break;
            case K_NUM2:
                kb_state_cur   |= KB_UP;
                g_press_store  = G_UP;
                break;
            case K_NUM3:
                kb_state_cur   |= KB_UP_RIGHT;
                break;
            case K_NUM4:
                kb_state_cur   |= KB_LEFT;
                g_press_store  = G_LEFT;
                break;
            case K_NUM5:
                kb_state_cur   |= KB_FIRE;
                g_press_store  = G_FIRE;
                break;
            case K_NUM6:
                kb_state_cur   |= KB_RIGHT;
                g_press_store  = G_RIGHT;
                break; 
            case K_NUM7:
                kb_state_cur   |= KB_DOWN_LEFT;
                break;
            case K_NUM8:
                kb_state_cur   |= KB_DOWN;
                g_press_store  = G_DOWN;
                break;
            case K_NUM9:
                kb_state_cur   |= KB_DOWN_RIGHT;
                break;
            default:
                handled         = false;
                break;
        }

        if (!handled)
        {            
            switch (getGameAction(key_code))
            {
                case UP:
                    g_press_store   = G_UP;
                    kb_state_cur   |= KB_UP;
                    break;
                case DOWN:
                    g_press_store   = G_DOWN;
                    kb_state_cur   |= KB_DOWN;
                    break;
                case LEFT:
                    g_press_store   = G_LEFT;
                    kb_state_cur   |= KB_LEFT;
                    break;
                case RIGHT:
                    g_press_store   = G_RIGHT;
                    kb_state_cur   |= KB_RIGHT;
                    break;
                case GAME_A:
                    g_press_store   = G_A;
                    break;
                case GAME_B:
                    g_press_store   = G_B;
                    break;
                case GAME_C:
                    g_press_store   = G_C;
                    break;
                case GAME_D:
                    g_press_store   = G_D;
                    break;
                case FIRE:
                    g_press_store   = G_FIRE;
                    kb_state_cur   |= KB_FIRE;
                    break;
            }
        }

        // Pressed bits also go into kb_state so a key pressed and released within one frame still
        // shows in that frame's snapshot.
        kb_state      |= kb_state_cur;
        // g_press_down mirrors the pending action until a key is released.
        g_press_down   = g_press_store;

    }

    /**
     * Clears the held bits for the released key, mirroring keyPressed, and resets the _down
     * fields; stored presses are left for the next paint. Releasing any key clears k_press_down
     * and g_press_down even while another key is held.
     */
    protected final void keyReleased(int key_code)
    {
        key_released   = true;
        k_press_down   = K_NULL;
        g_press_down   = G_NULL;
        boolean handled = true;
        switch (key_code)
        {
            case K_NUM0:
                kb_state_cur   &= ~KB_UP_RIGHT;
                break;
            case K_NUM1:
                kb_state_cur   &= ~KB_UP_LEFT;
                break;
            case K_NUM2:
                kb_state_cur   &= ~KB_UP;
                break;
            case K_NUM3:
                kb_state_cur   &= ~KB_UP_RIGHT;
                break;
            case K_NUM4:
                kb_state_cur   &= ~KB_LEFT;
                break;
            case K_NUM5:
                kb_state_cur   &= ~KB_FIRE;
                break;
            case K_NUM6:
                kb_state_cur   &= ~KB_RIGHT;
                break;
            case K_NUM7:
                kb_state_cur   &= ~KB_DOWN_LEFT;
                break;
            case K_NUM8:
                kb_state_cur   &= ~KB_DOWN;
                break;
            case K_NUM9:
                kb_state_cur   &= ~KB_DOWN_RIGHT;
                break;
            default:
                handled         = false;
                break;
        }

        if (!handled)
        {
            switch (getGameAction(key_code))
            {
                case UP:
                    kb_state_cur   &= ~KB_UP;
                    break;
                case DOWN:
                    kb_state_cur   &= ~KB_DOWN;
                    break;
                case LEFT:
                    kb_state_cur   &= ~KB_LEFT;
                    break;
                case RIGHT:
                    kb_state_cur   &= ~KB_RIGHT;
                    break;
                case FIRE:
                    kb_state_cur   &= ~KB_FIRE;
                    break;
            }
        }
    }

    protected void pointerReleased(int x, int y){
    }

    public final void reset_keys()
    {
        // The constructor calls this so the canvas starts with no keys held or stored.
        k_press        = K_NULL;
        k_press_down   = K_NULL;
        kb_state       = 0;
        k_press_store  = K_NULL;
        kb_state_cur   = 0;
        is_kb_read     = false;
        kb_state_read  = 0;
        key_released   = true;
    }
    public final int get_kb_state()
    {
        // The first call in a frame returns every bit pressed since the previous snapshot and
        // restarts collection from the keys held now; later calls in the frame return the same
        // value. A tap of 2 within one frame yields KB_UP though kb_state_cur is back to 0. paint
        // calls this after main_paint, so game code calling it there gets the fresh snapshot.
        if (!is_kb_read)
        {
            kb_state_read  = kb_state;
            kb_state      = kb_state_cur;
            is_kb_read    = true;
        }
        return kb_state_read;
    }

  //
  // Banner Management
  //

    private final void banner_init()
    {
        banner_get_slyc();
    }

    private final void banner_get_slyc()
    {
        // slyc is the top of the banner strip: the screen height less one banner-font line.
        slyc = sly - font_get_height(BANNER_FONT);
    }

    public final int get_slyc_cur()
    {
        // Height left for the game: up to the banner when it is shown, the whole screen otherwise.
        return (banner_disp_on && !banner_ingame_hide_on)? slyc: sly;
    }

    public final void banner_set(String str_val, String str_back, boolean disp_on, int clear_color, boolean ingame_hide_on)
    {
        // A null string hides that label and disables its soft key; clear_color -1 draws the
        // labels without clearing the strip.
        banner_str_val       = str_val;
        banner_str_back      = str_back;
        banner_disp_on       = disp_on;
        banner_clear_color   = clear_color;
        banner_ingame_hide_on= ingame_hide_on;                                                                                                                                                                     
    }

    private final void banner_paint_end()
    {
        // Recomputed every frame, so keyPressed accepts a soft key only while its label is set.
        banner_str_val_on      = (banner_str_val!= null);
        banner_str_back_on     = (banner_str_back!= null);
        if (banner_disp_on && !banner_ingame_hide_on)
        {
            // The game's clip is saved, widened to the screen for the banner, and restored after.
            int sv_clip_x0  = clip_x0;
            int sv_clip_y0  = clip_y0;
            int sv_clip_lx  = clip_lx;
            int sv_clip_ly  = clip_ly;
            set_clip(0, 0, slx, sly);
            if (banner_clear_color != -1)
            {
                graphics.setColor(banner_clear_color);
                graphics.fillRect(0, slyc, slx, sly - slyc);
                
            }
            int xpos = 0 + BANNER_X_OFFSET;
            // Labels sit one pixel below the strip's top; the left label starts at BANNER_X_OFFSET
            // and the right one is right-aligned by its measured width.
            int ypos = sly - font_get_height(BANNER_FONT) + 1;
            if (banner_str_val != null)
            {
                draw_string(banner_str_val, xpos, ypos, Graphics.TOP | Graphics.LEFT, BANNER_FONT);
            }
            if (banner_str_back != null)
            {
                draw_string(banner_str_back, slx - font_get_width(BANNER_FONT, banner_str_back) - BANNER_X_OFFSET, ypos, Graphics.TOP | Graphics.LEFT, BANNER_FONT);
            }
            set_clip(sv_clip_x0, sv_clip_y0, sv_clip_lx, sv_clip_ly);
        }
    }

  //
  // Record Store Management
  //


    public final void rms_set_byte(int i)
    {
        // Writes into the save buffer; more than RMS_BUFFER_LENGTH bytes between
        // rms_save_buffer_start and rms_save_buffer_end throws ArrayIndexOutOfBoundsException.
        rms_buffer[rms_pos++] = (byte)i;
    }

    public final void rms_set_short(int i)
    {
        // Little-endian, low byte first: 0x1234 writes 0x34 then 0x12; the cast to byte drops
        // higher bits.
        rms_set_byte(i & 0xff);
        rms_set_byte(i >> 8);
    }

    public final void rms_set_int(int i)
    {
        // Four bytes, low short first, so -1 writes four 0xff bytes.
        rms_set_short(i & 0xffff);
        rms_set_short(i >> 16);
    }

    public final void rms_set_bool(boolean b)
    {
        rms_set_byte(b? 1: 0);
    }

    public final int rms_get_byte()
    {
        // Converts the signed byte to 0..255.
        int b = rms_buffer[rms_pos++];

        return (b >= 0)? b: b + 256;
    }

    public final int rms_get_short()
    {
        // Java evaluates the left operand first, so the first byte read is the low one, matching
        // rms_set_short; results are 0..65535, not sign-extended.
        return rms_get_byte() | ((rms_get_byte()) << 8);
    }

    public final int rms_get_int()
    {
        // The high short shifted by 16 supplies the sign, so an int written with rms_set_int reads
        // back unchanged, negatives included.
        return rms_get_short() | ((rms_get_short()) << 16);
    }

    public final boolean rms_get_bool()
    {
        return (rms_get_byte() == 1);
    }

    private final int get_rec_id(RecordStore recordStore)
    {
        RecordEnumeration re = null;
        try
        {
            // Returns the id of the first record the enumeration yields; saves here write a single
            // record, so that is the save. Returns -1 if the store cannot be read.
            re = recordStore.enumerateRecords(null, null, false);
            int rec_id = re.nextRecordId();
            re.destroy();
            return rec_id;
        }
        catch (RecordStoreException e)
        {
            re.destroy();
            return -1;
        }
    }

    public final boolean rms_t_load_buffer_start(String name)
    {
        RecordStore recordStore;
        int rec_id;

        try
        {
            // Opens without creating, so a missing store returns false. On success the whole
            // record becomes the buffer and reads start at 0; rms_load_buffer_end releases it.
            recordStore = RecordStore.openRecordStore(name, false);
            rec_id      = get_rec_id(recordStore);
            // The store is closed again even when it holds no record or the read fails.
            try
            {
                rms_buffer  = recordStore.getRecord(rec_id);
            }
            finally
            {
                recordStore.closeRecordStore();
            }
            rms_pos = 0;
            return true;
        }
        catch (RecordStoreException e)
        {
            return false;
        }
    }

    public final void rms_load_buffer_end()
    {
        // Releases the loaded buffer.
        rms_buffer  = null;
        rms_pos     = 0;
    }

    public final void rms_save_buffer_start()
    {
        // A fresh 128-byte buffer for the rms_set_ calls; only the first rms_pos bytes are saved.
        rms_buffer  = new byte[RMS_BUFFER_LENGTH];
        rms_pos     = 0;
    }

    public final void rms_save_buffer_end(String name)
    {
        RecordStore recordStore;
        int rec_id;

        try
        {
            // Creates the store if needed; store errors are dropped without notice.
            recordStore = RecordStore.openRecordStore(name, true);
            // The first save adds a record. Later saves overwrite the single existing one with
            // rms_pos bytes. The store is closed again even when the write fails.
            try
            {
                if (recordStore.getNumRecords () == 0)
                {
                    recordStore.addRecord (rms_buffer, 0, rms_pos);
                }
                else
                {
                    rec_id = get_rec_id(recordStore);
                    recordStore.setRecord(rec_id, rms_buffer, 0, rms_pos);
                }
            }
            finally
            {
                recordStore.closeRecordStore();
            }
        }
        catch (RecordStoreException e)
        {
        }
        // The buffer is released whether or not the save succeeded.
        rms_buffer = null;
        rms_pos    = 0;
    }

  //
  // paint routines
  //

    public final void draw_string_centred(String _in_str, int font_index, boolean _center_x, int _x, boolean _center_y, int _y)
   {
        // With _center_x, _x 0 centres the text in the current clip and any other _x is taken as
        // the text's centre, so a centre exactly at x 0 cannot be asked for. A clip from 0 to 240
        // with text 100 wide gives x 70; _x 50 gives 0. The y axis works the same with the font
        // height.
        if (_center_x)                     // if user wants the x pos to be ..
        {
            int text_width = font_get_width(font_index, _in_str);
            if (_x == 0)                    // ..screen x centre
            {
                _x = (clip_x0 + (clip_x1 - clip_x0 - text_width) / 2);
            }
            else                            // .. user x centre
            {
                _x -= (text_width / 2);        // calculate from override x centre
            }
        }
        if (_center_y)                     // if user wants the y pos to be ..
        {
            int text_height = font_get_height(font_index);
            if (_y == 0)                    // ..screen y centre
            {
                _y = (clip_y0 + (clip_y1 - clip_y0 - text_height) / 2);
            }
            else                            // ..user y centre
            {
                _y -= (text_height / 2);    // calculate from override y centre
            }
        }
        char[] tmp = _in_str.toCharArray();

        draw_string(tmp, _x, _y, Graphics.LEFT | Graphics.TOP, font_index); // finally draw
    }

    public final void draw_image_centred(Anim _src_img, int _frame, int _frame_y, boolean _center_x, int _x, boolean _center_y, int _y)
    {
        // Same rules as draw_string_centred, using the Anim's lx and ly; the frame column and row
        // go to its disp.
        if (_center_x)                     // if user wants the x pos to be ..
        {
            if (_x == 0)                    // ..screen x centre
            {
                _x = (clip_x0 + (clip_x1 - clip_x0 - _src_img.lx) / 2);
            }
            else                            // .. user x centre
            {
                _x -= (_src_img.lx / 2);        // calculate from override x centre
            }
        }
        if (_center_y)                     // if user wants the y pos to be ..
        {
            if (_y == 0)                    // ..screen y centre
            {
                _y = (clip_y0 + (clip_y1 - clip_y0 - _src_img.ly) / 2);
            }
            else                            // ..user y centre
            {
                _y -= (_src_img.ly / 2);    // calculate from override y centre
            }
        }

        _src_img.disp(_x, _y, _frame, _frame_y); // finally draw
    }

  //
  // meta stuff
  //

    // draw string

    public final int font_get_width(int font_index, String[] text)
    {
        int half_width = 0;
        for (int i = 0; i < text.length; i++)
        {
            int line_half_width = font_get_width(font_index, text[i]) / 2;
            if (line_half_width > half_width)
            {
                half_width = line_half_width;
            }
        }
        return half_width;
    }

    public final int font_get_height(int font_index, String[] text)
    {
        // Block height: one font height per line.
        return font_get_height(font_index) * text.length;
    }

    public final void draw_text_centred(String[] text, int font_index, boolean  _center_x, int _x, boolean _center_y, int _y)
    {
        // When _y is 0 the block is centred on half the screen height, not the clip, and moved up
        // by half its height; each line is then centred on x by draw_string_centred and placed one
        // font height below the last.
        if (_center_y)                     // if user wants the y pos to be ..
        {
            if (_y == 0)                    // ..screen y centre
            {
                _y = (sly / 2);
            }
            _y -= (font_get_height(font_index, text) / 2);    // calculate from override y centre
        }
        for (int i = 0; i < text.length; i++)
        {
            draw_string_centred(text[i], font_index, _center_x, _x, false, _y);
            _y += font_get_height(font_index);
        }
    }

    public final String[] res_get_text(StringBuffer all_text, String[] items)
    {
        // Splits the text at '\n' into lines, replacing each '%' with the next entry of items.
        // Once items run out further '%' are dropped; with items null, '%' stays as text. For
        // "a%\nb" and items {"X"} it returns {"aX", "b"}.
        int total_lines = 0;
        int cur_item = 0;

        for(int x=0;x<all_text.length();x++)
        {
            if(all_text.charAt(x)=='\n')
                total_lines++;
        }
        total_lines++;

        String[] total_items = new String[total_lines];
        StringBuffer cur_line = new StringBuffer();

        total_lines = 0;
        for(int x=0;x<all_text.length();x++)
        {
            if(items!=null && all_text.charAt(x)=='%')
            {
                if(cur_item<items.length)
                {
                    cur_line.append(items[cur_item]);
                    cur_item++;
                }
            }
            else if(all_text.charAt(x)=='\n')
            {
                total_items[total_lines] = cur_line.toString();
                cur_line = new StringBuffer();
                total_lines++;
            }
            else
                cur_line.append(all_text.charAt(x));
        }
        total_items[total_lines] = cur_line.toString();

        return total_items;
    }

    public final String[] res_get_text(int res, String[] _strings)
    {
        byte[]           data;
        // Works on the string's bytes in the default encoding, each byte becoming one char. Bytes
        // below 32 other than newline, such as carriage returns, are dropped, and each '%' takes
        // the next _strings entry, which must exist.
        data = res_get_string(res).getBytes();
        
        int              n_lines;
        int              c;
        n_lines                   = 0;
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] == 10)
            {
                n_lines ++;
            }
        }
        n_lines                   ++;
        String[]         lines    = new String[n_lines];
        StringBuffer     s        = new StringBuffer();
        int              j        = 0;
        int index_strings = 0;

        // Running one past the end feeds a final newline so the last line is flushed: "a\nb" gives
        // {"a", "b"} and "a\n" gives {"a", ""}.
        for (int i = 0; i < data.length + 1; i++)
        {
            c                      = (i < data.length)? (int)data[i]: (int)10;
            // Bytes are signed, so 0x80..0xff arrive negative and are moved to 128..255.
            if (c < 0)
            {
                c                      += 256;
            }
            if (c >= 32 && c <= 256)
            {
                if(c=='%')
                    s.append(_strings[index_strings++]);
                else
                    s.append((char)c);
            }
            if (c == 10)
            {
                lines[j]           = new String(s);
                s.setLength(0);
                j               ++;
            }
        }

        return lines;
    }

    private int     bitres_pos;
    private byte[]  bitres_buff;
    private int     bitres_nt;
    private int     bitres_t;
    private int     bitres_len;

    /**
     * Sets up a bit reader over a raw resource, starting at its first byte with no bits buffered.
     */
    public void bitres_init(int id)
    {
        bitres_t     = 0;
        bitres_nt    = 0;
        bitres_buff  = res_get_raw(id);
        bitres_pos   = 0;
        bitres_len   = bitres_buff.length;
    }

    public void bitres_close()
    {
        bitres_buff  = null;
    }

    public int bitres_read_bit()
    {
        // Bits come from each byte lowest first, and a new byte is fetched after every 8 reads;
        // sign extension from the signed byte only touches bits above the eight used.
        if (bitres_nt == 0)
        {
            bitres_t  = bitres_buff[bitres_pos];
            bitres_pos ++;
            bitres_nt  = 8;
        }
        int b     = bitres_t & 1;
        bitres_t >>= 1;
        bitres_nt --;
        return b;
    }

    public int bitres_read_u(int nb)
    {
        int s               = 0;
        for (int i = 0; i < nb; i ++)
        {
            // The first bit read lands in bit 0: bits 1, 0, 1 give 5.
            s               |= bitres_read_bit() << i;
        }

        return s;
    }

    public int bitres_read_s(int nb)
    {
        int s                       = 0;
        for (int i = 0; i < nb; i ++)
        {
            s                       |= bitres_read_bit() << i;
        }
        // Sign-extends from bit nb - 1: with nb 4 and bits 1, 1, 0, 1 read, s is 11 (binary 1011),
        // its top bit is set, and the result is -5.
        if ((s >> (nb - 1)) == 1)
        {
            s                       |= (-1) << nb;
        }

        return s;
    }

  //
  // tile background management
  //

    public  void disp_tile(int x,int y,int tile)
    {
            // Clips to one cell and draws the tile image shifted up 16 pixels per tile index, so
            // only that tile's 16-pixel row shows; the clip is left at the full screen afterwards.
            update_clip();
            set_clip(x, y, bkgnd_tiles.lx, bkgnd_tiles.ly);
            graphics.drawImage(bkgnd_tiles.frames, x, y - (tile << 4), 0);
            set_clip(0, 0, slx, sly);
    }
    
    public byte getMapTile(int tx)
    {
        // Index into the row-major map, bkgnd_mlx cells per row.
        return bkgnd_map[tx];
    }

    public byte getMapTile(int tx, int ty)
    {
        // Left, right or below the map reads as WATER_TILE; above it, within its width, reads as
        // EMPTY_TILE.
        if(tx>=0 && tx<bkgnd_mlx && ty<bkgnd_mly)
        {
            if(ty<0)
                return EMPTY_TILE;
            else
                return bkgnd_map[(ty * bkgnd_mlx) + tx];
        }

        return WATER_TILE;
    }

    public void setMapTile(int tx, int ty, byte tile)
    {
        // No bounds check; tx and ty must lie inside the map.
        bkgnd_map[(ty * bkgnd_mlx) + tx] = tile;
    }

    public void flood_level(byte tile)
    {
        // Looks up from the bottom row for the first row whose column-0 tile is not tile, and
        // fills that whole row with tile. Each call raises the level by one row; when column 0
        // holds tile in every row nothing changes.
        int row = -1;
        for(int r=bkgnd_mly-1;r>=0;r--)
        {
            if(getMapTile(0,r)!=tile)
            {
                row = r;
                break;
            }
        }
        if(row>=0)
        {
            for(int c=0;c<bkgnd_mlx;c++)
                setMapTile(c,row,tile);
        }
    }

    public byte[] bkgnd_init(int res_map, int res_tiles)
    {
        byte[] lvl_data = null;
        
        // Loads the tile animation and the map resource, which also becomes the bit reader's
        // buffer. Bytes 1 and 2 give the map size counted in 16-pixel units, and the tile bytes
        // start at offset 44, row by row. The raw data is returned to the caller.
        bkgnd_tiles        = res_get_anim(res_tiles);
        bitres_init(res_map);
        lvl_data = res_get_raw(res_map);

        bkgnd_slx          = lvl_data[1] * 16;
        bkgnd_sly          = lvl_data[2] * 16;
        bkgnd_clx          = bkgnd_tiles.lx;
        bkgnd_cly          = bkgnd_tiles.ly;
        bkgnd_mlx          = bkgnd_slx / bkgnd_clx;
        bkgnd_mly          = bkgnd_sly / bkgnd_cly;
        
        bkgnd_map          = new byte[lvl_data[1]*lvl_data[2]];
        for (int x = 0; x < bkgnd_map.length; x++)
        {
            bkgnd_map[x]      = lvl_data[x + 44];
        }

        return lvl_data;
    }

    public void bkgnd_close()
    {
        // res_free_anim returns null, clearing bkgnd_tiles.
        bkgnd_tiles           = res_free_anim(bkgnd_tiles.res_index);
        bkgnd_map             = null;
    }

    public void bkgnd_disp(int pfx, int pfy, byte max_tile)
    {
        // Draws the map cells the screen covers when scrolled to pixel pfx, pfy. With 16-pixel
        // cells, slx 240 and pfx 100, columns 6 to 21 are drawn (100 >> 4 and 339 >> 4); the
        // ranges are then clamped to the map.
        int         i0          = pfx;
        int         j0          = pfy;
        int         i1          = pfx + slx - 1;
        int         j1          = pfy + sly - 1;

        // Shifts replace division for 16-pixel cells.
        if (bkgnd_clx == 16)
        {
            i0 >>= 4;
            i1 >>= 4;
        }
        else
        {
            i0 /= bkgnd_clx;
            i1 /= bkgnd_clx;
        }
        if (bkgnd_cly == 16)
        {
            j0 >>= 4;
            j1 >>= 4;
        }
        else
        {
            j0 /= bkgnd_cly;
            j1 /= bkgnd_cly;
        }

        if (i0 < 0)
        {
            i0 = 0;
        }
        if (j0 < 0)
        {
            j0 = 0;
        }
        
        if (i1 >= bkgnd_mlx)
        {
            i1 = bkgnd_mlx - 1;
        }
        if (j1 >= bkgnd_mly)
        {
            j1 = bkgnd_mly - 1;
        }

        int  x;
        int  y   = j0 * bkgnd_cly - pfy;
        int  u   = 0;
        int  shift      = 0;
        int  mask       = 0;
        if (bkgnd_tiles.n_frames_ex == 1)   // optimised for case where one tilemap used per anim
        {
            int     sv_clip_x0      = clip_x0;
            int     sv_clip_y0      = clip_y0;
            int     sv_clip_lx      = clip_lx;
            int     sv_clip_ly      = clip_ly;
            int     h;

            Image   bkgnd_image = bkgnd_tiles.frames;
            // Each cell is drawn by offsetting the tile strip, so every row is clipped to its own
            // band to keep other tiles of the strip from showing; the first band runs from the
            // screen top to the bottom of the first row.
            set_clip(0, 0, slx, y + bkgnd_cly);
            int     k           = 0;
            x                   = 0;
            u                   = 0;
            h                   = 0;
            for (int j = j0; j <= j1; j ++)
            {
                k                = j * bkgnd_mlx + i0;
                x                = i0 * bkgnd_clx - pfx;
                for (int i = i0; i <= i1; i ++, k ++, x += bkgnd_clx)
                {
                    u            = bkgnd_map[k];

                    // Only values 0 to max_tile are drawn; other values, including bytes above 127
                    // that read negative, leave the cell undrawn.
                    if(u>=0 && u<=max_tile)
                    {
                        graphics.drawImage(bkgnd_image, x, y - (u << 4), 0);
                    }   }
                y               += bkgnd_cly;
                h                = y + bkgnd_cly;
                // The last row's band is cut at the screen bottom.
                if (h < sly)
                {
                    set_clip(0, y, slx, bkgnd_cly);
                }
                else
                {
                    set_clip(0, y, slx, sly - y);
                }
            }
            // The caller's clip is restored.
            set_clip(sv_clip_x0, sv_clip_y0, sv_clip_lx, sv_clip_ly);
        }
        else
        {
            // For multi-frame tile sets a tile byte splits into a frame column (high bits) and row
            // (low bits) by n_rows: with 4 rows, tile 13 is column 3, row 1. Other n_rows values
            // leave shift and mask 0, so the whole byte is the column and the row is 0.
            if (bkgnd_tiles.n_rows == 2)
            {
                shift = 1;
                mask  = 1;
            }
            else if (bkgnd_tiles.n_rows == 4)
            {
                shift = 2;
                mask  = 3;
            }
            else if (bkgnd_tiles.n_rows == 8)
            {
                shift = 3;
                mask  = 7;
            }
            int k     = 0;
            x         = 0;
            for (int j = j0; j <= j1; j ++)
            {
                k                = j * bkgnd_mlx + i0;
                x                = i0 * bkgnd_clx - pfx;
                for (int i = i0; i <= i1; i ++, k ++, x += bkgnd_clx)
                {
                    u            = bkgnd_map[k];
                    int u0       = u >> shift;
                    int u1       = u & mask;
                    bkgnd_tiles.disp(x, y, u0, u1);
                }
                y               += bkgnd_cly;
            }
        }
    }

  //
  // public attributes
  //

    protected CMIDlet          parent;
    /**
     * Screen size read in the constructor.
     */
    public int                 slx;
    public int                 sly;
    /**
     * Current clip; x1 and y1 are the exclusive far edges kept by set_clip.
     */
    public int                 clip_x0;
    public int                 clip_y0;
    public int                 clip_x1;
    public int                 clip_y1;
    public int                 clip_lx;
    public int                 clip_ly;
    /**
     * Set only while paint runs and null outside it.
     */
    public Graphics            graphics;
    /**
     * Counts completed paints.
     */
    public int                 frame;
    public boolean             res_anim_linearize;

  //
  // private constants
  //

    private static final int   TIMER_X_BORDER      = 21;

    /**
     * Sound resources are the five ids from Resource.tune onward.
     */
    private static final int   SOUND_OFFSET        = Resource.tune;
    private static final int   SOUND_LENGTH        = 5;

    /**
     * Id flag bits: 0x1000 marks a localised id, ids from 0x2000 up pick a string from a table,
     * and 0xffff in a redirect means absent.
     */
    private static final int   RES_ID_LOC_SPECIAL  = 0x1000;
    private static final int   RES_ID_ABSENT       = 0xffff;
    private static final int   RES_ID_MAXIMUM_STRING=  0x1fff;
    private static final int   RES_STRING_MULTI    = 0x2000;

    /**
     * Info byte bits read by res_get_raw and res_get_string.
     */
    private static final int   RES_ABSENT              = (1 << 1);
    private static final int   RES_EXTERNAL            = (1 << 0);

    private static final int   RES_LANG_FR             = (1 << 2);
    private static final int   RES_LANG_EN             = (1 << 3);

  //
  // private attributes
  //

    private byte[]           resource;
    /**
     * Composite sheets by index, with the number of cached Anims using each.
     */
    private Image[]          resource_composites;
    private int[]            resource_composite_counts;
    private Anim[]                   resource_anims;
    private int              localisation;
    /**
     * Info byte of the entry last read by res_get_raw.
     */
    private int              res_return_inf;

    private Font[]           system_fonts;
    private int[]            system_font_colors;

  //
  // private paint attributes
  //

    public static final int  BANNER_FONT               = -2;
    private static final int BANNER_X_OFFSET           = 1;

    /**
     * Top row of the banner strip, set by banner_get_slyc.
     */
    public   int             slyc;
    private String           banner_str_val;
    private String           banner_str_back;
    private boolean          banner_disp_on;
    private int              banner_clear_color;
    private boolean          banner_ingame_hide_on;
    private boolean          banner_str_val_on;
    private boolean          banner_str_back_on;
    private Command          banner_cmd_val;
    private Command          banner_cmd_back;
    private String           banner_str_val_sv;
    private String           banner_str_back_sv;


  //
  // private Record Store attributes
  //

    private static final int RMS_BUFFER_LENGTH         = 128;

    /**
     * Buffer and cursor shared by the rms_ get and set calls.
     */
    private byte[]           rms_buffer;
    private int              rms_pos;


    /**
     * Background tiles and map: bkgnd_mlx and bkgnd_mly are the map size in cells, bkgnd_clx and
     * bkgnd_cly the cell size in pixels, bkgnd_slx and bkgnd_sly the map size in pixels.
     */
    public  Anim             bkgnd_tiles;
    private byte[]           bkgnd_map;
    public  final boolean    bkgnd_optimize_on;
    public  int              bkgnd_mlx;
    public  int              bkgnd_mly;
    public  int              bkgnd_clx;
    public  int              bkgnd_cly;
    public  int              bkgnd_slx;
    public  int              bkgnd_sly;
    /**
     * Returned by getMapTile above and around the map; this class never assigns them, so they stay
     * 0 until set.
     */
    public  byte             EMPTY_TILE;
    public  byte             WATER_TILE;
}
