/*
 * Lists one directory of the device file system as a scrollable menu. populateDirectory reads
 * currentPath and fills listStore with a ".." entry (except at the root), then the
 * sub-directories, then the files, and builds a new ScrollList from those names. paint builds the
 * list the first time it runs and then draws it. listStore must exist before the first call,
 * because its size is set back to zero rather than the map being recreated.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class FileBrowser
{
	static String currentPath;
	static ScrollList menu;
	static MultiTypeMap listStore;


	public static void populateDirectory()
	{
		FontText title = new FontText(currentPath.toLowerCase());
		
		String subPath = currentPath; 
		
		// Shorten the title from the front until it fits the screen
		while( title.getWidth() > Screen.screenWidth - 32 )
		{
			// Each pass replaces the first four characters with three dots, a net loss of one:
			// "abcdef" becomes "...ef", then "...f".
			subPath = "..." + subPath.substring(4);
			title = new FontText(subPath.toLowerCase());
		}
		
		javax.microedition.io.Connection fsConn 		= null;
		java.util.Enumeration folders 	= null;
		java.util.Enumeration files 	= null;
		
		listStore.size = 0;
		
		if( "/".equals(currentPath))
		{
			folders 	= javax.microedition.io.file.FileSystemRegistry.listRoots();
			files 		= javax.microedition.io.file.FileSystemRegistry.listRoots();
		}
		else
		{
			try
			{
				fsConn = javax.microedition.io.Connector.open("file://localhost/" + currentPath); 
		 		// Two listings are fetched because an Enumeration can be walked only once, and
		 		// each loop below needs its own.
		 		folders = ((javax.microedition.io.file.FileConnection)fsConn).list();
		 		files 	= ((javax.microedition.io.file.FileConnection)fsConn).list();
			}
			catch( Exception e )
			{
				try
				{
					if( fsConn != null ) fsConn.close();
				}
				catch( IOException ioe )
				{
				}
				throw new RuntimeException("FSBrowser Connector.open: " + e.toString());
			}
			
	 		// The ".." entry is added before the listing, so it heads the menu.
	 		listStore.put(listStore.getFreeKey(), ".."); 
		}
		
  		// Directories come first; list() marks them with a trailing '/', which is how this loop
  		// and the next split the same listing.
  		while( folders.hasMoreElements() )
  		{
  			String name = (String)folders.nextElement();
  			
  			if( name.charAt(name.length() - 1) == '/' )
  			{
  				listStore.put(listStore.getFreeKey(), name);
  			}
  		}

  		while( files.hasMoreElements() )
  		{
  			String name = (String)files.nextElement();

  			if( name.charAt(name.length() - 1) != '/' )
  			{
  				listStore.put(listStore.getFreeKey(), name);
  			}
  		}

  		if( fsConn != null )
  		{
  			try
			{
  				fsConn.close();
			}
  			catch( IOException ioe )
			{
				ioe.printStackTrace();
			}
  		}

		FontText[] items = new FontText[listStore.size];
  		
		for( int i = 0; i < listStore.size; ++i )
		{
			items[i] = new FontText(((String)(listStore.getValueObject(listStore.getShortKeys()[i]))).toLowerCase());
		}
		
		menu = new ScrollList(title, items);
		
		menu.setOrigin((short)0, (short)(FontText.fontHeight >> 1));
		
		menu.setSize(Screen.screenWidth, (short)(Screen.screenHeight - (FontText.lineHeight << 1)));
	}
	

	
	public static void paint(Graphics g)
	{
		if( menu == null )
		{
			// Setting menu to null is enough to make the next paint re-read currentPath.
			populateDirectory();
		}
		
		menu.paintItems(g, true, true);
		
		GameController.needsRedraw = false;
	}
	
}
