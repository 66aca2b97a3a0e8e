/*
 * Holds global settings as static fields: feature flags, screen size, soft-key codes and the
 * language list, filled once by loadConfig from two resource files. loadConfig reads key codes,
 * screen size and feature switches from config.ini. It then parses a semicolon-separated language
 * list from localized.ini and sets useSoftkeys from the canvas's pointer support. Because it reads
 * Midlet.canvas, it must run after that canvas exists, and currentLanguage works only once
 * languageIndex holds a valid index into languages.
 */
package unnamed;

import phone.Midlet;

public final class Screen
{

  public static boolean debugMode = false;
  public static boolean showFps = false;
  public static boolean disableGreenhouse = false;
  public static boolean useSoftkeys = true;
  public static boolean showHud = false;
  public static boolean playMusic = false;
  public static boolean vibrate = true;
  public static boolean fullscreen = false;

  public static byte     languageIndex = -1;
  public static String[] languages     = { "en" };

  /**
   * These defaults hold until the canvas constructor or loadConfig overwrites them. loadConfig
   * passes the current values as fallbacks, so a size measured by the canvas survives when
   * config.ini has no scr_width or scr_height.
   */
  public static short screenWidth  = 176;
  public static short screenHeight = 208;

  public static int   softKey1Code    = -6;
  public static int   softKey1AltCode = 0;

  public static int softKey2Code    = -7;
  public static int softKey2AltCode = 0;

  public static int softKey3Code = 0;

  public static int deleteKeyCode = -8;

  public static boolean testJvmFreeze           = false;
  public static boolean manualRepaintWait       = false;
  public static boolean redrawSplash            = false;
  public static boolean noSoftkeys              = false;
  public static boolean forceAlpha              = false;
  private static boolean forceTouch             = false;
  public static boolean showIntro               = true;
  public static boolean keepAwake               = true;
  public static boolean enableHint              = true;
  public static boolean savedToggleFirst, savedToggleSecond, savedToggleLast;

  private static StringResources configFile;

  public static void loadConfig()
  {

    configFile = new StringResources( "config.ini" );
    // Each entry is read with a default equal to the initial field value, so a missing key leaves
    // the setting unchanged.
    softKey1Code = configFile.getInt( "softkey1", -6 );
    softKey1AltCode = configFile.getInt( "softkey11", 0 );
    softKey2Code = configFile.getInt( "softkey2", -7 );
    softKey2AltCode = configFile.getInt( "softkey22", 0 );
    softKey3Code = configFile.getInt( "softkey3", 0 );
    deleteKeyCode = configFile.getInt( "deletekey", -8 );

    // The series_id and avatars_id entries are stored into GameController2 fields, with defaults 0
    // and 100.
    GameController2.seriesId = configFile.getInt( "series_id", 0 );
    GameController2.avatarsId = configFile.getInt( "avatars_id", 100 );

    screenWidth = ( short ) configFile.getInt( "scr_width", screenWidth );
    screenHeight = ( short ) configFile.getInt( "scr_height", screenHeight );
    // A switch is on only when its entry is exactly 1; any other number counts as off.
    disableGreenhouse = configFile.getInt( "disable_greenhouse_20", 0 ) == 1;
    testJvmFreeze = configFile.getInt( "test_jvm_freeze", 0 ) == 1;
    manualRepaintWait = configFile.getInt( "use_manual_repaint_wait", 0 ) == 1;
    configFile.getInt( "fatal_err_on_jpg_load", 0 );
    redrawSplash = configFile.getInt( "redraw_splash", 0 ) == 1;
    noSoftkeys = configFile.getInt( "no_softkeys", 0 ) == 1;
    forceAlpha = configFile.getInt( "force_alpha", 0 ) == 1;
    forceTouch = configFile.getInt( "force_touch", 0 ) == 1;
    configFile.getInt( "use_many_players", 0 );
    configFile.getInt( "use_reset_pos", 1 );
    configFile.getInt( "enable_stop", 0 );
    configFile.getInt( "use_thread", -1 );
    configFile.getInt( "stop_wait", 1000 );
    configFile.getInt( "preload", 0 );
    // Dropping the reference before System.gc lets the parsed config.ini be reclaimed before
    // localized.ini is loaded.
    configFile = null;

    System.gc();

    configFile = new StringResources( "localized.ini" );
    String localized = ( String ) configFile.entries.get( "localized" );
    if( localized != null )
    {
      // j ends as one more than the number of semicolons, which is the number of entries.
      int j = 1;
      int length;
      if( ( length = localized.length() ) == 0 )
      {
        // An empty value leaves languages null, which makes the check below throw.
        languages = null;
      } else
      {
        for( int i = 0; i < length; )
        {
          if( localized.charAt( i++ ) == ';' )
          {
            j++;
          }
        }

        String[] localizedArray = new String[ j ];
        // Entries are peeled off the end: each pass stores the trimmed text after the last
        // semicolon, then cuts the string back to before that semicolon. For "en;de", j is 2, so
        // one pass stores "de" at index 1 and the remaining "en" goes to index 0.
        while( --j > 0 )
        {
          localizedArray[ j ] = localized.substring( localized.lastIndexOf( ';' ) + 1 ).trim(); // Left-to-right order
          localized = localized.substring( 0, localized.lastIndexOf( ';' ) ).trim();
        }
        localizedArray[ 0 ] = localized;

        languages = localizedArray;
      }

      if( languages != null )
      {
        configFile = null;
        System.gc();
        // Soft keys are marked for use when the canvas reports pointer press or motion support, or
        // when force_touch is 1.
        useSoftkeys = Midlet.canvas.hasPointerEvents() || Midlet.canvas.hasPointerMotionEvents() || forceTouch;
      } else
      {
        throw new RuntimeException( "No localizations!" );
      }
    } else throw new RuntimeException( "No loc. param!" );

  }

  public static String currentLanguage()
  {

    // languageIndex starts at -1, so this must not be called before it is set to a valid index.
    return languages[ languageIndex ];

  }

}
