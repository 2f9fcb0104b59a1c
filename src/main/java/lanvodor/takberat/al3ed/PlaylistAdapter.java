/*
 * Binds a Playlist to RecyclerView rows that are built in code as padded TextViews. Taps and long
 * presses go back to the caller through the two listener interfaces, identified by adapter
 * position. The playlist reference is the only shared state: getItemCount and onBindViewHolder
 * read it, and setPlaylist swaps it and makes RecyclerView rebind every row.
 */
package lanvodor.takberat.al3ed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's track titles, one TextView row per track. A tap reports the row to the
 * OnItemClickListener; a long press opens a context menu that the OnItemContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    /**
     * Public and mutable; assigning it directly does not refresh the rows already shown, unlike
     * setPlaylist.
     */
    public Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows, so onBindViewHolder is never asked to bind one.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // 16 density-independent pixels converted to real pixels and rounded: at density 1.5 this
        // gives 24.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        // The listeners below capture the holder rather than a position, because a holder is
        // recycled for other rows; the position is looked up when the event happens.
        final RowHolder holder = new RowHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION means the row is being removed or the data changed and has not been
                // laid out yet, so the event is dropped.
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(position);
                }
            }
        });
        // Also makes the row long-clickable; a long press then shows the activity's context menu.
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    menuListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // A null item leaves the row's text empty instead of failing.
        AudioItem item = playlist.getItem(position);
        ((TextView) holder.itemView).setText(item == null ? null : item.title);
    }

    /** Holds one row's TextView. */
    static class RowHolder extends RecyclerView.ViewHolder {
        RowHolder(View itemView) {
            super(itemView);
        }
    }
}
