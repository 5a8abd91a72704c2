package android.support.v4.b.a;

import android.os.Build;

public class h
{
  /**
   * Chosen once when the class loads and shared by every instance.
   */
  private static c a;
  private final Object b;

  // Picks the implementation matching the running API level.
  static
  {
    // Checked from the highest level down, so each device takes the first branch that fits; below
    // 14 every setter does nothing.
    if (Build.VERSION.SDK_INT >= 16)
    {
      a = new d();
    }
    else if (Build.VERSION.SDK_INT >= 15)
    {
      a = new b();
    }
    else if (Build.VERSION.SDK_INT >= 14)
    {
      a = new a();
    }
    else
    {
      a = new e();
    }
  }

  public h(Object record)
  {
    this.b = record;
  }

  public void a(int count)
  {
    a.b(this.b, count);
  }

  public void a(boolean scrollable)
  {
    a.a(this.b, scrollable);
  }

  /**
   * Forwards to c.a(Object, int), which sets the from index, not to c.b.
   */
  public void b(int fromIndex)
  {
    a.a(this.b, fromIndex);
  }

  public void c(int toIndex)
  {
    a.c(this.b, toIndex);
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
        result = false;
      }
      else
      {
        h that = (h)other;
        if (this.b == null)
        {
          if (that.b != null)
            result = false;
        }
        else if (!this.b.equals(that.b))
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
    return this.b == null ? 0 : this.b.hashCode();
  }

  /**
   * Adds nothing, so levels 15 and 16 up behave as level 14.
   */
  static class d extends h.b
  {
  }

  static class b extends h.a
  {
  }

  static class a extends h.e
  {
    @Override
    public void a(Object record, int fromIndex)
    {
      i.a(record, fromIndex);
    }

    @Override
    public void a(Object record, boolean scrollable)
    {
      i.a(record, scrollable);
    }

    @Override
    public void b(Object record, int count)
    {
      i.b(record, count);
    }

    @Override
    public void c(Object record, int toIndex)
    {
      i.c(record, toIndex);
    }
  }

  /**
   * Every setter ignores its arguments, so a null or any other record is accepted.
   */
  static class e
    implements h.c
  {
    @Override
    public void a(Object record, int fromIndex)
    {
    }

    @Override
    public void a(Object record, boolean scrollable)
    {
    }

    @Override
    public void b(Object record, int count)
    {
    }

    @Override
    public void c(Object record, int toIndex)
    {
    }
  }

  static abstract interface c
  {
    public abstract void a(Object record, int fromIndex);

    public abstract void a(Object record, boolean scrollable);

    public abstract void b(Object record, int count);

    public abstract void c(Object record, int toIndex);
  }
}
