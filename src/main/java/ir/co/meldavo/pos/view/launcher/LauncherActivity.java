/*
 * Shows a launcher-style grid of the device's launchable activities and starts one when it is
 * tapped. loadApps asks PackageManager for every MAIN/LAUNCHER activity, lets AppLoader turn the
 * results into AppItems, and keeps only entries whose activity info resolves. Only then does
 * refreshAdapter hand the list to the adapter. A tap either parses the item's summary as an intent
 * URI or builds an explicit MAIN intent from its package and activity names.
 */
package ir.co.meldavo.pos.view.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.apps.AppItem;
import app.apps.AppListAdapter;
import app.apps.AppLoader;
import app.bankcard.CardUtils;
import app.snackbar.SnackbarFactory;
import navigation.Navigator;
import listitem.ListItem;
import ui.format.FormatUtils;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ResultListener;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class LauncherActivity extends TypeFaceActivity {

    private PackageManager packageManager;
    private ArrayList<AppItem> apps;
    private RecyclerView recyclerView;
    private AppListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbar();
        initUi();
    }

    @Override
    public void onBackPressed() {
        // Back does not close this screen; it hands control to Navigator with no bundle.
        Navigator.navigate(LauncherActivity.this, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Immersive mode is set again on every resume, but only when card test mode is on.
        if (CardUtils.isTestMode()) {
            FormatUtils.setImmersiveMode(this);
        }
    }

    private void initUi() {
        // Kept in a field because loadAppEntry uses it to look up activity info and labels.
        packageManager = getActivity().getPackageManager();
        apps = new ArrayList<>();
        final int numberOfColumns = 4;
        recyclerView = findViewById(R.id.rv_apps);
        recyclerView.setLayoutManager(new GridLayoutManager(this, numberOfColumns));

        ResultListener listener = new ResultListener() {
            @Override
            public void onResult(ListItem item) {
                AppItem appItem = (AppItem) item;
                Intent intent = new Intent();
                // A non-null summary is read as an intent: URI string and takes priority over the
                // package and activity names.
                if (appItem.summary != null) {
                    try {
                        intent = Intent.parseUri(appItem.summary.toString(), Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        intent = null;
                    }
                } else {
                    // Without a summary, an explicit MAIN intent aimed at the item's own package
                    // and activity is used.
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.setComponent(new ComponentName(appItem.packageName.toString(), appItem.activityName.toString()));
                }
                if (intent != null) {
                    startActivity(intent);
                } else {
                    SnackbarFactory.makeSnackbar(getApplicationContext(), findViewById(android.R.id.content), getString(R.string.error_occurred), null, null);
                }
            }
        };
        // The adapter gets the PackageManager and the tap listener; loadApps and refreshAdapter
        // must come after this line, since refreshAdapter uses the adapter.
        adapter = new AppListAdapter(packageManager, listener);
        recyclerView.setAdapter(adapter);
        loadApps();
        refreshAdapter();
    }

    private void initToolbar() {
        setToolbarIcon(mToolbar, R.drawable.ic_my_launcher);
        setToolBarTitle(getString(R.string.apps_list));
        initBackButton(mToolbar);
    }

    /**
     * Returns false when the activity no longer exists, and such an entry is then left out of
     * apps; loadApps ignores the return value and depends only on that side effect.
     */
    private boolean loadAppEntry(AppItem entry) {
        boolean mounted = true;

        try {
            ComponentName cn = new ComponentName(entry.packageName.toString(), entry.activityName.toString());
            // Throws NameNotFoundException for an activity that cannot be resolved, which is the
            // only way an entry is dropped.
            ActivityInfo activityInfo = packageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);
            // The label comes from the activity's own info, so it can differ from the application
            // name.
            entry.label = activityInfo.loadLabel(packageManager);
            entry.summary = entry.summary;
            entry.icon = null;
            apps.add(entry);
        } catch (PackageManager.NameNotFoundException e) {
            mounted = false;
        }

        return mounted;
    }

    private void loadApps() {
        PackageManager manager = getApplicationContext().getPackageManager();
        // The MAIN action with the LAUNCHER category matches the same activities a home screen
        // would list.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> availableActivities = manager.queryIntentActivities(intent, 0);

        List<AppItem> appEntries = AppLoader.loadLaunchableApps(availableActivities);

        int numAppEntries = appEntries.size();
        // Entries are kept in AppLoader's order, which is the order the grid shows.
        for (int i = 0; i < numAppEntries; ++i) {
            loadAppEntry(appEntries.get(i));
        }
    }

    private void refreshAdapter() {
        adapter.setItems(apps);
    }
}
