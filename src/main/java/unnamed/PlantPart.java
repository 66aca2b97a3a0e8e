/*
 * Keeps one instance per plant type, holding tables of parts grouped into four groups (0 to 3)
 * plus per-side connection flags as bit masks, one bit per side for sides 0 to 3. Parts can also
 * be addressed by a flat index that runs through all four groups in order. getPartIndex converts a
 * flat index back to a group and position and caches the pair. collectMoves scans every plant
 * type's parts against one target part and lists each part-and-side combination whose bits match,
 * writing the results into a MultiTypeMap.
 */
package unnamed;

import java.io.DataInputStream;

import phone.Midlet;

public final class PlantPart
{

  public short[][] spriteIds;
  public short[][] spriteOffsets;

  public short[][][] frameSprites;
  public short[][][] frameOffsets;

  // Bit per side (4 sides)
  public byte[][] partFlags;
  public byte[][][][] frameMasks;
  public byte[][][][] frameFlags;

  /**
   * partData[group][part] is a row in which entry 4 is the part type and entry 5 the block type.
   */
  public int[][][] partData;

  /**
   * Holds one entry per plant type; collectMoves indexes it by plant type and scans all of it.
   */
  public  static PlantPart[] instances;
  /**
   * Created on first use by getPartIndex, with one slot per flat part index, each holding a
   * {group, position} pair once computed.
   */
  private Object[]           cache;

  /**
   * The sum is held in a byte, so it is meaningful only while the four groups hold at most 127
   * parts together.
   */
  private byte countParts()
  {

    // Parts of all four animations
    byte partsCount = 0;
    for( byte animId = 0; animId < 4; animId++ )
    {
      partsCount += partData[ animId ].length;
    }
    return partsCount;

  }

  /**
   * Converts a flat part index into {group, position}. With group sizes 2, 3, 0 and 1, flat index
   * 3 is group 1, position 1. An index outside the cache range fails on the array access before
   * the search runs.
   */
  public final byte[] getPartIndex( int partIndexThrough )
  {

    if( cache == null ) cache = new Object[ countParts() ];

    if( cache[ partIndexThrough ] != null ) return ( byte[] ) cache[ partIndexThrough ];

    boolean found = false;
    byte foundAnimId = 0;
    byte foundSpriteId = 0;

    byte result = 0;
    for( byte animId = 0; animId < 4; animId++ )
    {
      byte len = ( byte ) partData[ animId ].length;
      for( byte sprId = 0; sprId < len; sprId++ )
      {
        if( partIndexThrough == result )
        {
          found = true;
          foundAnimId = animId;
          foundSpriteId = sprId;
        }
        result++;
        // Breaks the inner loop once found; later groups then step result once and break again,
        // leaving the found pair unchanged.
        if( found ) break;
      }
    }

    if( found )
    {
      byte[] pair = new byte[]{ foundAnimId, foundSpriteId };
      cache[ partIndexThrough ] = pair;
      return pair;
    } else
      throw new RuntimeException( "getPartIndexSprite(...): not founded. partIndexThrough = " + partIndexThrough );

  }

  /**
   * Returns the flat indices of all parts with the given part type, limited to one block type
   * unless blockType is -1. The first pass counts matches to size the array and the second fills
   * it in flat-index order. For example, matches at group 0 position 1 and group 1 position 0,
   * with group 0 holding 2 parts, give {1, 2}.
   */
  public final byte[] findPartsByType( byte partType, byte blockType )
  {

    byte[] result = null;

    int partsCount = 0;
    for( byte animId = 0; animId < 4; animId++ )
    {
      byte count = ( byte ) partData[ animId ].length;
      for( byte sprId = 0; sprId < count; sprId++ )
      {
        byte currPartType = ( byte ) partData[ animId ][ sprId ][ 4 ];
        byte currBlockType = ( byte ) partData[ animId ][ sprId ][ 5 ];
        if( partType == currPartType )
        {
          if( blockType == -1 || blockType == currBlockType )
          {
            partsCount++;
          }
        }
      }
      // The array is reallocated after each group, so the one kept is sized from the count over
      // all four groups.
      result = new byte[ partsCount ];
    }

    byte pointer = 0;
    int result0Pointer = 0;
    for( byte animId = 0; animId < 4; animId++ )
    {
      int count = partData[ animId ].length;
      for( byte sprId = 0; sprId < count; sprId++ )
      {
        byte currPartType = ( byte ) partData[ animId ][ sprId ][ 4 ];
        byte currBlockType = ( byte ) partData[ animId ][ sprId ][ 5 ];
        if( partType == currPartType )
        {
          if( blockType == -1 || blockType == currBlockType )
          {
            result[ result0Pointer++ ] = pointer;
          }
        }
        pointer++;
      }
    }

    return result;

  }

