package org.threeten.bp.zone;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.threeten.bp.q;

public abstract class f_2
{
  /**
   * Package-private, so only classes in this package can subclass.
   */
  f_2()
  {
  }
  
  public abstract boolean f();
  
  public abstract q a(org.threeten.bp.d_2 time);
  
  public abstract List<q> d(org.threeten.bp.f_2 dateTime);
  
  public abstract d_2 b(org.threeten.bp.f_2 dateTime);
  
  public abstract boolean g(org.threeten.bp.f_2 dateTime, q offset);
  
  public abstract boolean e(org.threeten.bp.d_2 time);
  
  /**
   * Each call returns a new a_2 holding offset; nothing is cached.
   */
  public static f_2 h(q offset)
  {
    org.threeten.bp.u.d_2.i(offset, "offset");
    return new a_2(offset);
  }
  
  // Rules that always report the same single offset.
  static final class a_2
    extends f_2
    implements Serializable
  {
    private final q b;
    
    a_2(q offset)
    {
      this.b = offset;
    }
    
    public boolean f()
    {
      return true;
    }
    
    public q a(org.threeten.bp.d_2 time)
    {
      return b;
    }
    
    public List<q> d(org.threeten.bp.f_2 dateTime)
    {
      return Collections.singletonList(b);
    }
    
    /**
     * Always null, so callers of b must accept null from these rules.
     */
    public d_2 b(org.threeten.bp.f_2 dateTime)
    {
      return null;
    }
    
    /**
     * True only for an offset equal to the stored one, whatever the date-time.
     */
    public boolean g(org.threeten.bp.f_2 dateTime, q offset)
    {
      return this.b.equals(offset);
    }
    
    /**
     * Always false, for any time.
     */
    public boolean e(org.threeten.bp.d_2 time)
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
      if ((otherRules instanceof b_2))
      {
        b_2 scr = (b_2)otherRules;
        // A b_2 counts as equal only when its f() is true and its offset at d_2.b_4 equals the
        // stored one; otherwise false.
        return scr.f() ? b.equals(scr.a(org.threeten.bp.d_2.b_4)) : false;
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
