package eu.selvoza.webtools.adapters;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.selvoza.webtools.interfaces.DeferredDeleteListener;
import eu.selvoza.webtools.model.NamedRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Base adapter of the saved-item lists: keeps the items, the multi-select state (mode 2 while an
 * action mode is open, 1 otherwise), and removed rows until they are restored or committed.
 */
public abstract class BaseItemFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Taps (onItemClick) and long presses on a row.
     */
    public interface ItemClickListener extends eu.selvoza.webtools.interfaces.ItemClickListener {
        void onItemLongClick(View view, int position);
    }

    private List<NamedRecord> items = new ArrayList<>();
    private int mode = 1;
    private final TreeSet<Integer> selected = new TreeSet<>();
    // removed rows in removal order, each with the position it had when removed
    private final List<Integer> removedPositions = new ArrayList<>();
    private final List<NamedRecord> removedRecords = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable deferredDelete;

    /**
     * Keeps the given list object itself, so subclasses working on the same list stay in step.
     */
    @SuppressWarnings("unchecked")
    public void setItems(List<? extends NamedRecord> items) {
        this.items = (List<NamedRecord>) items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public NamedRecord getItem(int position) {
        return items.get(position);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isSelected(int position) {
        return selected.contains(position);
    }

    public void toggleSelection(int position, boolean notify) {
        if (!selected.remove(position)) {
            selected.add(position);
        }
        if (notify) {
            notifyItemChanged(position);
        }
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(selected);
    }

    public List<NamedRecord> getSelectedRecords() {
        List<NamedRecord> records = new ArrayList<>();
        for (Integer position : selected) {
            records.add(items.get(position));
        }
        return records;
    }

    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
    }

    public void selectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            selected.add(i);
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the rows at these positions, highest first, and keeps them for undo. The selection
     * is cleared, as its positions no longer match.
     */
    public void removeItems(Collection<Integer> positions) {
        List<Integer> sorted = new ArrayList<>(positions);
        Collections.sort(sorted, Collections.<Integer>reverseOrder());
        for (Integer position : sorted) {
            removeAt(position);
        }
        selected.clear();
    }

    public void removeAt(int position) {
        removedPositions.add(position);
        removedRecords.add(items.remove(position));
        notifyItemRemoved(position);
    }

    /**
     * Number of removed rows not yet restored or committed.
     */
    public int getPendingCount() {
        return removedRecords.size();
    }

    /**
     * Puts the removed rows back where they were and cancels a scheduled deferred delete.
     */
    public void restoreRemoved() {
        cancelDeferredDelete();
        for (int i = removedRecords.size() - 1; i >= 0; i--) {
            int position = Math.min(removedPositions.get(i), items.size());
            items.add(position, removedRecords.get(i));
            notifyItemInserted(position);
        }
        removedPositions.clear();
        removedRecords.clear();
    }

    /**
     * Hands over the removed rows for deleting for good; they can no longer be restored.
     */
    public List<NamedRecord> commitRemoved() {
        cancelDeferredDelete();
        List<NamedRecord> records = new ArrayList<>(removedRecords);
        removedPositions.clear();
        removedRecords.clear();
        return records;
    }

    /**
     * After delayMs, if removed rows are still pending, asks the listener to commit them.
     */
    public void scheduleDeferredDelete(long delayMs, final DeferredDeleteListener listener) {
        cancelDeferredDelete();
        deferredDelete = new Runnable() {
            @Override
            public void run() {
                deferredDelete = null;
                if (getPendingCount() > 0) {
                    listener.commitPendingRemovals();
                }
            }
        };
        handler.postDelayed(deferredDelete, delayMs);
    }

    private void cancelDeferredDelete() {
        if (deferredDelete != null) {
            handler.removeCallbacks(deferredDelete);
            deferredDelete = null;
        }
    }
}
