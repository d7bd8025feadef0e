/*
 * Four predefined failover strategies, each pairing an index from 0 to 3 with a name, in the
 * constant-object style; the public constructor also allows other instances. valueOf maps a name
 * back to its constant case-insensitively and throws IllegalArgumentException for unknown names.
 * equals and hashCode compare both fields, so field-equal copies match.
 */
package com.bridalio.safeq.terminal;

import java.io.Serializable;

public final class SrteFailoverStrategy  implements Serializable
{
  private static final long serialVersionUID = 6092660183807263028L;
  public static final SrteFailoverStrategy PARALLEL = new SrteFailoverStrategy(0, "Parallel");
  public static final SrteFailoverStrategy PARALLEL_WITH_PREFERRED_NODE = new SrteFailoverStrategy(1, "ParallelWithPreferredNode");
  public static final SrteFailoverStrategy SEQUENTIAL = new SrteFailoverStrategy(2, "Sequential");
  public static final SrteFailoverStrategy NONE = new SrteFailoverStrategy(3, "None");
  private final int index;
  private final String name;
  
  public SrteFailoverStrategy(int index, String name)
  {
    this.index = index;
    this.name = name;
  }
  
  /**
   * A null name throws NullPointerException from the first equalsIgnoreCase call rather than
   * IllegalArgumentException.
   */
  public static SrteFailoverStrategy valueOf(String name)
  {
    SrteFailoverStrategy strategy;
    if (name.equalsIgnoreCase(PARALLEL.name))
    {
      strategy = PARALLEL; } else {
      if (name.equalsIgnoreCase(PARALLEL_WITH_PREFERRED_NODE.name))
      {
        strategy = PARALLEL_WITH_PREFERRED_NODE; } else {
        if (name.equalsIgnoreCase(SEQUENTIAL.name))
        {
          strategy = SEQUENTIAL;
        }
        else if (name.equalsIgnoreCase(NONE.name))
        {
          strategy = NONE;
        }
        else
        {
          throw new IllegalArgumentException("Cannot parse into an element of SrteFailoverStrategy [" + name + "]");
        } } }
    return strategy;
  }
  
  public boolean equals(Object o)
  {
    boolean result = false;
    if (o instanceof SrteFailoverStrategy)
    {
      SrteFailoverStrategy other = (SrteFailoverStrategy)o;
      result = (other.name.equals(this.name)) && (other.index == this.index);
    }
    return result;
  }
  
  public int hashCode()
  {
    int result = this.index;
    // Uses 63 as the multiplier; for PARALLEL the index is 0, so its hash is just the name's hash.
    result = 63 * result + (this.name != null ? this.name.hashCode() : 0);
    return result;
  }
  
  public String getName()
  {
    return this.name;
  }
}
