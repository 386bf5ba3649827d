/*
 * Contract for list items that build their own row view and fill a RecyclerView holder with their
 * data.
 */
package com.bribevia.zunalert;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface AdapterEntry {
    View onCreateView(LayoutInflater inflater, ViewGroup parent);
    void bindViewHolder(RecyclerView.ViewHolder holder);
}
