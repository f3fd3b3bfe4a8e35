/*
 * Builds the drawer menu and tells the host activity which row was chosen. onCreate fills a
 * MenuAdapter with six icon-and-title pairs and selects row 1 at once, before any view or drawer
 * exists. onCreateView shows the adapter in a ListView, and setUp later links the DrawerLayout and
 * the toolbar toggle. selectItem marks the row, closes the drawer when one is linked and calls the
 * host through NavigationDrawerCallbacks, so the host activity must implement that interface.
 */
package com.syrelio.veset.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syrelio.veset.R;
import com.syrelio.veset.adapters.MenuAdapter;

import java.util.ArrayList;

/**
 * Drawer menu of MainActivity. Rows 1 to 6 call back with their position; row 0 is the header.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the host activity; selectItem casts getActivity() to it.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    MenuAdapter menuAdapter;
    /**
     * mDrawerLayout and mFragmentContainerView stay null until setUp runs.
     */
    DrawerLayout mDrawerLayout;
    View mFragmentContainerView;
    ActionBarDrawerToggle mDrawerToggle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String[]> items = new ArrayList<>();
        // Each String[] holds the icon's resource id as decimal text, next to the title.
        items.add(new String[]{String.valueOf(android.R.drawable.ic_menu_mapmode), getString(R.string.title_section_menu1)});
        items.add(new String[]{String.valueOf(android.R.drawable.ic_menu_info_details), getString(R.string.title_section_menu2)});
        items.add(new String[]{String.valueOf(android.R.drawable.ic_menu_myplaces), getString(R.string.title_section_menu3)});
        items.add(new String[]{String.valueOf(android.R.drawable.ic_menu_recent_history), getString(R.string.title_section_menu4)});
        items.add(new String[]{String.valueOf(android.R.drawable.ic_menu_gallery), getString(R.string.title_section_menu6)});
        items.add(new String[]{String.valueOf(android.R.drawable.ic_menu_close_clear_cancel), getString(R.string.title_section_menu7)});
        menuAdapter = new MenuAdapter(getActivity(), items);
        // MainActivity's showMain is still false here, so this puts FragmentMain into the container
        selectItem(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a ListView for this cast to hold.
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        listView.setAdapter(menuAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return listView;
    }

    /**
     * fragmentId names the view the drawer slides in; the activity must also hold a Toolbar with
     * id toolbar.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        // the toolbar's home button opens and closes the drawer
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, (Toolbar) getActivity().findViewById(R.id.toolbar),
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            // the activity's menu is built anew: none while the drawer is open, the section's once it closes
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Puts the toggle's icon in step with the drawer's current state.
        mDrawerToggle.syncState();
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp, when no drawer is linked.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    private void selectItem(int position) {
        menuAdapter.setCurrentSelectedPosition(position);
        // The adapter is told to redraw so the highlight moves to the new row.
        menuAdapter.notifyDataSetChanged();
        // This is null during the call from onCreate, so that first selection closes nothing.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        ((NavigationDrawerCallbacks) getActivity()).onNavigationDrawerItemSelected(position);
    }
}
