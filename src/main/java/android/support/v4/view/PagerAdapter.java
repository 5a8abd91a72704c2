package android.support.v4.view;

import android.os.Parcelable;
import android.view.View;

/**
 * Adapter of the pager ViewPager: supplies the pages and the keys that stand for them.
 */
public abstract class PagerAdapter
{
  /** The pager this adapter is set on, set by ViewPager.setAdapter. */
  ViewPager pager;

  /** Number of pages. */
  public abstract int getCount();

  /** Position of the page with the given key, or -1. */
  public int getItemPosition(Object key)
  {
    return -1;
  }

  /** Creates the page at position in container and returns its key. */
  public Object instantiateItem(View container, int position)
  {
    return null;
  }

  /** Removes the page with the given key. */
  public void destroyItem(View container, int position, Object key)
  {
  }

  /** Whether view is the page of key. */
  public abstract boolean isViewFromObject(View view, Object key);

  /** Start of an update of the pages. */
  public void startUpdate(View container)
  {
  }

  /** End of an update of the pages. */
  public void finishUpdate(View container)
  {
  }

  public void restoreState(Parcelable state, ClassLoader loader)
  {
  }

  public Parcelable saveState()
  {
    return null;
  }

  /** The pages have changed: the pager picks up new ones on its next layout. */
  public void notifyDataSetChanged()
  {
    if (pager != null)
      pager.requestLayout();
  }
}
