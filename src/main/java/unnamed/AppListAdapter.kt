/*
 * Binds a list of PackageModel rows to list or grid item views and handles three taps per row: the
 * enable/disable icon, the heart icon and the row itself. Each bind reads the favourite state from
 * the FavouriteAppRecord table and the enabled state from AppExclusionHelper, so the icons follow
 * stored state rather than whatever the reused view last showed. The toggle handlers change that
 * state and write the PackageModel back to the default Realm in a transaction. They then either
 * refresh one row or, when MainActivity shows the disabled or favourite category and the row no
 * longer belongs there, drop it from appsList and broadcast updateAppsListFromDatabase. updateList
 * replaces all rows at once.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.zentelix.deviceowner.R
import com.zentelix.deviceowner.activities.MainActivity
import com.zentelix.deviceowner.activities.SearchAppsActivity
import com.zentelix.deviceowner.bloat.Bloatware
import com.zentelix.deviceowner.detailview.PackageDetailDialogActivity
import com.zentelix.deviceowner.helpers.OwnerAppStepsDialog
import com.zentelix.deviceowner.helpers.PackageHelper
import com.zentelix.deviceowner.models.database.FavouriteAppRecord
import com.zentelix.deviceowner.models.database.PackageModel
import com.zentelix.deviceowner.utils.SessionManager
import com.zentelix.deviceowner.utils.Utils
import io.realm.Realm

/**
 * The context supplies resources and dialogs, and its activity type decides how a change is
 * refreshed; appsList is a read-only list that is only ever reassigned, so removing a row builds a
 * new list.
 */
