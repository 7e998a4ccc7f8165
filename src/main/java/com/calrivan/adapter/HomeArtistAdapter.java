/*
 * Binds a list of artists to home-screen tiles that show each artist's name and cover image. The
 * RecyclerView callbacks delegate to the public createHolder and bind methods, which can also be
 * called directly. bind reads the adapter's own list by position, so that position must be valid
 * for this list. Every row uses the same layout, and createHolder ignores viewType.
 */
package com.calrivan.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrivan.item.Artist;
import com.calrivan.mp3player.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class HomeArtistAdapter extends RecyclerView.Adapter {

    private ArrayList<Artist> artists;

    public HomeArtistAdapter(ArrayList<Artist> artists) {
        // The list is kept by reference, so the caller's later changes appear only after a notify
        // call on this adapter.
        this.artists = artists;
    }


    @Override
    public int getItemCount() {
        return artists.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HomeArtistViewHolder artistHolder = (HomeArtistViewHolder) holder;
        bind(artistHolder, position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so it changes whenever rows shift.
        return position;
    }

    public HomeArtistViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_home_artist, parent, false);
        return new HomeArtistViewHolder(view);
    }

    public void bind(HomeArtistViewHolder holder, int position) {
        holder.title.setText(artists.get(position).getName());
        holder.cover.setImageURI(artists.get(position).getImage());
    }

    class HomeArtistViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        SimpleDraweeView cover;

        HomeArtistViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_home_artist);
            cover = view.findViewById(R.id.iv_home_artist);
        }
    }

}
