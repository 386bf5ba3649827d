/*
 * Lists one vessel's messages and puts a message the user sends at the top. onCreate builds the
 * adapter with a view holder factory on message_list_row. onCreateView attaches it to the base
 * list, turns pull-to-refresh off, shows the spinner and starts ListMessagesTask with the vessel's
 * arguments. The activity goes along when it implements MessagesDownloaded. When SendMessageTask
 * reports a sent message, the hosting MessagesActivity is told first and the entry is then added
 * on the UI thread.
 */
package com.bribevia.zunalert.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zunalert.ListAdapter;
import com.bribevia.zunalert.MessageListEntry;
import com.bribevia.zunalert.MessagesActivity;
import com.bribevia.zunalert.MessagesDownloaded;
import com.bribevia.zunalert.MessagesSendedListener;
import com.bribevia.zunalert.OnCreateViewHolderListener;
import com.bribevia.zunalert.R;
import com.bribevia.zunalert.async.ListMessagesTask;
import com.bribevia.zunalert.data.ParcelableMessageEntry;

/**
 * Messages of one vessel, newest first, with the keys MessagesActivity puts in its arguments.
 */
public class MessageListFragment extends BaseListFragment<MessageListEntry, MessageListEntry.MessageListEntryViewHolder>
        implements MessagesSendedListener {

    public static MessageListFragment newInstance(Bundle params) {
        MessageListFragment fragment = new MessageListFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment, so it survives the view being rebuilt.
        adapter = new ListAdapter<>();
        adapter.setOnCreateViewHolderListener(new OnCreateViewHolderListener<MessageListEntry.MessageListEntryViewHolder>() {
            @Override
            public MessageListEntry.MessageListEntryViewHolder createViewHolder(ViewGroup parent, int viewType) {
                return new MessageListEntry.MessageListEntryViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.message_list_row, parent, false));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // Pull-to-refresh is off, so the spinner shown next only signals the initial load.
        setRefreshEnabled(false);

        Bundle arguments = getArguments();
        setRefreshing(true);
        // Cleared each time the view is created, since the adapter outlives the view and the task
        // loads the whole list again.
        adapter.clear();
        // id-isn-imei is read as a Serializable Integer; the other keys are strings, and a missing
        // key gives null.
        new ListMessagesTask(this,
                (Integer) arguments.getSerializable("id-isn-imei"),
                arguments.getString("fecha-ult-descarga"),
                arguments.getString("nombre-barco"),
                arguments.getString("isn"),
                getActivity() instanceof MessagesDownloaded ? (MessagesDownloaded) getActivity() : null).execute();
        return view;
    }

    /**
     * Called by SendMessageTask off the UI thread once the server took the message: the activity
     * stores it, then it is shown at the top of the list.
     */
    @Override
    public void onMessageSend(final int id_isn_imei, final String message, final String send_date, final int id_vessel, final String sender) {
        final MessagesActivity activity = (MessagesActivity) getActivity();
        // Once the fragment is detached there is no activity, and the sent message is neither
        // stored nor shown.
        if (activity == null)
            return;
        activity.onMessageSend(id_isn_imei, message, send_date, id_vessel, sender);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle arguments = getArguments();
                // Index 0 keeps newest-first order; vessel name and isn come from this fragment's
                // arguments.
                adapter.add(0, new MessageListEntry(new ParcelableMessageEntry(message, send_date, true, sender),
                        id_vessel, arguments.getString("nombre-barco"), arguments.getString("isn")));
            }
        });
    }
}
