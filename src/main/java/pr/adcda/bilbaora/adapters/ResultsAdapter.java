/*
 * Shows one provider's result rows in a RecyclerView and asks for the next page when the user
 * scrolls to the end. The list is the caller's own ArrayList, and a null element is drawn as a
 * loading row instead of a result. The scroll listener sets loading before calling onLoadMore, so
 * the owner must clear loading when the page arrives or no further load starts.
 */
package pr.adcda.bilbaora.adapters;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.ts.search.engine.R;

import pr.adcda.bilbaora.model.SearchItem;

/**
 * One provider's results. A null item is the loading row shown while the next page loads.
 */
public class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Set on each result row when it is bound, so a listener assigned later reaches only rows
     * bound after that.
     */
    public View.OnClickListener clickListener;
    public OnLoadMoreListener loadMoreListener;
    /**
     * Set to true before each onLoadMore call; while it stays true no further call is made.
     */
    public boolean loading;
    private final ArrayList<SearchItem> items;
    private final Activity activity;

    public ResultsAdapter(ArrayList<SearchItem> items, Activity activity, FragmentManager fragmentManager, RecyclerView recyclerView) {
        this.items = items;
        this.activity = activity;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // The cast requires the RecyclerView to use a LinearLayoutManager or a subclass of
                // it.
                LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
                // With 20 items, showing position 19 gives 19 >= 19 and starts a load; with an
                // empty list both sides are -1, so any scroll callback starts one.
                if (!loading && loadMoreListener != null && layoutManager.findLastVisibleItemPosition() >= getItemCount() - 1) {
                    loading = true;
                    loadMoreListener.onLoadMore();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 marks the null loading row, 0 a result row.
        return items.get(position) == null ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (viewType == 1) {
            // ViewHolder is abstract, so an empty anonymous subclass wraps the loading layout.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_loading, parent, false)) {
            };
        }
        ResultHolder holder = new ResultHolder(inflater.inflate(R.layout.item_result, parent, false));
        // The tag lets the shared click listener get the row's holder back from the clicked view.
        holder.itemView.setTag(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SearchItem item = items.get(position);
        if (item == null) {
            // The loading row has nothing to bind.
            return;
        }
        ResultHolder row = (ResultHolder) holder;
        row.title.setText(item.title);
        row.size.setText(item.size);
        row.seeders.setText(item.seeders);
        row.leechers.setText(item.leechers);
        row.date.setText(item.date);
        row.category.setText(item.category);
        row.itemView.setOnClickListener(clickListener);
    }

    static final class ResultHolder extends RecyclerView.ViewHolder {
        final TextView title, size, seeders, leechers, date, category;

        ResultHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.tvTitle);
            size = (TextView) v.findViewById(R.id.tvSize);
            seeders = (TextView) v.findViewById(R.id.tvSeeders);
            leechers = (TextView) v.findViewById(R.id.tvLeechers);
            date = (TextView) v.findViewById(R.id.tvDate);
            category = (TextView) v.findViewById(R.id.tvCategory);
        }
    }
}
