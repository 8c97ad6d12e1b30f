/*
 * Builds the navigation drawer's list of screens from the connected device's type and
 * capabilities, shows the chosen screen in the activity and saves that choice in App.preferences
 * so it reopens when the activity is next created. The shared navigationItems list is filled by
 * updateNavigationItems and read both by the list adapter and by the containsId check in
 * onActivityCreated, so it must be filled before either uses it. The activity must call setUp
 * before any drawer method, onConfigurationChanged or onOptionsItemSelected runs, because the
 * drawer layout, drawer view and toggle fields are only assigned there. Voice search starts the
 * system speech recognizer and passes the first recognized text to the device as a Google or
 * YouTube search.
 */
package com.philips.projectors.remotecontrol.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.util.AQUtility;
import com.peldelio.framework.Dialogs;
import com.peldelio.framework.Fragment;
import com.peldelio.framework.Models;
import com.peldelio.framework.ModelsAdapter;
import com.peldelio.framework.UiQuery;
import com.philips.projectors.remotecontrol.App;
import com.philips.projectors.remotecontrol.MainActivity;
import com.philips.projectors.remotecontrol.models.ClientDevice;
import com.philips.projectors.remotecontrol.models.NavigationItem;
import com.philips.projectors.remotecontrol.models.PicopixDevice;
import com.philips.projectors.remotecontrol.models.ScreeneoDevice;
import com.sesame.picopix.R;

import java.util.ArrayList;

