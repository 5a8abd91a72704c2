package android.support.v4.b;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager: shows one page of its adapter at a time, each filling the pager. Pages are created
 * lazily, when the pager is measured or a page is chosen.
 */
public class u extends ViewGroup
{
  /** Listener of page changes. */
  public interface f
  {
    /** A page has been selected. */
    void a(int position);

    /** The pages have scrolled. */
    void a(int position, float offset, int offsetPixels);

    /** The scroll state has changed. */
    void b(int state);
  }

  private i adapter;
  private f listener;
  private int current;
  /** Keys of the pages created so far, by position. */
  private final ArrayList<Object> keys = new ArrayList<>();

  public u(Context context)
  {
    super(context);
  }

  public i getAdapter()
  {
    return adapter;
  }

  public void setAdapter(i adapter)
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

  public void setOnPageChangeListener(f listener)
  {
    this.listener = listener;
  }

  public int getCurrentItem()
  {
    return current;
  }

  /** Makes item the current page; an item out of range or already current is ignored. */
  public void a(int item, boolean smoothScroll)
  {
    populate();
    if (item < 0 || item >= keys.size() || item == current)
      return;

    current = item;
    requestLayout();
    if (listener != null)
      listener.a(item);
  }

  private void populate()
  {
    if (adapter == null)
      return;

    adapter.a(this);
    for (int p = keys.size(); p < adapter.a(); p++)
      keys.add(adapter.a(this, p));
    adapter.b(this);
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
      child.setVisibility(adapter != null && adapter.a(child, key) ? VISIBLE : GONE);
      child.layout(0, 0, r - l, b - t);
    }
  }
}
