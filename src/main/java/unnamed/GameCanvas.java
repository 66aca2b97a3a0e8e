/*
 * Full-screen canvas that records its size in Screen, hands painting to GameController and
 * forwards key and pointer events to KeyInput. Hiding and showing the canvas pause and resume the
 * midlet, and repaintPending is cleared after every paint attempt.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class GameCanvas extends Canvas
{

  public         GameCanvas( GameController game )
  {

    setFullScreenMode( true );
    // The size is read after full-screen mode is switched on, so the stored values can cover the
    // full-screen area rather than the area left beside a soft-key bar.
    Screen.screenWidth = ( short ) getWidth();
    Screen.screenHeight = ( short ) getHeight();
    GameCanvas.game = game;

  }

  protected final void paint( Graphics g )
  {

    try
    {
      if( Midlet.paused || GameController.started == false ) return;
      GameController.paintScreen( g );
    }
    finally
    {
      // This sits in a finally block, so the flag drops even when painting is skipped while paused
      // or not started, or when paintScreen throws.
      GameCanvas.repaintPending = false;
    }

  }

  protected final void keyPressed( int keyCode )
  {

    KeyInput.setKey( keyCode, true );

  }

  protected final void keyReleased( int keyCode )
  {

    KeyInput.setKey( keyCode, false );

  }

  protected final void pointerPressed( int x, int y )
  {

    KeyInput.touchPressed( x, y );

  }

  protected final void pointerDragged( int x, int y )
  {

    KeyInput.touchDragged( x, y );

  }

  protected final void pointerReleased( int x, int y )
  {

    KeyInput.touchReleased( x, y );

  }

  protected final void hideNotify()
  {


    Midlet.pause();

  }

  protected final void showNotify()
  {


    Midlet.resume();

  }

  public static void drawRegion
    (Graphics g, Image src, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int anchor)
  {

    // The anchor argument is ignored; regions are always drawn with anchor 0
    g.drawRegion( src, xSrc, ySrc, width, height, transform, xDest, yDest, 0 );

  }

  private static GameController game;

  /**
   * Public and static so code outside the canvas can read and set it; within this class only paint
   * writes it, and always to false.
   */
  public static        boolean repaintPending = false;

}