public class NavigationFragment
                    extends Fragment<MainActivity> {

    protected int getLayoutId() {

        return R.layout.navigation;
    }

    /**
     * The adapter built in onCreateView is handed this same instance. updateNavigationItems
     * rebuilds it in place rather than replacing it, so the adapter and the id lookups in the
     * click handler and in onActivityCreated all read one list.
     */
    private Models<NavigationItem> navigationItems = new Models<NavigationItem>();

    @Override
    protected void onCreateView() {

        // Fills the list before the adapter is created, so the first rendering already has its
        // entries.
        updateNavigationItems();

        ui.id(R.id.List).adapter(new ModelsAdapter<NavigationItem>(getActivity(), R.layout.navigation_list_item, 0, navigationItems) {

            @Override
            protected void fillView(int position, NavigationItem model, View view, UiQuery ui) {

                // Each row shows the item's name and image; the row layout is
                // navigation_list_item.
                ui.id(R.id.Text).text(model.name);
                ui.id(R.id.Image).image(model.image);
            }
        });

        ui.id(R.id.List).itemClicked(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Marks the tapped row as checked before switching screens, so the list shows the
                // current choice.
                ui.id(R.id.List).as(ListView.class).setItemChecked(position, true);

                // The position is resolved against the same list the adapter renders, so the row
                // shown and the id executed always match.
                executeNavigationItem(navigationItems.get(position).id);

                // The drawer is closed from a runnable posted 20 ms later rather than directly
                // inside the click handler, after the screen switch has been started.
                AQUtility.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        closeDrawer();
                    }

                }, 20);
            }
        });
    }

    /**
     * Shows the corresponding Fragment for a menu entry.
     * @param id One of the navigation item ids
     */
    public void executeNavigationItem(int id) {

        // Every case except voice search and standby replaces the content fragment. An id matching
        // no case does nothing here but is still stored by the second switch.
        switch (id) {
            case NavigationItem.TRACKPAD:
                getFragmentActivity().showContentFragment(TrackpadFragment.class);
                break;

            case NavigationItem.REMOTECONTROL:
                getFragmentActivity().showContentFragment(RemoteControlFragment.class);
                break;

            case NavigationItem.VOICESEARCH:
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getFragmentActivity());
                dialogBuilder.setTitle(getString(R.string.Navigation_VoiceSearch));
                // The index passed to onClick follows this array's order: 0 is Google and 1 is
                // YouTube. Reordering the entries requires changing the inner switch too.
                dialogBuilder.setItems(new CharSequence[] { "Google", "YouTube" }, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The chooser is dismissed before the recognizer activity
                                        // starts.
                                        dialog.dismiss();

                                        switch (which) {
                                            case 0:
                                                startVoiceSearchGoogle();
                                                break;

                                            case 1:
                                                startVoiceSearchYouTube();
                                                break;
                                        }
                                    }
                });
                dialogBuilder.show();
                break;

            case NavigationItem.LOCALMEDIA:
                getFragmentActivity().showContentFragment(LocalMediaFragment.class);
                break;

            case NavigationItem.MEDIASERVER:
                getFragmentActivity().showContentFragment(MediaServerFragment.class);
                break;

            case NavigationItem.DEVICESTANDBY:
                // Yes sends standby; No passes a null listener and only closes the dialog.
                Dialogs.show(getActivity(), getString(R.string.DeviceStandbyDialog_Title), getString(R.string.DeviceStandbyDialog_Text), getString(R.string.Dialog_Button_Yes), new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    // The power key must be posted through the current device
                                    // before setDevice(null) clears it.
                                    App.getDevice().postSoftKey(KeyEvent.KEYCODE_POWER, false, false);

                                    // Any exception from clearing the device is swallowed, so the
                                    // click handler always finishes.
                                    try {
                                        App.setDevice(null);
                                    } catch (Exception ex) {
                                    }
                                }
                }, getString(R.string.Dialog_Button_No), null);
                return;

            case NavigationItem.DEVICESETTINGS:
                getFragmentActivity().showContentFragment(DeviceSettingsFragment.class);
                break;

            case NavigationItem.DEVICES:
                getFragmentActivity().showContentFragment(DevicesFragment.class);
                break;

            case NavigationItem.ABOUT:
                getFragmentActivity().showContentFragment(AboutFragment.class);
                break;
        }

        // Voice search and standby open dialogs, and About is not stored either. The screen
        // restored on the next start is always a stored one. Standby already returns before
        // reaching this point.
        switch (id) {
            case NavigationItem.ABOUT:
            case NavigationItem.VOICESEARCH:
            case NavigationItem.DEVICESTANDBY:
                break;

            default:
                setLastNavigationItem(id);
        }
    }

    /**
     * Writes the id under the key "LastNavigationItem", which getLastNavigationItem reads back.
     * commit() writes synchronously, and its boolean result is ignored.
     */
    public static void setLastNavigationItem(int id) {

        SharedPreferences.Editor editor = App.preferences.edit();
        editor.putInt("LastNavigationItem", id);
        editor.commit();
    }

    /**
     * @return One of the navigation item ids
     */
    private static int getLastNavigationItem() {

        // With nothing stored, the default is Devices, which updateNavigationItems always adds.
        return App.preferences.getInt("LastNavigationItem", NavigationItem.DEVICES);
    }

    /**
     * Order and contents depend on the device. For example, a ScreeneoDevice with search gives 8
     * entries: Trackpad, RemoteControl, VoiceSearch, LocalMedia, MediaServer, DeviceStandby,
     * Devices, About. A PicopixDevice without search gives 6: Trackpad, LocalMedia, MediaServer,
     * DeviceSettings, Devices, About.
     */
    public void updateNavigationItems() {

        // Clearing first keeps repeated calls from adding the same entries twice.
        navigationItems.clear();

        // The device is read once, so every check below tests the same instance.
        ClientDevice device = App.getDevice();
        if (device != null) {
            navigationItems.add(new NavigationItem(NavigationItem.TRACKPAD, getString(R.string.Navigation_Trackpad), R.drawable.ic_menu_trackpad));
            if (device instanceof ScreeneoDevice) {
                navigationItems.add(new NavigationItem(NavigationItem.REMOTECONTROL, getString(R.string.Navigation_RemoteControl), R.drawable.ic_menu_remotecontrol));
            }
            if (device.hasSearch()) {
                navigationItems.add(new NavigationItem(NavigationItem.VOICESEARCH, getString(R.string.Navigation_VoiceSearch), R.drawable.ic_menu_voicesearch));
            }
            navigationItems.add(new NavigationItem(NavigationItem.LOCALMEDIA, getString(R.string.Navigation_LocalMedia), R.drawable.ic_menu_localmedia));
            navigationItems.add(new NavigationItem(NavigationItem.MEDIASERVER, getString(R.string.Navigation_MediaServer), R.drawable.ic_menu_mediaserver));
            if (device instanceof ScreeneoDevice) {
                navigationItems.add(new NavigationItem(NavigationItem.DEVICESTANDBY, getString(R.string.Navigation_DeviceStandby), R.drawable.ic_menu_devicestandby));
            }
            if (device instanceof PicopixDevice) {
                navigationItems.add(new NavigationItem(NavigationItem.DEVICESETTINGS, getString(R.string.Navigation_DeviceSettings), R.drawable.ic_menu_devicesettings));
            }
        }
        navigationItems.add(new NavigationItem(NavigationItem.DEVICES, getString(R.string.Navigation_Devices), R.drawable.ic_menu_devices));
        navigationItems.add(new NavigationItem(NavigationItem.ABOUT, getString(R.string.Navigation_About), R.drawable.ic_menu_about));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Without this, menu items, including the action bar home button, do not reach
        // onOptionsItemSelected and so never reach the drawer toggle.
        setHasOptionsMenu(true);

        int lastNavigationItem = getLastNavigationItem();

        // Without a device only Devices and About are listed, so any stored device screen is replaced by
        // Devices, as is a stored screen that the device's type doesn't list.
        if (App.getDevice() == null || !navigationItems.containsId(lastNavigationItem)) {
            lastNavigationItem = NavigationItem.DEVICES;
        }

        // Reopens the last stored screen each time the activity is created. When the activity is
        // made again, this is posted, so that the back stack restored with it is cleared only
        // after the fragment manager has finished bringing it back.
        if (savedInstanceState == null) {

            // On a fresh start, the stored screen is shown immediately.
            executeNavigationItem(lastNavigationItem);

        } else {

            // Copied to a final local so the anonymous Runnable can capture it.
            final int navigationItem = lastNavigationItem;
            AQUtility.post(new Runnable() {

                @Override
                public void run() {

                    executeNavigationItem(navigationItem);
                }
            });
        }
    }

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Set in setUp. isDrawerOpen, openDrawer, closeDrawer and toggleDrawer all dereference it, so
     * they require setUp to have run.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * The drawer panel found by fragmentId in setUp. DrawerLayout identifies which drawer to open,
     * close or query by this view.
     */
    private View mFragmentContainerView;

    /**
     * Returns whether the navigation drawer is open.
     */
    public boolean isDrawerOpen() {

        return mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Opens the navigation drawer.
     */
    public void openDrawer() {

        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    /**
     * Closes the navigation drawer.
     */
    public void closeDrawer() {

        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    /**
     * Opens or closes the navigation drawer.
     */
    public void toggleDrawer() {

        if (isDrawerOpen()) {

            closeDrawer();

        } else {

            openDrawer();
        }
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {

        // Looked up in the activity's view hierarchy, so setUp needs the activity's layout to be
        // in place already.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // enable ActionBar app icon to behave as action to toggle nav drawer
        getFragmentActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getFragmentActivity().getSupportActionBar().setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_drawer, 0, 0) {

                            @Override
                            public void onDrawerClosed(View drawerView) {
                                super.onDrawerClosed(drawerView);

                                // Drawer callbacks can arrive after the fragment has left its
                                // activity; the isAdded check keeps getFragmentActivity from being
                                // used then.
                                if (isAdded()) {

                                    // On close, the title comes from the screen on top of the back
                                    // stack, falling back to the activity's own title when the
                                    // stack is empty.
                                    Fragment fragment = getFragmentActivity().getTopFragmentFromBackStack();
                                    if (fragment != null) {
                                        fragment.updateTitle();
                                    } else {
                                        getFragmentActivity().updateTitle();
                                    }
                                }
                            }

                            @Override
                            public void onDrawerOpened(View drawerView) {
                                super.onDrawerOpened(drawerView);

                                if (isAdded()) {
                                    // On open, the activity title is shown and the keyboard
                                    // hidden. If a device is connected it is sent
                                    // postScreenMuteOff, the counterpart of the long-press
                                    // postScreenMuteOn in RemoteControlFragment.
                                    getFragmentActivity().updateTitle();
                                    getFragmentActivity().hideSoftInput();
                                    if (App.getDevice() != null)
                                        App.getDevice().postScreenMuteOff();
                                }
                            }
                        };

        // Defer syncing the toggle state.
        mDrawerLayout.post(new Runnable() {

            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Registers the toggle so it receives slide, open and close events, which drive the icon
        // and the onDrawerOpened and onDrawerClosed overrides above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home-button tap that opens or closes the drawer; any other item
        // goes to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The two request codes tell onActivityResult which search to start; apart from the code, the
     * two recognizer intents are identical.
     */
    private static final int VOICESEARCH_GOOGLE_REQUEST_CODE = 1001;
    private static final int VOICESEARCH_YOUTUBE_REQUEST_CODE = 1002;

    private void startVoiceSearchGoogle() {

        // Uses the web-search language model for the recognizer.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH );
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);

        startActivityForResult(intent, VOICESEARCH_GOOGLE_REQUEST_CODE);
    }

    private void startVoiceSearchYouTube() {

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH );
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);

        startActivityForResult(intent, VOICESEARCH_YOUTUBE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only the two voice-search request codes are handled; any other code is ignored.
        switch (requestCode) {

            case VOICESEARCH_GOOGLE_REQUEST_CODE:
                // data is null when the recognizer returns nothing, for example when it is
                // cancelled, so no search is sent. resultCode is not checked.
                if (data != null) {

                    ClientDevice device = App.getDevice();
                    if (device != null) {

                        ArrayList<String> texts = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        // Only the first entry of the recognizer's result list is sent to the
                        // device.
                        device.searchGoogleEvent(texts.get(0));
                    }
                }
                break;

            case VOICESEARCH_YOUTUBE_REQUEST_CODE:
                if (data != null) {

                    ClientDevice device = App.getDevice();
                    if (device != null) {

                        ArrayList<String> texts = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        // Same handling as the Google case, but it sends a YouTube search.
                        device.searchYouTubeEvent(texts.get(0));
                    }
                }
                break;
        }
    }
}
