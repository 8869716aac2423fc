/*
 * Base for screens that have their own toolbar. It records the view container in onCreateView and,
 * once the view exists, installs the subclass's toolbar as the activity's action bar and links it
 * to the activity's drawer. Subclasses must call super.onCreateView and assign toolbar before
 * returning their view, because onViewCreated reads both.
 */
package mellevel.app.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mellevel.app.R;
import mellevel.app.activity.BaseActivity;

public class BaseFragment extends Fragment {

    protected Toolbar toolbar;
    ViewGroup container;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = container;
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((BaseActivity) getActivity()).setSupportActionBar(toolbar);
        // The drawer is looked up from the container's root view, so the fragment must sit in a
        // container inside the layout that holds R.id.drawer.
        DrawerLayout drawerLayout = (DrawerLayout) container.getRootView().findViewById(R.id.drawer);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

            }
        };

        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        // syncState makes the toolbar's drawer indicator match whether the drawer is currently
        // open.
        actionBarDrawerToggle.syncState();

    }
}
