package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite model made from reusable image modules and composed into animation frames
public final class Skeleton
{

    // number of image modules made from one big image
    private int moduleCount;
    // module source x location in image 
    private short[] srcX;
    // module source y location in image
    private short[] srcY;
    // module width 
    public short[] width;
    // module height 
    public short[] height;
    // number of frames
    private int frameCount;
    // number of modules for a particular frame
    public byte[] frameModuleCount;
    // module id, xOffset, yOffset, transform for a particular frame
    public short[][] frameModules;
    // number of hot spots for each frame
    private byte[] hotSpotCount;
    // x,y offset for each hot spot
    private short[][] hotSpots;
    // Animation data
    private int sequenceCount;
    // flag for loop animation
    public byte[] loopFlags;
    // number of frame in an animation
    public byte[] sequenceFrameCounts;
    // index of frame in animation, x,y offset of frame, frame delay
    public byte[][] sequenceFrames;
    // Image data
    // image list
    public Image[] images;
    private int imageCount;
    // current image pointer
    public int currentImage;
    //general buffer for animation data
    // animation frame clock
    private byte[] frameTimers;
    // animation frame index
    private byte[] frameIndices;
    // flag indicating if animation end
    boolean[] finished;


    /**
     * With index < 0, offset is a frame id and the raw hotspot coordinate is returned. Otherwise
     * offset is a frame position in sequence index, and that frame's x or y offset is added.
     * border selects the hotspot and coord selects x (0) or y (1). For example, border 2 with
     * coord 1 reads element 5.
     */
    public final int getHotSpotOffset( int index, int offset, int border, int coord )
    {
        int frameId;
        if( index < 0 ) frameId = offset;
        else frameId = sequenceFrames[index][offset * 5];
        if( index < 0 ) return hotSpots[frameId][( border << 1 ) + coord];
        if( coord == 0 ) return sequenceFrames[index][offset * 5 + 1] + hotSpots[frameId][( border << 1 ) + coord];
        else return sequenceFrames[index][offset * 5 + 2] + hotSpots[frameId][( border << 1 ) + coord];
    }


    // use this method to fill the animation data
    public final void load( byte[] data, int numImages, boolean animated )
    {
        // Bytes 0 to 3 are never read, and byte 4 holds the module count. All 16-bit fields are
        // little-endian, so bytes 0x34 0x12 give 0x1234.
        int ofs = 4;
        ofs++;// skip the module count byte
        moduleCount = data[4] & 0xff;

        // number of module (n)
        /*module */
        srcX = new short[moduleCount];
        srcY = new short[moduleCount];
        width = new short[moduleCount];
        height = new short[moduleCount];
        for( int m = 0; m < moduleCount; m++ )
        {
            srcX[m] = ( short )( ( data[ofs++] & 0xff ) + ( ( data[ofs++] & 0xff ) << 8 ) );
            srcY[m] = ( short )( ( data[ofs++] & 0xff ) + ( ( data[ofs++] & 0xff ) << 8 ) );
            width[m] = ( short )( ( data[ofs++] & 0xff ) + ( ( data[ofs++] & 0xff ) << 8 ) );
            height[m] = ( short )( ( data[ofs++] & 0xff ) + ( ( data[ofs++] & 0xff ) << 8 ) );
        }

        /*Frames*/
        frameCount = data[ofs++] & 0xff;

        // number of frame (n)
        frameModuleCount = new byte[frameCount];
        frameModules = new short[frameCount][];
        hotSpotCount = new byte[frameCount];
        hotSpots = new short[frameCount][];
        for( int fr = 0; fr < frameCount; fr++ )
        {
            // Read as a signed byte, so a frame holds at most 127 modules.
            byte modulesInFrame = data[ofs++];
            frameModuleCount[fr] = modulesInFrame;
            // number of modules (n)
            frameModules[fr] = new short[modulesInFrame << 2];
            for( int j = 0; j < modulesInFrame; j++ )
            {
                // Each module takes four shorts: id, x, y and transform. The id and transform are
                // single signed bytes.
                frameModules[fr][j << 2] = ( short )data[ofs++];
                // index (index)
                frameModules[fr][( j << 2 ) + 1] = ( short )( ( data[ofs++] & 0xff ) + ( ( data[ofs++] & 0xff ) << 8 ) );
                // x offset (short)
                frameModules[fr][( j << 2 ) + 2] = ( short )( ( data[ofs++] & 0xff ) + ( ( data[ofs++] & 0xff ) << 8 ) );
                // y offset (short)
                frameModules[fr][( j << 2 ) + 3] = ( short )data[ofs++];
            }

            // Signed byte like the module count. Each hotspot then takes two shorts, x and y.
            byte hotSpotsInFrame = data[ofs++];
            hotSpotCount[fr] = hotSpotsInFrame;
            // number of hotspot (n)
            hotSpots[fr] = new short[hotSpotsInFrame << 1];
            for( int j = 0; j < hotSpotsInFrame; j++ )
            {
                hotSpots[fr][j << 1] = ( short )( ( data[ofs++] & 0xff ) + ( ( data[ofs++] & 0xff ) << 8 ) );
                // x point (short)
                hotSpots[fr][( j << 1 ) + 1] = ( short )( ( data[ofs++] & 0xff ) + ( ( data[ofs++] & 0xff ) << 8 ) );
            }
        }

        // number of sequences (n)
        sequenceCount = data[ofs++] & 0xff;
        // loop flag per sequence
        loopFlags = new byte[sequenceCount];
        // number of frame per loop
        sequenceFrameCounts = new byte[sequenceCount];
        // index of frame, x-offset, y-offset, delay and one more byte per frame
        sequenceFrames = new byte[sequenceCount][];
        for( int s = 0; s < sequenceCount; s++ )
        {
            loopFlags[s] = data[ofs++];
            int frames = data[ofs++] & 0xff;
            sequenceFrameCounts[s] = ( byte )frames;
            // Each frame takes five bytes: frame id, x, y, delay at +3 (read by advance), and one
            // more byte.
            sequenceFrames[s] = new byte[frames * 5];
            for( int j = 0; j < frames; j++ )
            {
                sequenceFrames[s][j * 5] = data[ofs++];
                // index (index)
                sequenceFrames[s][( j * 5 ) + 1] = ( byte )( ( data[ofs++] & 0xff ) + ( ( data[ofs++] & 0xff ) << 8 ) );
                // offset x (byte)
                sequenceFrames[s][( j * 5 ) + 2] = ( byte )( ( data[ofs++] & 0xff ) + ( ( data[ofs++] & 0xff ) << 8 ) );
                // offset y (byte)
                sequenceFrames[s][( j * 5 ) + 3] = data[ofs++];
                // delay (byte)
                sequenceFrames[s][( j * 5 ) + 4] = data[ofs++];
            }
        }

        // reset, advance and drawSequence use these arrays, so they need animated set to true.
        if( animated )
        {
            frameTimers = new byte[sequenceCount];
            frameIndices = new byte[sequenceCount];
            finished = new boolean[sequenceCount];
        }

        imageCount = numImages;
        currentImage = 0;
        // The slots start empty; drawModule draws an outline until an image is set.
        images = new Image[imageCount];
    }


