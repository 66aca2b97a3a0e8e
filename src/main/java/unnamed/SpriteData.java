/*
 * Loads sprite layout from a resource: parts given as x, y, width and height, frames made of
 * placed parts, and sequences of frame indices. The constructor reads a version byte and fills the
 * public arrays from big-endian shorts. Version 1 stops after the sequences, versions 2 and 3 also
 * read one duration per sequence, and any other version leaves every array null. Any read failure,
 * including a negative count in the file, becomes a RuntimeException, and the finally block closes
 * whichever streams were opened.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import phone.Midlet;

public final class SpriteData
{
  public short[] partX;

  public short[] partY;

  public short[] partWidth;

  public short[] partHeight;

  public short[][] frameParts;

  public short[] frameOffsetX;

  public short[] frameOffsetY;

  public short[][] frameSequences;

  public short[] sequenceDurations;


  public SpriteData(String fileName)
  {
    DataInputStream dis = null;
    InputStream resourceStream = null;

    try
    {
      resourceStream = Midlet.openResource(fileName);

      dis = new DataInputStream(resourceStream);

      byte version = dis.readByte();

      if( version == 1 )
      {
        this.readFrames(dis);
      }
      else
      if( version == 2 )
      {
        this.readSequenceData(dis);
      }
      else
      if( version == 3 )
      {
        this.readSequenceData(dis);
      }
    }
    catch( Exception e )
    {
      throw new RuntimeException("SpriteData failed: " + e);
    }
    finally
    {
      // The wrapper is closed first, then the raw stream, which still gets closed when the failure
      // came before the wrapper existed.
      if( dis != null )
      try { dis.close(); } catch( Exception ex ) {};

      if( resourceStream != null )
      try { resourceStream.close(); } catch( Exception ex ) {};
    }
  }


  private void readFrames(DataInputStream dis)
    throws IOException
  {
    // File order: the part count and four shorts per part; then the frame count and, per frame,
    // its two offsets, part count and parts; then the sequence count and, per sequence, its length
    // and frame indices.
    short partAmount = dis.readShort();

    this.partX 		= new short[partAmount];
    this.partY 		= new short[partAmount];
    this.partWidth 	= new short[partAmount];
    this.partHeight = new short[partAmount];
    
    for( int i = 0; i < partAmount; i++ )
    {
      this.partX[i] 		= dis.readShort();
      this.partY[i] 		= dis.readShort();
      this.partWidth[i] 	= dis.readShort();
      this.partHeight[i] 	= dis.readShort();
    }

    short frameAmount 			= dis.readShort();
    this.frameParts 			= new short[frameAmount][];
    this.frameOffsetX 			= new short[frameAmount];
    this.frameOffsetY 			= new short[frameAmount];

    for( int i = 0; i < frameAmount; i++ )
    {
      this.frameOffsetX[i] 	= dis.readShort();
      this.frameOffsetY[i] 	= dis.readShort();
      short framePartCount 			= dis.readShort();

      // four shorts per frame part
      this.frameParts[i] = new short[framePartCount << 2];
      
      for( int j = 0; j < framePartCount; j++ )
      {
        int offset 			= j << 2;
        this.frameParts[i][offset] 			= dis.readShort();
        this.frameParts[i][offset + 1] 		= dis.readShort();
        this.frameParts[i][offset + 2] 		= dis.readShort();
        this.frameParts[i][offset + 3] 		= dis.readShort();
      }
    }
    
    short sequenceCount 				= dis.readShort();
    this.frameSequences 		= new short[sequenceCount][];
      
    for( int i = 0; i < sequenceCount; i++ )
    {
      short sequenceLength = dis.readShort();
      this.frameSequences[i] = new short[sequenceLength];
      
      for( int j = 0; j < sequenceLength; j++ )
      {
        this.frameSequences[i][j] = dis.readShort();
      }
    }
  }
 

  private void readSequenceData(DataInputStream dis)
    throws IOException
  {
    this.readFrames(dis);
    
    // Durations follow the sequences, one per sequence, in the same order.
    this.sequenceDurations 	= new short[this.frameSequences.length];
    int sequenceCount 				= this.frameSequences.length;
    
    for( int i = 0; i < sequenceCount; i++ )
    {
      this.sequenceDurations[i] = dis.readShort();
    }
  }

}
