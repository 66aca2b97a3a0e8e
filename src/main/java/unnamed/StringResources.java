/*
 * Loads a key=value table from a classpath resource under /res/ into a Hashtable and serves
 * integer lookups from it. Each byte becomes one char, with no charset decoding.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

public final class StringResources {
	Hashtable entries = null;
	
	public StringResources(String resFilename) {
		entries = new Hashtable();
		
		try {
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/res/" + resFilename));
			boolean end = false;
			byte b;
			StringBuffer sb;
			int counter, equalsAt;
			while (!end) {
				sb = new StringBuffer();
				counter = 0;
				equalsAt = -1;
				
				try {
					// Lines end at CR (13), and the key is the text before the first '=' only, so
					// later '=' signs stay in the value.
					while ((b = in.readByte()) != (byte)13) {
						if (b == (byte)'=' && equalsAt == -1) equalsAt = counter;
						sb.append((char)b);
						counter++;
					}
					in.readByte(); // skip the byte following the CR
				}
				catch (Exception e) {
					end = true;
				}
				
				// A line without '=' is split at index 0, so its value drops the first character.
				if (equalsAt == -1) equalsAt = 0;
				
				if (sb.length() > 0) {
					String line = sb.toString();
					entries.put(line.substring(0, equalsAt), line.substring(equalsAt + 1));
				}
			}
			
			try {
				in.close();
				
				System.gc();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns defval when the key is absent or its trimmed value does not parse as an int.
	 */
	public final int getInt(String key, int defval) {
		String val;
		if ((val = (String)entries.get(key)) == null) {
			return defval;
		}
		
		int result;
		try {
			result = Integer.parseInt(val.trim());
		}
		catch (Exception e) {
			result = defval;
		}
		return result;
	}
}
