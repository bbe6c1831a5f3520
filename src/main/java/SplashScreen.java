/*
 * A full-screen Canvas that runs a startup sequence on its own thread, then hands the display to
 * nextScreen. run passes through three phases in order. First comes an intro with the game logo, a
 * logo and a five-star rating for about 1.5 seconds. Next is a sound question, held until
 * keyPressed or pointerReleased clears askingSound. Last is an animation: on screens taller than
 * 207 pixels it plays the frames in frameSpecs with optional sound, and otherwise it shows three
 * logo images for a second each. The event thread and the animation thread share only the static
 * flags, which paint also reads to choose what to draw. When run ends, normally or by an
 * exception, the display switches and the images and player are released.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class SplashScreen extends Canvas implements Runnable
{
    private int screenWidth, screenHeight;
    private MIDlet midlet;
    private Displayable nextScreen;
    /**
     * Set by the sound question; playSound checks it together with largeScreen.
     */
    public static boolean soundOn = false;
    /**
     * Phase flags read by run and paint; keyPressed, on the event thread, ends the sound phase by
     * clearing askingSound.
     */
    public static boolean animating = true, askingSound = false;
    /**
     * Like animating and frameIndex, this is static and the constructor does not reset it, so its
     * value carries over to any later instance.
     */
    private static boolean showingIntro = true;
    /**
     * Set true by the constructor and false once run hands over to nextScreen.
     */
    public static boolean active = true;
    private boolean largeScreen;
    /**
     * starCount is how many of the five stars are drawn from the image's left half; it comes from
     * the midlet-star property.
     */
    private int starCount, soundType = 2; // 0 - midi, 1 - wave, 2 - mp3
    private Player player;
    /**
     * logos holds six images on large screens (indices 0 to 5, used by frameSpecs) and three
     * otherwise; logo51 and logo52 are the knee and hand images drawn by drawFrame.
     */
    private Image background, smallLogo, logos[], gameLogo, soundAskImage, starImage, logo51, logo52;
    /**
     * Layout values computed in loadImages. textOffset and frameOffset stay 0 except on
     * 320-pixel-high screens.
     */
    private int logoX, logoY, starGap, textOffset, frameOffset;
    private volatile Thread thread;
    /**
     * The time the previous animation frame finished, used by run to keep frames at least
     * frameDelay apart; 0 means no frame has finished yet.
     */
    public long lastFrameTime = 0;
    private static int frameDelay = 40, frameIndex = 0;
    /**
     * xPositions are the x centres of the three animation columns, replaced in loadImages for some
     * screen sizes. offsets are added to y 100 + textOffset. rowKinds are markers that, with image
     * index 5, choose what drawFrame shows. Both must be declared before frameSpecs, whose
     * initialiser copies their values at construction.
     */
    public int xPositions[] = {35, 88, 140}, offsets[] = { 16, 14, 5, 1, -3, -2, 2 }, rowKinds[] = { 18, 15, -2, 0 };
    /**
     * One row per animation frame: three (image index, value) pairs for columns 0 to 2, then the
     * frame's sleep in milliseconds at index 6. A trailing eighth element is not read in this
     * class. Index -1 leaves a column empty, 3 and 4 draw at the first and third column's x, 5
     * selects by rowKinds, and any other index draws logos[index] at y 100 + value + textOffset.
     */
    public int frameSpecs[][] = {

        // splash

        { 2, offsets[6], 0, offsets[6], 1, offsets[6], 500 },
        { 2, offsets[2], 0, offsets[2], 1, offsets[2], frameDelay },
        { 2, offsets[1], 0, offsets[1], 1, offsets[1], frameDelay },
        { 2, offsets[0], 0, offsets[0], 1, offsets[0], frameDelay, 2 },
        
        // text

        { -1, rowKinds[0], -1, rowKinds[0], -1, rowKinds[0], frameDelay },
        { -1, rowKinds[0], 5, rowKinds[0], -1, rowKinds[0], frameDelay },
        { -1, rowKinds[0], 5, rowKinds[1], -1, rowKinds[0], frameDelay },
        { -1, rowKinds[0], 5, rowKinds[2], -1, rowKinds[0], frameDelay },
        { -1, rowKinds[0], 5, rowKinds[3], -1, rowKinds[0], frameDelay },

        { -1, rowKinds[0], 5, rowKinds[0], -1, rowKinds[0], frameDelay },
        { -1, rowKinds[0], 5, rowKinds[1], 5, rowKinds[0], frameDelay, 1 },
        { -1, rowKinds[0], 5, rowKinds[2], 5, rowKinds[1], frameDelay },
        { 5, rowKinds[0], 5, rowKinds[3], 5, rowKinds[2], frameDelay },
        { 5, rowKinds[1], 5, rowKinds[0], 5, rowKinds[3], frameDelay },
        { 5, rowKinds[2], 5, rowKinds[1], 5, rowKinds[0], frameDelay },
        { 5, rowKinds[3], 5, rowKinds[2], 5, rowKinds[1], frameDelay },
        { 5, rowKinds[0], 5, rowKinds[3], 5, rowKinds[2], frameDelay },
        { 5, rowKinds[1], 5, rowKinds[0], 5, rowKinds[3], frameDelay },
        { 5, rowKinds[2], 2, offsets[0], 5, rowKinds[0], frameDelay },
        { 5, rowKinds[3], 2, offsets[1], 5, rowKinds[1], frameDelay },
        { 5, rowKinds[0], 2, offsets[2], 5, rowKinds[2], frameDelay },
        { 5, rowKinds[1], 2, offsets[3], 5, rowKinds[3], frameDelay },
        { 5, rowKinds[2], 2, offsets[4], 5, rowKinds[0], frameDelay },
        { 5, rowKinds[3], 2, offsets[5], 5, rowKinds[1], frameDelay },

        // knee

        { 3, offsets[0], 2, offsets[6], 5, rowKinds[2], frameDelay },
        { 3, offsets[1], 2, offsets[6], 5, rowKinds[3], frameDelay },
        { 3, offsets[2], 2, offsets[6], 5, rowKinds[0], frameDelay },
        { 3, offsets[3], 2, offsets[6], 5, rowKinds[1], frameDelay },
        { 3, offsets[4], 2, offsets[6], 5, rowKinds[2], frameDelay },
        { 3, offsets[5], 2, offsets[6], 5, rowKinds[3], frameDelay },

        // hand
        
        { 4, offsets[0], 2, offsets[6], 3, offsets[6], frameDelay },
        { 4, offsets[1], 2, offsets[6], 3, offsets[6], frameDelay },
        { 4, offsets[2], 2, offsets[6], 3, offsets[6], frameDelay },
        { 4, offsets[6], 2, offsets[6], 3, offsets[6], 1000 }
    };
    
    /**
     * Reads the star count (default 5) and sound format from the MIDlet properties; a non-numeric
     * value makes parseInt throw out of the constructor. largeScreen must be set before loadImages
     * and loadSound, which both branch on it. The canvas becomes current before the thread starts.
     */
    public SplashScreen( MIDlet midlet, Displayable nextScreen, int screenWidth, int screenHeight, boolean soundQuery)
    {
        active = true;
        setFullScreenMode(true);
        this.midlet = midlet;
        this.nextScreen = nextScreen;
        askingSound = soundQuery;
        String str = midlet.getAppProperty("midlet-star"); starCount = ( str != null ? Integer.parseInt( str.trim() ) : 5 ); // defaults to five.
        str = midlet.getAppProperty( "midlet-sound" );
        soundType = ( str == null ? soundType : Integer.parseInt( str.trim() ) ); // defaults to MP3 (MIDI, WAV, MP3)
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        largeScreen = this.screenHeight > 207;
        loadImages();
        loadSound();
        Display.getDisplay( this.midlet ).setCurrent( this );
        (thread = new Thread( this )).start();
    } // SplashScreen
    
    /**
     * During the sound question, a tap in the bottom 33 pixels within 23 pixels of the left or
     * right edge acts as the left or right soft key.
     */
    public final void pointerReleased(int x, int y) // soft key touch emulation
    {
       if (askingSound) {
          if (x < 23 && y > screenHeight - 33) {
             keyPressed(-6);
          } else if (x > screenWidth - 23 && y > screenHeight - 33) {
             keyPressed(-7);
          }
       }
    }
    
    public final void keyPressed( int key )
    {
        if ( askingSound )
        {
            // Left soft-key codes set soundOn to largeScreen and right ones to its opposite. On
            // small screens soundOn has no audible effect, because playSound also needs
            // largeScreen. Any other key returns here and leaves the question open.
            if ( key == -6 || key == -21 || key == 21 ) soundOn = largeScreen;
            else if ( key == -7 || key == -22 || key == 22 ) soundOn = !largeScreen;
            else return;
            // Clearing askingSound lets run leave its polling loop and start the animation.
            animating = true;
            askingSound = false;
        }
    } // keyPressed
    
    
    public final void paint( Graphics g )
    {
        // The branches follow the phase flags in the order run passes through them.
        if ( showingIntro )
        {
            g.setColor( 0 );
            g.fillRect( 0, 0, screenWidth, screenHeight );
            // The game logo is centred horizontally and vertically within the top half of the
            // screen.
            g.drawImage( gameLogo, ( screenWidth - gameLogo.getWidth() ) >> 1, ( ( screenHeight / 2 ) - gameLogo.getHeight() ) >> 1, Graphics.TOP | Graphics.LEFT );
            g.drawImage( largeScreen ? logos[2] : smallLogo, logoX, logoY, Graphics.TOP | Graphics.LEFT );
            int starY = logoY + ( ( ( largeScreen ? logos[2] : smallLogo ).getHeight() - starImage.getHeight() ) >> 1 );
            // Five stars follow the logo, each half a star image wide and starGap apart. The first
            // starCount use the image's left half and the rest its right half, through drawStar's
            // offset.
            for ( int i = 0; i < 5; i++ ) drawStar( logoX + ( largeScreen ? logos[2].getWidth() : smallLogo.getWidth() ) + starGap + i * ( starGap + ( starImage.getWidth() >> 1 ) ), starY, ( i < starCount ? 0 : ( starImage.getWidth() >> 1 ) ), 0, g );
        } // if
        else if ( askingSound )
        {
            // Drawn over the intro without clearing it, anchored to the bottom-left corner.
            g.drawImage(soundAskImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        } // else if
        else if ( animating )
        {
            g.setColor( 0 );
            g.fillRect( 0, 0, screenWidth, screenHeight );
            // Small screens show logos[frameIndex] centred; run ends the phase before frameIndex
            // passes the last logo.
            if ( largeScreen ) drawFrame( g );
            else g.drawImage( logos[frameIndex], ( screenWidth - logos[frameIndex].getWidth() ) >> 1, ( screenHeight - logos[frameIndex].getHeight() ) >> 1, Graphics.TOP | Graphics.LEFT );
        } // else if
        else
        {
            g.setColor(0);
            // After the animation, only an area the size of the clip is blackened.
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
    } // paint
    
    
    /**
     * Only clears the thread reference; called from run's finally block.
     */
    private synchronized void stopThread()
    {
        if ( thread != null )
        {
            thread = null;
        }
    } // stopThread
    
    /**
     * Each phase loop repaints, then sleeps. serviceRepaints inside repaintRegion waits for paint
     * to finish, so frameIndex does not change while a frame is being drawn.
     */
    public final void run()
    {
        try
        {
            int i = 0;
            while ( showingIntro )
            {
                repaintRegion(-1 /* full screen */);
                Thread.sleep( 500 );
                // Three intro repaints 500 ms apart, about 1.5 seconds in all.
                showingIntro = ( ++i < 3 );
            }
            // Polls every 200 ms until keyPressed clears askingSound, repainting the area below
            // the logo.
            while ( askingSound )
            {
                repaintRegion(0 /* lower half */);
                Thread.sleep( 200 );
            }
            while ( animating )
            {
                if ( largeScreen )
                {
                    // Sound starts with the first frame, if the player chose it.
                    if ( frameIndex == 0 ) playSound();
                    repaintRegion(-1 /* full screen */);
                    // Each frame's delay comes from frameSpecs: 500 ms for the first row, 1000 ms
                    // for the last and frameDelay for the rest.
                    Thread.sleep( frameSpecs[frameIndex][6] );
                    ++frameIndex;
                    // keep at least frameDelay between frames
                    long time;
                    // The extra wait applies only when less than frameDelay has passed since the
                    // previous frame finished.
                    if ( lastFrameTime != 0 && ( time = System.currentTimeMillis() - lastFrameTime ) < frameDelay )
                    {
                        Thread.sleep( frameDelay - time );
                    }
                    lastFrameTime = System.currentTimeMillis();
                    // Clearing animating after the last row sends paint to its black branch
                    // instead of drawFrame, whose frameSpecs[frameIndex] would now be out of
                    // range.
                    if ( frameIndex >= frameSpecs.length ) animating = false;
                } // if
                else
                {
                    repaintRegion(-1 /* full screen */);
                    Thread.sleep( 1000 );
                    ++frameIndex;
                    // Small screens show each of the three logos for one second.
                    if ( frameIndex >= logos.length ) animating = false;
                } // else
            } // while
        } // try
        catch ( Exception ex )
        {
            // Any exception, including an interrupt during a sleep, ends the sequence early; the
            // finally block still runs and switches screens.
            return;
        }
        finally
        {
            stopThread();
            // Setting the main screen as the current one
            if ( nextScreen != null )
            {
                // Resources are released only after the display has switched to nextScreen. With a
                // null nextScreen the canvas stays current and keeps its images and player.
                active = false;
                Display.getDisplay( midlet ).setCurrent( nextScreen );
                releaseResources();
            } // if
        } // finally               
    } // run
    
    
    /**
     * Loads every image from /bin/sp/ and derives the layout. Any failure ends loading at that
     * point and leaves later images null and the layout values 0.
     */
    private void loadImages()
    {
        try
        {
            final String ext = ".png";
            starImage = Image.createImage( "/bin/sp/star" + ext );
            gameLogo = Image.createImage( "/bin/sp/gameLogo" + ext );
            soundAskImage = Image.createImage( "/bin/sp/soundAsk" + ext );
            // Large screens load logo0 to logo5 for frameSpecs, small ones logo0 to logo2.
            logos = new Image[ largeScreen ? 6 : 3 ];
            for ( int i = 0; i < logos.length; i++ ) logos[i] = Image.createImage( "/bin/sp/logo" + i + ext );
            if ( largeScreen )
            {
                background = Image.createImage( "/bin/sp/bg" + ext );
                logo51 = Image.createImage( "/bin/sp/logo51" + ext );
                logo52 = Image.createImage( "/bin/sp/logo52" + ext );
                // 320-pixel-high screens get wider column spacing and move the text and knee/hand
                // images down by textOffset and frameOffset. A 208 by 208 screen gets only its own
                // column x values, and other sizes keep the defaults.
                switch ( screenHeight )
                {
                    case 320:
                        xPositions[0] = 49;
                        xPositions[1] = 120;
                        xPositions[2] = 190;
                        textOffset = 58;
                        frameOffset = 38;
                        break;
                    case 208:
                        if ( screenWidth == 208 )
                        {
                            xPositions[0] = 51;
                            xPositions[1] = 102;
                            xPositions[2] = 154;
                        } // if
                        break;
                } // switch
            } // if
            else smallLogo = Image.createImage( "/bin/sp/logoo" + ext );
            starGap = 2;
            // Centres the logo, one starGap and five half-width stars with their gaps. E.g. a
            // 240-wide screen with a 20-pixel star image and a 100-pixel logo gives (240 - 60 -
            // 100 - 2) >> 1 = 39. logos[2] is measured even on small screens, where paint draws
            // smallLogo instead.
            logoX = ( screenWidth - 5 /* stars */ * ( starGap + starImage.getWidth() / 2 ) - logos[2].getWidth() - starGap ) >> 1;
            logoY = ( screenHeight >> 1 );
        } // try
        catch ( Exception ex )
        {
            return;
        } // catch
    } // loadImages
    
    /**
     * Picks the audio file by soundType: 0 MIDI, 1 WAV, 2 MP3. A soundType outside 0 to 2 leaves
     * player null, so realize throws and the catch leaves no player. Realizing and prefetching
     * here leaves less for start to do in playSound.
     */
    private void loadSound()
    {
        // load the sound only when it may be played
        if ( askingSound && largeScreen )
        {
            try
            {
                switch ( soundType )
                {
                    case 0: player = Manager.createPlayer( midlet.getClass().getResourceAsStream( "/bin/sp/sound1.mid" ), "audio/midi" ); break;
                    case 1: player = Manager.createPlayer( midlet.getClass().getResourceAsStream( "/bin/sp/sound1.wav" ), "audio/x-wav" ); break;
                    case 2: player = Manager.createPlayer( midlet.getClass().getResourceAsStream( "/bin/sp/sound1.mp3" ), "audio/mpeg" ); break;
                } // switch
                player.realize();
                player.prefetch();
            } // try
            catch ( Exception ex )
            {
                return;
            } // catch
        } // if
    } // loadSound
    
    private void playSound()
    {
        if ( soundOn && largeScreen )
        {
            try
            {
                if ( player != null )
                {
                    VolumeControl vc;
                    // Sets the volume to the top of VolumeControl's 0 to 100 scale when the player
                    // offers the control.
                    if ( ( vc = (VolumeControl)player.getControl( "VolumeControl" ) ) != null ) vc.setLevel( 100 );
                    player.start();
                    // Lets other threads run before the animation thread goes on to its frame
                    // sleep.
                    Thread.yield();
                } // if
            } // try
            catch ( Exception ex )
            {
                return;
            } // catch
        } // if
    } // playSound
    
    /**
     * Drops the image references so they can be reclaimed, and closes the player. run calls this
     * only after the display has switched away.
     */
    private void releaseResources()
    {
        gameLogo = soundAskImage = starImage = background = null;
        for ( int i = 0; i < logos.length; i++ ) logos[i] = null;
        logos = null;
        logo51 = logo52 = smallLogo = null;
        if ( player != null )
        {
            player.close();
            player = null;
        } // if
    } // releaseResources
    
    /**
     * Draws the background, then each column of the current frameSpecs row as frameSpecs
     * describes.
     */
    private void drawFrame(Graphics g)
    {
        if (largeScreen) {
            g.drawImage(background, 0, 0, 0);
            int x = 0;
            for (int i = 0; i < 3; i++) {
                if (frameSpecs[frameIndex][i * 2] != -1) // splash specs
                {
                    x = xPositions[i];
                    // Indices 3 and 4 draw at the first or third column's x, whichever column they
                    // appear in.
                    if (frameSpecs[frameIndex][i * 2] == 3) x = xPositions[0];
                    else if (frameSpecs[frameIndex][i * 2] == 4) x = xPositions[2];
                    
                    if (frameSpecs[frameIndex][i * 2] == 5) {
                        // Knee and hand images are shifted one pixel left in columns 1 and 2. With
                        // rowKinds[3], index 5 draws nothing.
                        final int offs[] = {0, -1, -1};
						if (frameSpecs[frameIndex][i * 2 + 1] == rowKinds[0])
                        {
							// knee
                            g.drawImage(logo51, x + offs[i], 73 + frameOffset, Graphics.TOP | Graphics.HCENTER);
						} // if
                        else
						if (frameSpecs[frameIndex][i * 2 + 1] == rowKinds[1])
                        {
                            // rowKinds[1] with index 5 draws logos[5] at the base text height.
                            g.drawImage(logos[frameSpecs[frameIndex][i * 2]], x, 100 + textOffset, Graphics.VCENTER | Graphics.HCENTER);
						} // if
                        else
						if (frameSpecs[frameIndex][i * 2 + 1] == rowKinds[2])
                        {
							// hand
                            g.drawImage(logo52, x + offs[i], 72 + frameOffset, Graphics.TOP | Graphics.HCENTER);
						} // if
					} // if
                    else g.drawImage(logos[frameSpecs[frameIndex][i * 2]], x, 100 + frameSpecs[frameIndex][i * 2 + 1] + textOffset, Graphics.VCENTER | Graphics.HCENTER);
				} // if
            } // for
        } // if
    }
    
    // 0 repaints the area below the logo, anything else the full screen
    private void repaintRegion(int region)
    {
        int x = 0, y = 0, width = 0, height = 0;
        switch ( region )
        {
            default /* full screen */: y = 0; width = screenWidth; height = screenHeight; break;
            // The lower region starts below the screen middle plus logos[2]'s height, so it needs
            // logos to have loaded.
            case 0 /* lower half */: y = ( screenHeight >> 1 ) + logos[2].getHeight(); width = screenWidth; height = screenHeight >> 1; break;
        } // switch
        repaint( x, y, width, height );
        serviceRepaints();
    } // repaintRegion
    
    private void drawStar( int x, int y, int sx, int sy, Graphics g )
    {
        // starImage is used as two halves. Clipping to a half-width window at (x, y) and shifting
        // the image left by sx shows the left half when sx is 0 and the right half when sx is half
        // the width. The clip is then reset to the full screen.
        g.setClip( x, y, starImage.getWidth() >> 1, starImage.getHeight() );
        g.drawImage( starImage, x - sx, y - sy, Graphics.TOP | Graphics.LEFT );
        g.setClip( 0, 0, screenWidth, screenHeight );
    } // drawStar
    
} // SplashScreen
