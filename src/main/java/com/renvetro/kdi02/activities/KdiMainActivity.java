/*
 * onCreate builds the toolbar, ties it to the drawer through a toggle, and fills the drawer with
 * five entries whose positions drive openEntry. A click closes the drawer and then routes by the
 * clicked item's position. The purchase entry starts a separate activity, and the rest replace the
 * content area with a fragment pushed on the back stack. The Bluetooth permission dialog is
 * created once, checked again on every resume and fed the activity's permission results.
 */
package com.renvetro.kdi02.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.renvetro.kdi02.R;

import java.util.ArrayList;
import java.util.List;

import app.common.AppVersion;
import app.common.BluetoothPermissionDialog;
import app.common.NavigationDrawerItem;
import app.common.NavigationDrawerAdapter;
import app.license.AboutApplicationFragment;
import app.license.OpenSourceLicenseFragment;
import app.license.SmartLoopAcceptFragment;
import app.license.TermsOfServiceFragment;

/**
 * Main screen: a toolbar and a navigation drawer whose entries open the purchase screen or one of
 * the licence fragments over the content. Each fragment's dismiss callback closes it.
 */
public final class KdiMainActivity extends AppCompatActivity implements
        TermsOfServiceFragment.TermsOfServiceListener,
        SmartLoopAcceptFragment.SmartLoopListener,
        AboutApplicationFragment.AboutApplicationListener,
        OpenSourceLicenseFragment.OpenSourceLicenseListener {

    // Drawer entries by position; NavigationDrawerItem.id picks the row layout (1 single line, 2 two lines, 3 icon).
    private static final int positionPurchase = 0;
    /**
     * openEntry switches on these, and onCreate stores each one as its entry's position, so the
     * two must agree.
     */
    private static final int positionTermsOfUse = 1;
    private static final int positionSmartLoop = 2;
    private static final int positionOpenSourceLicense = 3;
    private static final int positionAbout = 4;

    /**
     * Kept as a field because the click listener closes the drawer.
     */
    private DrawerLayout drawerLayout;
    /**
     * Created in onCreate and reused, so the same dialog sees both show() and the permission
     * results.
     */
    private BluetoothPermissionDialog permissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kdi_main);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.main_drawer_layout);
        // The toggle links the toolbar's navigation button to the drawer; it is added as a drawer
        // listener before syncState so its icon follows later slides.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        List<NavigationDrawerItem> items = new ArrayList<>();
        // Only the purchase entry has an icon; the others pass 0.
        items.add(new NavigationDrawerItem(R.drawable.icon_status, 3, getString(R.string.title_item_purchase), "", positionPurchase));
        items.add(new NavigationDrawerItem(0, 1, getString(R.string.title_terms_of_use), "", positionTermsOfUse));
        items.add(new NavigationDrawerItem(0, 1, getString(R.string.title_smartloop_accept), "", positionSmartLoop));
        items.add(new NavigationDrawerItem(0, 1, getString(R.string.title_open_source_license), "", positionOpenSourceLicense));
        // The about entry is the only one with a subtitle, the formatted app version.
        items.add(new NavigationDrawerItem(0, 2, getString(R.string.title_about_application), AppVersion.formatVersion(), positionAbout));

        ListView drawerList = findViewById(R.id.main_drawer_list);
        drawerList.setAdapter(new NavigationDrawerAdapter(this, items));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // Routing uses the item's stored position, not the clicked index, so the list
                // order could change without sending a click to the wrong screen.
                openEntry(((NavigationDrawerItem) parent.getItemAtPosition(position)).getPosition());
            }
        });

        permissionDialog = new BluetoothPermissionDialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so show() is called again each time the screen returns while
        // the permission is still missing.
        if (BluetoothPermissionDialog.isPermissionMissing(this)) {
            permissionDialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is passed on; matching the request code is left to the dialog.
        permissionDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void openEntry(int position) {
        // A position outside the five constants opens nothing.
        switch (position) {
            case positionPurchase:
                // The purchase screen is an activity of its own, so it never enters this back
                // stack.
                startActivity(new Intent(this, KdiPurchaseInformationActivity.class));
                break;
            case positionTermsOfUse:
                showFragment(TermsOfServiceFragment.Companion.newInstance(true));
                break;
            case positionSmartLoop:
                showFragment(new SmartLoopAcceptFragment());
                break;
            case positionOpenSourceLicense:
                showFragment(new OpenSourceLicenseFragment());
                break;
            case positionAbout:
                showFragment(new AboutApplicationFragment());
                break;
        }
    }

    private void showFragment(Fragment fragment) {
        // replace drops the current content fragment, and addToBackStack lets back or
        // closeFragment restore it; opening two entries in a row stacks two entries.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_kdi_main, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void closeFragment() {
        // Fragments may report a dismiss more than once (key down and up); popping an empty back
        // stack does nothing.
        getSupportFragmentManager().popBackStack();
    }

    /**
     * All three dismiss callbacks end in the same pop, whichever fragment sends them.
     */
    @Override
    public void onDismiss() {
        closeFragment();
    }

    @Override
    public void onAboutDismiss() {
        closeFragment();
    }

    @Override
    public void onNavigateBack() {
        closeFragment();
    }
}
