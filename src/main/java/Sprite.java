/*
 * Loads a sprite sheet from a PNG image plus a binary .spa descriptor and draws single frames of
 * it. The constructor reads per-frame offsets, sizes and reference indices, then lays frames that
 * own pixels out as consecutive horizontal strips of the image, so each frame knows its x position
 * there; frames that refer to an earlier frame share that frame's strip. Callers pick a frame with
 * setFrame, then draw it with drawFrame or drawFrameClipped, which clip to the frame rectangle on
 * the shared Game graphics and shift the whole image so only that strip shows.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Sprite {

    
    /**
     * Left x of each frame's pixels within the image, filled at the end of the constructor;
     * drawing subtracts it so the frame lands at the screen position.
     */
    private int[]  frameSlots = null;
    public  byte[] widths     = null;
    public  byte[] heights    = null;
    public  byte[] offsetsX   = null;
    public  byte[] offsetsY   = null;
    /**
     * Index of the frame whose pixels each frame uses; a value equal to the frame's own index
     * marks a frame with its own strip.
     */
    private byte[] frameRefs  = null; 
    private byte[] frameFlags = null;    

    private int frame;
    public  int frameCount;
    
    /**
     * Largest width and height among frames that own a strip; reference frames are not counted.
     */
    private short maxWidth;
    private short maxHeight;
    
    public  short anchorX;
    public  short anchorY;
    
    private Image image = null;

    private int screenX;
    private int screenY;


    public Sprite(String spriteName, boolean valueChange) {

        maxWidth = 0;
        maxHeight = 0;

        try {
            System.out.println("name : " + spriteName);

            image = Image.createImage(spriteName + ".png");
            
            Thread.sleep(60);
           
            // Open data file            
            InputStream in = getClass().getResourceAsStream(spriteName + ".spa");

          
            // Read header    
            if (65 != in.read())
            {
                // A first byte other than 65 ends loading here and leaves every array null, so
                // drawing such a sprite throws.
                in.close();
                return;
            }

            // The next four header bytes are skipped; frame count and anchor follow as single
            // unsigned bytes, so there are at most 255 frames.
            in.read();

            in.read();
            in.read();
            in.read();
            
            // Read Frame Count
            frameCount = in.read();

            // Read Anchor Info
            anchorX = (short)in.read();
            anchorY = (short)in.read();

            // Create Arrays
            offsetsX = new byte[frameCount];
            offsetsY = new byte[frameCount];

            widths = new byte[frameCount];
            heights = new byte[frameCount];

            frameRefs = new byte[frameCount];
            frameFlags = new byte[frameCount];

            frameSlots = new int[frameCount];
            frame = frameCount;
                        
            System.out.println("MaxFrames : " + frame);
            
            // Read in data for each frame
            // offsetX
            int total = 0;
            int toRead;
            int result;
            
            // Each block holds frameCount bytes, in fixed order: x offsets, y offsets, widths,
            // heights, references, flags. The loop repeats because read may return fewer bytes
            // than asked, and it stops at end of stream.
            do
            {
                toRead = offsetsX.length-total;
                result = in.read(offsetsX, total, toRead);
                total += result;
            } 
            while((-1 != result) && (total < offsetsX.length));
            
            // offsetY
            total = 0;
            do
            {
                toRead = offsetsY.length-total;
                result = in.read(offsetsY, total, toRead);
                total += result;
            } 
            while((-1 != result) && (total < offsetsY.length));
                       
            // widths
            total = 0;
            do
            {
                toRead = widths.length-total;
                result = in.read(widths, total, toRead);
                total += result;
            } 
            while((-1 != result) && (total < widths.length));
        
            // heights
            total = 0;
            do
            {
                toRead = heights.length-total;
                result = in.read(heights, total, toRead);
                total += result;
            } 
            while((-1 != result) && (total < heights.length));
         
            // frameRefs
            total = 0;
            do
            {
                toRead = frameRefs.length-total;
                result = in.read(frameRefs, total, toRead);
                total += result;
            } 
            while((-1 != result) && (total < frameRefs.length));

            // frameFlags
            total = 0;
            do
            {
                toRead = frameFlags.length-total;
                result = in.read(frameFlags, total, toRead);
                total += result;
            } 
            while((-1 != result) && (total < frameFlags.length));
            in.close();
            
            // determine frame x offsets
            int imageOffset = 0;
            int[] stripOf = new int[frameCount];
            int[] stripX = new int[frameCount];
            int strip = 0;
            // Example: own-strip frames 0 and 1 with widths 10 and 12, and frame 2 referring to 0,
            // give strips at x 0 and 10 and frameSlots 0, 10, 0.
            for(int i=0; i<frameCount; i++)
            {
                // Written on every pass so the next strip's start is recorded; a reference frame's
                // write is overwritten with the same value by the next own-strip frame.
                stripX[strip] = imageOffset;
                stripOf[i] = strip;

                if(frameRefs[i] == i)
                {
                    imageOffset += widths[i];
                    strip++;
                    
                    if(widths[i] > maxWidth)
                    {
                        maxWidth = widths[i];
                    }
                    if(heights[i] > maxHeight)
                    {
                        maxHeight = heights[i];
                    }
                    
                }
                else
                {
                    //!!! multiple reference frames must point to the SAME already processed frame
                    stripOf[i] = stripOf[frameRefs[i]];
                }
                    System.out.println("frame : " + i + "    real = " + stripOf[i]);


            }
            for(int i=0; i<frameCount; i++)
            {
                frameSlots[i] = stripX[stripOf[i]];
            }
        } 
        catch (Exception e) 
        {
            // Any failure, including a missing resource, is only printed, leaving the sprite
            // partly loaded.
            System.out.println("Error in sprite: " + spriteName + "    " + e);
        }
        // Resets the current frame, which the constructor used to hold the count.
        frame = 0;
    }

    /**
     * No range check: frameNum must lie in 0..frameCount-1 or the draw calls index past the
     * arrays.
     */
    public final void setFrame(int frameNum) 
    {
        frame =  frameNum;
    }

    public final void drawFrame(int x, int y) 
    {
        // Masking reads the stored offset as unsigned, 0 to 255. Frames starting at or past the
        // right screen edge are skipped; there is no test for the other edges.
        screenX = x + (offsetsX[frame] & 0xff);

        if (screenX >= Game.screenWidth) 
        {
            return;
        }
        screenY = y + (offsetsY[frame] & 0xff);
        
        Game.graphics.setClip(screenX, screenY, widths[frame], heights[frame]);
        // The clip shows only the frame rectangle while the full image is drawn shifted left by
        // the frame's strip position; anchor 0 means top-left.
        Game.graphics.drawImage(image, screenX - frameSlots[frame], screenY, 0);

        
        
    }

    public final void drawFrameClipped(int x, int y, int x2, int y2, int width, int height) 
    {
        screenX = x + (offsetsX[frame] & 0xff);
        if (screenX >= Game.screenWidth)
        {
            return;
        }

        screenY = y + (offsetsY[frame] & 0xff);

        Game.graphics.setClip(screenX, screenY, widths[frame], heights[frame]);
        // clipRect intersects the frame rectangle with the caller's box, so only pixels inside
        // both are drawn.
        Game.graphics.clipRect(x2, y2, width, height);

        Game.graphics.drawImage(image, screenX - frameSlots[frame], screenY, 0);
    }

    

  
}
