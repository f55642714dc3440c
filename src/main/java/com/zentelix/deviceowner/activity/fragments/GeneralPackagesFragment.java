/*
 * Shows a searchable list of package records read from a Realm database, picking which records by
 * a command type string passed in the fragment arguments. onCreateView reads the arguments and
 * opens Realm. It then runs the query for that command: records filtered by appType or
 * bloatWareType, or all records, sorted by the field and order stored in default shared
 * preferences. Some commands narrow the rows further by asking PackageManager about each package's
 * permissions, heap flag, native libraries or signature. The chosen rows go to an AppListAdapter
 * and into shownPackages, which the search listener filters and the menu collapse restores, while
 * a broadcast receiver asks the adapter to redraw whenever the fragment is resumed.
 */
package com.zentelix.deviceowner.activity.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.utils.SignatureUtils;

import com.zentelix.deviceowner.models.database.PackageModel;

import core.device.packages.permission.PermissionChecks;
import core.device.packages.permission.PermissionUtils;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppListAdapter;

/**
 * Acts as its own search listener, and the list it filters is fixed when the view is created, not
 * when the query text changes.
 */
public class GeneralPackagesFragment extends Fragment
    implements SearchView.OnQueryTextListener {

  /**
   * Sorted query result for the current command. For commands that narrow rows in Java it still
   * holds the whole query result, not the rows shown.
   */
  private RealmResults<PackageModel> packageResults;
  /** The rows the adapter was built with; search and collapse work on these. */
  private List<PackageModel> shownPackages;
  private AppListAdapter adapter;
  /** Opened for each view in onCreateView and closed in onDestroyView. */
  private Realm realm;

  /**
   * Set by restoreCommand from the arguments. commandType picks the switch case in onCreateView,
   * and commandValue is read only by the certificate case, as the signature to match.
   */
  private String commandType, commandValue;
  /**
   * Each broadcast only calls refreshAdapter and does not rerun the queries below. It is
   * registered in onResume() and unregistered in onPause().
   */
  private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      refreshAdapter();
    }
  };

  /**
   * Stores type and value under the keys restoreCommand reads back, so the command travels with
   * the fragment's arguments.
   */
  public static GeneralPackagesFragment newInstance(String type, String value) {
    Bundle args = new Bundle();
    args.putString("command_type", type);
    args.putString("command_value", value);
    GeneralPackagesFragment fragment = new GeneralPackagesFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Case-insensitive substring match on package name or label that keeps input order, and an empty
   * query keeps every row because every string contains the empty string. E.g. query "Map" becomes
   * "map" and keeps com.example.maps as well as a package labelled "City Maps".
   */
  private List<PackageModel> filterPackages(List<PackageModel> packages, String query) {
    query = query.toLowerCase();

    final List<PackageModel> filteredPackageList = new ArrayList<>();
    for (PackageModel appInfo : packages) {
      final String name = appInfo.getPackageName().toLowerCase();
      final String label = appInfo.getPackageLabel().toLowerCase();
      if (name.contains(query) || label.contains(query)) {
        filteredPackageList.add(appInfo);
      }
    }
    return filteredPackageList;
  }

  /**
   * True only when the app's manifest asked for a large heap; a null ApplicationInfo counts as
   * false.
   */
  private static boolean isLargeHeap(ApplicationInfo app) {
    return app != null && (app.flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
  }

  /**
   * A null bundle leaves both fields as they were, which is null on a fresh instance.
   */
  private void restoreCommand(Bundle bundle) {
    if (bundle != null) {
      commandType = bundle.getString("command_type");
      commandValue = bundle.getString("command_value");
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Pairs with the getDefaultInstance call in onCreateView, so each view opens and closes its
    // own instance.
    realm.close();
  }

  @Override public void onPause() {
    super.onPause();
    if (commandReceiver != null) {
      // Pairs with the registration in onResume, so the receiver only gets broadcasts between
      // resume and pause.
      getActivity().unregisterReceiver(commandReceiver);
    }
  }

  @Override public void onResume() {
    super.onResume();
    // Any broadcast with this action leads to refreshAdapter.
    getActivity().registerReceiver(commandReceiver, new IntentFilter("com.zentelix.deviceowner.notify"));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_general, container, false);
    // Without this flag onCreateOptionsMenu is not called and the search item never appears.
    setHasOptionsMenu(true);

    restoreCommand(getArguments());

    RecyclerView recyclerView = view.findViewById(R.id.rv_recycler_view);
    recyclerView.setHasFixedSize(true);

    // Realm.init must run before getDefaultInstance; it runs again on every view creation, with
    // the activity as context.
    Realm.init(getActivity());
    realm = Realm.getDefaultInstance();
    // A view made again for this fragment (e.g. from the back stack) takes its own rows.
    shownPackages = null;

    // Each matched case sets packageResults and adapter, and the cases that narrow rows in Java
    // also set shownPackages to their own list. A commandType that matches no case leaves adapter
    // and packageResults as they were.
    switch (commandType) {
      case "command_list_system": {
        RealmQuery<PackageModel> realmQuery = realm.where(PackageModel.class);
        realmQuery.equalTo("appType", 1);
        packageResults = realmQuery.findAll().sort(getSortBy(), getSortOrder());
        // load() makes sure the results are filled before the adapter and size() read them.
        packageResults.load();
        adapter = new AppListAdapter(getActivity(), packageResults);
      }
      break;
      case "command_list_all_packages": {
        Log.e("GeneralPackage", "onCreateView: ");
        packageResults = realm.where(PackageModel.class).findAll().sort(getSortBy(), getSortOrder());
        packageResults.load();
        adapter = new AppListAdapter(getActivity(), packageResults);
        Log.e("GeneralPackage", "onCreateView: Package List : " + packageResults.size());
      }
      break;
      case "command_list_startup_all": {
        // Startup case: every stored package whose manifest requests RECEIVE_BOOT_COMPLETED.
        packageResults = realm.where(PackageModel.class).findAll().sort(getSortBy(), getSortOrder());
        packageResults.load();
        List<PackageModel> packageList = new ArrayList<>();
        // Each package is looked up live in PackageManager. An exception such as
        // NameNotFoundException, for a stored package no longer installed, is caught per row, so
        // only that row is skipped and the scan goes on.
        for (int index = 0; index < packageResults.size(); index++) {
          try {
            if (packageResults.get(index) != null) {
              PackageModel appInfo = packageResults.get(index);
              PackageInfo requestedInfo = null;
              if (appInfo != null) {
                requestedInfo =
                    getActivity().getPackageManager().getPackageInfo(appInfo.getPackageName(), PackageManager.GET_PERMISSIONS);
              }
              if (requestedInfo != null) {
                String[] permissions = requestedInfo.requestedPermissions;
                if (permissions != null) {
                  for (String permission : permissions) {
                    // Stops at the first match, so a package is added at most once.
                    if (permission.contentEquals(Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
                      packageList.add(appInfo);
                      break;
                    }
                  }
                }
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        // The narrowed list, not packageResults, becomes shownPackages, so search and collapse
        // work on the rows actually shown.
        adapter = new AppListAdapter(getActivity(), shownPackages = packageList);
      }
      break;
      case "command_list_installed": {
        RealmQuery<PackageModel> downloadedAppQuery = realm.where(PackageModel.class);
        downloadedAppQuery.equalTo("appType", 3);
        // or() joins the two equalTo conditions, so a row matches when appType is 3 or 2.
        downloadedAppQuery.or();
        downloadedAppQuery.equalTo("appType", 2);
        packageResults = downloadedAppQuery.findAll().sort(getSortBy(), getSortOrder());
        packageResults.load();
        adapter = new AppListAdapter(getActivity(), packageResults);
      }
      break;
      case "command_list_outside_play": {
        RealmQuery<PackageModel> outsideAppQuery = realm.where(PackageModel.class);
        outsideAppQuery.equalTo("appType", 3);
        packageResults = outsideAppQuery.findAll().sort(getSortBy(), getSortOrder());
        packageResults.load();
        adapter = new AppListAdapter(getActivity(), packageResults);
      }
      break;
      case "command_list_startup_installed": {
        // Same boot-permission scan as the all-packages startup case, limited to rows with appType
        // 3 or 2.
        RealmQuery<PackageModel> downloadedAppQuery = realm.where(PackageModel.class);
        downloadedAppQuery.equalTo("appType", 3);
        downloadedAppQuery.or();
        downloadedAppQuery.equalTo("appType", 2);
        packageResults = downloadedAppQuery.findAll().sort(getSortBy(), getSortOrder());
        packageResults.load();
        List<PackageModel> packageList = new ArrayList<>();
        for (int index = 0; index < packageResults.size(); index++) {
          try {
            if (packageResults.get(index) != null) {
              PackageModel appInfo = packageResults.get(index);
              PackageInfo requestedInfo = null;
              if (appInfo != null) {
                requestedInfo =
                    getActivity().getPackageManager().getPackageInfo(appInfo.getPackageName(), PackageManager.GET_PERMISSIONS);
              }
              if (requestedInfo != null) {
                String[] permissions = requestedInfo.requestedPermissions;
                if (permissions != null) {
                  for (String permission : permissions) {
                    if (permission.contentEquals(Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
                      packageList.add(appInfo);
                      break;
                    }
                  }
                }
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        adapter = new AppListAdapter(getActivity(), shownPackages = packageList);
      }
      break;
      case "command_list_dangerous_app": {
        // Keeps packages with appType 3 or 2 that request at least one dangerous, non-whitelisted
        // permission.
        RealmQuery<PackageModel> downloadedAppQuery = realm.where(PackageModel.class);
        downloadedAppQuery.equalTo("appType", 3);
        downloadedAppQuery.or();
        downloadedAppQuery.equalTo("appType", 2);
        packageResults = downloadedAppQuery.findAll().sort(getSortBy(), getSortOrder());
        packageResults.load();
        List<PackageModel> packageList = new ArrayList<>();
        for (int index = 0; index < packageResults.size(); index++) {
          try {
            if (packageResults.get(index) != null) {
              PackageModel appInfo = packageResults.get(index);
              PackageInfo requestedInfo = null;
              if (appInfo != null) {
                requestedInfo =
                    getActivity().getPackageManager().getPackageInfo(appInfo.getPackageName(), PackageManager.GET_PERMISSIONS);
              }
              if (requestedInfo != null) {
                String[] permissions = requestedInfo.requestedPermissions;
                if (permissions != null) {
                  for (String permission : permissions) {
                    PermissionInfo permissionInfo;
                    try {
                      // A permission name the system does not define throws here; continue skips
                      // only that permission and goes on checking the rest.
                      permissionInfo = getActivity().getPackageManager().getPermissionInfo(permission, PackageManager.GET_META_DATA);
                    } catch (Exception e) {
                      continue;
                    }
                    // Compares the base protection level, so flags such as instant or runtime do
                    // not hide PROTECTION_DANGEROUS. A permission whitelisted by PermissionUtils
                    // never counts.
                    if (!PermissionUtils.isWhitelisted(permission) &&
                        (permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                      // E.g. a level of 0x1001 (PROTECTION_DANGEROUS plus the instant flag) masks
                      // with 0xf to 1, which equals PROTECTION_DANGEROUS, so the app is added once
                      // and its loop stops.
                      packageList.add(appInfo);
                      break;
                    }
                  }
                }
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        adapter = new AppListAdapter(getActivity(), shownPackages = packageList);
      }
      break;
      case "command_list_suspicious_apps": {
        RealmQuery<PackageModel> downloadedAppQuery = realm.where(PackageModel.class);
        downloadedAppQuery.equalTo("appType", 3);
        downloadedAppQuery.or();
        downloadedAppQuery.equalTo("appType", 2);
        packageResults = downloadedAppQuery.findAll().sort(getSortBy(), getSortOrder());
        packageResults.load();
        List<PackageModel> packageList = new ArrayList<>();
        for (int index = 0; index < packageResults.size(); index++) {
          try {
            if (packageResults.get(index) != null) {
              PackageModel appInfo = packageResults.get(index);
              PackageInfo requestedInfo = null;
              if (appInfo != null) {
                requestedInfo =
                    getActivity().getPackageManager().getPackageInfo(appInfo.getPackageName(), PackageManager.GET_PERMISSIONS);
              }
              if (requestedInfo != null) {
                String[] permissions = requestedInfo.requestedPermissions;
                if (permissions != null) {
                  for (String permission : permissions) {
                    // PermissionChecks decides which names count as suspicious; the first match
                    // adds the package and ends its scan.
                    if (PermissionChecks.isSuspicious(permission)) {
                      packageList.add(appInfo);
                      break;
                    }
                  }
                }
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        adapter = new AppListAdapter(getActivity(), shownPackages = packageList);
      }
      break;
      case "command_list_large_heap": {
        RealmQuery<PackageModel> downloadedAppQuery = realm.where(PackageModel.class);
        downloadedAppQuery.equalTo("appType", 3);
        downloadedAppQuery.or();
        downloadedAppQuery.equalTo("appType", 2);
        packageResults = downloadedAppQuery.findAll().sort(getSortBy(), getSortOrder());
        packageResults.load();
        List<PackageModel> packageList = new ArrayList<>();
        for (int index = 0; index < packageResults.size(); index++) {
          try {
            if (packageResults.get(index) != null) {
              PackageModel appInfo = packageResults.get(index);
              if (appInfo != null) {
                // Flags 0 are enough here, because FLAG_LARGE_HEAP is read from
                // ApplicationInfo.flags, which getApplicationInfo fills without extra flags.
                if (isLargeHeap(getActivity().getPackageManager()
                    .getApplicationInfo(packageResults.get(index).getPackageName(), 0))) {
                  packageList.add(appInfo);
                }
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        adapter = new AppListAdapter(getActivity(), shownPackages = packageList);
      }
      break;
      case "command_list_native_libs": {
        RealmQuery<PackageModel> downloadedAppQuery = realm.where(PackageModel.class);
        downloadedAppQuery.equalTo("appType", 3);
        downloadedAppQuery.or();
        downloadedAppQuery.equalTo("appType", 2);
        packageResults = downloadedAppQuery.findAll().sort(getSortBy(), getSortOrder());
        packageResults.load();
        List<PackageModel> packageList = new ArrayList<>();
        for (int index = 0; index < packageResults.size(); index++) {
          try {
            if (packageResults.get(index) != null) {
              PackageModel appInfo = packageResults.get(index);
              if (appInfo != null) {
                ApplicationInfo applicationInfo = getActivity().getPackageManager()
                    .getApplicationInfo(packageResults.get(index).getPackageName(), 0);
                if (applicationInfo != null) {
                  // A null nativeLibraryDir makes the File constructor throw, and the catch below
                  // then leaves the package out.
                  File nativeLibraryDir = new File(applicationInfo.nativeLibraryDir);
                  String[] installedLibraries = nativeLibraryDir.list();
                  // list() gives null for a missing or unreadable directory and an empty array for
                  // an empty one; both leave the package out, so only packages with at least one
                  // entry in their native library directory are kept.
                  if (installedLibraries != null) {
                    if (installedLibraries.length > 0) {
                      packageList.add(appInfo);
                    }
                  }
                }
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        adapter = new AppListAdapter(getActivity(), shownPackages = packageList);
      }
      break;
      case "command_list_bloatware": {
        Log.e("GeneralPackage", "onCreateView: ");
        RealmQuery<PackageModel> bloatWareQuery = realm.where(PackageModel.class);
        // Realm's equalTo on a string is an exact, case-sensitive match here, so "recommended"
        // would not match.
        bloatWareQuery.equalTo("bloatWareType", "Recommended");
        packageResults = bloatWareQuery.findAll().sort(getSortBy(), getSortOrder());
        packageResults.load();

        adapter = new AppListAdapter(getActivity(), packageResults);
        Log.e("GeneralPackage", "onCreateView: Package List : COMMAND_LIST_BLOATWARE : " + packageResults.size());
      }
      break;
      // The bloatware cases differ only in the bloatWareType value they match.
      case "command_list_advanced_bloatware": {
        RealmQuery<PackageModel> bloatWareQuery = realm.where(PackageModel.class);

        bloatWareQuery.equalTo("bloatWareType", "Advanced");

        packageResults = bloatWareQuery.findAll().sort(getSortBy(), getSortOrder());
        packageResults.load();
        adapter = new AppListAdapter(getActivity(), packageResults);
      }
      break;
      case "command_list_safe_bloatware": {
        RealmQuery<PackageModel> bloatWareQuery = realm.where(PackageModel.class);
        bloatWareQuery.equalTo("bloatWareType", "Safe");
        packageResults = bloatWareQuery.findAll().sort(getSortBy(), getSortOrder());
        packageResults.load();
        adapter = new AppListAdapter(getActivity(), packageResults);
      }
      break;
      case "command_list_unsafe_bloatware": {
        RealmQuery<PackageModel> bloatWareQuery = realm.where(PackageModel.class);
        bloatWareQuery.equalTo("bloatWareType", "Unsafe");
        packageResults = bloatWareQuery.findAll().sort(getSortBy(), getSortOrder());
        packageResults.load();
        adapter = new AppListAdapter(getActivity(), packageResults);
      }
      break;
      case "command_list_expert_bloatware": {
        RealmQuery<PackageModel> bloatWareQuery = realm.where(PackageModel.class);
        bloatWareQuery.equalTo("bloatWareType", "Expert");
        packageResults = bloatWareQuery.findAll().sort(getSortBy(), getSortOrder());
        packageResults.load();
        adapter = new AppListAdapter(getActivity(), packageResults);
      }
      break;
      case "command_list_match_all_certificate": {
        // Reads every stored package and keeps those whose SignatureUtils signature equals
        // commandValue.
        packageResults = realm.where(PackageModel.class).findAll().sort(getSortBy(), getSortOrder());
        packageResults.load();
        List<PackageModel> packageList = new ArrayList<>();
        for (int index = 0; index < packageResults.size(); index++) {
          try {
            if (packageResults.get(index) != null) {
              PackageModel appInfo = packageResults.get(index);
              if (appInfo != null) {
                String signature = SignatureUtils.getSignature(appInfo.getPackageName(), getActivity());
                // An exception from the signature lookup or the comparison is caught per row,
                // leaving that package out.
                if (commandValue.contentEquals(signature)) {
                  packageList.add(appInfo);
                }
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        adapter = new AppListAdapter(getActivity(), shownPackages = packageList);
      }
      break;
    }

    // Cases that pass packageResults straight to the adapter leave shownPackages null after the
    // reset above, so here it points at the query result, and search and collapse work on the same
    // rows the adapter got.
    if (shownPackages == null) {
      shownPackages = packageResults;
    }

    // Uses the inner layout manager below, which swallows layout exceptions.
    recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
    // The adapter is set from a Runnable posted to the RecyclerView, so it is attached after this
    // method has returned the view.
    recyclerView.post(new Runnable() {
      @Override public void run() {
        recyclerView.setAdapter(adapter);
      }
    });
    return view;
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_main, menu);

    MenuItem menuItem = menu.findItem(R.id.action_search);
    SearchView searchView = (SearchView) menuItem.getActionView();
    // Each text change in the search box calls onQueryTextChange on this fragment.
    searchView.setOnQueryTextListener(this);

    menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing the search hands the rows the list was built with back to the adapter.
        adapter.updateList(shownPackages);
        // Returning true lets the collapse go ahead.
        return true;
      }

      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the search field expand.
        return true;
      }
    });
  }

  /**
   * Filters the rows the list was built with by the text and shows the result.
   */
  @Override public boolean onQueryTextChange(String query) {
    // Always starts from shownPackages, not the last filtered list, so deleting characters widens
    // the list again. E.g. "cam" over rows labelled Camera and Calendar leaves only Camera.
    final List<PackageModel> filteredPackageList = filterPackages(shownPackages, query);
    adapter.updateList(filteredPackageList);
    return true;
  }

  @Override public boolean onQueryTextSubmit(String query) {
    // Returning false leaves submit to the SearchView's default handling; filtering already
    // happens on every text change.
    return false;
  }

  /**
   * A non-static inner class, so each instance holds a reference to the enclosing fragment.
   */
  public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
      super(context);
    }

    // Ignores exceptions thrown while laying out children.
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
      try {
        super.onLayoutChildren(recycler, state);
      } catch (Exception e) {
      }
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Maps the stored sort choice (SettingsPWActivity's dialog) to a field name: date is installDate,
   * package name packageName, app name packageLabel and version code versionCode. Any other value,
   * including the default "packageLabel", sorts by packageLabel.
   */
  String getSortBy() {
    // Read fresh on each call, and onCreateView calls it once per query, so a changed setting
    // takes effect the next time a view is created.
    String appSortBy = PreferenceManager.getDefaultSharedPreferences(getActivity())
        .getString(getString(R.string.key_sort_items), "packageLabel");

    // Each comparison is exact; e.g. a stored value equal to the date string returns installDate,
    // while one differing only in case falls through to packageLabel.
    if (appSortBy.contentEquals(getString(R.string.date))) {
      return "installDate";
    } else if (appSortBy.contentEquals(getString(R.string.package_name))) {
      return "packageName";
    } else if (appSortBy.contentEquals(getString(R.string.app_name_str))) {
      return "packageLabel";
    } else if (appSortBy.contentEquals(getString(R.string.version_code))) {
      return "versionCode";
    }
    return "packageLabel";
  }

  /**
   * Ascending gives ASCENDING and descending gives DESCENDING. Anything else, including the default
   * "packageLabel", gives ASCENDING.
   */
  Sort getSortOrder() {
    // Uses its own preference key, separate from getSortBy's, in the same default
    // SharedPreferences.
    String appSortOrder = PreferenceManager.getDefaultSharedPreferences(getActivity())
        .getString(getString(R.string.key_sort_order), "packageLabel");
    if (appSortOrder.contentEquals(getString(R.string.ascending))) {
      return Sort.ASCENDING;
    } else if (appSortOrder.contentEquals(getString(R.string.descending))) {
      return Sort.DESCENDING;
    }
    return Sort.ASCENDING;
  }

  public void refreshAdapter() {
    // Does nothing until an onCreateView has built an adapter.
    if (adapter != null) {
      // Only tells the RecyclerView to rebind. The adapter keeps whatever list it currently holds,
      // filtered by search or not.
      adapter.notifyDataSetChanged();
    }
  }
}
