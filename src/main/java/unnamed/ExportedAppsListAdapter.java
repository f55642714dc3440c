/*
 * Binds each exported collection to a row and leaves every state change except selection to the
 * listener. The checkbox writes selected straight into the model, while the expand and delete
 * icons only report the row's current position and model. The expanded flag is read from the model
 * at bind time, so a toggle shows only after the listener changes the model and the row is bound
 * again. The adapter keeps the caller's own list, so the row count and positions follow whatever
 * the caller does to that list.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.models.ExportedAppsModel;

import java.util.ArrayList;

/**
 * Rows of the cloud collections: a selection box, the name, an expand toggle showing the
 * collection's packages, and a delete icon.
 */
public final class ExportedAppsListAdapter extends RecyclerView.Adapter<ExportedAppsListAdapter.CollectionViewHolder> {

    public interface OnCollectionActionListener {
        void onExpandToggled(int position, boolean isExpanded);

        void onDeleteRequested(int position, ExportedAppsModel model);
    }

    public Context context;
    public ArrayList<ExportedAppsModel> collections;
    public OnCollectionActionListener listener;

    public ExportedAppsListAdapter(Context context, ArrayList<ExportedAppsModel> collections, OnCollectionActionListener listener) {
        this.context = context;
        this.collections = collections;
        this.listener = listener;
    }

    public static final class CollectionViewHolder extends RecyclerView.ViewHolder {
        public final CheckBox cbSelect;
        public final TextView tvName;
        public final TextView tvApps;
        public final ImageView ivExpand;
        public final ImageView ivDelete;

        public CollectionViewHolder(View itemView) {
            super(itemView);
            cbSelect = itemView.findViewById(R.id.cb_select_collection);
            tvName = itemView.findViewById(R.id.tv_collection_name);
            tvApps = itemView.findViewById(R.id.tv_collection_apps);
            ivExpand = itemView.findViewById(R.id.iv_expand_collection);
            ivDelete = itemView.findViewById(R.id.iv_delete_collection);
        }
    }

    @Override
    public CollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CollectionViewHolder(LayoutInflater.from(context).inflate(R.layout.item_exported_collections, parent, false));
    }

    @Override
    public void onBindViewHolder(CollectionViewHolder holder, int position) {
        ExportedAppsModel model = collections.get(position);
        holder.tvName.setText(model.getExportName());
        StringBuilder apps = new StringBuilder();
        // A null apps list leaves the text empty; otherwise each package name goes on its own
        // line, and trim drops the final newline, so [a, b] shows as a and b on two lines.
        if (model.getAppsList() != null) {
            for (ExportedAppsModel.ExportedApp app : model.getAppsList()) {
                apps.append(app.getPackageName()).append('\n');
            }
        }
        holder.tvApps.setText(apps.toString().trim());
        holder.tvApps.setVisibility(model.isExpand() ? View.VISIBLE : View.GONE);
        // A recycled holder still carries the listener of the model it showed before; clearing it
        // first stops setChecked from writing this row's state into that earlier model.
        holder.cbSelect.setOnCheckedChangeListener(null);
        holder.cbSelect.setChecked(model.isSelected());
        holder.cbSelect.setOnCheckedChangeListener((button, checked) -> model.setSelected(checked));
        // The current isExpand is passed, not flipped, and getAdapterPosition is read at click
        // time so it reflects moves and removals since binding.
        holder.ivExpand.setOnClickListener(v -> listener.onExpandToggled(holder.getAdapterPosition(), model.isExpand()));
        holder.ivDelete.setOnClickListener(v -> listener.onDeleteRequested(holder.getAdapterPosition(), model));
    }

    @Override
    public int getItemCount() {
        return collections.size();
    }
}
