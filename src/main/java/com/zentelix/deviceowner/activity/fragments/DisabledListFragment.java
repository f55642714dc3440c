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

import app.shared.base.adapter.PackageAdapter;
import app.shared.base.model.AppInfo;
import app.shared.base.model.AppRecord;
import app.shared.base.util.AppHelper;

import b.g.l.g;
import b.j.a.c_2;

import io.realm.c0;
import io.realm.f0;
import io.realm.r;

import java.util.ArrayList;
import java.util.List;

public class DisabledListFragment extends c_2 implements SearchView.m {
    private PackageAdapter adapter;
    private List<AppInfo> items = new ArrayList<>();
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
    private List<AppInfo> filterList(List<AppInfo> appList, String query) {

        query = query.toLowerCase();

        final List<AppInfo> filteredModelList = new ArrayList<>();
        for (AppInfo model : appList) {
            final String text = model.getPackageName().toLowerCase();
            final String name = model.getPackageLabel().toLowerCase();
            if (text.contains(query) || name.contains(query)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    /**
     * Maps the stored sort code to a field name for the query. "0" to "3" pick a field. The
     * default "packageLabel" matches none of those codes, so a missing preference reaches the
     * final branch and also sorts by label.
     */
    private String getSortField() {

        String orderBy = PreferenceManager.getDefaultSharedPreferences(k())
                .getString(a(R.string.key_sort_items), "packageLabel");

        if (orderBy.contentEquals("0"))
            return "installDate";
        else if (orderBy.contentEquals("1"))
            return "packageName";
        else if (orderBy.contentEquals("2"))
            return "packageLabel";
        else if (orderBy.contentEquals("3"))
            return "versionCode";
        else
            return "packageLabel";

    }

    /**
     * Only "1" sorts descending. "0", a missing preference and any other value all sort ascending.
     */
    private f0 getSortOrder() {

        String sortOrder = PreferenceManager.getDefaultSharedPreferences(k())
                .getString(a(R.string.key_sort_order), "0");


        if (sortOrder.contentEquals("0"))
            return f0.ASCENDING;
        else if (sortOrder.contentEquals("1"))
            return f0.DESCENDING;
        else return f0.ASCENDING;

    }

    @Override
    public void M() {
        super.M();

    }

    @Override
    public void N() {
        super.N();
        // This must stay paired with the registration in O(). Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        if (notifyReceiver != null)
            k().unregisterReceiver(notifyReceiver);
    }

    @Override
    public void O() {
        super.O();
        // Any "com.zentelix.deviceowner.notify" broadcast received while registered calls
        // refreshList().
        k().registerReceiver(notifyReceiver, new IntentFilter("com.zentelix.deviceowner.notify"));
    }

    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        /**
         * Any exception from the superclass e() is swallowed here and never reaches the caller.
         */
        @Override
        public void e(RecyclerView.v recycler, RecyclerView.a0 state) {
            try {
                super.e(recycler, state);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_general, container, false);

        f(true);
        // If anything below throws, the view is still returned, and no adapter or layout manager
        // is set on the list.
        try {
            RecyclerView recyclerView = view.findViewById(R.id.rv_recycler_view);
            recyclerView.setHasFixedSize(true);
            r.b(k());

            c0 appRecords;
            r realm = r.n();
            // In "device_owner_app" mode, AppRecord entries are used first and each one is listed
            // as is. Only when there are none does it fall back to AppInfo entries whose package
            // is not enabled. Every other mode always uses that filtered AppInfo list.
            if (AppHelper.getAppMode().contentEquals("device_owner_app")) {
                appRecords = realm.b(AppRecord.class).a(getSortField(), getSortOrder());
                appRecords.c();

                for (int i = 0; i < appRecords.size(); i++) {
                    AppInfo appInfo = new AppInfo((AppRecord) appRecords.get(i));
                    items.add(appInfo);
                }

                if (items.isEmpty()) {
                    appRecords = realm.b(AppInfo.class).a(getSortField(), getSortOrder());
                    for (int i = 0; i < appRecords.size(); i++) {
                        if (!AppHelper.getInstance().isPackageEnabled(((AppInfo) appRecords.get(i)).getPackageName(), k())) {
                            items.add((AppInfo) appRecords.get(i));
                        }
                    }
                }

            } else {
                appRecords = realm.b(AppInfo.class).a(getSortField(), getSortOrder());
                for (int i = 0; i < appRecords.size(); i++) {
                    if (!AppHelper.getInstance().isPackageEnabled(((AppInfo) appRecords.get(i)).getPackageName(), k())) {
                        items.add((AppInfo) appRecords.get(i));
                    }
                }
            }
            // The adapter gets the same list instance as items, so passing items back restores the
            // full list.
            adapter = new PackageAdapter(items, k());

            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(k()));
        } catch (Exception ignored) {
        }
        return view;
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) g.a(searchItem);
        searchView.setOnQueryTextListener(this);
        g.a(searchItem, new g.b_2() {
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
    public boolean a(String query) {
        // Each call filters the full list again, so a shorter query widens the results.
        List<AppInfo> filteredList = filterList(items, query);
        adapter.updateItems(filteredList);
        return true;
    }

    @Override
    public boolean b(String query) {
        return false;
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        // Replaces the list created by the field initialiser with a fresh empty one.
        items = new ArrayList<>();
    }

    public void refreshList() {
        if (adapter != null) {
            adapter.c();
        }

    }
}