  /**
   * Lists candidate moves onto part plantPartTo of plant type plantTypeTo. Each move is an int[5]
   * of -1, the animation, the source plant type, the source flat part index and the side, put
   * under keys 0, 1, 2 and so on in discovery order.
   */
  public static void collectMoves(
    MultiTypeMap moves,
    byte plantTypeTo,
    byte plantPartTo,
    byte animation,
    byte[] plantTypePerBlock )
  {

    moves.size = 0;
    int movesCount = 0;

    PlantPart plantTo = instances[ plantTypeTo ];
    byte[] plantTo_partIndex = plantTo.getPartIndex( plantPartTo );

    byte animFrom = 0;
    // Without a specific animation, every animation the target part has in frameSprites is
    // scanned; with one, only that animation is scanned.
    int animTo = plantTo.frameSprites[ plantTo_partIndex[ 0 ] ][ plantTo_partIndex[ 1 ] ].length;
    if( animation != -1 )
    {
      animFrom = animation;
      animTo = ( byte ) ( animation + 1 );
    }
    {
      for( byte currAnimationTo = animFrom; currAnimationTo < animTo; currAnimationTo++ )
      {
        // Parts of every plant type, checked against frameMasks
        for( byte currBlockType = 0; currBlockType < 9; currBlockType++ )
        {
          for( int plantTypeFrom = 0; plantTypeFrom < instances.length; plantTypeFrom++ )
          {
            // When plantTypePerBlock is given, only the plant type it lists for the current block type
            // is scanned for that block type; every other plant type is skipped.
            if( plantTypePerBlock != null )
            {
              if( plantTypePerBlock[ currBlockType ] != plantTypeFrom )
              {
                continue;
              }
            }

            PlantPart plantFrom = instances[ plantTypeFrom ];
            byte countPartsFrom = plantFrom.countParts();
            for( byte plantPartFrom = 0; plantPartFrom < countPartsFrom; plantPartFrom++ )
            {

              byte[] plantFrom_partIndex = plantFrom.getPartIndex( plantPartFrom );

              // A source part qualifies when its block type (entry 5) is non-zero and its part
              // type (entry 4) equals the block type being scanned.
              if
                (
                  plantFrom.partData[ plantFrom_partIndex[ 0 ] ][ plantFrom_partIndex[ 1 ] ][ 5 ] != 0
                    &&
                    plantFrom.partData[ plantFrom_partIndex[ 0 ] ][ plantFrom_partIndex[ 1 ] ][ 4 ] == currBlockType
                )
              {

                for( byte checkingSideNum = 0; checkingSideNum < 4; checkingSideNum++)
                {
                  // A side counts only when both the target's mask for this animation and block
                  // type and the source part's own flags have that side's bit set.
                  if
                    (
                      ( plantTo.frameMasks[ plantTo_partIndex[ 0 ] ][ plantTo_partIndex[ 1 ] ][ currAnimationTo ][ currBlockType ] & ( 1 << checkingSideNum ) ) != 0
                        &&
                        ( plantFrom.partFlags[ plantFrom_partIndex[ 0 ] ][ plantFrom_partIndex[ 1 ] ] & ( 1 << checkingSideNum ) ) != 0
                    )
                  {

                    int[] clientMove = new int[5];

                    {
                      clientMove[ 0 ] = -1;
                      clientMove[ 1 ] = currAnimationTo;
                      clientMove[ 2 ] = plantTypeFrom;
                      clientMove[ 3 ] = plantPartFrom;
                      clientMove[ 4 ] = checkingSideNum; // Side
                    }

                    moves.put( movesCount++, clientMove );
                  }
                }
              }
            }
          }
        }

        // Parts of the target plant itself, checked against frameFlags
        byte countParts = plantTo.countParts();
        for( byte plantPartTo1 = 0; plantPartTo1 < countParts; plantPartTo1++ )
        {
          // Each part's check is wrapped separately, so an indexing failure for one part is
          // printed and the scan continues with the next part.
          try
          {

            for( byte checkingSideNum = 0; checkingSideNum < 4; checkingSideNum++ )
            {
              byte[] plantTo_partIndex2 = plantTo.getPartIndex( plantPartTo1 );
              // frameFlags is indexed by the target part, the animation and the other part's flat
              // index, while partFlags is looked up for the other part.
              if
                (
                  ( plantTo.frameFlags[ plantTo_partIndex[ 0 ] ][ plantTo_partIndex[ 1 ] ][ currAnimationTo ][ plantPartTo1 ] & ( 1 << checkingSideNum ) ) != 0
                    &&
                    ( plantTo.partFlags[ plantTo_partIndex2[ 0 ] ][ plantTo_partIndex2[ 1 ] ] & ( 1 << checkingSideNum ) ) != 0
                )
              {

                int[] clientMove2 = new int[5];

                {
                  clientMove2[ 0 ] = -1;
                  clientMove2[ 1 ] = currAnimationTo;
                  clientMove2[ 2 ] = plantTypeTo;
                  clientMove2[ 3 ] = plantPartTo1;
                  clientMove2[ 4 ] = checkingSideNum; // Side
                }

                moves.put( movesCount++, clientMove2 );
              }
            }

          } catch( Exception error )
          {
            error.printStackTrace();
          }
        }
      }
    }

  }

