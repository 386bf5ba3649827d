/*
 * Generic RecyclerView adapter that keeps its rows in a list of AdapterEntry items. It hands
 * holder creation to a listener and lets each entry bind its own holder. Each mutator changes the
 * list first, then sends the matching insert or removal notice, and returns the adapter for
 * chaining.
 */
package com.bribevia.zunalert;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListAdapter<T extends AdapterEntry, S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> {


    public void setOnCreateViewHolderListener(OnCreateViewHolderListener<S> onCreateViewHolderListener) {
        this.onCreateViewHolderListener = onCreateViewHolderListener;
    }

    private OnCreateViewHolderListener<S> onCreateViewHolderListener = null;

    private ArrayList<T> data;

    public ListAdapter() {
        data = new ArrayList<>();
    }

    @Override
    public S onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listener must be set before RecyclerView asks for holders; without it, creation
        // fails with a NullPointerException.
        if(onCreateViewHolderListener != null)  {
            return onCreateViewHolderListener.createViewHolder(parent, viewType);
        } else {
            throw new NullPointerException("Invalid OnCreateViewHolderListeners object");
        }
    }


    @Override
    public void onBindViewHolder(S holder, int position) {
        data.get(position).bindViewHolder(holder);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public ListAdapter<T,S> add(T t) {
        data.add(t);
        notifyItemInserted(data.size() -1);
        return this;
    }

    public ListAdapter<T,S> add(int index, T t) {
        data.add(index, t);
        notifyItemInserted(index);
        return this;
    }

    public ListAdapter<T,S> clear() {
        // The size is read before clearing because the removal notice needs the old count.
        int size = data.size();
        data.clear();
        notifyItemRangeRemoved(0, size);
        return this;
    }

    public List<T> getData() {
        // A read-only view over the live list, so it shows later adds and clears.
        return Collections.unmodifiableList(data);
    }



}
