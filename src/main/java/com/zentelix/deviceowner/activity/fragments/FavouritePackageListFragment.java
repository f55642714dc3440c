/*
 * Shows the favourite app records stored in Realm as a searchable list. onCreate makes the
 * packages list. onCreateView opens a Realm instance, fills packages by wrapping each
 * FavouriteAppRecord in a PackageModel, and hands that list to AppListAdapter; onDestroyView
 * closes the instance. Between onResume and onPause, a receiver for the notify broadcast asks the
 * adapter to redraw. Typing in the menu's search view shows a filtered copy of packages, and
 * collapsing the search puts the full list back.
 */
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

import com.zentelix.deviceowner.models.database.FavouriteAppRecord;
import com.zentelix.deviceowner.models.database.PackageModel;

import unnamed.AppListAdapter;

import androidx.fragment.app.Fragment;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class FavouritePackageListFragment extends Fragment implements SearchView.OnQueryTextListener {
    /**
     * This stays null until onCreate() assigns it. onCreateView() refills it, and the search handlers read it.
     */
    List<PackageModel> packages;
    private AppListAdapter adapter;
    /** Opened for each view in onCreateView and closed in onDestroyView. */
    private Realm realm;
    private BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList();
        }
    };

    /**
     * Matches case-insensitively against package name or label and returns a new list, leaving
     * appList as it was. For example, the query "Map" becomes "map" and keeps an entry whose
     * package name contains "maps".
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

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        realm.close();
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
        // Each broadcast with this action calls refreshList() until onPause unregisters the
        // receiver.
        getActivity().registerReceiver(notifyReceiver, new IntentFilter("com.zentelix.deviceowner.notify"));
    }

    /**
     * The override of onLayoutChildren below is the only difference from LinearLayoutManager.
     */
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

        // Unlike DisabledListFragment, nothing here catches exceptions, so a failure while reading
        // records propagates out of onCreateView().
        RecyclerView recyclerView = view.findViewById(R.id.rv_recycler_view);
        recyclerView.setHasFixedSize(true);
        // Realm.init has to run before getDefaultInstance, and it runs again on every view
        // creation.
        Realm.init(getActivity());
        realm = Realm.getDefaultInstance();
        // A view made again for this fragment (e.g. from the back stack) refills the list.
        packages.clear();

        // No sort is applied, so records come in the order the query returns them, unlike the
        // preference-based sort in DisabledListFragment.
        RealmResults favouriteRecords = realm.where(FavouriteAppRecord.class).findAll();
        for (int i = 0; i < favouriteRecords.size(); i++) {
            packages.add(new PackageModel((FavouriteAppRecord) favouriteRecords.get(i)));
        }

        // The adapter is given packages itself, so the collapse handler can restore the full list
        // by passing that same list back.
        adapter = new AppListAdapter(getActivity(), packages);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));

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
                // Swaps the filtered result shown during search back to the full list.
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
    public boolean onQueryTextChange(String query) {
        // Each change filters the full packages list, not the last result, so deleting characters
        // widens the matches again.
        List<PackageModel> filteredList = filterList(packages, query);
        adapter.updateItems(filteredList);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's own handling; filtering has already
        // happened in onQueryTextChange.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each fragment instance gets a new list here, and onCreateView only clears and refills
        // it.
        packages = new ArrayList<>();

    }

    /**
     * It neither queries Realm nor changes packages; it only asks the adapter to rebind the items
     * it already holds.
     */
    public void refreshList() {
        // The adapter stays null until onCreateView has run, so a broadcast arriving before that
        // does nothing.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }
}
