/*
 * Searchable list of the app records stored in Realm. onCreate opens the default Realm, copies
 * every PackageModel record into allApps and keeps the Realm open until onDestroy closes it. Each
 * edit in the search field runs filterApps, which refills filteredApps from allApps, attaches a
 * new AppListAdapter and toggles the empty-state label. checkKnoxAdminStatus separately stores
 * Knox support and first-install flags in SessionManager and opens the license or admin screen
 * when needed.
 */
package com.zentelix.deviceowner.activities

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zentelix.deviceowner.PDCApp
import com.zentelix.deviceowner.R
import com.zentelix.deviceowner.knox.startup.GetAdminActivity
import com.zentelix.deviceowner.knox.startup.LicenseActivity
import com.zentelix.deviceowner.models.database.PackageModel
import com.zentelix.deviceowner.receivers.AdminReceiver
import com.zentelix.deviceowner.utils.SessionManager
import io.realm.Realm
import unnamed.AppListAdapter
import unnamed.LicenseManager

class SearchAppsActivity : AppCompatActivity() {

    lateinit var context: Context
    lateinit var sessionManager: SessionManager
    lateinit var appsListAdapter: AppListAdapter
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Filled once in onCreate and never changed afterwards; these are managed Realm objects, so
     * reading them needs realm still open.
     */
    internal val allApps = ArrayList<PackageModel>()
    /**
     * Cleared and refilled on every filter call, and this same list instance is handed to each new
     * adapter.
     */
    internal val filteredApps = ArrayList<PackageModel>()

    /** The database instance the records are read from; open while the screen lives. */
    private lateinit var realm: Realm

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_apps)
        context = this
        sessionManager = SessionManager.getInstance(this)

        // Realm.init has to run before getDefaultInstance can return an instance.
        Realm.init(context)
        realm = Realm.getDefaultInstance()
        val results = realm.where(PackageModel::class.java).findAll()
        // load() makes the query finish synchronously before the results are copied into allApps.
        results!!.load()
        allApps.addAll(results)


        setupRecyclerView()
        setupSearchListeners()
        (getCachedView(R.id.et_search_app) as EditText).requestFocus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the Realm opened in onCreate, after which the records in allApps can no longer be
        // read.
        realm.close()
    }

    fun setupRecyclerView() {
        (getCachedView(R.id.rv_search_apps) as RecyclerView).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    }

    fun setupSearchListeners() {
        (getCachedView(R.id.iv_back) as ImageView).setOnClickListener { closeActivity(it) }
        (getCachedView(R.id.et_search_app) as EditText).addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    // Text of one significant character or fewer counts as empty: " a " trims to
                    // length 1 and clears the list, while "ab" filters. The untrimmed text is what
                    // gets passed on.
                    if (s.toString().trim().length > 1) {
                        applySearchFilter(s.toString())
                    } else {
                        applySearchFilter("")
                    }
                } else {
                    applySearchFilter("")
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
    }

    private fun applySearchFilter(query: String) {
        filterApps(query)
    }

    fun closeActivity(view: View) {
        finish()
    }

    // Matches label or package name, case-insensitively, with the raw or trimmed query
    internal fun filterApps(query: String) {
        filteredApps.clear()

        // An empty query leaves filteredApps empty, so the screen shows the no-apps label instead
        // of listing every app.
        if (!TextUtils.isEmpty(query)) {
            val filtered = ArrayList<PackageModel>()
            for (app in allApps) {
                var label = app.packageLabel
                var packageName = app.packageName

                // Testing both the raw and the trimmed query lets " cam" still match the label
                // "Camera", ignoring case. An empty label or package name never matches on that
                // field.
                if (!TextUtils.isEmpty(label) && (label.contains(query, ignoreCase = true) || label.contains(query.trim(), ignoreCase = true)) || !TextUtils.isEmpty(packageName) && (packageName.contains(query, ignoreCase = true) || packageName.contains(query.trim(), ignoreCase = true))) {
                    filtered.add(app)
                }
            }
            if (!filtered.isEmpty()) {
                filteredApps.addAll(filtered)
            }
        }

        // A fresh adapter replaces the old one on every filter call instead of the existing one
        // being notified.
        appsListAdapter = AppListAdapter(context, filteredApps)
        (getCachedView(R.id.rv_search_apps) as RecyclerView).adapter = appsListAdapter

        // The label is hidden whenever at least one app matched.
        if (filteredApps.isNotEmpty()) {
            (getCachedView(R.id.tv_no_app_found) as TextView).visibility = View.GONE
        } else {
            (getCachedView(R.id.tv_no_app_found) as TextView).text = getString(R.string.no_apps_found)
            (getCachedView(R.id.tv_no_app_found) as TextView).visibility = View.VISIBLE
        }
    }

    /**
     * Does nothing unless PDCApp.running is true. Knox supported with an activated license sets
     * both flags to 1. Supported but not activated sets is_knox_support to 0, then opens
     * LicenseActivity if AdminReceiver is an active device admin, or GetAdminActivity if not. Knox
     * not supported only sets is_first_install to 1.
     */
    fun checkKnoxAdminStatus() {
        if (PDCApp.running) {
            val lm = LicenseManager(context)
            if (lm.isKnoxSupported()) {
                if (lm.isLicenseActivated()) {
                    sessionManager.setInt("is_first_install", 1)
                    sessionManager.setInt("is_knox_support", 1)
                } else {
                    sessionManager.setInt("is_knox_support", 0)
                    Log.d("LoginActivity", "Getting admin permissions")
                    val dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    // Device admin counts as granted when the AdminReceiver component is an active
                    // admin.
                    if (dpm.isAdminActive(ComponentName(context, AdminReceiver::class.java))) {
                        Log.d("tag", "We have admin")
                        if (!lm.isLicenseActivated()) {
                            val intent = Intent(context, LicenseActivity::class.java)
                            // CLEAR_TOP reuses an existing LicenseActivity in the task by
                            // removing the activities above it, instead of stacking another
                            // instance.
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            startActivity(intent)
                        }
                    } else {
                        Log.d("tag", "We need admin")
                        startActivity(Intent(context, GetAdminActivity::class.java))
                    }
                }
            } else {
                // is_knox_support is left as it was on this path.
                sessionManager.setInt("is_first_install", 1)
            }
        }
    }

    // Looks a view up once and caches it; a missing view is not cached
    fun getCachedView(viewId: Int): View? {
        return viewCache.getOrPut(viewId) {
            findViewById<View>(viewId) ?: return null
        }
    }
}
