package com.zentelix.deviceowner.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import app.shared.base.model.FavouriteAppRecord;

import b.g.l.g;
import b.j.a.c_2;

import io.realm.c0;
import io.realm.r;

import java.util.ArrayList;
import java.util.List;

public class FavouritePackageListFragment extends c_2 implements SearchView.m {
    /**
     * This stays null until c() assigns it. a() adds to it, and the search handlers read it.
     */
    List<AppInfo> packages;
    private PackageAdapter adapter;
    private BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList();
        }
    };

    /**
     * Returns a new list, so packages itself is never narrowed by a search. Every entry must have
     * a non-null package name and label.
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

        // Unlike DisabledListFragment, nothing here catches exceptions, so a failure while reading
        // records propagates out of a().
        RecyclerView recyclerView = view.findViewById(R.id.rv_recycler_view);
        recyclerView.setHasFixedSize(true);
        r.b(k());
        r realm = r.n();

        // No sort field is applied here. Every FavouriteAppRecord is listed, whatever the
        // package's enabled state.
        c0 blacklistRecords = realm.b(FavouriteAppRecord.class).a();
        for (int i = 0; i < blacklistRecords.size(); i++) {
            AppInfo appInfo = new AppInfo((FavouriteAppRecord) blacklistRecords.get(i));
            packages.add(appInfo);
        }

        // The adapter shares the packages instance, so the collapse handler can restore the full
        // list by passing it back.
        adapter = new PackageAdapter(packages, k());

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(k()));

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
                adapter.updateItems(packages);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

    }

    @Override
    public boolean a(String query) {
        List<AppInfo> filteredList = filterList(packages, query);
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
        packages = new ArrayList<>();

    }

    public void refreshList() {
        if (adapter != null) {
            adapter.c();
        }

    }
}
