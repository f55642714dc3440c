package com.zentelix.deviceowner.activities

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zentelix.deviceowner.R
import com.zentelix.deviceowner.helpers.DownloadApkLoader
import com.zentelix.deviceowner.models.ProfileListModel
import com.zentelix.deviceowner.utils.SessionManager
import com.zentelix.deviceowner.utils.Utils
import java.util.ArrayList
import unnamed.BloatwareAppsDialog
import unnamed.ProfileListAdapter
import unnamed.TransferLicenseClickListener

class LoginActivity : AppCompatActivity() {
    lateinit var context: Context
    lateinit var sessionManager: SessionManager
    lateinit var downloadApkLoader: DownloadApkLoader
    /**
     * Nullable because it exists only after showProfileSelectionDialog has run.
     */
    var licenseDialog: BloatwareAppsDialog? = null
    lateinit var etSubsDeviceName: EditText
    lateinit var etNonSubsDeviceName: EditText
    /**
     * The selection handlers change the selected flags on these elements in place and then notify
     * the adapters. Both lists must be filled before the dialog is built, because empty lists get
     * no adapter.
     */
    var profilesList = ArrayList<ProfileListModel>()
    var nonSubsProfilesList = ArrayList<ProfileListModel>()


    /**
     * This builds a new selection dialog on every call and replaces the reference in
     * licenseDialog. The handlers inside dismiss whichever dialog is current. The lateinit
     * sessionManager and context must be set before this is called, and the activity layout must
     * contain et_user_name and ll_login.
     */
    fun showProfileSelectionDialog() {
        licenseDialog = BloatwareAppsDialog(this)
        licenseDialog!!.setCancelable(false)
        // ll_login is passed only so the inflated root gets layout params. It is not attached,
        // because the dialog takes the view through setContentView.
        val view = LayoutInflater.from(this).inflate(
            R.layout.item_subscription_non_subscription, findViewById<FrameLayout>(
                R.id.ll_login
            ), false
        )
        licenseDialog!!.setContentView(view)
        val llSubsProfileList = view.findViewById<LinearLayout>(R.id.ll_subs_profile_list)
        val rbSubscription = view.findViewById<RadioButton>(R.id.rb_subscription)
        val rvSubsDeviceList = view.findViewById<RecyclerView>(R.id.rv_subs_device_list)
        val llSubsEnterDeviceName = view.findViewById<LinearLayout>(R.id.ll_subs_enter_device_name)
        // The device name fields are rebound to the new dialog's views on each call, and both
        // start as the device model name.
        etSubsDeviceName = view.findViewById<EditText>(R.id.et_subs_device_name)
        val btnSubsSubmitDevice = view.findViewById<Button>(R.id.btn_subs_submit_device)
        val tvSubsUsedAvailable = view.findViewById<TextView>(R.id.tv_subs_used_available)
        val llNonSubsProfileList = view.findViewById<LinearLayout>(R.id.ll_non_subs_profile_list)
        val rbNonSubscription = view.findViewById<RadioButton>(R.id.rb_non_subscription)
        val rvNonSubsDeviceList = view.findViewById<RecyclerView>(R.id.rv_non_subs_device_list)
        val llNonSubsEnterDeviceName =
            view.findViewById<LinearLayout>(R.id.ll_non_subs_enter_device_name)
        etNonSubsDeviceName = view.findViewById<EditText>(R.id.et_non_subs_device_name)
        val btnNonSubSubmitDevice = view.findViewById<Button>(R.id.btn_non_sub_submit_device)
        val tvNSubsUsedAvailable = view.findViewById<TextView>(R.id.tv_non_subs_used_available)
        val llPurchasePlan = view.findViewById<LinearLayout>(R.id.ll_purchase_plan)
        val btnPurchasePlan = view.findViewById<Button>(R.id.btn_purchase_plan)
        val llMainSubsNonSubs = view.findViewById<LinearLayout>(R.id.ll_main_subs_non_subs)
        val ivProfileHelp = view.findViewById<ImageView>(R.id.iv_profile_help)
        val nestedScrollSubs = view.findViewById<NestedScrollView>(R.id.nested_scroll_subs)
        val nestedScroll = view.findViewById<NestedScrollView>(R.id.nested_scroll_non_subs)
        val tvTransferLicense = view.findViewById<TextView>(R.id.tv_transfer_license)
        val llTransferLicense = view.findViewById<LinearLayout>(R.id.ll_transfer_license)

        // Two columns on tablets, one column otherwise
         val  layoutManagerSubs =if (Utils.checkIsTablet(this)) GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false) else GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)

        rvSubsDeviceList.setLayoutManager(layoutManagerSubs)

        val layoutManagerNSubs =
            if (Utils.checkIsTablet(this)) GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false) else GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)

        rvNonSubsDeviceList.setLayoutManager(layoutManagerNSubs)

        val subsEnrolledDevices = sessionManager.getInt("enrolledDevices")
        val pSubscribed = sessionManager.getInt("purchasedDevices")
        // Available slots are purchased minus enrolled. With purchased 5 and enrolled 3 the label
        // reads "Used (3)/Available (2)". Nothing clamps the result, so if enrolled exceeds
        // purchased the negative number is shown as is.
        val subsAvailableDevices = pSubscribed - subsEnrolledDevices
        tvSubsUsedAvailable.text =
            "License: Used (${sessionManager.getInt("enrolledDevices")})/Available ($subsAvailableDevices)"
        val nonSubsEnrolledDevices = sessionManager.getInt("nonSubscriptionEnrolledDevices")
        val nonSubsSubscribed = sessionManager.getInt("nonSubscriptionPurchasedDevices")
        val subsAvailableNonSubsDevices = nonSubsSubscribed - nonSubsEnrolledDevices
        tvNSubsUsedAvailable.text =
            "License: Used (${sessionManager.getInt("nonSubscriptionEnrolledDevices")})/Available ($subsAvailableNonSubsDevices)"
        etSubsDeviceName.setText(Utils.getDeviceModelName())
        etNonSubsDeviceName.setText(Utils.getDeviceModelName())

        // The subscription and non-subscription choice is offered only while neither kind has any
        // enrolled device, with subscription checked by default. Once either count is above zero,
        // both radio buttons are hidden.
        if (sessionManager.getInt("enrolledDevices") == 0) {
            if (sessionManager.getInt("nonSubscriptionEnrolledDevices") == 0) {
                rbSubscription.visibility = View.VISIBLE
                rbNonSubscription.visibility = View.VISIBLE
                rbSubscription.isChecked = true
                if (subsAvailableDevices == 0) {
                    llSubsEnterDeviceName.visibility = View.VISIBLE
                } else {
                    llSubsEnterDeviceName.visibility = View.GONE
                }
                if (subsAvailableNonSubsDevices == 0) {
                    llNonSubsEnterDeviceName.visibility = View.VISIBLE
                } else {
                    llNonSubsEnterDeviceName.visibility = View.GONE
                }
            } else {
                rbSubscription.visibility = View.GONE
                rbNonSubscription.visibility = View.GONE
            }
        } else {
            rbSubscription.visibility = View.GONE
            rbNonSubscription.visibility = View.GONE
        }

        // The available counts are Ints passed by value. The listener keeps the numbers as they
        // were when the dialog was built, even if the session values change later.
        tvTransferLicense.setOnClickListener(
            TransferLicenseClickListener(
                this,
                subsAvailableDevices,
                llSubsProfileList,
                subsAvailableNonSubsDevices,
                llNonSubsProfileList,
                llMainSubsNonSubs,
                llTransferLicense
            )
        )

        // Each radio button's handler receives the other button along with the one that changed.
        rbSubscription.setOnCheckedChangeListener { buttonView, isChecked ->
            onNonSubscriptionChecked(
                rbNonSubscription,
                buttonView,
                isChecked
            )
        }

        rbNonSubscription.setOnCheckedChangeListener { buttonView, isChecked ->
            onSubscriptionChecked(
                rbSubscription,
                buttonView,
                isChecked
            )
        }


        // The adapter is attached only when there are profiles. An empty list leaves the
        // RecyclerView hidden with no adapter, so the refresh in resetSelection skips it.
        if (profilesList.size > 0) {
            rvSubsDeviceList.visibility = View.VISIBLE
            val listener = object : ProfileListAdapter.SelectionListener {
                override fun onItemSelected(
                    position: Int,
                    model: ProfileListModel,
                    selected: Boolean
                ) {
                    // Only a selection opens the confirmation. A deselect callback does nothing.
                    // Confirming applies the profile, and cancelling clears the selection in both
                    // lists.
                    if (selected) {
                        val string = getString(R.string.device_select_popup_message)
                        showChoiceDialog(
                            this@LoginActivity,
                            "Device selection",
                            string,
                            View.OnClickListener { view: View? ->
                                this.onProfileSelected(
                                    this@LoginActivity,
                                    position,
                                    llSubsProfileList,
                                    view
                                )
                            },
                            { view: View? ->
                                resetSelection(
                                    this@LoginActivity,
                                    rvSubsDeviceList,
                                    rvNonSubsDeviceList,
                                    view
                                )
                            }
                        )
                    }
                }

                private fun onProfileSelected(
                    activity: LoginActivity,
                    position: Int,
                    llSubsProfileList: LinearLayout,
                    view: View?
                ) {
                    if (activity.licenseDialog != null) {
                        activity.licenseDialog?.dismiss()
                    }
                    // The position must be a valid index into profilesList, or this throws.
                    // Afterwards exactly one profile in this list is marked selected. The other
                    // list is left untouched.
                    activity.profilesList[position].selected = true

                    for (i in activity.profilesList.indices) {
                        if (i != position) {
                            activity.profilesList[i].selected = false
                        }
                    }

                    if (activity.profilesList.size > 0) {
                        // The email and license key are stored before the checks below run. They
                        // stay set even when validation fails and a toast is shown instead.
                        setEmailAddress(
                            activity,
                            activity.profilesList[position].name
                        )
                        setLicenseKey(
                            activity,
                            activity.profilesList[position].profile_name
                        )
                        // A profile with an empty name stops here silently, with no toast and no
                        // loader.
                        if (!TextUtils.isEmpty(activity.profilesList[position].name)) {
                            if (activity.findViewById<EditText>(R.id.et_user_name).text.toString().trim().length == 0) {
                                showToast(
                                    getAppContext(activity),
                                    activity.resources.getString(R.string.enter_username_error)
                                )
                            } else if (llSubsProfileList.visibility == View.VISIBLE && TextUtils.isEmpty(
                                    getEmailAddress(activity)
                                )
                            ) {
                                showToast(
                                    getAppContext(activity),
                                    activity.resources.getString(R.string.please_select_device_from_list)
                                )
                            } else {
                                // The password, selected profile and loader are set only after the
                                // username and email checks pass. The loader is shown before
                                // showInfo is called.
                                setPasswordText(
                                    activity,
                                    activity.profilesList[position].id
                                )
                                setSelectedProfile(
                                    activity,
                                    activity.profilesList[position]
                                )

                                val dialogLoader = getDialogLoader(activity)
                                dialogLoader.showDialog()

                                // The tag passed to showInfo depends on two things: whether the
                                // device is Samsung, and whether the pick came from the
                                // subscription or the non-subscription list.
                                if (!Utils.isDeviceSamsung()) {
                                    showInfo(
                                        activity,
                                        getLicenseKey(activity),
                                     "PDOW"
                                    )
                                } else {
                                    showInfo(
                                        activity,
                                        getLicenseKey(activity),
                                      "PD"
                                    )
                                }
                            }
                        }
                    }
                }

                private fun resetSelection(
                    activity: LoginActivity,
                    rvSubsDeviceList: RecyclerView,
                    rvNonSubsDeviceList: RecyclerView,
                    view: View?
                ) {
                    // Cancelling clears the selected flags in both lists, whichever list raised
                    // it. It then refreshes both adapters, so no row stays marked.
                    if (activity.profilesList.isNotEmpty()) {
                        for (i in activity.profilesList.indices) {
                            activity.profilesList[i].selected = false
                        }
                    }

                    if (activity.nonSubsProfilesList.isNotEmpty()) {
                        for (i in activity.nonSubsProfilesList.indices) {
                            activity.nonSubsProfilesList[i].selected = false
                        }
                    }

                    if (activity.licenseDialog != null) {
                        activity.licenseDialog?.dismiss()
                    }
                    if (rvSubsDeviceList.adapter != null) {
                        rvSubsDeviceList.adapter?.notifyDataSetChanged()
                    }
                    if (rvNonSubsDeviceList.adapter != null) {
                        rvNonSubsDeviceList.adapter?.notifyDataSetChanged()
                    }
                }
            }
            // The username is read from the activity's field, not the dialog's, and trimmed once
            // here. Later edits to that field do not reach this adapter, but the confirm handler
            // reads the field again.
            val adapter = ProfileListAdapter(
                this,
                this@LoginActivity.profilesList,
                findViewById<EditText>(R.id.et_user_name).text.toString().trim(),
                listener
            )

            rvSubsDeviceList.setAdapter(adapter)
        } else {
            rvSubsDeviceList.visibility = View.GONE
            // With no profiles to list, the device name entry is shown only while unused slots
            // remain.
            if (subsAvailableDevices > 0) {
                llSubsEnterDeviceName.visibility = View.VISIBLE
            } else {
                llSubsEnterDeviceName.visibility = View.GONE
            }
        }

        /* Non subscription radio profile listing */
        if (nonSubsProfilesList.size > 0) {
            rvNonSubsDeviceList.visibility = View.VISIBLE
            val listener = object : ProfileListAdapter.SelectionListener {
                override fun onItemSelected(
                    position: Int,
                    model: ProfileListModel,
                    selected: Boolean
                ) {
                    if (selected) {
                        val string = getString(R.string.device_select_popup_message)
                        showChoiceDialog(
                            this@LoginActivity,
                            "Device selection",
                            string,
                            View.OnClickListener { view: View? ->
                                this.onProfileSelected(
                                    this@LoginActivity,
                                    position,
                                    llNonSubsProfileList,
                                    view
                                )
                            },
                            { view: View? ->
                                resetSelection(
                                    this@LoginActivity,
                                    rvSubsDeviceList,
                                    rvNonSubsDeviceList,
                                    view
                                )
                            }
                        )
                    }
                }

                private fun onProfileSelected(
                    activity: LoginActivity,
                    position: Int,
                    llNonSubsProfileList: LinearLayout,
                    view: View?
                ) {
                    if (activity.licenseDialog != null) {
                        activity.licenseDialog?.dismiss()
                    }
                    activity.nonSubsProfilesList[position].selected = true

                    for (i in activity.nonSubsProfilesList.indices) {
                        if (i != position) {
                            activity.nonSubsProfilesList[i].selected = false
                        }
                    }

                    if (activity.nonSubsProfilesList.size > 0) {
                        setEmailAddress(
                            activity,
                            activity.nonSubsProfilesList[position].name
                        )
                        setLicenseKey(
                            activity,
                            activity.nonSubsProfilesList[position].profile_name
                        )
                        if (!TextUtils.isEmpty(activity.nonSubsProfilesList[position].name)) {
                            if (activity.findViewById<EditText>(R.id.et_user_name).text.toString().trim().length == 0) {
                                showToast(
                                    getAppContext(activity),
                                    activity.resources.getString(R.string.enter_username_error)
                                )
                            } else if (llNonSubsProfileList.visibility == View.VISIBLE && TextUtils.isEmpty(
                                    getEmailAddress(activity)
                                )
                            ) {
                                showToast(
                                    getAppContext(activity),
                                    activity.resources.getString(R.string.please_select_device_from_list)
                                )
                            } else {
                                setPasswordText(
                                    activity,
                                    activity.nonSubsProfilesList[position].id
                                )
                                setSelectedProfile(
                                    activity,
                                    activity.nonSubsProfilesList[position]
                                )

                                val dialogLoader = getDialogLoader(activity)
                                dialogLoader.showDialog()

                                if (!Utils.isDeviceSamsung()) {
                                    showInfo(
                                        activity,
                                        getLicenseKey(activity),
                                        "PDOWOT"
                                    )
                                } else {
                                    showInfo(
                                        activity,
                                        getLicenseKey(activity),
                                      "PDOT"
                                    )
                                }
                            }
                        }
                    }
                }

                private fun resetSelection(
                    activity: LoginActivity,
                    rvSubsDeviceList: RecyclerView,
                    rvNonSubsDeviceList: RecyclerView,
                    view: View?
                ) {
                    if (activity.profilesList.isNotEmpty()) {
                        for (i in activity.profilesList.indices) {
                            activity.profilesList[i].selected = false
                        }
                    }

                    if (activity.nonSubsProfilesList.isNotEmpty()) {
                        for (i in activity.nonSubsProfilesList.indices) {
                            activity.nonSubsProfilesList[i].selected = false
                        }
                    }
                    if (rvSubsDeviceList.adapter != null) {
                        rvSubsDeviceList.adapter?.notifyDataSetChanged()
                    }
                    if (rvNonSubsDeviceList.adapter != null) {
                        rvNonSubsDeviceList.adapter?.notifyDataSetChanged()
                    }
                    if (activity.licenseDialog != null) {
                        activity.licenseDialog?.dismiss()
                    }
                }
            }

            val adapter = ProfileListAdapter(
                this,
                this@LoginActivity.nonSubsProfilesList,
                findViewById<EditText>(R.id.et_user_name).text.toString().trim(),
                listener
            )

            rvNonSubsDeviceList.setAdapter(adapter)
        } else {
            rvNonSubsDeviceList.visibility = View.GONE
            if (subsAvailableNonSubsDevices > 0) {
                llNonSubsEnterDeviceName.visibility = View.VISIBLE
            } else {
                llNonSubsEnterDeviceName.visibility = View.GONE
            }
        }

        /* Subscription radio(SubscriptionEnrolled - subscription purchased devices) */
        if (sessionManager.getInt("purchasedDevices") > 0) {
            llSubsProfileList.visibility = View.VISIBLE
            //subscription purchased devices == subscription enrolled devices
            if (sessionManager.getInt("purchasedDevices") == sessionManager.getInt(
                    "enrolledDevices"
                )
            ) {
                llSubsEnterDeviceName.visibility = View.GONE
                if (subsAvailableDevices == 0) {
                    llSubsProfileList.visibility = View.GONE
                } else {
                    llSubsProfileList.visibility = View.VISIBLE
                }
            } else {
                // When purchased exceeds enrolled, the name entry is always shown. The device list
                // is hidden whenever at least one slot is free.
                if (subsAvailableDevices > 0) {
                    rvSubsDeviceList.visibility = View.GONE
                }
                llSubsEnterDeviceName.visibility = View.VISIBLE
            }
        } else {
            llSubsProfileList.visibility = View.GONE
        }

        /* NonSubscription radio(nonSubsEnrolled - nonSubsPurchased devices) */
        if (sessionManager.getInt("nonSubscriptionPurchasedDevices") > 0) {
            llNonSubsProfileList.visibility = View.VISIBLE
            if (sessionManager.getInt("nonSubscriptionPurchasedDevices") == sessionManager.getInt(
                    "nonSubscriptionEnrolledDevices"
                )
            ) {
                llNonSubsEnterDeviceName.visibility = View.GONE
                if (subsAvailableDevices == 0) {
                    llNonSubsProfileList.visibility = View.GONE
                } else {
                    llNonSubsProfileList.visibility = View.VISIBLE
                }
            } else {
                if (subsAvailableNonSubsDevices > 0) {
                    rvNonSubsDeviceList.visibility = View.GONE
                }
                llNonSubsEnterDeviceName.visibility = View.VISIBLE
            }
        } else {
            llNonSubsProfileList.visibility = View.GONE
        }

        /* No subscription and non-subscription purchased devices */
        if (sessionManager.getInt("purchasedDevices") == 0 && sessionManager.getInt(
                "nonSubscriptionPurchasedDevices"
            ) == 0
        ) {
            llMainSubsNonSubs.visibility = View.GONE
            llTransferLicense.visibility = View.GONE
            /* Transfer licence will display after all subs & non-subs slots consumed */
        } else if (subsAvailableDevices == 0 && subsAvailableNonSubsDevices == 0
        ) {
            if (sessionManager.getInt("enrolledDevices") > 0 ||
                sessionManager.getInt("nonSubscriptionEnrolledDevices") > 0
            ) {
                llTransferLicense.visibility = View.VISIBLE
                llMainSubsNonSubs.visibility = View.GONE
            } else {
                llTransferLicense.visibility = View.GONE
                llMainSubsNonSubs.visibility = View.VISIBLE
            }
        } else {
            llTransferLicense.visibility = View.GONE
            llMainSubsNonSubs.visibility = View.VISIBLE
        }

        // The reset is posted to the main looper, so it runs after this method returns and after
        // show() below. The 500 ms delay gives the dialog time to be laid out first.
        Handler(Looper.getMainLooper()).postDelayed(
            { resetScrollPositions(nestedScrollSubs, nestedScroll) },
            500
        )

        btnSubsSubmitDevice.setOnClickListener { view ->
            onSubsAddDeviceClick(
                llSubsEnterDeviceName,
                this,
                view
            )
        }

        btnNonSubSubmitDevice.setOnClickListener { view ->
            onNonSubsAddDeviceClick(
                llNonSubsEnterDeviceName,
                this,
                view
            )
        }

        btnPurchasePlan.setOnClickListener { view ->
            onPurchaseAppClick(
                this, view
            )
        }

        ivProfileHelp.setOnClickListener { view ->
            onBuyMoreInfoClick(
                this, view
            )
        }

        // The window can be null before the dialog is shown. The transparent background lets the
        // layout's own background show through, and MATCH_PARENT makes the dialog fill the screen.
        if (licenseDialog!!.window != null) {
            licenseDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Set the width and height of the Dialog window
            licenseDialog!!.window!!.setLayout(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            licenseDialog!!.window!!.setGravity(Gravity.CENTER)
        }
        // Showing a dialog on a finishing or destroyed activity throws a window token error, so in
        // that state show() is skipped.
        if (!isFinishing && !isDestroyed) {
            licenseDialog!!.show()
        }
    }
}
