/*
 * Parses an INI-style text file into an ordered list of named sections, each holding key/value
 * pairs in file order, and answers lookups by section and key. Matching ignores case, and the
 * first section and key that match win. Read failures are swallowed, leaving whatever was parsed
 * so far, so lookups then return their defaults.
 */
package com.fenlatra.droiddb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class DroidDBIniFile
{
	private class Key
	{
		String name;
		String value;

		public Key(String aName, String aValue)
		{
			name = aName;
			value = aValue;
		}

		public String getName()
		{
			return name;
		}

		public String getValue()
		{
			return value;
		}
	}

	private class Section
	{
		String name;
		ArrayList<Key> keys;

		public Section(String aName)
		{
			name = aName;
			keys = new ArrayList<DroidDBIniFile.Key>();
		}

		public void addKey(Key aKey)
		{
			keys.add(aKey);
		}

		public String getName()
		{
			return name;
		}

		public ArrayList<Key> getKeys()
		{
			return keys;
		}
	}

	ArrayList<Section> sections;

	public DroidDBIniFile(File aFile)
	{
		sections = new ArrayList<DroidDBIniFile.Section>();

		DroidDBInputStreamReader br = null;
		try
		{
			try
			{
				// UTF-8 is tried first, with a fallback to the reader's default encoding.
				br = new DroidDBInputStreamReader(new FileInputStream(aFile),"UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				br = new DroidDBInputStreamReader(new FileInputStream(aFile));
			}

			//
			// Skip everything before the first section header
			//
			String line;
			while (true)
			{
				line = br.readLine();
				if (line==null)
					break;
				// After this loop, line is null or a section header, so curSection is set before
				// any key line is handled.
				if (line.startsWith("[") && line.endsWith("]"))
					break;
			}

			Section curSection = null;
			while (line!=null)
			{
				if (line.startsWith("[") && line.endsWith("]"))
				{
					// The brackets are removed but the name is not trimmed; "[Main]" gives "Main".
					String s = line.substring(1);
					s = s.substring(0,s.length()-1);
					curSection = new Section(s);
					sections.add(curSection);
				}
				else
				{
					// The line splits at the first '=', so "a=b=c" stores key "a" and value "b=c".
					// No whitespace is trimmed, and lines without '=' are skipped.
					int index = line.indexOf('=');
					if (index!=-1)
					{
						String s1 = line.substring(0,index);
						String s2 = line.substring(index+1,line.length());
						Key key = new Key(s1,s2);
						curSection.addKey(key);
					}
				}

				line = br.readLine();
			}
		}
		catch (FileNotFoundException e)
		{
			// do nothing
		}
		catch (IOException e)
		{
			// do nothing
		}

		// Close runs after both success and caught errors; close errors are ignored.
		if (br!=null)
			try { br.close(); } catch (IOException e) {}
	}

	public String get(String aSection, String aKey, String defValue)
	{
		String ret = defValue;

		for (Section section : sections)
		{
			if (section.getName().equalsIgnoreCase(aSection))
			{
				for (Key key : section.getKeys())
				{
					if (key.getName().equalsIgnoreCase(aKey))
					{
						ret = key.getValue();
						break;
					}
				}
				// Only the first section with the name is searched; a key missing there returns
				// defValue even if a later section of the same name has it.
				break;
			}
		}

		return ret;
	}

	public int getInt(String aSection, String aKey, int defValue)
	{
		int ret = defValue;

		for (Section section : sections)
		{
			if (section.getName().equalsIgnoreCase(aSection))
			{
				for (Key key : section.getKeys())
				{
					if (key.getName().equalsIgnoreCase(aKey))
					{
						try
						{
							// Text that isn't a plain integer, such as "12a" or " 5", returns
							// defValue.
							ret = Integer.parseInt(key.getValue());
							break;
						}
						catch (NumberFormatException e)
						{
							break;
						}
					}
				}
				break;
			}
		}

		return ret;
	}

	public boolean getBoolean(String aSection, String aKey, boolean defValue)
	{
		boolean ret;

		int ii;
		// Any nonzero integer is true; text such as "true" is not an integer, so defValue comes
		// back.
		if (defValue) ii = getInt(aSection,aKey,1);
		else		  ii = getInt(aSection,aKey,0);
		ret = ii!=0;

		return ret;
	}

	public ArrayList<String> getSections()
	{
		ArrayList<String> ret = new ArrayList<String>();

		for (Section section : sections)
		{
			ret.add(section.getName());
		}

		return ret;
	}

	public static final String DEFAULT_DROIDDB_INI_EXTENSION = ".ini";
}
