/*
 * Fixed set of four printing-application layouts in the constant-object style: each constant pairs
 * a number from 1 to 4 with a display name, and the private constructor keeps the set closed.
 * valueOf maps a name back to its constant, while equals and hashCode compare both fields, so
 * copies created outside the constants, such as by deserialization, still match their constant.
 */
package com.bridalio.safeq.terminal;

import java.io.Serializable;

public class PrintingApplicationLayout
  implements Serializable
{
  private static final long serialVersionUID = 6722930917276534745L;
  public static final PrintingApplicationLayout WAITING = new PrintingApplicationLayout(1, "Waiting");
  public static final PrintingApplicationLayout WAITING_PRINTED = new PrintingApplicationLayout(2, "WaitingPrinted");
  public static final PrintingApplicationLayout WAITING_PRINTED_FAVORITE = new PrintingApplicationLayout(3, "WaitingPrintedFavorite");
  public static final PrintingApplicationLayout ALL_IN_ONE = new PrintingApplicationLayout(4, "AllInOne");
  private final int number;
  private final String name;
  
  private PrintingApplicationLayout(int number, String name)
  {
    this.number = number;
    this.name = name;
  }
  
  /**
   * Matches case-insensitively, so "allinone" yields ALL_IN_ONE; an unknown name throws
   * IllegalArgumentException, and a null name throws NullPointerException from the first
   * equalsIgnoreCase call.
   */
  public static PrintingApplicationLayout valueOf(String name)
  {
    PrintingApplicationLayout layout;
    if (name.equalsIgnoreCase(WAITING.name))
    {
      layout = WAITING; } else {
      if (name.equalsIgnoreCase(WAITING_PRINTED.name))
      {
        layout = WAITING_PRINTED; } else {
        if (name.equalsIgnoreCase(WAITING_PRINTED_FAVORITE.name))
        {
          layout = WAITING_PRINTED_FAVORITE; } else {
          if (name.equalsIgnoreCase(ALL_IN_ONE.name))
          {
            layout = ALL_IN_ONE;
          }
          else
          {
            throw new IllegalArgumentException("Cannot parse into an element of PrintingApplicationLayout : '" + name + "'");
          } } } }
    return layout;
  }
  
  public boolean equals(Object o)
  {
    boolean result = false;
    if (o instanceof PrintingApplicationLayout)
    {
      PrintingApplicationLayout other = (PrintingApplicationLayout)o;
      // The name comparison here is case-sensitive, unlike the lookup in valueOf.
      result = (other.name.equals(this.name)) && (other.getValue() == getValue());
    }
    return result;
  }
  
  public int hashCode()
  {
    int result = this.number;
    // Combines number and name with the usual 31 multiplier, so objects that are equal under
    // equals always get the same hash.
    result = 31 * result + (this.name != null ? this.name.hashCode() : 0);
    return result;
  }
  
  public int getValue()
  {
    return this.number;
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
