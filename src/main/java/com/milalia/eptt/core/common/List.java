/*
 * Keeps entries in a fixed-size array in which null marks a free slot; the constructor sets the
 * capacity. Lookups by index, id or fully qualified name scan that array and are synchronized on
 * the list. copyFrom replaces the whole state, cloning each entry, and ListIterator walks the
 * array while skipping null slots. DirtyState and NetworkType give int codes for the dirtyState
 * and type fields, with names for logging.
 */
package com.milalia.eptt.core.common;

import app.core.api.AppLog;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Base class for lists of entries.
 */
@SuppressWarnings("serial")
public abstract class List
{
  /**
   * New lists start DIRTY; getName returns "UNKNOWN" for any other int.
   */
  public final static class DirtyState
  {
    public final static int CLEAN     = 0;
    public final static int DIRTY     = 1;
    public final static int SYNC_FAIL = 2;
    
    public static String getName(int i)
    {
      switch (i)
      {
        case CLEAN: return "CLEAN";
        case DIRTY: return "DIRTY";
        case SYNC_FAIL: return "SYNC_FAIL";
        default: return "UNKNOWN";
      }
    }
  }
  
  public final static class NetworkType
  {
    public final static int ESCHAT = 0;
    public final static int POC    = 1;
    public final static int AIS    = 2;
    public final static int ISSI   = 3;
    
    public static String getName(int i)
    {
      switch (i)
      {
        case ESCHAT: return "ESCHAT";
        case POC:    return "POC";
        case AIS:    return "AIS";
        case ISSI:   return "ISSI";
        default:     return "UNKNOWN";
      }
    }
    
    /**
     * Inverse of getName for the four names; any other name gives -1, and a null id throws
     * NullPointerException because a String switch dereferences it.
     */
    public static int parseString(String id)
    {
      switch (id) {
        case "ESCHAT": return 0;
        case "POC"   : return 1;
        case "AIS"   : return 2;
        case "ISSI"  : return 3;
        default      : return -1;
      }      
    }
  }
  
  /**
   * getIndexOfEntry matches on id, so an entry with id 0 or less can never be found that way.
   */
  public abstract static class Entry
    implements Serializable
  {
    private static final long serialVersionUID = -5172321584325483560L;

    public int dId = 0;
    public int id;

    public abstract Entry clone();

    public abstract String getFullyQualifiedName();

    public abstract int getPresence();
  }

  public static class ListIterator
      implements Iterator<Entry>
  {
    private int cursor = 0;
    private Entry[] entries;

    public ListIterator(Entry[] entries)
    {
      this.entries = entries;
    }

    /**
     * Scans ahead for a non-null slot without moving cursor, so repeated calls do not skip
     * entries.
     */
    public boolean hasNext()
    {
      for (int i = cursor; i < entries.length; i++)
      {
        if (entries[i] != null)
        {
          return true;
        }
      }

      return false;
    }

    /**
     * Advances past null slots and returns the next non-null entry; once the array is exhausted it
     * returns null rather than throwing NoSuchElementException.
     */
    public Entry next()
    {
      Entry nextEntry = null;

      do
      {
        if (cursor < entries.length)
        {
          nextEntry = entries[cursor];
          cursor++;
        }
        else
        {
          break;
        }
      } while (nextEntry == null);

      return nextEntry;
    }

    public void remove()
    {
      // Not implemented.
    }
  }

  public transient int dirtyState = DirtyState.DIRTY;
  public Entry[] entries;
  public int type = NetworkType.ESCHAT;
  public int version = 0;
  public String name = null;

  /**
   * entrySize fixes the capacity and every slot starts empty; a negative size throws
   * NegativeArraySizeException.
   */
  public List(int entrySize)
  {
    entries = new Entry[entrySize];

    for (int i = 0; i < entrySize; ++i)
    {
      entries[i] = null;
    }
  }

  /**
   * Copies the scalar fields and the name reference, then builds a new array of the same length
   * holding Entry.clone results, so the two lists share no array slots. The method is not
   * synchronized.
   */
  public void copyFrom(final List original)
  {
    this.type = original.type;
    this.version = original.version;
    this.name = original.name;
    this.dirtyState = original.dirtyState;

    // Deep-ish Copy
    this.entries = new Entry[original.entries.length];
    for (int i = 0; i < original.entries.length; ++i)
    {
      if (original.entries[i] != null)
      {
        this.entries[i] = (original.entries[i]).clone();
      }
      else
      {
        this.entries[i] = null;
      }
    }
  }

  /**
   * An out-of-range index, negative included, returns null instead of throwing.
   */
  public synchronized Entry getEntry(int index)
  {
    Entry entry = null;

    if (index >= 0 && index < entries.length)
    {
      entry = entries[index];
    }

    return entry;
  }

  /**
   * Resolves the name to a slot with getIndexOfName; both calls take the same monitor, which Java
   * lets a thread re-enter.
   */
  public synchronized Entry getEntry(String fullyQualifiedName)
  {
    Entry entry = null;

    int index = getIndexOfName(fullyQualifiedName);
    if (index >= 0)
    {
      entry = getEntry(index);
    }

    return entry;
  }

  public synchronized Entry getEntryById(int id)
  {
    Entry entry = null;

    int index = getIndexOfEntry(id);
    if (index >= 0)
    {
      entry = getEntry(index);
    }

    return entry;
  }

  /**
   * Counts occupied slots, not capacity.
   */
  public synchronized int getEntryCount()
  {
    int count = 0;

    for (Entry entry : entries)
    {
      if (null != entry)
      {
        count++;
      }
    }

    return count;
  }

  public String getFullyQualifiedName(Entry entry)
  {
    String result = null;

    if (null != entry)
    {
      result = entry.getFullyQualifiedName();
    }
    else
    {
      AppLog.debug0(2, "LIST: getFullyQualifiedName: null");
    }

    return result;
  }

  /**
   * Returns the first slot with a matching id, or -1; an id of 0 or less is never searched.
   */
  public synchronized int getIndexOfEntry(int id)
  {
    int idx = -1;

    if (id > 0)
    {
      for (int i = 0; i < this.entries.length; ++i)
      {
        if (this.entries[i] != null && this.entries[i].id == id)
        {
          idx = i;
          break;
        }
      }
    }

    return idx;
  }

  /**
   * Matches each entry's fully qualified name by exact equality and returns the first hit; a null
   * name returns -1.
   */
  public synchronized int getIndexOfName(String fullyQualifiedName)
  {
    int idx = -1;

    if (fullyQualifiedName != null)
    {
      for (int i = 0; i < this.entries.length; ++i)
      {
        if (this.entries[i] != null && fullyQualifiedName.equals(getFullyQualifiedName(this.entries[i])))
        {
          idx = i;
          break;
        }
      }
    }

    return idx;
  }

  public abstract ListIterator iterator();

  public abstract List clone();
}
