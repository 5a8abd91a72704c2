package android.support.v4.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager: shows one page of its adapter at a time, each filling the pager. Pages are created
 * lazily, when the pager is measured or a page is chosen. It stands in for the support library's
 * ViewPager, under its names, and keeps the pages still: no swiping or scrolling between them.
 */
public class ViewPager extends ViewGroup
{
  /** Listener of page changes. */
  public interface OnPageChangeListener
  {
    /** A page has been selected. */
    void onPageSelected(int position);

    /** The pages have scrolled. */
    void onPageScrolled(int position, float offset, int offsetPixels);

    /** The scroll state has changed. */
    void onPageScrollStateChanged(int state);
  }

  private PagerAdapter adapter;
  private OnPageChangeListener listener;
  private int current;
  /** Keys of the pages created so far, by position. */
  private final ArrayList<Object> keys = new ArrayList<>();

  public ViewPager(Context context)
  {
    super(context);
  }

  public PagerAdapter getAdapter()
  {
    return adapter;
  }

  public void setAdapter(PagerAdapter adapter)
  {
    if (this.adapter != null)
      this.adapter.pager = null;
    this.adapter = adapter;
    this.current = 0;
    keys.clear();
    if (adapter != null)
      adapter.pager = this;
    requestLayout();
  }

  public void setOnPageChangeListener(OnPageChangeListener listener)
  {
    this.listener = listener;
  }

  public int getCurrentItem()
  {
    return current;
  }

  /** Makes item the current page; an item out of range or already current is ignored. */
  public void setCurrentItem(int item, boolean smoothScroll)
  {
    populate();
    if (item < 0 || item >= keys.size() || item == current)
      return;

    current = item;
    requestLayout();
    if (listener != null)
      listener.onPageSelected(item);
  }

  private void populate()
  {
    if (adapter == null)
      return;

    adapter.startUpdate(this);
    for (int p = keys.size(); p < adapter.getCount(); p++)
      keys.add(adapter.instantiateItem(this, p));
    adapter.finishUpdate(this);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    populate();
    final int width = MeasureSpec.getSize(widthMeasureSpec);
    final int height = MeasureSpec.getSize(heightMeasureSpec);
    setMeasuredDimension(width, height);
    for (int c = 0; c < getChildCount(); c++)
      getChildAt(c).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    final Object key = current < keys.size() ? keys.get(current) : null;
    for (int c = 0; c < getChildCount(); c++)
    {
      final View child = getChildAt(c);
      child.setVisibility(adapter != null && adapter.isViewFromObject(child, key) ? VISIBLE : GONE);
      child.layout(0, 0, r - l, b - t);
    }
  }
}