  /**
   * Fills instances from /res/plant_parts.bin, one PlantPart per plant type in GameData.plantNames
   * order. Big-endian: byte plant count; per plant, per group 0 to 3: byte part count; per part:
   * seven shorts of partData, short spriteIds, short spriteOffsets, byte partFlags, byte point
   * count; per point: short frameSprites, short frameOffsets, nine bytes of frameMasks (one per
   * block type) and a byte count followed by that many bytes of frameFlags.
   */
  public static void loadInstances()
  {

    DataInputStream dis = null;
    try
    {
      dis = new DataInputStream( Midlet.openResource( "/res/plant_parts.bin" ) );
      byte plantCount = dis.readByte();
      instances = new PlantPart[ plantCount ];
      for( byte plantType = 0; plantType < plantCount; plantType++ )
      {
        PlantPart plant = new PlantPart();
        plant.partData = new int[ 4 ][][];
        plant.spriteIds = new short[ 4 ][];
        plant.spriteOffsets = new short[ 4 ][];
        plant.partFlags = new byte[ 4 ][];
        plant.frameSprites = new short[ 4 ][][];
        plant.frameOffsets = new short[ 4 ][][];
        plant.frameMasks = new byte[ 4 ][][][];
        plant.frameFlags = new byte[ 4 ][][][];
        for( byte animId = 0; animId < 4; animId++ )
        {
          byte count = dis.readByte();
          plant.partData[ animId ] = new int[ count ][ 7 ];
          plant.spriteIds[ animId ] = new short[ count ];
          plant.spriteOffsets[ animId ] = new short[ count ];
          plant.partFlags[ animId ] = new byte[ count ];
          plant.frameSprites[ animId ] = new short[ count ][];
          plant.frameOffsets[ animId ] = new short[ count ][];
          plant.frameMasks[ animId ] = new byte[ count ][][];
          plant.frameFlags[ animId ] = new byte[ count ][][];
          for( byte sprId = 0; sprId < count; sprId++ )
          {
            for( byte k = 0; k < 7; k++ )
            {
              plant.partData[ animId ][ sprId ][ k ] = dis.readShort();
            }
            plant.spriteIds[ animId ][ sprId ] = dis.readShort();
            plant.spriteOffsets[ animId ][ sprId ] = dis.readShort();
            plant.partFlags[ animId ][ sprId ] = dis.readByte();
            byte points = dis.readByte();
            plant.frameSprites[ animId ][ sprId ] = new short[ points ];
            plant.frameOffsets[ animId ][ sprId ] = new short[ points ];
            plant.frameMasks[ animId ][ sprId ] = new byte[ points ][ 9 ];
            plant.frameFlags[ animId ][ sprId ] = new byte[ points ][];
            for( byte point = 0; point < points; point++ )
            {
              plant.frameSprites[ animId ][ sprId ][ point ] = dis.readShort();
              plant.frameOffsets[ animId ][ sprId ][ point ] = dis.readShort();
              dis.readFully( plant.frameMasks[ animId ][ sprId ][ point ] );
              plant.frameFlags[ animId ][ sprId ][ point ] = new byte[ dis.readByte() ];
              dis.readFully( plant.frameFlags[ animId ][ sprId ][ point ] );
            }
          }
        }
        instances[ plantType ] = plant;
      }
    } catch( Exception e )
    {
      throw new RuntimeException( "PlantPart.loadInstances failed: " + e );
    } finally
    {
      if( dis != null )
      try { dis.close(); } catch( Exception ex ) {};
    }

  }

}
