/*
 * Shows artist entries as square tiles with circular cards in a RecyclerView, and renders null
 * entries in the list as progress rows. The constructor keeps one list reference as both the
 * visible list and the full list, and sizes the tiles once from the helper. getFilter hands out a
 * single filter. Its background step matches names case-insensitively against the full list, and
 * its publish step swaps the visible list and redraws every row. getArtist and isProgressItem read
 * the visible list, so any position passed to them must come from the current, possibly filtered,
 * rows.
 */
package com.calrivan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.item.Artist;
import com.calrivan.mp3player.R;
import com.calrivan.utils.MusicHelper;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter {

    /**
     * These codes are returned by getItemViewType and checked in onCreateViewHolder: an artist row
     * is 1 and a null placeholder is 0.
     */
    private final int viewTypeCategory = 1;
    private final int viewTypeProgress = 0;
    private ArrayList<Artist> categories;
    private ArrayList<Artist> allCategories;
    private int thumbSize = 0;
    private CategoryFilter filter;

    public CategoryAdapter(Context context, ArrayList<Artist> categories) {
        // Both fields start as the same list object, so until a non-empty filter runs, a change
        // through one field shows in the other.
        this.categories = categories;
        this.allCategories = categories;
        MusicHelper displayHelper = new MusicHelper(context);
        // The helper's width is used for both width and height, so every tile is square; it is
        // computed only here.
        this.thumbSize = displayHelper.getItemWidth(3, 20);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks a loading row, and getItemCount counts it like any other row.
        if (categories.get(position) != null)
            return viewTypeCategory;
        else return viewTypeProgress;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == viewTypeCategory) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_cat, parent, false);
            return new CategoryViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_progressbar, parent, false);
            return new CategoryProgressViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CategoryViewHolder) {
            CategoryAdapter.CategoryViewHolder categoryHolder = (CategoryAdapter.CategoryViewHolder) holder;
            // Holders are reused across rows, so the layout params, scale type and placeholder are
            // set again on every bind.
            categoryHolder.icon.setVisibility(View.GONE);
            categoryHolder.categoryView.setLayoutParams(new FrameLayout.LayoutParams(thumbSize, thumbSize));
            categoryHolder.cover.setLayoutParams(new FrameLayout.LayoutParams(thumbSize, thumbSize));
            categoryHolder.card.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
            // A corner radius of half the side turns the square card into a circle; integer
            // division rounds down, so a side of 301 gives 150.
            categoryHolder.card.setRadius(thumbSize / 2);
            categoryHolder.title.setText(categories.get(position).getName());
            categoryHolder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            categoryHolder.cover.getHierarchy().setPlaceholderImage(R.drawable.placeholder_artist);
            categoryHolder.cover.setImageURI(categories.get(position).getImage());
        }

    }

    @Override
    public long getItemId(int position) {
        // The id is the row index, so the same artist gets a different id after filtering.
        return position;
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new CategoryFilter();
        }
        return filter;
    }

    public boolean isProgressItem(int position) {
        return categories.get(position) == null;
    }

    public Artist getArtist(int position) {
        return categories.get(position);
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        SimpleDraweeView cover;
        CardView card;
        LinearLayout container;
        ImageView icon;
        View categoryView;

        CategoryViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_cat);
            cover = view.findViewById(R.id.iv_cat);
            icon = view.findViewById(R.id.iv);
            card = view.findViewById(R.id.cv_cat);
            container = view.findViewById(R.id.ll);
            categoryView = view.findViewById(R.id.view_cat);
        }
    }

    private static class CategoryProgressViewHolder extends RecyclerView.ViewHolder {
        private static ProgressBar progressBar;

        private CategoryProgressViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar);
        }
    }

    private class CategoryFilter extends Filter {

        /**
         * This runs off the UI thread, and the constraint must not be null. A non-empty constraint
         * builds a new list by lowercase contains, so "ro" keeps "Rome" and "Bronx". An empty
         * constraint returns the full list object itself.
         */
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            String filterString = constraint.toString().toLowerCase();
            if (filterString.length() > 0) {

                ArrayList<Artist> filteredItems = new ArrayList<>();
                int count = allCategories.size();
                for (int i = 0; i < count; i++) {
                    String filterableString = allCategories.get(i).getName();
                    if (filterableString.toLowerCase().contains(filterString)) {
                        filteredItems.add(allCategories.get(i));
                    }
                }
                results.count = filteredItems.size();
                results.values = filteredItems;
            } else {
                synchronized (this) {
                    results.values = allCategories;
                    results.count = allCategories.size();
                }
            }
            return results;
        }

        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // This runs on the UI thread. After an empty constraint the visible list is the full
            // list object again; otherwise it is a separate list.
            categories = (ArrayList<Artist>) results.values;
            notifyDataSetChanged();
        }
    }

}
