/*
 * Represents an item at fixed scene coordinates, drawn and hit-tested through two shared sprites.
 * Types 0 to 9 use a frame of GamePlay.clickItemSheet chosen by GameData.gridIds, while types 106
 * and 107 use frame 7 of GameController.guiImage, with 107 mirrored. Because both sprites are
 * shared, draw and hitTest overwrite their frame, offsets and transform before each use. getLabel
 * builds an icon label on first call and caches it for later calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final  class Pickup
{

  public Pickup( byte type, int x, int y )
  {

    this.type = type;
    this.x = x;
    this.y = y;

  }

  public Pickup( byte type, int x, int y, byte index )
  {

    // The type argument is not used; pickups made this way are always type 9 and carry a
    // zero-based index for their counter label.
    this( ( byte ) 9, x, y );

    this.index = index;

  }



  public final FontText getLabel()
  {
    // The label is built once; later calls return the same object even if index or the garden item
    // count has changed.
    if( label == null )
    {
      if( type == 9 )
      {
        label = new FontText( "" );

        label.append( GameController.getSprite( GameData.diseaseStates.getValueInt( type ) ) );
        label.append( new FontText( " " ) );

        // Builds a two-digit "index+1 / total" counter, padding values under 10 with a zero, so
        // index 4 with 12 garden items reads "05 / 12".
        label.append( new FontText( ""
          + ( index + 1 < 10 ? "0" + ( index + 1 ) : "" + ( index + 1 ) )
          + " / "
          + ( GamePlay.garden.units.length < 10 ? "0" + GamePlay.garden.units.length : "" + GamePlay.garden.units.length ) ));
      }
      else
      {
        label = GameController.getSprite( GameData.diseaseStates.getValueInt( type ) );
      }
    }

    return label;

  }

  public final void draw( Graphics g, int xOffsetOfScene, int yOffsetOfScene )
  {

    if
      (
        type == 6
          || type == 1
          || type == 2
          || type == 7
          || type == 3
          || type == 8
          || type == 5
          || type == 4
          || type == 0
          || type == 9
        )
    {
      GamePlay.clickItemSheet.frame = GameData.gridIds.getValueInt( type );
      // Scene offsets are subtracted so the pickup moves with the scrolled view.
      GamePlay.clickItemSheet.offsetX = x - xOffsetOfScene;
      GamePlay.clickItemSheet.offsetY = y - yOffsetOfScene;
      GamePlay.clickItemSheet.draw( g );

    }
      else
    if( type == 106 || type == 107 )
    {
      GameController.guiImage.transform = type == 106 ? ( byte ) 0 : ( byte ) 2;
      GameController.guiImage.frame = 7;
      GameController.guiImage.offsetX = x - xOffsetOfScene;
      GameController.guiImage.offsetY = y - yOffsetOfScene;
      GameController.guiImage.draw( g );
      // Transform is put back to 0 after drawing so the shared guiImage is left unmirrored for its
      // other users.
      GameController.guiImage.transform = 0;

    }

  }

  public final boolean hitTest( int x, int y )
  {

    boolean result = false;
    if
      (
        type == 6
          || type == 1
          || type == 2
          || type == 7
          || type == 3
          || type == 8
          || type == 5
          || type == 4
          || type == 0
          || type == 9
        )
    {
      GamePlay.clickItemSheet.frame = GameData.gridIds.getValueInt( type );
      // The raw point is compared against the pickup's scene position, so x and y must be in scene
      // coordinates, not shifted by the offsets used in draw.
      result = GamePlay.clickItemSheet.hitTest( this.x, this.y, x, y );
    }
      else
    if( type == 106 || type == 107 )
    {
      GameController.guiImage.transform = type == 106 ? ( byte ) 0 : ( byte ) 2;
      GameController.guiImage.frame = 7;
      result = GameController.guiImage.hitTest( this.x, this.y, x, y );
      GameController.guiImage.transform = 0;
    }

    return result;

  }

  public byte type;

  private int x;
  private int y;

  public  byte     index;

  private FontText label;

}
