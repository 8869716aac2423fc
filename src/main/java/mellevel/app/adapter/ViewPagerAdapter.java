/*
 * Supplies three PlaceholderFragment pages, and each one is told its index through the "POSITION"
 * argument.
 */
package mellevel.app.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import mellevel.app.fragment.PlaceholderFragment;

/**
 * The waiting screen's three pages.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    public ViewPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // Arguments, unlike constructor fields, survive the system recreating the fragment.
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle args = new Bundle();
        args.putInt("POSITION", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        // This fixes the positions given to getItem at 0, 1 and 2.
        return 3;
    }
}
