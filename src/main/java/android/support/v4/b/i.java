package android.support.v4.b;

import android.os.Parcelable;
import android.view.View;

/**
 * Adapter of the pager u: supplies the pages and the keys that stand for them.
 */
public abstract class i
{
  /** The pager this adapter is set on, set by u.setAdapter. */
  u pager;

  /** Number of pages. */
  public abstract int a();

  /** Position of the page with the given key, or -1. */
  public int a(Object key)
  {
    return -1;
  }

  /** Creates the page at position in container and returns its key. */
  public Object a(View container, int position)
  {
    return null;
  }

  /** Removes the page with the given key. */
  public void a(View container, int position, Object key)
  {
  }

  /** Whether view is the page of key. */
  public abstract boolean a(View view, Object key);

  /** Start of an update of the pages. */
  public void a(View container)
  {
  }

  /** End of an update of the pages. */
  public void b(View container)
  {
  }

  public void a(Parcelable state, ClassLoader loader)
  {
  }

  public Parcelable b()
  {
    return null;
  }

  /** The pages have changed: the pager picks up new ones on its next layout. */
  public void c()
  {
    if (pager != null)
      pager.requestLayout();
  }
}
