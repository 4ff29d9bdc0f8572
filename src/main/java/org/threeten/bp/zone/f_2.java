/*
 * Declares an abstract set of offset queries over instants and local date-times. Its constructor
 * is package-private, so only classes in this package can extend it. The static factory h rejects
 * a null offset and returns a nested a_2 that gives the same answer for every input: one offset,
 * no transitions, true from f and false from e. An a_2 equals another a_2 with the same offset, or
 * a StandardZoneRules that reports a fixed offset matching it.
 */
package org.threeten.bp.zone;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.jdk8.Jdk8Methods;

public abstract class f_2
{
  f_2()
  {
  }
  
  public abstract boolean f();
  
  public abstract ZoneOffset a(Instant time);
  
  public abstract List<ZoneOffset> d(LocalDateTime dateTime);
  
  public abstract ZoneOffsetTransition b(LocalDateTime dateTime);
  
  public abstract boolean g(LocalDateTime dateTime, ZoneOffset offset);
  
  public abstract boolean e(Instant time);
  
  public static f_2 h(ZoneOffset offset)
  {
    // Rejecting null here means a_2 never holds a null offset, which its equals and toString
    // depend on.
    Jdk8Methods.requireNonNull(offset, "offset");
    return new a_2(offset);
  }
  
  // Rules that always report the same single offset.
  static final class a_2
    extends f_2
    implements Serializable
  {
    private final ZoneOffset b;
    
    a_2(ZoneOffset offset)
    {
      this.b = offset;
    }
    
    public boolean f()
    {
      return true;
    }
    
    public ZoneOffset a(Instant time)
    {
      return b;
    }
    
    public List<ZoneOffset> d(LocalDateTime dateTime)
    {
      // Every local date-time maps to exactly this one offset, so the list never has zero or two
      // entries.
      return Collections.singletonList(b);
    }
    
    public ZoneOffsetTransition b(LocalDateTime dateTime)
    {
      // No transition exists for any local date-time, so the result is null for every input.
      return null;
    }
    
    public boolean g(LocalDateTime dateTime, ZoneOffset offset)
    {
      return this.b.equals(offset);
    }
    
    public boolean e(Instant time)
    {
      return false;
    }
    
    public boolean equals(Object otherRules)
    {
      if (this == otherRules) {
        return true;
      }
      if ((otherRules instanceof a_2)) {
        return b.equals(((a_2)otherRules).b);
      }
      if ((otherRules instanceof StandardZoneRules))
      {
        StandardZoneRules scr = (StandardZoneRules)otherRules;
        // A StandardZoneRules counts as equal only when its isFixedOffset() is true and its offset at Instant.EPOCH equals the
        // stored one; otherwise false.
        return scr.isFixedOffset() ? b.equals(scr.getOffset(Instant.EPOCH)) : false;
      }
      return false;
    }
    
    public int hashCode()
    {
      return b.hashCode() + 31 ^ 1 ^ 1 ^ b.hashCode() + 31 ^ 1;
    }
    
    public String toString()
    {
      return "FixedRules:" + b;
    }
  }
}
