/*
 * Lists vessels in a RecyclerView, loaded by ListVesselsTask, and opens MessagesActivity for a
 * tapped vessel through the MessagesClickListener callback. onElementClick sets mverMensajes
 * before launching, and onResume reads it: the first resume after that skips the reload and resets
 * the flag, while any other resume clears the adapter and reloads. public_refresh_data updates the
 * unread count and last-download date of matching rows in place and redraws them without a network
 * load. generateVesselListScreen builds a settings screen with one widget per vessel from a
 * "vessels" list in a Bundle.
 */
package com.bribevia.zunalert.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bribevia.zunalert.ListAdapter;
import com.bribevia.zunalert.MainActivity;
import com.bribevia.zunalert.MessagesActivity;
import com.bribevia.zunalert.MessagesClickListener;
import com.bribevia.zunalert.OnCreateViewHolderListener;
import com.bribevia.zunalert.R;
import com.bribevia.zunalert.TaskManager;
import com.bribevia.zunalert.VesselListEntry;
import com.bribevia.zunalert.api.SessionManager;
import com.bribevia.zunalert.async.ListVesselsTask;
import com.bribevia.zunalert.data.ParcelableVesselEntry;
import com.bribevia.zunalert.settings.SettingGroup;
import com.bribevia.zunalert.settings.ZuntrackSettingsFragment;
import com.bribevia.zunalert.settings.widgets.VesselListEntryWidget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VesselListFragment
        extends BaseListFragment<VesselListEntry,
        VesselListEntry.VesselListEntryViewHolder> implements MessagesClickListener
{
    /**
     * Replaces the BaseListFragment layout with the vessel list layout, which must contain the
     * RecyclerView with id android.R.id.list that onCreateView looks up.
     */
    @Override
    public int getLayoutId()
    {
        return R.layout.fragment_vessel_list;
    }


    // Set when opening the messages screen so the next resume skips reloading the list
    private Boolean mverMensajes = false;

    @Override
    public void onResume()
    {
        super.onResume();
        // Running vessel tasks are cancelled on every resume, even when the reload below is
        // skipped.
        if (TaskManager.count(ListVesselsTask.TASK_TYPE) > 0)
            TaskManager.abortRunningTasks(ListVesselsTask.TASK_TYPE);

        // Example: a tap sets the flag to true, and when MessagesActivity closes, this resume
        // hides the spinner and resets the flag, so the next resume reloads again.
        if(mverMensajes == false){
            setRefreshing(true);
            adapter.clear();
            new ListVesselsTask(SessionManager.getDefaultInstance(), this).execute((Void) null);
        }else{
            setRefreshing(false);
            mverMensajes = false;
        }

    }

    /**
     * The empty Bundle gives the fragment non-null arguments, like the notification list factory.
     */
    public static VesselListFragment newInstance()
    {
        VesselListFragment fragment = new VesselListFragment();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onCreateView attaches it to the RecyclerView.
        adapter = new ListAdapter<>();
        adapter.setOnCreateViewHolderListener(new OnCreateViewHolderListener<VesselListEntry.VesselListEntryViewHolder>()
        {
            @Override
            public VesselListEntry.VesselListEntryViewHolder createViewHolder(ViewGroup parent, int viewType)
            {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                View view = layoutInflater.inflate(R.layout.widget_vessel_list_entry, parent, false);

                Log.e("TEST", "Create view? " + (view == null ? "false" : "true"));

                return new VesselListEntry.VesselListEntryViewHolder(view);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = super.onCreateView(layoutInflater, container, savedInstanceState);

        if (getActivity() != null && getActivity() instanceof MainActivity)
        {
            ((MainActivity) getActivity()).setDrawerIndicatorEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        Log.i("MSG_INFO", "refresh true1");
        setRefreshing(true);

        RecyclerView recyclerView = view.findViewById(android.R.id.list);
        recyclerView.setAdapter(adapter);

        // A vertical manager is set only if none exists; unlike the notification list, no divider
        // is added.
        if (recyclerView.getLayoutManager() == null)
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        setRefreshEnabled(true);
        // Pull-to-refresh clears and reloads but leaves mverMensajes unchanged.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                Log.d("RECENT_CHANGES", "Triggering refresh event");
                setRefreshing(true);
                adapter.clear();
                new ListVesselsTask(SessionManager.getDefaultInstance(), VesselListFragment.this).execute((Void) null);
            }
        });

        View nav = getActivity().findViewById(R.id.bottom_navigation);
        if (nav != null)
            nav.setVisibility(View.VISIBLE);

        // Starts another load for the rebuilt view when a vessel task is still counted as running.
        if (TaskManager.count(ListVesselsTask.TASK_TYPE) > 0)
            new ListVesselsTask(SessionManager.getDefaultInstance(), this).execute((Void) null);
        return view;
    }


    @Override
    public void onElementClick(final int id_isn_imei, String fecha_ult_descarga, String nombre_barco, String isn, Boolean permitir_mensajes) {
        Log.d("MSG_INFO", "onElementClick.pedir mensajes de " + id_isn_imei + " **** " + fecha_ult_descarga);
        mverMensajes = true;
        Intent i = new Intent(getActivity(),MessagesActivity.class);
        i.putExtra(MessagesActivity.MSG_ID_ISN_IMEI, id_isn_imei );
        i.putExtra(MessagesActivity.MSG_FECHA_ULT_DESCARGA, fecha_ult_descarga );
        i.putExtra(MessagesActivity.MSG_NOMBRE_BARCO, nombre_barco );
        i.putExtra(MessagesActivity.MSG_ISN, isn );
        i.putExtra(MessagesActivity.MSG_PERMITIR_MENSAJES, permitir_mensajes );
        if (getActivity() != null && getActivity() instanceof MainActivity)
            getActivity().startActivityForResult(i,1);
    }


    /**
     * Scans every row and updates all rows whose id_isn_imei matches, not just the first. For
     * example, id 123 with 5 unread sets 5 and the given date on each row with id 123. When
     * nothing matches, no redraw is triggered.
     */
    public void public_refresh_data(int id_isn_imei, int num_mensajes_sin_leer, String fecha_ult_descarga)
    {
        Log.d("MSG_INFO", " --> Valores refresco:" + id_isn_imei + " " + num_mensajes_sin_leer + " " + fecha_ult_descarga + " Nª datos:" + adapter.getItemCount());
        Boolean encontrado = false;
        List<VesselListEntry> vessels = adapter.getData();

        for(final VesselListEntry vessel : vessels)
        {
            if (vessel.vessel.id_isn_imei == id_isn_imei)
            {
                vessel.vessel.num_mensajes_sin_leer = num_mensajes_sin_leer;
                vessel.vessel.fecha_ult_descarga = fecha_ult_descarga;
                encontrado = true;
                Log.d("MSG_INFO", " --> DATOS ACTUALIZADOS:" + vessel.vessel.id_isn_imei + " " + vessel.vessel.num_mensajes_sin_leer + " " + vessel.vessel.fecha_ult_descarga);
            }

        }
        if (encontrado) {
            // The list is looked up through the activity, so its view must be attached to the
            // activity's hierarchy; notifyDataSetChanged then rebinds every row with the changed
            // values.
            RecyclerView rv = getActivity().findViewById(android.R.id.list);
            rv.invalidate();
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * The settings adapter is cleared first, then one group titled pref_title_vessel_list is
     * added. That group is added even when "vessels" is missing, so the screen then shows an empty
     * group.
     */
    private static ZuntrackSettingsFragment.SettingScreenGenerator generateVesselListScreen()
    {
        return new ZuntrackSettingsFragment.SettingScreenGenerator()
        {

            @Override
            public void populateAdapter(ZuntrackSettingsFragment settingsFragment, LayoutInflater layoutInflater, Bundle arguments)
            {
                settingsFragment.adapter.clear();

                ArrayList<ParcelableVesselEntry> vessels = arguments.getParcelableArrayList("vessels");
                SettingGroup unreadGroup = new SettingGroup(settingsFragment.getContext(), layoutInflater, settingsFragment.getString(R.string.pref_title_vessel_list));
                if (vessels != null)
                {
                    // The preferences file name is the session domain followed by "_session",
                    // private to the app.
                    SharedPreferences sp = settingsFragment.getActivity().getSharedPreferences(
                            SessionManager.getDefaultInstance().getDomain() + "_session",
                            Context.MODE_PRIVATE);

                    // Falls back to -1 when no "user-id" is stored, and that value is passed to
                    // every widget.
                    int userId = sp.getInt("user-id", -1);


                    // Each vessel becomes one widget carrying its name, id and alertas under the
                    // keys "vesselName", "vesselId" and "alertas", added to the group in list
                    // order.
                    for (Iterator<ParcelableVesselEntry> iter = vessels.iterator(); iter.hasNext(); ) {
                        ParcelableVesselEntry vessel = iter.next();
                        VesselListEntryWidget vesselWidget = new VesselListEntryWidget(vessel, userId);
                        vesselWidget.putData("vesselName", vessel.name);
                        vesselWidget.putData("vesselId", vessel.id);
                        vesselWidget.putData("alertas",vessel.alertas);
                        unreadGroup.add(vesselWidget);
                    }
                }
                settingsFragment.adapter.add(unreadGroup);
            }
        };
    }

}
