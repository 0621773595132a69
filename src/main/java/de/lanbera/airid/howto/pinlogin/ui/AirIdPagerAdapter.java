package de.lanbera.airid.howto.pinlogin.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * <p>A {@link PagerAdapter} that handles the 4 pages of the AirID buttons.</p>
 * <p>Each page is inflated and added to the container in
 * {@link #instantiateItem(ViewGroup, int)} and removed again manually in
 * {@link #destroyItem(ViewGroup, int, Object)}.</p>
 */
public class AirIdPagerAdapter extends PagerAdapter {

    private Context context;

    public AirIdPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The position must lie within 0 to 3; anything else throws
        // ArrayIndexOutOfBoundsException.
        AirIdPage page = AirIdPage.values()[position];
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false so that the page is added exactly once, on the next line.
        ViewGroup layout = (ViewGroup) inflater.inflate(page.getLayoutResId(), container, false);
        container.addView(layout);
        return layout;
    }

    @Override
    public int getCount() {
        return AirIdPage.values().length;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page added in instantiateItem must be removed here, or it would remain in the pager.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity comparison is
        // enough.
        return view == object;
    }

}
