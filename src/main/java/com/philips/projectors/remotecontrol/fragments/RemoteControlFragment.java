/*
 * Shows the remote-control screen. Its pages are the ViewPager's own child views from the layout
 * rather than views the adapter creates, and a page indicator tracks them. Long-pressing either of
 * the two mute buttons sends a screen-mute-on command to the connected device.
 */
package com.philips.projectors.remotecontrol.fragments;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.peldelio.framework.Fragment;
import com.peldelio.framework.Tracking;
import com.philips.projectors.remotecontrol.App;
import com.sesame.picopix.R;
import com.viewpagerindicator.PageIndicator;

public class RemoteControlFragment
                    extends Fragment 
                    implements Tracking.Trackable {

    /**
     * The title is read through App.getInstance(), whose resources can be used in the constructor.
     */
    public RemoteControlFragment() {

        setLayoutId(R.layout.remotecontrol);
        setTitle(App.getInstance().getString(R.string.RemoteControl_Title));
    }

    @Override
    public String getTrackingKey() {

        // The key this screen is reported under by Tracking.
        return "Remote Control";
    }

    @Override
    protected void onCreateView() {

        PagerAdapter adapter = new PagerAdapter() {

            @Override
            public Object instantiateItem(ViewGroup collection, int position) {

                // Returns the existing child at the position instead of inflating a page. Because
                // the returned object is the view itself, isViewFromObject can compare by
                // identity.
                return ui.id(R.id.pager).as(ViewPager.class).getChildAt(position);
            }

            @Override
            public void destroyItem(ViewGroup collection, int position, Object view) {
                // pages are the pager's own child views, nothing to remove
            }

            @Override
            public int getCount() {

                // The page count equals the number of children declared in the layout; for
                // example, three children give three pages.
                return ui.id(R.id.pager).as(ViewPager.class).getChildCount();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {

                return view == object;
            }
        };

        ViewPager pager = ui.id(R.id.pager).as(ViewPager.class);
        // Setting the offscreen limit to the page count keeps every page attached, which is why
        // destroyItem has nothing to do.
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setAdapter(adapter);

        PageIndicator indicator = ui.id(R.id.Indicator).as(PageIndicator.class);
        indicator.setViewPager(pager);
        // All three callbacks are empty, so a page change triggers no extra work.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                                        @Override public void onPageSelected(int position) {}
                                                        @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
                                                        @Override public void onPageScrollStateChanged(int state) {}});

        ui.id(R.id.TVVolumeMuteButton).longClicked(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                // App.getDevice() is dereferenced without a null check, so this needs a connected
                // device.
                App.getDevice().postScreenMuteOn();
                return true;
            }});

        ui.id(R.id.TeletextVolumeMuteButton).longClicked(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                App.getDevice().postScreenMuteOn();
                return true;
            }});
    }
}
