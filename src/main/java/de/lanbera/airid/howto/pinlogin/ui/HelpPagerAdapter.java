package de.lanbera.airid.howto.pinlogin.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * <p>A {@link PagerAdapter} for the pages of the "help" screen.</p>
 * <p>Each page is inflated and added to the container in
 * {@link #instantiateItem(ViewGroup, int)} and removed again manually in
 * {@link #destroyItem(ViewGroup, int, Object)}.</p>
 * @see AirIdPagerAdapter
 */
public class HelpPagerAdapter extends PagerAdapter {

    private final Context context;

    public HelpPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Positions beyond the four pages throw ArrayIndexOutOfBoundsException.
        HelpPage page = HelpPage.values()[position];
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because the page is added explicitly just below.
        ViewGroup layout = (ViewGroup) inflater.inflate(page.getLayoutResId(), container, false);
        container.addView(layout);
        return layout;
    }

    @Override
    public int getCount() {
        return HelpPage.values().length;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pairs with the addView in instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view is its own key.
        return view == object;
    }

}
