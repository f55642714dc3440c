package com.zentelix.deviceowner.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentelix.deviceowner.R;

import com.zentelix.deviceowner.models.database.PackageDisabledModel;
import com.zentelix.deviceowner.models.database.PackageModel;

import unnamed.AppExclusionHelper;
import unnamed.AppListAdapter;

import androidx.fragment.app.Fragment;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class DisabledListFragment extends Fragment implements SearchView.OnQueryTextListener {
    private AppListAdapter adapter;
    private List<PackageModel> items = new ArrayList<>();
    /** Opened for each view in onCreateView and closed in onDestroyView. */
    private Realm realm;
    private BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList();
        }
    };

    /**
     * Returns a new list, so the source list stays unfiltered and can be handed back when the
     * search closes. Every entry must have a non-null package name and label.
     */
    private List<PackageModel> filterList(List<PackageModel> appList, String query) {

        query = query.toLowerCase();

        final List<PackageModel> filteredModelList = new ArrayList<>();
        for (PackageModel model : appList) {
            final String name = model.getPackageName().toLowerCase();
            final String label = model.getPackageLabel().toLowerCase();
            if (name.contains(query) || label.contains(query)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    /**
     * Maps the stored sort choice (SettingsPWActivity's dialog) to a field name for the query. The
     * default "packageLabel" matches none of those choices, so a missing preference reaches the
     * final branch and also sorts by label.
     */
    private String getSortField() {

        String orderBy = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(getString(R.string.key_sort_items), "packageLabel");

        if (orderBy.contentEquals(getString(R.string.date)))
            return "installDate";
        else if (orderBy.contentEquals(getString(R.string.package_name)))
            return "packageName";
        else if (orderBy.contentEquals(getString(R.string.app_name_str)))
            return "packageLabel";
        else if (orderBy.contentEquals(getString(R.string.version_code)))
            return "versionCode";
        else
            return "packageLabel";

    }

    /**
     * Only descending sorts descending. Ascending, a missing preference and any other value all sort ascending.
     */
    private Sort getSortOrder() {

        String sortOrder = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(getString(R.string.key_sort_order), "0");


        if (sortOrder.contentEquals(getString(R.string.ascending)))
            return Sort.ASCENDING;
        else if (sortOrder.contentEquals(getString(R.string.descending)))
            return Sort.DESCENDING;
        else return Sort.ASCENDING;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (realm != null) {
            realm.close();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This must stay paired with the registration in onResume(). Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        if (notifyReceiver != null)
            getActivity().unregisterReceiver(notifyReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any "com.zentelix.deviceowner.notify" broadcast received while registered calls
        // refreshList().
        getActivity().registerReceiver(notifyReceiver, new IntentFilter("com.zentelix.deviceowner.notify"));
    }

    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        /**
         * Any exception from the superclass onLayoutChildren() is swallowed here and never reaches the caller.
         */
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_general, container, false);

        setHasOptionsMenu(true);
        // If anything below throws, the view is still returned, and no adapter or layout manager
        // is set on the list.
        try {
            RecyclerView recyclerView = view.findViewById(R.id.rv_recycler_view);
            recyclerView.setHasFixedSize(true);
            Realm.init(getActivity());

            RealmResults appRecords;
            realm = Realm.getDefaultInstance();
            // A view made again for this fragment (e.g. from the back stack) refills the list.
            items.clear();
            // In "device_owner_app" mode, PackageDisabledModel entries are used first and each one is listed
            // as is. Only when there are none does it fall back to PackageModel entries whose package
            // is not enabled. Every other mode always uses that filtered PackageModel list.
            if (AppExclusionHelper.getAppMode().contentEquals("device_owner_app")) {
                appRecords = realm.where(PackageDisabledModel.class).findAll().sort(getSortField(), getSortOrder());
                appRecords.load();

                for (int i = 0; i < appRecords.size(); i++) {
                    items.add(new PackageModel((PackageDisabledModel) appRecords.get(i)));
                }

                if (items.isEmpty()) {
                    appRecords = realm.where(PackageModel.class).findAll().sort(getSortField(), getSortOrder());
                    for (int i = 0; i < appRecords.size(); i++) {
                        if (!AppExclusionHelper.getInstance().isPackageEnabled(((PackageModel) appRecords.get(i)).getPackageName(), getActivity())) {
                            items.add((PackageModel) appRecords.get(i));
                        }
                    }
                }

            } else {
                appRecords = realm.where(PackageModel.class).findAll().sort(getSortField(), getSortOrder());
                for (int i = 0; i < appRecords.size(); i++) {
                    if (!AppExclusionHelper.getInstance().isPackageEnabled(((PackageModel) appRecords.get(i)).getPackageName(), getActivity())) {
                        items.add((PackageModel) appRecords.get(i));
                    }
                }
            }
            // The adapter gets the same list instance as items, so passing items back restores the
            // full list.
            adapter = new AppListAdapter(getActivity(), items);

            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        } catch (Exception ignored) {
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Restores the unfiltered list once the search item collapses.
                adapter.updateItems(items);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }
        });

    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Each call filters the full list again, so a shorter query widens the results.
        List<PackageModel> filteredList = filterList(items, query);
        adapter.updateItems(filteredList);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the list created by the field initialiser with a fresh empty one.
        items = new ArrayList<>();
    }

    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }
}
