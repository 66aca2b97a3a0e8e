/*
 * Draws one frame of an image-based sprite in one of two ways: by slicing equal-size cells from a
 * grid image, or by assembling a frame from rectangular parts of a sheet described by SpriteData.
 * Callers set the public frame, offsetX, offsetY and transform fields, then call draw or hitTest.
 * For part-based sprites, setAnimation selects a frame sequence, and draw advances through it
 * using Midlet.lastFrameTime. While an animation is set, frame is a position in that sequence
 * rather than a frame id. Both constructors register the sprite with AssetCache.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class Sprite
{

  // 1: frames cut from a grid image, 2: frames assembled from parts described in .bin data
  private byte spriteType = -1;

  /**
   * Row 0 leaves a part's transform unchanged; rows 4 and above swap the axes, which is why draw
   * places those parts with their x and y offsets exchanged.
   */
  public static final byte[][] transformTable = // [sprite transform][part transform] -> resulting part transform
    {
      {
        0, 1, 2, 3, 4, 5, 6, 7
      }, // No trans
        {
          1, 0, 3, 2, 6, 7, 4, 5
      }, // Mirror Y
        {
          2, 3, 0, 1, 5, 4, 7, 6
      }, // Mirror X
        {
          3, 2, 1, 0, 7, 6, 5, 4
      }, // Mirror Y + X
        {
          4, 5, 6, 7, 0, 1, 2, 3
      }, // Mirror Y/X
        {
          5, 4, 7, 6, 2, 3, 0, 1
      }, // Mirror Y/X + Y
        {
          6, 7, 4, 5, 1, 0, 3, 2
      }, // Mirror Y/X + X
        {
          7, 6, 5, 4, 3, 2, 1, 0
      }, // Mirror Y/X + Y + X
    };

  public Sprite( Image image, int frameWidth, int frameHeight )
  {

    spriteType = 1;
    this.image = image;

    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
    // Only whole cells are counted: a 70×32 image with 16×16 frames gives 4 × 2 = 8 frames, and
    // the last 6 pixel columns are ignored.
    frameCount = ( image.getWidth() / frameWidth ) * ( image.getHeight() / frameHeight );

    AssetCache.addDrawable( this );

  }

  public Sprite( String fileName )
  {

    spriteType = 2;

    String imageFileName;
    // The .png name is the text before the first ".bin" in any letter case, so "hero.bin" loads
    // "hero.png"; a name without ".bin" makes substring throw.
    int binPos = fileName.toLowerCase().indexOf( ".bin" );
    imageFileName = fileName.substring( 0, binPos ) + ".png";

    // Both assets must already be in AssetCache; a missing one ends construction with a
    // RuntimeException.
    image = ( Image ) AssetCache.getCached( imageFileName );
    data = ( SpriteData ) AssetCache.getCached( fileName );

    if( image == null ) throw new RuntimeException( "Sprite <" + imageFileName + "> image is null." );
    if( data == null ) throw new RuntimeException( "Sprite <" + fileName + "> data is null." );

    AssetCache.addDrawable( this );

  }

  public final void draw( Graphics g )
  {

    if( spriteType == 1 )
    {

      int srcX;
      int srcY;

      // Cells are numbered row by row. With a 64-pixel-wide image and 16×16 cells, frame 5 gives
      // srcX 80, so srcY is row 1 (16) and the modulo leaves column 16. The image width must be a
      // multiple of frameWidth for this to land on cell edges.
      srcX = frameWidth * frame;
      srcY = ( srcX / image.getWidth() ) * frameHeight;

      srcX = srcX % image.getWidth();

      // Grid sprites accept only transform 0 and transform 2; any other value throws.
      if( transform == 0 )
      {

        GameCanvas.drawRegion
          (
            g,
            image,
            srcX,
            srcY,
            frameWidth,
            frameHeight,
            transform,
            offsetX,
            offsetY,
            0
          );

      } else if( transform == 2 )
      {

        GameCanvas.drawRegion
          (
            g,
            image,
            srcX,
            srcY,
            frameWidth,
            frameHeight,
            transform,
            offsetX,
            offsetY,
            0
          );

      } else throw new RuntimeException( "Transform " + transform + " not supported." );

    } else if( spriteType == 2 )
    {

      int frameId = frame;
      if( animation != -1 )
      {
        if( Midlet.lastFrameTime - lastTick > 100 * data.sequenceDurations[ animation ] ) lastTick = Midlet.lastFrameTime; // Skip a long catch-up
        // Advances one frame per elapsed sequence duration and carries the remainder. With a
        // duration of 50 and 130 ms elapsed, two advances run and lastTick moves 100 ms, leaving
        // 30 ms for the next draw.
        while( Midlet.lastFrameTime - lastTick > data.sequenceDurations[ animation ] )
        {
          lastTick += data.sequenceDurations[ animation ];
          advance();
        }
        // With an animation set, frame is a position in the sequence and is mapped to the real
        // frame id here.
        frameId = data.frameSequences[ animation ][ frame ];
      }

      // The frame offset is the frame's origin; subtracting it places that origin at offsetX,
      // offsetY.
      short frameOffsetX = data.frameOffsetX[ frameId ];
      short frameOffsetY = data.frameOffsetY[ frameId ];

      short[] parts = data.frameParts[ frameId ];
      // Parts are stored flat, four shorts each: part id, part transform, x offset and y offset
      // within the frame.
      for( int partsPointer = 0; partsPointer < parts.length; )
      {

        int partId = parts[ partsPointer++ ];
        int partTransform = parts[ partsPointer++ ];
        int partOffsetX = parts[ partsPointer++ ];
        int partOffsetY = parts[ partsPointer++ ];

        int partX = data.partX[ partId ];
        int partY = data.partY[ partId ];

        int partWidth = data.partWidth[ partId ];
        int partHeight = data.partHeight[ partId ];

        // Combines the sprite's transform with the part's own, so a part already mirrored in the
        // data is mirrored back when the whole sprite is mirrored the same way.
        partTransform = transformTable[ transform ][ partTransform ];

        if( transform == 0 )
        {
          GameCanvas.drawRegion
            (
              g,
              image,
              partX,
              partY,
              partWidth,
              partHeight,
              partTransform,

              offsetX + partOffsetX - frameOffsetX,
              offsetY + partOffsetY - frameOffsetY,

              0
            );

        } else if( transform == 1 )
        {
          // For a vertical mirror, the y offset is negated and the part's height minus 1 is
          // subtracted, so its bottom edge lands where its top edge would be unmirrored.
          GameCanvas.drawRegion
            (
              g,
              image,
              partX,
              partY,
              partWidth,
              partHeight,
              partTransform,

              offsetX + partOffsetX - frameOffsetX,
              offsetY - partOffsetY + frameOffsetY - partHeight + 1,

              0
            );
        } else if( transform == 2 )
        {
          // For a horizontal mirror, a part at x offset 3 and width 10 (frame offset 0) covers
          // columns 3 to 12 unmirrored and is placed at offsetX - 12, covering -12 to -3.
          GameCanvas.drawRegion
            (
              g,
              image,
              partX,
              partY,
              partWidth,
              partHeight,
              partTransform,

              offsetX - partOffsetX + frameOffsetX - partWidth + 1,
              offsetY + partOffsetY - frameOffsetY,

              0
            );
        } else if( transform == 3 )
        {
          GameCanvas.drawRegion
            (
              g,
              image,
              partX,
              partY,
              partWidth,
              partHeight,
              partTransform,

              offsetX - partOffsetX + frameOffsetX - partWidth + 1,
              offsetY - partOffsetY + frameOffsetY - partHeight + 1,

              0
            );

        } else if( transform == 4 )
        {
          // Transforms 4 to 7 swap the axes: the part's y offset moves it along x and its x offset
          // along y, with the same negate-and-shift on each mirrored axis.
          GameCanvas.drawRegion
            (
              g,
              image,
              partX,
              partY,
              partWidth,
              partHeight,
              partTransform,

              offsetX + partOffsetY - frameOffsetY,
              offsetY + partOffsetX - frameOffsetX,

              0
            );
        } else if( transform == 5 )
        {
          GameCanvas.drawRegion
            (
              g,
              image,
              partX,
              partY,
              partWidth,
              partHeight,
              partTransform,

              offsetX - partOffsetY + frameOffsetY - partHeight + 1,
              offsetY + partOffsetX - frameOffsetX,

              0
            );

        } else if( transform == 6 )
        {
          GameCanvas.drawRegion
            (
              g,
              image,
              partX,
              partY,
              partWidth,
              partHeight,
              partTransform,

              offsetX + partOffsetY - frameOffsetY,
              offsetY - partOffsetX + frameOffsetX - partWidth + 1,

              0
            );

        } else if( transform == 7 )
        {
          GameCanvas.drawRegion
            (
              g,
              image,
              partX,
              partY,
              partWidth,
              partHeight,
              partTransform,

              offsetX - partOffsetY + frameOffsetY - partHeight + 1,
              offsetY - partOffsetX + frameOffsetX - partWidth + 1,

              0
            );

        } else throw new RuntimeException( "Transform " + transform + " not supported." );

      }

    } else throw new RuntimeException( "Invalid sprite type." );

  }

  /**
   * Returns the horizontal span of the frame's parts, taken from their x offsets and widths
   * without applying any transform. For parts at x 0 width 10 and x 5 width 20, the span is 0 to
   * 24, so the result is 25. With an animation set, frame is read as a position in the current
   * sequence. A frame with no parts gives 1.
   */
  public final int frameWidthOf( int frame )
  {

    if( spriteType == 1 )
    {
      return frameWidth;
    } else if( spriteType == 2 )
    {

      int frameId = frame;
      if( animation != -1 ) frameId = data.frameSequences[ animation ][ frame ];

      // One flag for each bound
      boolean minSet = false;
      boolean maxSet = false;

      int minX = 0;
      int maxX = 0;

      short[] parts = data.frameParts[ frameId ];
      for( int partsPointer = 0; partsPointer < parts.length; )
      {

        int partId = parts[ partsPointer++ ];
        partsPointer++;
        int partOffsetX = parts[ partsPointer++ ];
        partsPointer++;

        int partWidth = data.partWidth[ partId ];

        if( minSet == false || minX > partOffsetX )
        {
          minSet = true;
          minX = partOffsetX;
        }
        if( maxSet == false || maxX < ( partOffsetX + partWidth - 1 ) )
        {
          maxSet = true;
          maxX = partOffsetX + partWidth - 1;
        }

      }

      return maxX - minX + 1;

    } else throw new RuntimeException( "Invalid sprite type." );

  }

  /**
   * Uses the same span computation as frameWidthOf, but over y offsets and part heights.
   */
  public final int frameHeightOf( int frame )
  {

    if( spriteType == 1 )
    {
      return frameHeight;
    } else if( spriteType == 2 )
    {

      int frameId = frame;
      if( animation != -1 ) frameId = data.frameSequences[ animation ][ frame ];

      // One flag for each bound
      boolean minSet = false;
      boolean maxSet = false;

      int minY = 0;
      int maxY = 0;

      short[] parts = data.frameParts[ frameId ];
      for( int partsPointer = 0; partsPointer < parts.length; )
      {

        int partId = parts[ partsPointer++ ];
        partsPointer++;
        partsPointer++;
        int partOffsetY = parts[ partsPointer++ ];

        int partHeight = data.partHeight[ partId ];

        if( minSet == false || minY > partOffsetY )
        {
          minSet = true;
          minY = partOffsetY;
        }
        if( maxSet == false || maxY < ( partOffsetY + partHeight - 1 ) )
        {
          maxSet = true;
          maxY = partOffsetY + partHeight - 1;
        }

      }

      return maxY - minY + 1;

    } else throw new RuntimeException( "Invalid sprite type." );

  }

  /**
   * For part-based sprites this is the number of frames defined in the data, not the length of any
   * sequence.
   */
  public final int getFrameCount()
  {

    if( spriteType == 1 )
    {
      return frameCount;
    } else if( spriteType == 2 )
    {
      return data.frameParts.length;
    } else throw new RuntimeException( "Invalid sprite type." );

  }

  /**
   * Grid sprites have no sequences, so they report 0.
   */
  public final int getAnimationCount()
  {

    if( spriteType == 1 )
    {
      return 0;
    } else if( spriteType == 2 )
    {
      return data.frameSequences.length;
    } else throw new RuntimeException( "Invalid sprite type." );

  }

  /**
   * Tests whether point (pointX, pointY) falls on the sprite drawn at (x, y), ignoring offsetX
   * and offsetY. Part-based sprites return true on the first part whose rectangle, placed as draw
   * would place it for transform 0 or 2, contains the point; any other transform throws. Whole
   * rectangles are tested, so transparent pixels inside a part count as hits.
   */
  public final boolean hitTest( int x, int y, int pointX, int pointY )
  {

    boolean result = false;

    if( spriteType != 1 )
    {
      if( spriteType == 2 )
      {

        int frameId = frame;
        if( animation != -1 ) frameId = data.frameSequences[ animation ][ frame ];

        short frameOffsetX = data.frameOffsetX[ frameId ];
        short frameOffsetY = data.frameOffsetY[ frameId ];

        short[] parts = data.frameParts[ frameId ];
        for( int partsPointer = 0; partsPointer < parts.length; )
        {

          int partId = parts[ partsPointer++ ];
          int partTransform = parts[ partsPointer++ ];
          int partOffsetX = parts[ partsPointer++ ];
          int partOffsetY = parts[ partsPointer++ ];

          int partWidth = data.partWidth[ partId ];
          int partHeight = data.partHeight[ partId ];

          partTransform = transformTable[ transform ][ partTransform ];

          if( transform == 0 )
          {
            if
              (
                pointX >= x + partOffsetX - frameOffsetX
                  && pointX <= x + partWidth + partOffsetX - frameOffsetX
                  && pointY >= y + partOffsetY - frameOffsetY
                  && pointY <= y + partHeight + partOffsetY - frameOffsetY
                )
            {
              return true;
            }

          } else if( transform == 2 )
          {
            if
              (
                pointX
                  >= x - partOffsetX + frameOffsetX - partWidth + 1
                  && pointX <= x - partOffsetX + frameOffsetX - partWidth + 1 + partWidth
                  && pointY >= y + partOffsetY - frameOffsetY
                  && pointY <= y + partHeight + partOffsetY - frameOffsetY
                )
            {
              return true;
            }
          } else throw new RuntimeException( "Transform " + partTransform + " not supported." );

        }

      } else throw new RuntimeException( "Invalid sprite type." );
    } else
    {

      // Grid sprites test the whole cell regardless of transform, and both edges are inclusive, so
      // a 16-pixel cell accepts 17 x positions.
      result = pointX >= x && pointX <= x + frameWidth && pointY >= y && pointY <= y + frameHeight;

    }

    return result;

  }

  /**
   * Steps frame by one. Grid sprites and part sprites without an animation wrap to 0 after the
   * last frame. With an animation, a looping sequence wraps and a non-looping one stays on its
   * last position.
   */
  public final void advance()
  {

    frame++;
    if( spriteType == 1 )
    {
      if( frame >= frameCount ) frame = 0;
    } else if( spriteType == 2 )
    {
      if( animation != -1 )
      {
        if( frame >= data.frameSequences[ animation ].length )
        {
          if( looping )
          {
            frame = 0;
          } else
          {
            frame = data.frameSequences[ animation ].length - 1;
          }
        }
      } else
      {
        if( frame >= data.frameParts.length ) frame = 0;
      }
    } else throw new RuntimeException( "Invalid sprite type." );

  }

  /**
   * Restarts at position 0 and bases timing on the current Midlet.lastFrameTime, so the first
   * advance comes one sequence duration later. Passing -1 returns to drawing frame as a plain
   * frame id.
   */
  public final void setAnimation( int animation, boolean looping )
  {

    this.animation = animation;
    lastTick = Midlet.lastFrameTime;
    finished = false;
    this.looping = looping;
    frame = 0;

  }

  public final int getAnimation()
  {

    return animation;

  }

  /**
   * True only for a non-looping animation resting on its last position; a looping animation, or no
   * animation, always reports false.
   */
  public final boolean isAnimationDone()
  {

    if( this.animation != -1 )
    {
      if( this.looping == false )
      {
        if( frame == data.frameSequences[ animation ].length - 1 ) return true;
        else return false;
      } else return false;
    } else return false;

  }

  /**
   * transform selects a row of transformTable, from 0 to 7; draw rejects any other value.
   */
  public byte transform = 0;
  public int frame     = 0;
  public int offsetX   = 0;
  public int offsetY   = 0;

  /**
   * -1 means no animation; otherwise it indexes data.frameSequences and data.sequenceDurations.
   */
  public  int  animation = -1;
  private long lastTick  = -1;
  private boolean finished = false;
  private boolean looping = true;

  public Image image;
  public SpriteData data;

  private int frameWidth;
  private int frameHeight;
  private int frameCount;

}
