/*
 * Builds the navigation drawer's content and ties it to the activity's DrawerLayout. onCreate
 * loads the labels, and onViewCreated shows the app version and fills the RecyclerView with one
 * row per label. A RecyclerTouchListener turns taps into onDrawerItemSelected calls. The host must
 * also call setDrawerListener and setupDrawer, which store the listener, container view and drawer
 * layout that a tap uses; views are found through findCachedView, whose cache is emptied in
 * onDestroyView.
 */
package com.zentelix.deviceowner.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.adapters.NavigationDrawerAdapter;
import com.zentelix.deviceowner.models.NavDrawerItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fragment holding the version label and the drawer item list. A tapped item is forwarded to
 * drawerListener along with its adapter position.
 */
public final class DrawerFragment extends Fragment {


    /**
     * These fields are public and set outside the view lifecycle: containerView, drawerLayout and
     * drawerToggle by setupDrawer, drawerListener by setDrawerListener, and navLabels by onCreate.
     */
    public View containerView;
    public DrawerItemListener drawerListener;
    public String[] navLabels;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;

    /**
     * position is the adapter position, which matches the label's index in navLabels because the
     * items are built in array order; it can be RecyclerView.NO_POSITION (-1) for a row being
     * removed.
     */
    public interface DrawerItemListener {
        void onDrawerItemSelected(View view, int position);
    }

    public interface RecyclerClickListener {
        void onItemClick(View view, int position);

        void onItemLongPress(View view, int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        // attachToRoot is false; the fragment manager adds the view, and container only supplies
        // layout params.
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            // If the package lookup fails, the error is only printed. The version label stays
            // unset and the list setup below still runs.
            String versionName = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName;
            ((TextView) findCachedView(R.id.tv_version)).setText(requireActivity().getResources().getString(R.string.version) + " : " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // There is one item per label in navLabels. If the labels were not loaded, the list is
        // empty.
        NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(requireActivity(), buildNavItems());
        ((RecyclerView) findCachedView(R.id.rv_drawer_list)).setAdapter(adapter);
        ((RecyclerView) findCachedView(R.id.rv_drawer_list)).setLayoutManager(new LinearLayoutManager(getContext()));
        ((RecyclerView) findCachedView(R.id.rv_drawer_list)).addOnItemTouchListener(new
                        RecyclerTouchListener(requireActivity(), (RecyclerView) findCachedView(R.id.rv_drawer_list), new
                        RecyclerClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                // drawerListener comes from setDrawerListener, and drawerLayout
                                // and containerView from setupDrawer. Both must have run before
                                // the first tap, or this throws NullPointerException.
                                drawerListener.onDrawerItemSelected(view, position);
                                drawerLayout.closeDrawer(containerView);
                            }

                            // Long presses have no effect in this list.
                            @Override
                            public void onItemLongPress(View view, int position) {
                            }
                        }
                )
        );
    }

    /**
     * Sets up the drawer toggle for the given drawer layout and toolbar.
     *
     * @param fragmentId   The id of the view that contains this fragment's UI.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     * @param toolbar      The Toolbar of the activity.
     */
    public final void setupDrawer(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {
        // containerView is looked up by fragmentId and passed to the drawer layout when an item is
        // tapped.
        containerView =  requireActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        // The two strings are the accessibility descriptions of the open and close actions. The
        // anonymous subclass adds toolbar fading and menu refreshes on top of the toggle's own
        // icon handling.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Alpha is 1 - slideOffset / 2: 1.0 at offset 0, 0.75 at 0.5 and 0.5 at 1. The
                // toolbar never fades below half.
                toolbar.setAlpha(1 - slideOffset / 2);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Both overrides rebuild the options menu after the base handling.
                DrawerFragment.this.getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                DrawerFragment.this.getActivity().invalidateOptionsMenu();
            }
        };
        // Registering the toggle as a listener is what makes the overrides above run and keeps the
        // icon in step with the drawer.
        this.drawerLayout.addDrawerListener(drawerToggle);
        // post queues the call on the view's message queue, so it runs later on the UI thread
        // rather than during this method.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onViewCreated, so buildNavItems finds the labels there.
        navLabels = getResources().getStringArray(R.array.nav_drawer_labels);
    }

    /**
     * Each call returns a new list, so an adapter built earlier keeps its own items.
     */
    public final ArrayList<NavDrawerItem> buildNavItems() {
        ArrayList<NavDrawerItem> items = new ArrayList<>();
        // One item per label, in array order, with only its title set.
        if(navLabels!=null) for (String label : navLabels) {
            NavDrawerItem item = new NavDrawerItem();
            item.setTitle(label);
            items.add(item);
        }
        return items;
    }

    /**
     * Turns raw touches on the list into item click and long-press callbacks through a
     * GestureDetector.
     */
    public static final class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        public final RecyclerClickListener clickListener;
        public final GestureDetector gestureDetector;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final RecyclerClickListener clickListener) {
            this.clickListener = clickListener;
            // One detector per listener sees every event that lands on a child in
            // onInterceptTouchEvent, so it can track a whole tap or long press.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes onTouchEvent report the tap-up, which is what triggers
                    // onItemClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The child under the touch point is used. A long press outside any child is
                    // ignored.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null) {
                        // The RecyclerClickListener built in onViewCreated ignores this call.
                        clickListener.onItemLongPress(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // The child check comes first, so touches outside children never reach the gesture
            // detector.
            if (child != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onItemClick(child, rv.getChildAdapterPosition(child));
            }
            // This always returns false; the click is reported only as a side effect.
            return false;
        }

        /**
         * This is never called, because RecyclerView sends events here only to a listener whose
         * onInterceptTouchEvent returned true.
         */
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }


    /**
     * Maps a view id to the view found for it. findCachedView fills the map and clearViewCache
     * empties it.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cache is cleared here so views from an old root are not returned later.
        clearViewCache();
    }


    /**
     * Remove the temporarily cached views
     */
    public void clearViewCache() {
        // After this runs, findCachedView searches the current root again and caches fresh views.
        viewCache.clear();
    }

    /**
     * Find a view with the corresponding id, first in the cache, then in this fragment's view.
     * A view found in the fragment's view is cached.
     *
     * @return the found view, otherwise null
     */
    public View findCachedView(int id) {
        // Only found views are cached. An id that is missing is searched again on every call, and
        // a null root yields null.
        View v = this.viewCache.get(id);
        if (v == null) {
            View root = getView();
            if (root != null) {
                v = root.findViewById(id);
                if (v != null) {
                    viewCache.put(id, v);
                    return v;
                }
            }
            v = null;
        }
        return v;
    }

    public final void setDrawerListener(DrawerItemListener listener) {
        // Only the most recently set listener receives taps.
        this.drawerListener = listener;
    }
}