class AppListAdapter(
    private val context: Context,
    private var appsList: List<PackageModel>
) : RecyclerView.Adapter<AppListAdapter.AppViewHolder>() {
    /**
     * Settings store read for the grid or list layout choice and the use_owner_app_method flag,
     * and for the retry_license counter that the toggle handlers increment.
     */
    private val sessionManager: SessionManager = SessionManager.getInstance(context)
    /**
     * One instance is reused by every tap, shown or hidden as the toggle branch requires.
     */
    private val ownerAppStepsDialog = OwnerAppStepsDialog(context)

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        // RecyclerView reuses holders, so each branch below sets its view's image and colour
        // explicitly; a branch that skipped one would leave the previous row's value showing.
        val appModel = appsList[position]

        // Rows without a package name hide the details block, but the colour and enable-state
        // logic below still runs for them.
        if (appModel.packageName != null && !TextUtils.isEmpty(appModel.packageName)) {
            holder.detailsLayout.visibility = View.VISIBLE

            // set app name
            if (!TextUtils.isEmpty(appModel.packageLabel)) {
                holder.appNameView.text = appModel.packageLabel
            } else {
                // When the stored label is empty, the name comes from a lookup through
                // PackageHelper instead.
                holder.appNameView.text =
                    PackageHelper.getAppLabel(context, appModel.packageName)
            }

            // set package name
            holder.packageNameView.text = appModel.packageName

            //set version name and version code
            holder.packageInfoView.text =
                "Version : " + appModel.versionName + " / " + appModel.versionCode

            // retrieve the stored icon byte array and convert it to an image
            if (appsList[position].packageIcon != null) {
                // The icon is stored as encoded image bytes and is decoded from offset 0 over the
                // whole array; if decoding fails, BitmapFactory returns null and the image is
                // cleared.
                holder.appIcon.setImageBitmap(
                    BitmapFactory.decodeByteArray(
                        appsList[position].packageIcon, 0,
                        appsList[position].packageIcon.size
                    )
                )
            } else {
                // A row with no stored icon shows the launcher icon, so a recycled holder never
                // keeps another app's icon.
                holder.appIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.mipmap.ic_launcher
                    )
                )
            }

            // add favourite status
            if (isFavourite(appModel)) {
                // isFavourite queries the FavouriteAppRecord table on every bind, so the heart
                // follows the table rather than PackageModel.isFavourite.
                holder.favouriteIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_fill_heart
                    )
                )
            } else {
                holder.favouriteIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_heart
                    )
                )
            }
        } else {
            // GONE also removes the block's layout space, so the row collapses.
            holder.detailsLayout.visibility = View.GONE
        }

        // colour the app name by its bloatware type and app type
        if ((appModel.appCategory == 100) && appModel.appType != 2) {
            // Only category 100 rows whose appType is not 2 get the bloatware colours, and the
            // type is compared ignoring case, so "unsafe" and "UNSAFE" both give red.
            if (!TextUtils.isEmpty(appModel.bloatWareType)) {
                if (appModel.bloatWareType.equals("Unsafe", true)) {
                    holder.appNameView.setTextColor(Color.RED)
                } else if (appModel.bloatWareType.equals("Advanced", true)) {
                    holder.appNameView.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.colorLightBlue
                        )
                    )
                } else if (appModel.bloatWareType.equals("Expert", true)) {
                    holder.appNameView.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_expert
                        )
                    )
                } else if (appModel.bloatWareType.equals("Safe", true)) {
                    holder.appNameView.setTextColor(ContextCompat.getColor(context, R.color.color_safe))
                } else {
                    // Any type outside the four names falls back to magenta, the same as an empty
                    // type.
                    holder.appNameView.setTextColor(Color.MAGENTA)
                }
            } else {
                holder.appNameView.setTextColor(Color.MAGENTA)
            }
        } else if ((appModel.appType == 2 ||
                    appModel.appType == 3)
        ) {
            // Rows that miss the category branch and have appType 2 or 3 get a fixed colour;
            // appType 2 rows in category 100 also land here.
            holder.appNameView.setTextColor(Color.parseColor("#009688"))
        } else {
            // Every other row is set back to black, which also clears a colour left on a reused
            // holder.
            holder.appNameView.setTextColor(Color.BLACK)
        }

        // show the enabled / disabled state of the app
        if (!AppExclusionHelper.getInstance().isOwnerAppActive() && (
                    !(Utils.isDeviceSamsung() && Utils.isDeviceSamsungAndActivated(
                        context
                    ))
                    )
        ) {
            // Without an active owner app, and unless both Utils.isDeviceSamsung and
            // Utils.isDeviceSamsungAndActivated hold, the row always shows the enabled look,
            // whatever isAppEnabled would report.
            holder.enableDisableIcon.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_check
                )
            )
            holder.packageNameView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.colorPrimary
                )
            )

        } else if (!AppExclusionHelper.getInstance().isAppEnabled(appModel.packageName, context)
        ) {
            // ic_checked with a red package name marks a disabled app; the enabled look uses
            // ic_check with the primary colour.
            holder.enableDisableIcon.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_checked
                )
            )
            holder.packageNameView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.colorRed
                )
            )
        } else {
            holder.enableDisableIcon.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_check
                )
            )
            holder.packageNameView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.colorPrimary
                )
            )
        }


        //On Click listeners
        holder.enableDisableIcon.setOnClickListener { view ->
            onEnableToggleClick(
                appModel,
                holder,
                position,
                view
            )
        }
        // Listeners capture the position of this bind and are set again on every bind, which is
        // why a removal rebinds the shifted rows.
        holder.favouriteIcon.setOnClickListener { view ->
            onFavouriteClick(
                appModel,
                holder,
                position,
                view
            )
        }
        // Tapping anywhere else on the row opens the details screen.
        holder.itemView.setOnClickListener { view -> onDetailsClick(appModel, view) }
    }

    /**
     * Decides whether the row counts as enabled right now, then disables it or re-enables it,
     * stores isChecked and refreshes the list according to the hosting activity.
     */
    private fun onEnableToggleClick(
        appModel: PackageModel,
        holder: AppViewHolder,
        adapterPosition: Int,
        view: View
    ) {
        // If the device is not activated and no owner app is active, the stored isChecked flag
        // counts as the enabled state; otherwise the live isAppEnabled answer does.
        if (if (!Utils.isDeviceSamsungAndActivated(context) && !AppExclusionHelper.getInstance()
                    .isOwnerAppActive
            ) appModel.isChecked
            else AppExclusionHelper.getInstance().isAppEnabled(appModel.packageName, context)
        ) {
            // the app is enabled: disable it, unless it is an active device admin
            if (isDeviceAdmin(appModel.packageName, context)) {
                // An active device admin is refused with a toast; isChecked is still saved and the
                // row refreshed below.
                Utils.showToast(
                    context,
                    context.resources.getString(R.string.admin_app_can_not_disabled)
                )
            } else {
                // With neither the activated device nor the owner app available, the tap starts
                // setup instead of disabling anything.
                if (!Utils.isDeviceSamsungAndActivated(context) && !AppExclusionHelper.getInstance().isOwnerAppActive) {
                    //check device is samsung and not activated yet'
                    //activate it here
                    if (Utils.isDeviceSamsung() && !sessionManager.getBoolean("use_owner_app_method")) {
                        // Each such tap adds one to retry_license and asks MainActivity or
                        // SearchAppsActivity to recheck its status; any other context only gets
                        // the counter increment.
                        val count = sessionManager.getInt("retry_license")
                        sessionManager.setInt("retry_license", count + 1)
                        if (context is MainActivity) {
                            context.checkOwnerSetupStatus()
                        }
                        if (context is SearchAppsActivity) {
                            context.checkKnoxAdminStatus()
                        }
                    } else {
                        // Devices that fail Utils.isDeviceSamsung, or that have
                        // use_owner_app_method set, get the owner-app setup steps instead.
                        ownerAppStepsDialog.showDialog()
                    }
                } else if (AppExclusionHelper.getInstance().isExcluded(appModel.packageName, context)) {
                    // Writes the three inputs of the check below to the log at error level on
                    // every such tap.
                    Log.e("AppListAdapter", "onBindViewHolder: " + Bloatware.isBloatware(
                        appModel.packageName
                    ) + " : " + PackageHelper.isSystemApp(
                        context,
                        appModel.packageName
                    ) + " : " + !Bloatware.bloatWareType(
                        appModel.packageName
                    ).equals("Recommended", true)
                    )

                    // bloatware that is not recommended needs a confirmation first
                    if ((Bloatware.isBloatware(appModel.packageName) &&
                                !Bloatware.bloatWareType(appModel.packageName)
                                    .equals("Recommended", true)) ||
                        (Bloatware.isBloatware(appModel.packageName) &&
                                !Bloatware.bloatWareType(appModel.packageName)
                                    .equals("Recommended", true) &&
                                PackageHelper.isSystemApp(context, appModel.packageName))
                    ) {
                        // here we show a explanation dialog here on click enable button
                        Utils.showAlertDialogCallback(
                            context, context.resources.getString(R.string
                                .disable_app_will_affect_device), context.resources.getString(R.string.disable)
                        ) { dialog, which ->
                            onDisableConfirmed(appModel, holder, adapterPosition, dialog, which)
                        }
                    } else {
                        // Packages that are not bloatware, or whose bloatware type is Recommended,
                        // go to addExclusion at once and show the disabled icon without any
                        // dialog.
                        AppExclusionHelper.getInstance().addExclusion(appModel.packageName, context)
                        holder.enableDisableIcon.setImageDrawable(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.ic_checked
                            )
                        )
                    }
                }
            }
        } else {
            // the app is disabled: enable it again
            if (Utils.isDeviceSamsung()) {
                // With use_owner_app_method set, the steps dialog appears only while the owner app
                // is not yet active.
                if (sessionManager.getBoolean("use_owner_app_method")) {
                    if (!AppExclusionHelper.getInstance().isOwnerAppActive) {
                        ownerAppStepsDialog.showDialog()
                    }
                } else {
                    // Otherwise the dialog is hidden and the same retry_license increment and
                    // status recheck run as on the disable path.
                    ownerAppStepsDialog.hideDialog()
                    val count = sessionManager.getInt("retry_license")
                    sessionManager.setInt("retry_license", count + 1)
                    if (context is MainActivity) {
                        context.checkOwnerSetupStatus()
                    }
                    if (context is SearchAppsActivity) {
                        context.checkKnoxAdminStatus()
                    }
                }
            } else if (!AppExclusionHelper.getInstance().isOwnerAppActive) {
                // Devices that fail Utils.isDeviceSamsung see the steps until the owner app is
                // active.
                ownerAppStepsDialog.showDialog()
            } else {
                ownerAppStepsDialog.hideDialog()
            }

            // removeExclusion runs whatever the dialog outcome was, and the icon goes back to
            // ic_check in both branches.
            if (AppExclusionHelper.getInstance().isExcluded(appModel.packageName, context)) {
                AppExclusionHelper.getInstance().removeExclusion(
                    appModel.packageName,
                    context
                )
                //change icon
                holder.enableDisableIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_check
                    )
                )
            } else {
                //change icon
                holder.enableDisableIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_check
                    )
                )
            }
        }

        try {
            // isChecked is recomputed from live state: it is true only when a working path exists
            // and the app now reports disabled, so it is always stored false when no path exists.
            val realm = Realm.getDefaultInstance()
            // Realm Transaction Begin
            realm.beginTransaction()
            appModel.isChecked = (Utils.isDeviceSamsungAndActivated(context) || AppExclusionHelper.getInstance().isOwnerAppActive) &&
                    !AppExclusionHelper.getInstance().isAppEnabled(
                        appModel.packageName,
                        context
                    )

            // Copy to realm or update
            realm.insertOrUpdate(appModel)
            // If any step throws, the exception is only printed and the list still refreshes
            // below.
            realm.commitTransaction()
            realm.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Search results refresh one row and broadcast updateAppsListFromDatabase so that
        // receivers reload from the database.
        if (context is SearchAppsActivity) {
            notifyItemChanged(adapterPosition)
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                Intent("updateAppsListFromDatabase")
            )
        } else if (context is MainActivity) {
            // In MainActivity's disabled category, compared ignoring case, a row that is enabled
            // again no longer belongs and is removed.
            if (!TextUtils.isEmpty(context.currentCategory) && context.currentCategory.equals(
                    context.resources.getString(R.string.disabled),
                    true
                )
            ) {
                if (AppExclusionHelper.getInstance().isAppEnabled(appModel.packageName, context)) {
                    // Subtracting an element drops only its first equal occurrence, going by
                    // PackageModel's equality.
                    appsList = appsList - appModel
                    notifyItemRemoved(adapterPosition)
                    // Rows after the removed one shift up, and rebinding them refreshes the
                    // positions their listeners captured; for example, removing position 3 from 10
                    // rows leaves 9, so positions 3 to 8, a count of 6, are rebound.
                    notifyItemRangeChanged(adapterPosition, appsList.size - adapterPosition)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                        Intent("updateAppsListFromDatabase")
                    )
                } else {
                    notifyItemChanged(adapterPosition)
                }
            } else {
                notifyItemChanged(adapterPosition)
            }
        } else {
            notifyItemChanged(adapterPosition)
        }
    }

    /**
     * Runs from the callback given to Utils.showAlertDialogCallback; it dismisses the dialog, adds
     * the exclusion and then follows the same save and refresh steps as the direct path.
     */
    private fun onDisableConfirmed(
        appModel: PackageModel,
        holder: AppViewHolder,
        adapterPosition: Int,
        dialog: DialogInterface,
        which: Int
    ) {
        dialog.dismiss()

        //change icon
        AppExclusionHelper.getInstance().addExclusion(appModel.packageName, context)
        holder.enableDisableIcon.setImageDrawable(
            ContextCompat.getDrawable(context, R.drawable.ic_checked)
        )

        try {
            val realm = Realm.getDefaultInstance()
            // Realm Transaction Begin
            realm.beginTransaction()

            // Unlike the toggle path, when no working path exists the stored flag is flipped
            // instead of forced to false.
            appModel.isChecked =
                if ((Utils.isDeviceSamsungAndActivated(context) || AppExclusionHelper.getInstance().isOwnerAppActive)
                ) !AppExclusionHelper.getInstance().isAppEnabled(
                    appModel.packageName,
                    context
                ) else !appModel.isChecked

            // Copy to realm or update
            realm.insertOrUpdate(appModel)
            realm.commitTransaction()
            realm.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The refresh rules here are the same as in onEnableToggleClick.
        if (context is SearchAppsActivity) {
            notifyItemChanged(adapterPosition)
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                Intent("updateAppsListFromDatabase")
            )
        } else if (context is MainActivity) {
            if (!TextUtils.isEmpty(context.currentCategory) && context.currentCategory.equals(
                    context.resources.getString(R.string.disabled),
                    true
                )
            ) {
                if (AppExclusionHelper.getInstance().isAppEnabled(appModel.packageName, context)) {
                    appsList = appsList - appModel
                    notifyItemRemoved(adapterPosition)
                    notifyItemRangeChanged(adapterPosition, appsList.size - adapterPosition)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                        Intent("updateAppsListFromDatabase")
                    )
                } else {
                    notifyItemChanged(adapterPosition)
                }
            } else {
                notifyItemChanged(adapterPosition)
            }
        } else {
            notifyItemChanged(adapterPosition)
        }
    }

    /**
     * Walks the active device admins and returns true at the first one whose package equals
     * packageName; a null admin list, which means none are active, gives false.
     */
    fun isDeviceAdmin(packageName: String, context: Context): Boolean {
        val devicePolicyManager = context
            .getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admins = devicePolicyManager.activeAdmins
        if (admins != null) {
            for (admin in admins) {
                val adminPackageName: String = admin.packageName

                // An admin with an empty package name ends the walk with false, even if a later
                // admin would match.
                if (adminPackageName.isEmpty()) return false
                if (adminPackageName.contentEquals(packageName)) return true
            }
        }
        return false
    }

    /**
     * The favourites table (FavouriteAppRecord), which the favourites tab lists and the details
     * screen's favourite box writes, is the one favourite store.
     */
    private fun isFavourite(appModel: PackageModel): Boolean =
        Realm.getDefaultInstance().where(FavouriteAppRecord::class.java)
            .equalTo("packageName", appModel.packageName).findFirst()?.isFavorite == true

    /**
     * Toggles the favourite flag and saves it, in the favourites table as the details screen does.
     */
    private fun onFavouriteClick(
        appModel: PackageModel,
        holder: AppViewHolder,
        adapterPosition: Int,
        view: View
    ) {
        // The stored state is read before any write, so the icon and the new flag are both its
        // inverse; the icon changes even if the save below fails.
        val wasFavourite = isFavourite(appModel)
        if (wasFavourite) {
            holder.favouriteIcon.setImageDrawable(
                ContextCompat.getDrawable(context, R.drawable.ic_heart)
            )
        } else {
            holder.favouriteIcon.setImageDrawable(
                ContextCompat.getDrawable(context, R.drawable.ic_fill_heart)
            )
        }

        try {
            val realm = Realm.getDefaultInstance()
            // Realm Transaction Begin
            realm.beginTransaction()

            appModel.isFavourite = !wasFavourite

            // Copy to realm or update
            realm.insertOrUpdate(appModel)
            // A record that still marks the widget stays; otherwise an un-hearted package leaves.
            val record = realm.where(FavouriteAppRecord::class.java).equalTo("packageName", appModel.packageName).findFirst()
            // For example, un-hearting a package whose record has isWidget true rewrites that
            // record with isFavorite false and isWidget true.
            val widget = record?.isWidget == true
            if (appModel.isFavourite || widget) {
                // The record is built from appModel, and both flags are then set explicitly so
                // that the widget mark survives the rewrite.
                realm.copyToRealmOrUpdate(FavouriteAppRecord(appModel).also { it.isFavorite = appModel.isFavourite; it.isWidget = widget })
            } else {
                record?.deleteFromRealm()
            }
            realm.commitTransaction()
            realm.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (context is SearchAppsActivity) {
            notifyItemChanged(adapterPosition)
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                Intent("updateAppsListFromDatabase")
            )
        } else if (context is MainActivity) {
            // The favourite category uses exact string equality, unlike the disabled category,
            // which ignores case.
            if (!TextUtils.isEmpty(context.currentCategory) && context.currentCategory == context.resources.getString(
                    R.string.favourite
                )
            ) {
                // A row that is no longer a favourite is dropped from the favourites view, with
                // the same shift-and-rebind steps as a removal elsewhere.
                if (!appModel.isFavourite) {
                    appsList = appsList - appModel
                    notifyItemRemoved(adapterPosition)
                    notifyItemRangeChanged(adapterPosition, appsList.size - adapterPosition)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                        Intent("updateAppsListFromDatabase")
                    )
                } else {
                    notifyItemChanged(adapterPosition)
                }
            } else {
                notifyItemChanged(adapterPosition)
            }
        } else {
            notifyItemChanged(adapterPosition)
        }
    }

    private fun onDetailsClick(appModel: PackageModel, view: View) {

        Log.e(
            "AppListAdapter",
            "onBindViewHolder: App Name : " + appModel.appInfo + " : Package Name : " + appModel.packageName
        )

        // The details screen receives the label as "name" and the package as "package_name".
        val intent = Intent(context, PackageDetailDialogActivity::class.java)
        intent.putExtra("name", appModel.packageLabel)
        intent.putExtra("package_name", appModel.packageName)
        context.startActivity(intent)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        // The layout is chosen when a holder is created, so a change to is_app_layout_grid_type
        // reaches only holders created afterwards.
        val itemView: View = if (sessionManager.getBoolean("is_app_layout_grid_type")) {
            LayoutInflater.from(context).inflate(R.layout.item_apps_grid, parent, false)
        } else {
            LayoutInflater.from(context).inflate(R.layout.item_apps_list, parent, false)
        }

        return AppViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // The count always follows the current appsList, including after a row has been removed.
        return appsList.size
    }

    /** Shows the given rows instead (search results, or the whole list again). */
    fun updateList(list: List<PackageModel>) {
        // notifyDataSetChanged rebinds every visible row and skips item animations.
        appsList = list
        notifyDataSetChanged()
    }

    fun updateItems(list: List<PackageModel>) {
        // Same as updateList.
        updateList(list)
    }

    /**
     * Looks up the seven row views once per holder, so both item layouts must contain every id; a
     * missing one makes findViewById return null, which fails the non-null property when the
     * holder is created.
     */
    inner class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val appIcon: ImageView = itemView.findViewById(R.id.iv_app_icon)
        val appNameView: TextView = itemView.findViewById(R.id.tv_app_name)
        val packageNameView: TextView = itemView.findViewById(R.id.tv_package_name)
        val packageInfoView: TextView = itemView.findViewById(R.id.tv_package_info)
        val detailsLayout: LinearLayout = itemView.findViewById(R.id.ll_app_details)
        val enableDisableIcon: ImageView = itemView.findViewById(R.id.iv_enable_disable_app)
        val favouriteIcon: ImageView = itemView.findViewById(R.id.iv_favourite)
    }
}
