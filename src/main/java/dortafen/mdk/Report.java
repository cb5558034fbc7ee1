/*
 * Collects distinct strings in a HashSet, and toString lists them comma-separated in set order
 * after the optional prefix.
 */
package dortafen.mdk;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Report
{
	private HashSet info=new HashSet();
	String prefix=null;
    
	final void addInfoItem (String item)
	{
		info.add(item);
	}

	/**
	 * Returns the live set, so a caller's changes alter the report.
	 */
	public Set getInfo()
	{
		return info;
	}

	public void addInfo (Set info)
	{
		this.info.addAll(info);
	}

	public String toString()
	{
		String s="";
		if (prefix!=null) s+=prefix;

		for (Iterator i=info.iterator(); i.hasNext();)
		{
			if (s.length()>0) s+=", ";
			s+=i.next();
		}

		return s;
	}
}
