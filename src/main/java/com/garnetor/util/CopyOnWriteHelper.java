package com.garnetor.util;

import com.garnetor.debug.Category;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
  * Helper class that can be inserted into other classes. This will be
  * able to generate and manage 'proxy' strings.
  */
public class CopyOnWriteHelper
{
	private static final Category log = Category.getCategory("com.garnetor.util.CopyOnWriteHelper");

	/**
	 * Incremented for every new id and never reset, so generated ids do not repeat within one
	 * helper.
	 */
	private long cowCount = 0;
	private String namePrefix;
	private CopyingHandler handler;

	/**
	  * Interface to capture the operation that has to be done when a
	  * copy occurs.
	  */
	public static interface CopyingHandler
	{
		public void doCopy(String origID, String newID);
	}

	/**
	  * Constructor takes a handler for the allocated copy-on-write
	  * proxies.
	  * @param handler The object that does the actual copying.
	  * @param namePrefix The naming prefix for all the copies.
	  */
	public CopyOnWriteHelper(CopyingHandler handler, String namePrefix)
	{
		this.namePrefix = namePrefix;
		this.handler = handler;
	}

	// Map of copy-on-write ids to the ids they currently resolve to.

	private Map cows = new HashMap();
	
	/**
	  * Creates a new alias for the given id.
	  * @param id The id we want to create an alias for.
	  * @return The new id that will serve the string without it actually 'existing'.
	  */
	public synchronized String cloneID(String id)
	{
		// IDs are built by concatenating a prefix and a number that is incremented
		// for each new id.

		String cloneID = namePrefix + (cowCount++);

		// If the given id is itself an alias, resolve it to the original entry first,
		// so that the new alias refers to the original.

		String copydCopyID = this.resolveID(id, false);

		// Now that we know which id we need to refer to, update the cows.

		cows.put(cloneID, copydCopyID);
		// An original maps to itself; copyCOW uses this to tell originals from aliases. With
		// prefix "c", cloneID("a") gives {c0 to a, a to a}, and cloneID("c0") adds c1 to a.
		cows.put(copydCopyID, copydCopyID);

		return cloneID;
	}

	/**
	  * Resolve the given id according to the read / write qualifiers that are
	  * supplied. If <code>write == false</code> then we will try to resolve the
	  * given ID from the currently known clones. If <code>write == true</code> then
	  * we will make the copy for the ID immediately if it exists in the COW map,
	  * and return the ID itself.
	  * @param id The ID we want to resolve.
	  * @param write Whether of not to resolve for writing.
	  * @return The ID that is associated with the given ID.
	  */
	public synchronized String resolveID(String id, boolean write)
	{
		if (write)
		{
			if (id == null)
				return null;

			// After copying, the id can be written in place and is returned unchanged.
			if (cows.containsKey(id))
			{
				// Make the copy now; the handler runs while the helper's lock is held.
				String[] copy = copyCOW(id);
				if (copy != null)
					handler.doCopy(copy[0], copy[1]);
			}

			return id;
		}
		else
		{
			// Aliases resolve to their original, and unknown ids are returned as they are.
			if (cows.containsKey(id))
			{
				return (String)cows.get(id);
			}
			else
			{
				return id;
			}
		}
	}
	
	/**
	 * Callers reach this through the synchronized resolveID or removeID. Returns the original and
	 * new id for the handler's doCopy, or null when there is nothing to copy.
	 */
	private String[] copyCOW(String id)
	{
		if (! cows.containsKey(id))
		{
			// We want to copy but there's no copy-on-write for our id. Do nothing.
			// Generate a warning.

			log.warn("copyCOW called with a non-COW id " + id);
			return null;
		}

		// Take that id out of the COW list.

		String resolved = (String)cows.remove(id);
		String origID = null;

		if (id.equals(resolved))
		{
			// The id is an original. Any aliases still referring to it are moved
			// to a freshly generated id, which receives the copy.

			origID = id;
			

			// The original keeps its content and the remaining aliases move to a fresh id: with a,
			// c0 to a, a gets c2, c0 is mapped to c2, and doCopy(a, c2) runs.
			id = namePrefix + (cowCount++);
			
			Iterator it = cows.entrySet().iterator();
			boolean foundAnotherCOWReferencingOrigID = false;

			while (it.hasNext())
			{
				Map.Entry entry = (Map.Entry)it.next();
				if (((origID == null) && (entry.getValue() == null)) || (origID != null && (origID.equals(entry.getValue()))))
				{
					foundAnotherCOWReferencingOrigID = true;
					entry.setValue(id);
				}
			}

			if (! foundAnotherCOWReferencingOrigID)
			{
				// There is no one referring to the origID so we can stop here.
				cows.remove(origID);
				return null;
			}

			// now update our list with new id
			cows.put(id, id);
		}
		else
		{
			// An alias receives its own copy of the original and leaves the map.
			origID = resolved;
		}

		return new String[] { origID, id };
	}
	
	/**
	  * Unregisters the given id. If it is an original that still has aliases,
	  * the aliases get their own copy first.
	  * @param id The id that we want to be removed as a clone.
	  */
	public void removeID(String id)
	{
		if (id == null)
		{
			log.warn("NULL copy-on-write ID should never be removed - ignoring.");
			return;
		}

		String[] copy = null;
		synchronized (this)
		{
			if (! cows.containsKey(id))
			{
				// We want to close but there's no copy-on-write for our id. Do nothing.

				return;
			}

			Object resolved = cows.get(id);

			// Removing an original that still has aliases first gives them their own copy, so their
			// content survives; an alias is just dropped.
			if (id.equals(resolved))
			{
				copy = copyCOW(id);
			}

			// Last, delete ourself from the list.

			cows.remove(id);
		}
		// The handler runs after the lock is released: handlers take their repository's lock,
		// which callers of resolveID hold before they take this one.
		if (copy != null)
			handler.doCopy(copy[0], copy[1]);
	}
}
