/*
 * An activity with a toolbar, a navigation drawer and one content container, into which drawer
 * items and toolbar actions swap fragments through replaceContainer. A list of titles is kept in
 * step with the fragment back stack: drawer navigation resets both, toolbar actions push onto
 * both, and back removes one from each so the toolbar title follows. A back-stack listener
 * switches the toolbar's navigation button between a back arrow and the drawer toggle. The map
 * fragment is kept in a field and reused, so a popup from the map-type action can change its map
 * type. That action is shown only after the map is chosen from the drawer.
 */
package com.dalviza.meteoapp;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalviza.meteoapp.fragments.AboutFragment;
import com.dalviza.meteoapp.fragments.HourlyAverageFragment;
import com.dalviza.meteoapp.fragments.InfoFragment;
import com.dalviza.meteoapp.fragments.ListFragment;
import com.dalviza.meteoapp.fragments.MapFragment;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/**
 * DrawerLayout is utilized to display a navigation drawer from the left as well
 * as from the right on a phone or a tablet.
 */
public class MeteoReadingActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = MeteoReadingActivity.class.getSimpleName();

    private DrawerLayout mDrawer;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Null until the map drawer item is first chosen; afterwards the same instance is shown again
     * and receives the map-type changes from the popup.
     */
    private MapFragment mapFragment;

    /**
     * Null until onCreateOptionsMenu runs, which is why setMapTypeActionVisibility checks it
     * before use.
     */
    private MenuItem mapTypeAction;

    /**
     * Once a screen has been shown, the last entry is the current toolbar title, and the list
     * holds one more entry than the fragment back stack.
     */
    private List<String> titles;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The titles are saved with the back stack, so back finds them after a re-creation.
        titles = savedInstanceState == null ? new ArrayList<String>() : savedInstanceState.getStringArrayList("titles");

        // Set a Toolbar to replace the ActionBar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        setSupportActionBar(toolbar);
        // After re-creation the toolbar shows the title of the top screen, which is the last saved
        // entry.
        if (!titles.isEmpty())
            setTitle(titles.get(titles.size() - 1));

        // Setup drawer view
        drawerToggle = setupDrawerToggle();

        // Find our drawer view
        final NavigationView nvDrawer = (NavigationView) findViewById(R.id.nvView);
        // Setup drawer view
        setupDrawerContent(nvDrawer);

        // Posting defers loading the first screen until after onCreate returns, so the back-stack
        // listener registered below is already in place; on re-creation the content restored by
        // the fragment manager is kept instead.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // load main fragment when app starts for the first time
                if (savedInstanceState == null) {
                    // Goes through the same path as a user tap, so the item is checked, the title
                    // is set and the titles list gets its first entry.
                    onNavigationItemSelected(nvDrawer.getMenu().getItem(0)); // first item
                }
            }
        });

        drawerToggle.setDrawerIndicatorEnabled(true);
        // Must come after the toggle is created because the listener calls into drawerToggle.
        setUpBackstackChanged();
    }

    /**
     * The two string resources are the accessibility descriptions for the open and close states.
     */
    private ActionBarDrawerToggle setupDrawerToggle() {
        // NOTE: Make sure you pass in a valid toolbar reference.  ActionBarDrawToggle() does not require it
        // and will not render the hamburger icon without it.
        return new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.drawer_open, R.string.drawer_close);
    }

    /**
     * Taps on drawer items are routed to onNavigationItemSelected of this activity.
     */
    private void setupDrawerContent(final NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Helper for selecting an item from the navigation drawer.
     *
     * @param menuItem the selected MenuItem
     */
    public void selectDrawerItem(final MenuItem menuItem) {
        // Checking the item highlights it in the drawer as the current screen; ids not listed
        // below do nothing else.
        menuItem.setChecked(true);
        // Create new fragment from our own Fragment class
        switch (menuItem.getItemId()) {
            case R.id.nav_info:
                replaceContainer((String) menuItem.getTitle(), new InfoFragment(), false);
                break;
            case R.id.nav_about:
                replaceContainer((String) menuItem.getTitle(), new AboutFragment(), false);
                break;
            // Visibility is set after replaceContainer because that call always hides the map-type
            // action.
            case R.id.nav_map:
                if (mapFragment == null) {
                    mapFragment = new MapFragment();
                }
                replaceContainer((String) menuItem.getTitle(), mapFragment, false);
                setMapTypeActionVisibility(true);
                break;
            case R.id.nav_list:
                replaceContainer((String) menuItem.getTitle(), new ListFragment(), false);
                break;
            case R.id.nav_report:
                // The report screen is built through a factory with this activity and a fixed
                // label.
                replaceContainer((String) menuItem.getTitle(), HourlyAverageFragment.newInstance(this, "Hourly Report"), false);
                break;
        }
    }

    /**
     * Drawer navigation clears the back stack and the titles, then replaces the content with no
     * back-stack entry; toolbar actions add the fragment on top and push an entry named by the
     * title. Every call appends the title.
     */
    public void replaceContainer(final String title, final Fragment fragment, final boolean addToBackStack) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (!addToBackStack) {
            // A null name with INCLUSIVE pops every back-stack entry, so the titles are cleared to
            // match before the new fragment replaces the container's content.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            titles.clear();
            fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
        } else {
            // Adding keeps the current fragment underneath, so popping this entry shows it again;
            // the entry is named by the title.
            fragmentManager.beginTransaction().addToBackStack(title).add(R.id.flContent, fragment).commit();
        }

        setTitle(title);
        titles.add(title);
        mDrawer.closeDrawers();
        // Hidden for every screen; only the map branch of selectDrawerItem shows it again
        // afterwards.
        setMapTypeActionVisibility(false);
    }

    private void setUpBackstackChanged() {
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // Runs after every push and pop, including those made by replaceContainer
                        // and onBackPressed.
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            // Show Back arrow sign

                            drawerToggle.setDrawerIndicatorEnabled(false);
                            // With entries on the stack the navigation button acts as back and
                            // goes through onBackPressed, so the titles are trimmed as well.
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                                                     @Override
                                                                     public void onClick(final View view) {
                                                                         onBackPressed();
                                                                     }
                                                                 }
                            );
                        } else {
                            // Back stack is empty, show Hamburger icon
                            drawerToggle.setDrawerIndicatorEnabled(true);
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            // Redraws the hamburger icon now that the indicator is enabled again.
                            drawerToggle.syncState();
                            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    // Opens START when neither drawer is open, else closes the open one.
                                    if (!mDrawer.isDrawerOpen(GravityCompat.START) && !mDrawer.isDrawerOpen(GravityCompat.END)) {
                                        mDrawer.openDrawer(GravityCompat.START);
                                    } else {
                                        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
                                            mDrawer.closeDrawer(GravityCompat.START);
                                        } else {
                                            if (mDrawer.isDrawerOpen(GravityCompat.END)) {
                                                mDrawer.closeDrawer(GravityCompat.END);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }

        );
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copied into a new ArrayList because putStringArrayList takes an ArrayList while the
        // field is typed as List.
        outState.putStringArrayList("titles", new ArrayList<>(titles));
    }

    @Override
    public void onBackPressed() {
        // Drops the top title, then shows the new last one; for example titles [Map, List, Report]
        // with two stack entries become [Map, List] and the title becomes List. This relies on
        // titles holding more entries than the back stack.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Go back to previous fragment
            titles.remove(titles.size() - 1);
            setTitle(titles.get(titles.size() - 1));
            getSupportFragmentManager().popBackStack();
        } else {
            // With no back-stack entries the default back handling applies.
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu, this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_action, menu);
        // Until this runs the field is null and setMapTypeActionVisibility does nothing.
        mapTypeAction = menu.findItem(R.id.action_map);
        return true;
    }

    public void setMapTypeActionVisibility(final boolean isVisible) {
        if (mapTypeAction != null)
            mapTypeAction.setVisible(isVisible);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toggle consumes the home button while it acts as the drawer indicator.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_map:
                showMapMenu();
                break;

            case R.id.action_list:
                // Toolbar actions push onto the back stack, so back returns to the screen
                // underneath.
                replaceContainer(getString(R.string.list), new ListFragment(), true);
                break;

            case R.id.action_report:
                replaceContainer(getString(R.string.report), HourlyAverageFragment.newInstance(this, "Hourly Report"), true);
                break;
        }

        // Also reached after handling one of the actions above, so the superclass sees every item.
        return super.onOptionsItemSelected(item);
    }

    private void showMapMenu() {
        // Anchors the popup under the map-type action in the toolbar.
        final PopupMenu popupMenu = new PopupMenu(MeteoReadingActivity.this, findViewById(R.id.action_map));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Each map-type item counts as handled even when no map fragment exists yet; any
                // other id returns false.
                switch (menuItem.getItemId()) {
                    case R.id.item_hybrid:
                        if (mapFragment != null)
                            mapFragment.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        return true;
                    case R.id.item_normal:
                        if (mapFragment != null)
                            mapFragment.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        return true;
                    case R.id.item_satellite:
                        if (mapFragment != null)
                            mapFragment.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        return true;
                    case R.id.item_terrain:
                        if (mapFragment != null)

                            mapFragment.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        return true;
                    default:
                        return false;
                }
            }
        });
        // Items are inflated before show so the popup has entries to display.
        popupMenu.inflate(R.menu.menu_map_type);
        popupMenu.show();
    }

    /**
     * Listen for the navigation events.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        // Returning true lets the drawer display the tapped item as selected.
        selectDrawerItem(menuItem);
        return true;
    }
}
