package com.calrivan.ui;

import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.interfaces.ItemClickListener;
import com.calrivan.mp3player.R;
import com.calrivan.utils.EmptyViews;
import com.calrivan.utils.MusicHelper;

/**
 * The base of the drawer's screens whose list the device keeps: the list, or in its place the
 * no-data view. Retrying changes nothing on the device, so that view shows no Retry.
 */
public abstract class DeviceListFragment extends Fragment {

    protected FrameLayout emptyContainer;
    protected RecyclerView recyclerView;
    protected MusicHelper musicHelper;

    /**
     * Shows the list, or the no-data view when it is empty (see showState).
     */
    public abstract void updateEmptyState();

    /**
     * Finds the empty view's container and the list in rootView, sets the list up with
     * layoutManager and adapter, and shows it or the no-data view.
     */
    protected void setUpList(View rootView, int listId, RecyclerView.LayoutManager layoutManager,
                             RecyclerView.Adapter adapter) {
        emptyContainer = rootView.findViewById(R.id.fl_empty);
        recyclerView = rootView.findViewById(listId);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        updateEmptyState();
    }

    /**
     * Shows the list when it has entries, else the no-data view with emptyMessage.
     */
    protected void showState(boolean hasItems, int emptyMessage) {
        EmptyViews.show(getContext(), recyclerView, emptyContainer, hasItems, getString(emptyMessage), null);
    }

    /**
     * The adapters' listener: a row menu that removed the last row shows the no-data view, and a
     * tap goes through musicHelper.
     */
    protected ItemClickListener rowListener() {
        return new ItemClickListener() {
            @Override
            public void onStart() {
                updateEmptyState();
            }

            @Override
            public void onItemClick(int position) {
                musicHelper.showInterstitialThen(position, "");
            }
        };
    }
}
