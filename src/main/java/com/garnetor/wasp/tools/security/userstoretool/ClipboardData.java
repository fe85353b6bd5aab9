/*
 * Holds one clipboard payload: a name and a list of items. Both are stored as given, without
 * copying, and both may be null; the shorter constructors leave the missing values null.
 */
package com.garnetor.wasp.tools.security.userstoretool;

import java.util.List;

public class ClipboardData
{
  public static final String USER_STORE_USER_PROPERTY = "USER_STORE_USER_PROPERTY";
  public static final String USER_STORE_ENTRY = "USER_STORE_ENTRY";
  public static final String KEY_STORE_ENTRY = "KEY_STORE_ENTRY";
  public static final String DATA_LIST = "KEY_STORE_ENTRY";

 
  private String name;
  private List items;
  
  public ClipboardData()
  {
    this(null,null);
  }
  
  public ClipboardData(String name)
  {
    this(name,null);
  }

  public ClipboardData(String name, List items)
  {
    this.name = name;
    this.items = items;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public void setItems(List items)
  {
    this.items = items;
  }

  public List getItems()
  {
    return items;
  }
}
