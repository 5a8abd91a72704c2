/*
 * Wraps a platform accessibility record object and forwards four setters (item count,
 * scrollability, from index and to index) to one implementation chosen by API level. The static
 * block picks IMPL once, and each instance holds only its record, which it passes along with every
 * call. From level 14 up the calls reach AccessibilityRecordCompatIcs, which casts the record.
 * Below level 14 the stub drops them. Equality and hash code depend only on the wrapped record.
 */
package android.support.v4.b.a;

import android.os.Build;

/**
 * Kept in this package, with AccessibilityRecordCompatIcs: the support library on the class path
 * holds classes of these names in android.support.v4.view.accessibility.
 */
public class AccessibilityRecordCompat
{
  /**
   * Chosen once when the class loads and shared by every instance.
   */
  private static AccessibilityRecordImpl IMPL;
  /**
   * Final and set once. Because equals and hashCode read only this field, two wrappers around the
   * same record are equal and hash alike.
   */
  private final Object mRecord;

  // Picks the implementation matching the running API level.
  static
  {
    // Checked from the highest level down, so each device takes the first branch that fits; below
    // 14 every setter does nothing.
    if (Build.VERSION.SDK_INT >= 16)
    {
      IMPL = new AccessibilityRecordJellyBeanImpl();
    }
    else if (Build.VERSION.SDK_INT >= 15)
    {
      IMPL = new AccessibilityRecordIcsMr1Impl();
    }
    else if (Build.VERSION.SDK_INT >= 14)
    {
      IMPL = new AccessibilityRecordIcsImpl();
    }
    else
    {
      IMPL = new AccessibilityRecordStubImpl();
    }
  }

  /**
   * The record's type is not checked here. A wrong type only fails when a setter runs on level 14
   * or later.
   */
  public AccessibilityRecordCompat(Object record)
  {
    this.mRecord = record;
  }

  /**
   * Each setter passes the wrapped record and its value to IMPL. Below level 14 nothing happens.
   * From level 14 up, a record that is not an AccessibilityRecord throws ClassCastException, and a
   * null record throws NullPointerException.
   */
  public void setItemCount(int count)
  {
    IMPL.setItemCount(this.mRecord, count);
  }

  public void setScrollable(boolean scrollable)
  {
    IMPL.setScrollable(this.mRecord, scrollable);
  }

  /**
   * Forwards to setFromIndex of the implementation, not to its setItemCount.
   */
  public void setFromIndex(int fromIndex)
  {
    IMPL.setFromIndex(this.mRecord, fromIndex);
  }

  public void setToIndex(int toIndex)
  {
    IMPL.setToIndex(this.mRecord, toIndex);
  }

  @Override
  public boolean equals(Object other)
  {
    // Equal when the classes match and both records are null or equal by equals. hashCode uses the
    // same record and gives 0 for null.
    boolean result = true;
    if (this != other)
    {
      if (other == null)
      {
        result = false;
      }
      else if (getClass() != other.getClass())
      {
        // The check uses getClass rather than instanceof, so an instance of a subclass never
        // equals a plain AccessibilityRecordCompat, or the reverse.
        result = false;
      }
      else
      {
        AccessibilityRecordCompat that = (AccessibilityRecordCompat)other;
        if (this.mRecord == null)
        {
          if (that.mRecord != null)
            result = false;
        }
        else if (!this.mRecord.equals(that.mRecord))
        {
          result = false;
        }
      }
    }
    return result;
  }

  @Override
  public int hashCode()
  {
    return this.mRecord == null ? 0 : this.mRecord.hashCode();
  }

  /**
   * Adds nothing, so levels 15 and 16 up behave as level 14.
   */
  static class AccessibilityRecordJellyBeanImpl extends AccessibilityRecordIcsMr1Impl
  {
  }

  static class AccessibilityRecordIcsMr1Impl extends AccessibilityRecordIcsImpl
  {
  }

  /**
   * Each override hands the record and value unchanged to the same-named static method of
   * AccessibilityRecordCompatIcs.
   */
  static class AccessibilityRecordIcsImpl extends AccessibilityRecordStubImpl
  {
    @Override
    public void setFromIndex(Object record, int fromIndex)
    {
      AccessibilityRecordCompatIcs.setFromIndex(record, fromIndex);
    }

    @Override
    public void setScrollable(Object record, boolean scrollable)
    {
      AccessibilityRecordCompatIcs.setScrollable(record, scrollable);
    }

    @Override
    public void setItemCount(Object record, int count)
    {
      AccessibilityRecordCompatIcs.setItemCount(record, count);
    }

    @Override
    public void setToIndex(Object record, int toIndex)
    {
      AccessibilityRecordCompatIcs.setToIndex(record, toIndex);
    }
  }

  /**
   * Every setter ignores its arguments, so a null or any other record is accepted.
   */
  static class AccessibilityRecordStubImpl
    implements AccessibilityRecordImpl
  {
    @Override
    public void setFromIndex(Object record, int fromIndex)
    {
    }

    @Override
    public void setScrollable(Object record, boolean scrollable)
    {
    }

    @Override
    public void setItemCount(Object record, int count)
    {
    }

    @Override
    public void setToIndex(Object record, int toIndex)
    {
    }
  }

  /**
   * The record is typed as Object, so this interface and the stub never name the platform record
   * type.
   */
  static abstract interface AccessibilityRecordImpl
  {
    public abstract void setFromIndex(Object record, int fromIndex);

    public abstract void setScrollable(Object record, boolean scrollable);

    public abstract void setItemCount(Object record, int count);

    public abstract void setToIndex(Object record, int toIndex);
  }
}
