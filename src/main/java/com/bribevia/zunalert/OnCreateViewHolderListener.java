package com.bribevia.zunalert;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Interfaz para crear los ViewHolder de una lista
 */
public interface OnCreateViewHolderListener<T extends RecyclerView.ViewHolder> {
    /**
     * Builds the holder for viewType; parent is the list being populated.
     */
    T createViewHolder(ViewGroup parent, int viewType);
}