    // Drawing routines
    public final void drawModule( int iModule, Graphics g, int xOffset, int yOffset, int transformation )
    {
        // if image not loaded yet draw framework for module
        if( images[currentImage] == null )
        {
            g.setColor( 0xFF7733 );
            g.drawRect( xOffset, yOffset, width[iModule], height[iModule] );
        }
        else
        {
            Bootstrap.drawRegion( images[currentImage], srcX[iModule], srcY[iModule], width[iModule], height[iModule], transformation, xOffset, yOffset, 0 );

        }
    }


    public final void drawFrame( int frame, Graphics g, int xOffset, int yOffset )
    {
        drawModules( g, xOffset, yOffset, frameModules[frame] );
    }


    public final void drawModules( Graphics g, int xOffset, int yOffset, short[] module )
    {
        // Modules are drawn from last to first, so the first listed module ends up on top.
        for( int i = ( module.length / 4 ) - 1; i >= 0; i-- )
        {
            drawModule( module[i << 2], g, xOffset + module[( i << 2 ) + 1], yOffset + module[( i << 2 ) + 2], module[( i << 2 ) + 3] );
        }
    }


    // Animation functions
    public final void reset( int animationIndex )
    {
        frameIndices[animationIndex] = 0;
        frameTimers[animationIndex] = 0;
        finished[animationIndex] = false;
    }


    /**
     * Moves the frame clock one tick per call.
     */
    public final void advance( int animationIndex, int deltaTime )
    {
        if( finished[animationIndex] ) return;
        byte iFrame = frameIndices[animationIndex];
        frameTimers[animationIndex]++;
        // A frame stays while the timer is at most its delay, so a delay of 3 shows it for 4
        // calls.
        if( frameTimers[animationIndex] > sequenceFrames[animationIndex][iFrame * 5 + 3] )
        {
            frameTimers[animationIndex] = 0;
            if( frameIndices[animationIndex] == sequenceFrameCounts[animationIndex] - 1 )
            {
                // A loop flag of 0 restarts the sequence. Any other value stops it on its last
                // frame, and drawSequence then draws nothing.
                if( loopFlags[animationIndex] == 0 ) reset( animationIndex );
                else finished[animationIndex] = true;
            }
            else
            {
                frameIndices[animationIndex]++;
                return;
            }
        }
    }


    public final void drawSequence( int animationIndex, Graphics g, int xOffset, int yOffset )
    {
        if( finished[animationIndex] ) return;
        byte iFrame = frameIndices[animationIndex];
        drawFrame( sequenceFrames[animationIndex][iFrame * 5], g, xOffset + sequenceFrames[animationIndex][iFrame * 5 + 1], yOffset + sequenceFrames[animationIndex][iFrame * 5 + 2] );
    }

}
