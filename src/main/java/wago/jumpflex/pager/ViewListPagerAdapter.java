package wago.jumpflex.pager;

import android.os.Parcelable;
import android.support.v4.b.i;
import android.support.v4.b.u;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages are held in insertion order, and the list only grows, through addPage(View).
 */
public class ViewListPagerAdapter extends i
{
    private final List<View> views = new ArrayList<>();

    @Override
    public int a()
    {
        return views.size();
    }

    @Override
    public int a(Object o)
    {
        // Matching is by identity, so only the exact View object returned by a(View, int) is
        // found. Anything else yields -1.
        for (int i = 0; i < a(); i++)
            if (o == views.get(i))
                return i;

        return -1;
    }

    @Override
    public Object a(View v, int i)
    {
        // The page's own View is returned as its key, which the identity checks here and in
        // a(View, Object) rely on.
        final View view = views.get(i);
        ((u) v).addView(view, 0);

        return view;
    }

    @Override
    public void a(Parcelable parcelable, ClassLoader classLoader)
    {
    }

    @Override
    public void a(View view) {
    }

    @Override
    public void a(View v, int i, Object o)
    {
        ((u) v).removeView((View) o);
    }

    @Override
    public boolean a(View v, Object o)
    {
        return v.equals(o);
    }

    @Override
    public Parcelable b()
    {
        return null;
    }

    @Override
    public void b(View view) {
    }

    // Appends a page view and notifies the pager of the change.
    public void addPage(View view) {
        views.add(view);
        c();
    }
}
