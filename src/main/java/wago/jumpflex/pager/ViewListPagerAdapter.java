package wago.jumpflex.pager;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages are held in insertion order, and the list only grows, through addPage(View).
 */
public class ViewListPagerAdapter extends PagerAdapter
{
    private final List<View> views = new ArrayList<>();

    @Override
    public int getCount()
    {
        return views.size();
    }

    @Override
    public int getItemPosition(Object o)
    {
        // Matching is by identity, so only the exact View object returned by instantiateItem is
        // found. Anything else yields -1.
        for (int i = 0; i < getCount(); i++)
            if (o == views.get(i))
                return i;

        return -1;
    }

    @Override
    public Object instantiateItem(View v, int i)
    {
        // The page's own View is returned as its key, which the identity checks here and in
        // isViewFromObject rely on.
        final View view = views.get(i);
        ((ViewPager) v).addView(view, 0);

        return view;
    }

    @Override
    public void restoreState(Parcelable parcelable, ClassLoader classLoader)
    {
    }

    @Override
    public void startUpdate(View view) {
    }

    @Override
    public void destroyItem(View v, int i, Object o)
    {
        ((ViewPager) v).removeView((View) o);
    }

    @Override
    public boolean isViewFromObject(View v, Object o)
    {
        return v.equals(o);
    }

    @Override
    public Parcelable saveState()
    {
        return null;
    }

    @Override
    public void finishUpdate(View view) {
    }

    // Appends a page view and notifies the pager of the change.
    public void addPage(View view) {
        views.add(view);
        notifyDataSetChanged();
    }
}
