/*
 * Binds each profile to a radio button whose checked state mirrors the model's selected flag. A
 * tap flips that flag on the tapped model only, rebinds that row and then tells the listener the
 * new state. Other rows are not cleared here, so keeping a single selection is up to the listener.
 * The list is the caller's own, so its contents decide the row count.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.models.ProfileListModel;

import java.util.ArrayList;

/**
 * Lists the account's device profiles in the profile-selection dialog; a tapped row is marked
 * selected and reported to the listener.
 */
public class ProfileListAdapter extends RecyclerView.Adapter<ProfileListAdapter.ViewHolder> {

    public interface SelectionListener {
        void onItemSelected(int position, ProfileListModel model, boolean selected);
    }

    private final Context context;
    private final ArrayList<ProfileListModel> profiles;
    private final String userName;
    private final SelectionListener listener;

    public ProfileListAdapter(Context context, ArrayList<ProfileListModel> profiles, String userName, SelectionListener listener) {
        this.context = context;
        this.profiles = profiles;
        this.userName = userName;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_profile_list_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ProfileListModel model = profiles.get(position);
        holder.rbProfileName.setText(model.getProfile_name());
        // The checked state comes from the model on every bind, so a recycled row never keeps the
        // previous profile's state.
        holder.rbProfileName.setChecked(model.getSelected());
        holder.rbProfileName.setOnClickListener(v -> {
            // The position is read at click time, so the model is looked up again instead of using
            // the one captured at bind.
            int pos = holder.getAdapterPosition();
            ProfileListModel item = profiles.get(pos);
            item.setSelected(!item.getSelected());
            notifyItemChanged(pos);
            listener.onItemSelected(pos, item, item.getSelected());
        });
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final RadioButton rbProfileName;

        ViewHolder(View itemView) {
            super(itemView);
            rbProfileName = itemView.findViewById(R.id.rb_profile_name);
        }
    }
}
