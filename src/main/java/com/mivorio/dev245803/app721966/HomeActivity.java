/*
 * Lists the podcast screens named in R.array.activity_000_classes and starts the one tapped,
 * finding each class by its full name. Each list title comes from a string resource named after
 * the class's simple name. The base class's onCreate sets the layout through setContentView() and
 * installs the toolbar before this onCreate builds the list. Because this screen names no parents
 * and is neither a detail screen nor parent-reachable, the toolbar shows no Up button.
 */
package com.mivorio.dev245803.app721966;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

/**
 * The launcher: lists the podcasts of R.array.activity_000_classes by their activity titles and
 * opens the one tapped. Every podcast screen names this screen as its parent.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

    /**
     * Index-aligned with the list's titles, so a tapped position maps straight to its class name.
     */
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // Analytics starts with the app; the key is shipped empty, so no session starts.
        String apiKey = getString(R.string.flurry_api_key);
        if (!apiKey.isEmpty()) {
            new FlurryAgent.Builder().withListener(new AnalyticsTracker.SessionListener()).build(this, apiKey);
        }

        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // Takes the text after the last dot, e.g. "com.a.FooActivity" gives "FooActivity" and
            // looks up "FooActivity_activity_title". Each listed class needs that string, since
            // getIdentifier returns 0 when it is absent and getString(0) throws.
            String simpleName = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            titles[i] = getString(getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName()));
        }
        ListView list = (ListView) findViewById(R.id.podcast_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The class is resolved inside this app's own package.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }
}
