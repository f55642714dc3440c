/*
 * RecyclerView adapter that shows filter option strings as tappable labels, colored by category,
 * with the one matching appType highlighted. onCreateViewHolder inflates an item view, and
 * onBindViewHolder styles its label. It also installs a click handler that highlights the label
 * and, half a second later on the main thread, sends the position and text to the
 * FilterSelectionListener. The appsOptions list is read on every call, so its size and contents
 * drive both getItemCount and binding.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.utils.Utils;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;

import kotlin.text.StringsKt;

public final class FilterAppsAdapter extends RecyclerView.Adapter<FilterAppsAdapter.OptionViewHolder> {

    /**
     * Receives the bound position and option text of a tapped label.
     */
    public interface FilterSelectionListener {
        public void onFilterSelected(int position, String appOption);
    }

    public Context context;
    /**
     * Current selection, compared with each option after trimming both and ignoring case.
     */
    public String appType;
    /**
     * Stored by reference; getItemCount and onBindViewHolder read it directly.
     */
    public ArrayList<String> appsOptions;

    public FilterSelectionListener filterListener;

    public FilterAppsAdapter(final Context context, final String appType, final ArrayList<String> appsOptions, FilterSelectionListener filterListener) {
        this.context = context;
        this.appType = appType;
        this.appsOptions = appsOptions;
        this.filterListener = filterListener;
    }

    public static final class OptionViewHolder extends RecyclerView.ViewHolder {

        public TextView label;

        public OptionViewHolder(final View itemView) {
            super(itemView);

            // Looked up once per holder, so rebinding reuses the same TextView.
            label = itemView.findViewById(R.id.tv_filter_option);
        }

        public final TextView getLabel() {
            return this.label;
        }
    }

    @Override
    public void onBindViewHolder(final OptionViewHolder holder, final int position) {
        // position and appOption are captured by the click lambda below, so a tap reports the
        // values from this bind.
        final String appOption = appsOptions.get(position);

        holder.getLabel().setText(appOption);

        // Category options are matched against string resources ignoring case, so an option
        // differing from a resource only in letter case still gets that category's color.
        if(StringsKt.equals(appOption, context.getResources().getString(R.string.nav_item_bloatware), true)) {
            holder.getLabel().setTextColor(ContextCompat.getColor(context, R.color.colorMagentaPink));
        } else if(StringsKt.equals(appOption, context.getResources().getString(R.string.nav_item_bloatware_unsafe), true)) {
            holder.getLabel().setTextColor(ContextCompat.getColor(context, R.color.colorRed));
        } else if(StringsKt.equals(appOption, context.getResources().getString(R.string.nav_item_bloatware_expert), true)) {
            holder.getLabel().setTextColor(ContextCompat.getColor(context, R.color.color_expert));
        } else if(StringsKt.equals(appOption, context.getResources().getString(R.string.nav_item_bloatware_safe), true)) {
            holder.getLabel().setTextColor(ContextCompat.getColor(context, R.color.color_safe));
        } else if(StringsKt.equals(appOption, context.getResources().getString(R.string.nav_item_bloatware_advanced), true)) {
            holder.getLabel().setTextColor(ContextCompat.getColor(context, R.color.colorLightBlue));
        } else if (Utils.enableDarkMode(context)) {
            holder.getLabel().setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            holder.getLabel().setTextColor(ContextCompat.getColor(context, R.color.colorDarkGrey));
        }

        // TextUtils.isEmpty is true for null or empty, so either gives every option the grey
        // border; otherwise an appType of " Safe " marks the option "safe" as selected.
        if(!TextUtils.isEmpty(appType)) {
            if (StringsKt.equals(StringsKt.trim((CharSequence) appType).toString(), StringsKt.trim((CharSequence) appOption).toString(), true)) {
                holder.getLabel().setBackground(ContextCompat.getDrawable(context, R.drawable.bg_gradient_round_corner));
                holder.getLabel().setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {
                holder.getLabel().setBackground(ContextCompat.getDrawable(context, R.drawable.bg_grey_round_border));
                holder.getLabel().setTextColor(ContextCompat.getColor(context, R.color.black));
            }
        } else {
            holder.getLabel().setBackground(ContextCompat.getDrawable(context, R.drawable.bg_grey_round_border));
            holder.getLabel().setTextColor(ContextCompat.getColor(context, R.color.black));
        }

        // Handle the click event on the option label
        holder.getLabel().setOnClickListener(view -> {
            // The tapped label is styled as selected at once, while other labels keep their look
            // until they are bound again.
            holder.getLabel().setBackground(ContextCompat.getDrawable(context, R.drawable.bg_gradient_round_corner));
            holder.getLabel().setTextColor(ContextCompat.getColor(context, R.color.white));

            // Delay notifying the listener by half a second using a Handler
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Pass the click event to the listener
                filterListener.onFilterSelected(position, appOption);
            }, 500L);
        });
    }

    @Override
    public int getItemCount() {
        return appsOptions.size();
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself, while passing
        // parent lets the layout params apply.
        View view = LayoutInflater.from(context).inflate(R.layout.item_filter_apps_options, parent, false);

        return new OptionViewHolder(view);
    }

}
