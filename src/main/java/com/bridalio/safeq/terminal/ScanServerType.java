/*
 * Known scan-server types, each identified only by a name, with four predefined constants held in
 * fValues and exposed read-only as VALUES. valueOf resolves one string, or a list of strings,
 * against that array. Both lookups rely on the equals(String) overload for a case-insensitive
 * match, while equals(Object) compares names exactly.
 */
package com.bridalio.safeq.terminal;

import eu.bridalio.logger.Log;
import eu.bridalio.logger.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ScanServerType implements Serializable
{
  private static final long serialVersionUID = 6320611496438370973L;
  private static final Log log = LoggerFactory.getLogger("ScanServerType");
  public static final ScanServerType NONE = new ScanServerType("None");
  public static final ScanServerType FTP = new ScanServerType("FTP");
  public static final ScanServerType WEB_DAV = new ScanServerType("WebDav");
  public static final ScanServerType SMTP = new ScanServerType("SMTP");
  
  /**
   * Must stay declared after the four constants; static fields initialize in textual order, so an
   * earlier declaration would capture nulls.
   */
  private static final ScanServerType[] fValues = { NONE, FTP, WEB_DAV, SMTP };
  private final String name;
  public static final List VALUES = Collections.unmodifiableList(Arrays.asList(fValues));
  
  /**
   * The constructor is public, so instances with names outside the four constants can exist, but
   * valueOf never returns them.
   */
  public ScanServerType(String name)
  {
    this.name = name;
  }
  
  /**
   * A null name matches nothing, since equalsIgnoreCase returns false for null, and so it ends in
   * IllegalArgumentException.
   */
  public static ScanServerType valueOf(String name)
  {
    for (int i = 0; i < fValues.length; i++) {
      if (fValues[i].equals(name)) {
        return fValues[i];
      }
    }
    throw new IllegalArgumentException("Cannot parse into an element of ScanServerType [" + name + "]");
  }
  
  /**
   * Trims each string, so [" ftp ", "SMTP"] gives [FTP, SMTP]. Non-string and null elements are
   * logged and skipped. The first unknown name is logged with its text and rethrown, so no partial
   * list is returned.
   */
  public static List valueOf(List data)
  {
    String type = null;
    Iterator iterator = data.iterator();
    List supportedScanServerTypes = new ArrayList();
    while (iterator.hasNext()) {
      try
      {
        Object obj = iterator.next();
        if (obj instanceof String)
        {
          type = (String)obj;
          supportedScanServerTypes.add(valueOf(type.trim()));
        }
        else
        {
          log.warn("Object is not an instance of a string");
        }
      }
      catch (IllegalArgumentException e)
      {
        log.error("Unable to parse scan server type [" + type + "]", e);
        throw e;
      }
    }
    return supportedScanServerTypes;
  }
  
  public boolean equals(String name)
  {
    return this.name.equalsIgnoreCase(name);
  }
  
  public boolean equals(Object o)
  {
    boolean result = false;
    if (o instanceof ScanServerType)
    {
      ScanServerType other = (ScanServerType)o;
      result = other.name.equals(this.name);
    }
    return result;
  }
  
  public int hashCode()
  {
    return this.name != null ? this.name.hashCode() : 0;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public String toString()
  {
    return this.name;
  }
}
