package com.bribevia.zunalert.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bribevia.zunalert.AdapterEntry;
import com.bribevia.zunalert.ListAdapter;
import com.bribevia.zunalert.MainActivity;
import com.bribevia.zunalert.R;

/**
 * Base of the list screens: a RecyclerView (android.R.id.list) inside a pull-to-refresh layout.
 * Subclasses create the adapter and attach it to the list.
 */
public class BaseListFragment<T extends AdapterEntry, S extends RecyclerView.ViewHolder> extends Fragment {
    public ListAdapter<T, S> adapter;
    protected SwipeRefreshLayout refreshLayout;

    public int getLayoutId() {
        return R.layout.fragment_list;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings screens handle the Up button in onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        return view;
    }

    public void setRefreshing(boolean refreshing) {
        if (refreshLayout != null)
            refreshLayout.setRefreshing(refreshing);
    }

    public void setRefreshEnabled(boolean enabled) {
        if (refreshLayout != null)
            refreshLayout.setEnabled(enabled);
    }

    public void showProgress(boolean show) {
        setRefreshing(show);
    }

    /**
     * Opens another screen in MainActivity, replacing this one even when it is the same view.
     */
    public void changeMainFragment(MainActivity.GUI view, Bundle arguments) {
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).changeMainFragment(view, true, arguments);
    }
}
