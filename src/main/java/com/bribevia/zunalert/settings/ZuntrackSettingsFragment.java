/*
 * Builds every page of the settings area as one list fragment whose content is picked by the
 * "action" string in its arguments. A static map links each action to a stateless
 * SettingScreenGenerator. onCreateView looks up the generator, and the generator clears the shared
 * adapter and fills it with SettingGroup rows made of switch, checkbox, radio and button widgets.
 * Buttons either open another settings page by handing a new argument Bundle to
 * changeMainFragment, or start an AsyncTask that loads server data for the next page. Switches on
 * the vessel pages start UpdateUserNotificationStateTask or UpdateEEZRegionTask with their new
 * state.
 */
package com.bribevia.zunalert.settings;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zunalert.ListAdapter;
import com.bribevia.zunalert.MainActivity;
import com.bribevia.zunalert.OnCreateViewHolderListener;
import com.bribevia.zunalert.R;
import com.bribevia.zunalert.async.QueryEEZRegionTask;
import com.bribevia.zunalert.async.QueryNotificationPreferencesTask;
import com.bribevia.zunalert.async.QueryVesselSettingsTask;
import com.bribevia.zunalert.async.UpdateEEZRegionTask;
import com.bribevia.zunalert.async.UpdateUserNotificationStateTask;
import com.bribevia.zunalert.data.EEZRegionData;
import com.bribevia.zunalert.data.ParcelableVesselEntry;
import com.bribevia.zunalert.settings.widgets.ButtonWidget;
import com.bribevia.zunalert.settings.widgets.CheckBoxWidget;
import com.bribevia.zunalert.settings.widgets.RadioButtonWidget;
import com.bribevia.zunalert.settings.widgets.SwitchWidget;
import com.bribevia.zunalert.views.BaseListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ZuntrackSettingsFragment extends BaseListFragment<SettingGroup, SettingGroup.SettingGroupViewHolder> {
    /**
     * Filled once in the static initializer and shared by every instance of the fragment. The keys
     * are the "action" values that the argument Bundles built below use to pick a page.
     */
    private static final Map<String, SettingScreenGenerator> settingScreenGeneratorMap = new HashMap<>();

    /**
     * Always non-null after onCreate, and it always holds an "action" key, so onCreateView can
     * look up a generator without checking first.
     */
    private Bundle arguments = null;

    static {
        // The generators are created inside static methods, so they hold no reference to any
        // fragment. Each call gets the fragment as a parameter, which lets one generator serve
        // every instance.
        settingScreenGeneratorMap.put("entry-point", generateEntryPointScreen());
        settingScreenGeneratorMap.put("config-vessels", generateVesselListScreen());
        settingScreenGeneratorMap.put("config-vessel-notifications", generateVesselNotificationScreen());
        settingScreenGeneratorMap.put("config-vessels-allowed-eez", generateVesselEEZRegionsScreen());
        settingScreenGeneratorMap.put("config-vessels-eez", generateVesselEEZScreen());
        settingScreenGeneratorMap.put("config-vessels-speed", generateVesselSpeedScreen());
        settingScreenGeneratorMap.put("config-vessels-transmission", generateVesselTransmissionScreen());
    }

    /**
     * Android recreates fragments through their public no-argument constructor, so the page has to
     * travel in the arguments Bundle and not through constructor parameters.
     */
    public ZuntrackSettingsFragment() {
        super();
    }

    /**
     * Callers choose the page by putting "action" into args. Without it, onCreate falls back to
     * the entry-point page.
     */
    public static ZuntrackSettingsFragment newInstance(Bundle args) {
        Log.d("ZSF", "Fragment instantiated");
        ZuntrackSettingsFragment fragment = new ZuntrackSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default is written into the fragment's own argument bundle when one exists. For
        // example, arguments that carry only vessel lists and no "action" open the entry-point
        // page.
        this.arguments = getArguments();
        if (this.arguments == null) {
            this.arguments = new Bundle();
            this.arguments.putString("action", "entry-point");
        }
        else {
            if (!arguments.containsKey("action")) {
                this.arguments.putString("action", "entry-point");
            }
        }

        // Every row is a whole SettingGroup, inflated from the group layout. The group's widgets
        // are laid out by the group itself, not by separate view types.
        adapter = new ListAdapter<>();
        adapter.setOnCreateViewHolderListener(
                new OnCreateViewHolderListener<SettingGroup.SettingGroupViewHolder>() {
                    @Override
                    public SettingGroup.SettingGroupViewHolder createViewHolder(ViewGroup parent, int viewType) {
                        View itemView = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.fragment_settings_list_group, parent, false);
                        return new SettingGroup.SettingGroupViewHolder(itemView);
                    }
                }
        );
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("ZSF", "Fragment viewed");
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Pull-to-refresh stays off on settings pages. The refresh indicator is shown only while
        // the list is being built, and again later while a button's async task runs.
        setRefreshEnabled(false);
        setRefreshing(true);
        // Find generator in map and generate screen
        SettingScreenGenerator generator = settingScreenGeneratorMap.get(this.arguments.getString("action"));
        // The generator clears the adapter and refills it in the same call, so the rows are
        // complete before the adapter is attached below.
        generator.populateAdapter(this, inflater, this.arguments);

        RecyclerView recyclerView = view.findViewById(android.R.id.list);
        recyclerView.setAdapter(adapter);

        // This setup runs only when the list has no layout manager yet, so a recreated view does
        // not stack a second divider decoration. The transparent drawable gives spacing between
        // groups without a visible line.
        if (recyclerView.getLayoutManager() == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
            Drawable drawable = ResourcesCompat.getDrawable(this.getResources(), R.drawable.transparent_divider, this.getContext().getTheme());
            if (drawable != null) dividerItemDecoration.setDrawable(drawable);
            recyclerView.addItemDecoration(dividerItemDecoration);
        }

        setRefreshing(false);
        // The bottom navigation bar is hidden while any settings page is showing. It is looked up
        // on the host activity because it sits outside this fragment's view.
        View bnv = this.getActivity().findViewById(R.id.bottom_navigation);
        if (bnv != null) bnv.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The rows of this view leave the shared dependency lists with it; a new view builds and
        // registers its own.
        for (SettingGroup group : adapter.getData())
            group.release();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home arrow acts like the system back key. The event is still passed on to super
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            this.getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A generator must leave the adapter holding only its own rows. It reads whatever keys its
     * page needs from arguments, and those keys are set by the button or task that opened the
     * page.
     */
    public interface SettingScreenGenerator {
        void populateAdapter(@NonNull ZuntrackSettingsFragment parent, LayoutInflater inflater, Bundle arguments);
    }

    /**
     * Rebuilds the full vessel entries from the data stored on each checked checkbox. The keys
     * read here must match the putData keys in generateVesselListScreen, or fields come back
     * empty.
     */
    private View.OnClickListener onEditSelectedVesselsClicked(final SettingGroup vesselSetting) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled at once so that a double tap cannot start two queries. It
                // is enabled again only when nothing was selected.
                v.setClickable(false);
                ArrayList<ParcelableVesselEntry> selectedVessels = new ArrayList<>();
                for (CheckBoxWidget vessel : vesselSetting.getChildren(CheckBoxWidget.class)) {
                    if (vessel.isChecked()) {
                        selectedVessels.add(new ParcelableVesselEntry(
                                vessel.getIntData("vesselId"),
                                vessel.getStringData("isn"),
                                vessel.getStringData("vesselName"),
                                vessel.getIntData("alertas"),
                                vessel.getStringData("date"),
                                vessel.getIntData("estadoSOS"),
                                vessel.getIntData("estadoACK"),
                                vessel.getIntData("id_isn_imei"),
                                vessel.getIntData("gestion_mensajes"),
                                vessel.getIntData("num_mensajes_disponibles"),
                                vessel.getIntData("num_mensajes_sin_leer"),
                                vessel.getStringData("fecha_ult_descarga")));
                    }
                }
                // With at least one vessel checked, the notification preferences for that
                // selection are fetched, and the task is given "config-vessel-notifications" as
                // the page to show next. With none checked, a toast is shown and the button
                // becomes clickable again.
                if (selectedVessels.size() > 0) {
                    setRefreshing(true);
                    new QueryNotificationPreferencesTask(
                            ZuntrackSettingsFragment.this,
                            selectedVessels,
                            "config-vessel-notifications"
                    ).execute((Void) null);
                } else {
                    Toast.makeText(ZuntrackSettingsFragment.this.getContext(), R.string.error_no_vessels_selected, Toast.LENGTH_SHORT).show();
                    v.setClickable(true);
                }
            }
        };
    }

    /**
     * Each returned listener keeps its own args Bundle, so the target page and its data are fixed
     * when the screen is built, not when the button is clicked.
     */
    private View.OnClickListener onChangeSettingScreen(final Bundle args) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZuntrackSettingsFragment.this.changeMainFragment(MainActivity.GUI.VIEW_SETTINGS, args);
            }
        };
    }

    /**
     * An AsyncTask instance can be executed only once, and a second execute throws. The button is
     * made unclickable before the task starts so that the single task instance built with the
     * screen is never run twice.
     */
    private <Progress, Result> View.OnClickListener onExecuteAsyncTask(final AsyncTask<Void, Progress, Result> task) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRefreshing(true);
                v.setClickable(false);
                Log.d("ZSF", "Task executed");
                task.execute((Void) null);
            }
        };
    }

    /**
     * Lists the vessels from "availableVessels" as checkboxes, with the configure button in a
     * separate group above them.
     */
    private static SettingScreenGenerator generateVesselListScreen() {
        return new SettingScreenGenerator() {
            @Override
            public void populateAdapter(@NonNull final ZuntrackSettingsFragment parent, LayoutInflater inflater, Bundle arguments) {
                // The adapter is shared across pages of the same fragment instance, so each
                // generator starts by emptying it.
                parent.adapter.clear();
                ArrayList<ParcelableVesselEntry> availableVessels = arguments.getParcelableArrayList("availableVessels");
                SettingGroup vesselListSetting = new SettingGroup(
                        parent.getContext(),
                        inflater,
                        parent.getString(R.string.pref_title_vessel_list));

                // If there is no "availableVessels" list, the page shows the button and a titled
                // group with no checkboxes. Clicking the button then only shows the no-selection
                // toast.
                if (availableVessels != null) {
                    for (ParcelableVesselEntry vesselEntry : availableVessels) {
                        // Each vessel field is copied onto the checkbox as data, because the click
                        // handler rebuilds ParcelableVesselEntry objects from these values and not
                        // from the original list.
                        CheckBoxWidget checkBox = new CheckBoxWidget("", vesselEntry.name);
                        checkBox.putData("vesselName", vesselEntry.name);
                        checkBox.putData("vesselId", vesselEntry.id);
                        checkBox.putData("isn", vesselEntry.isn);
                        checkBox.putData("alertas", vesselEntry.alertas);
                        checkBox.putData("date", vesselEntry.date);
                        checkBox.putData("estadoSOS", vesselEntry.estadoSOS);
                        checkBox.putData("estadoACK", vesselEntry.estadoACK);
                        checkBox.putData("id_isn_imei", vesselEntry.id_isn_imei);
                        checkBox.putData("gestion_mensajes", vesselEntry.gestion_mensajes);
                        checkBox.putData("num_mensajes_disponibles", vesselEntry.num_mensajes_disponibles);
                        checkBox.putData("num_mensajes_sin_leer", vesselEntry.num_mensajes_sin_leer);
                        checkBox.putData("fecha_ult_descarga", vesselEntry.fecha_ult_descarga);
                        vesselListSetting.add(checkBox);
                    }
                }
                // The listener receives the vessel group itself, so it reads the checkboxes'
                // current checked state at click time.
                ButtonWidget configureSelectedVesselsBtn = new ButtonWidget(parent.getString(R.string.pref_title_configure_selected_vessels))
                        .setOnClickListener(parent.onEditSelectedVesselsClicked(vesselListSetting));

                // The button's group is added first, so it appears above the vessel list.
                parent.adapter.add(new SettingGroup(parent.getContext(), inflater).add(configureSelectedVesselsBtn));
                parent.adapter.add(vesselListSetting);
            }
        };
    }

    /**
     * Shows the notification menu for the vessels in "vessels". Three buttons open sub-pages, one
     * button loads EEZ regions, and one switch updates "lances" directly.
     */
    private static SettingScreenGenerator generateVesselNotificationScreen() {
        return new SettingScreenGenerator() {
            @Override
            public void populateAdapter(@NonNull final ZuntrackSettingsFragment parent, LayoutInflater inflater, Bundle arguments) {
                parent.adapter.clear();

                final ArrayList<ParcelableVesselEntry> vessels = arguments.getParcelableArrayList("vessels");
                // A missing "currentSettings" key gives an empty map, so every button and switch
                // that checks a key starts disabled.
                final HashMap<String, Boolean> currentSettings = arguments.containsKey("currentSettings") ?
                        (HashMap<String, Boolean>) arguments.getSerializable("currentSettings") :
                        new HashMap<String, Boolean>();

                // Every sub-page Bundle carries the same vessel list and the original
                // "currentSettings" value. The sub-page can then rebuild its switches without
                // another query.
                Bundle eez_args = new Bundle();
                eez_args.putString("action", "config-vessels-eez");
                eez_args.putParcelableArrayList("vessels", vessels);
                eez_args.putSerializable("currentSettings", arguments.getSerializable("currentSettings"));

                Bundle speed_args = new Bundle();
                speed_args.putString("action", "config-vessels-speed");
                speed_args.putParcelableArrayList("vessels", vessels);
                speed_args.putSerializable("currentSettings", arguments.getSerializable("currentSettings"));

                Bundle transmission_args = new Bundle();
                transmission_args.putString("action", "config-vessels-transmission");
                transmission_args.putParcelableArrayList("vessels", vessels);
                transmission_args.putSerializable("currentSettings", arguments.getSerializable("currentSettings"));

                String title;
                // The title names the vessel when exactly one is selected and otherwise gives the
                // count. For example, three selected vessels give the multi-vessel string
                // formatted with 3.
                if(vessels.size() == 1) {
                    title = parent.getString(R.string.pref_title_vessel_configuration_by_vessel, vessels.get(0).name);
                } else {
                    title = parent.getString(R.string.pref_title_vessel_configuration_for_multiple_vessels, vessels.size());
                }

                SettingGroup vesselNotifications = new SettingGroup(parent.getContext(), inflater, title);
                // The regions button does not switch pages directly. It runs QueryEEZRegionTask,
                // which receives the fragment and the vessel list.
                vesselNotifications.add(new ButtonWidget(
                        parent.getResources().getString(R.string.pref_title_allowed_eez_regions))
                        .setOnClickListener(parent.onExecuteAsyncTask(new QueryEEZRegionTask(parent, vessels))));
                // Each sub-page button is enabled when at least one of the keys its page uses is
                // present in currentSettings. For example, a map holding only
                // "prohibited_area_fin" still enables this button.
                vesselNotifications.add(new ButtonWidget(
                        parent.getResources().getString(R.string.pref_title_prohibited_area_notifications))
                        .setEnabled(currentSettings.containsKey("prohibited_area_inicio") ||
                                currentSettings.containsKey("prohibited_area_fin") ||
                                currentSettings.containsKey("prohibited_area"))
                        .setOnClickListener(parent.onChangeSettingScreen(eez_args)));
                vesselNotifications.add(new ButtonWidget(
                        parent.getResources().getString(R.string.pref_title_low_speed_notifications))
                        .setEnabled(currentSettings.containsKey("velocidad_lenta_inicio") ||
                                currentSettings.containsKey("velocidad_lenta") ||
                                currentSettings.containsKey("velocidad_lenta_fin"))
                        .setOnClickListener(parent.onChangeSettingScreen(speed_args)));
                vesselNotifications.add(new ButtonWidget(
                        parent.getResources().getString(R.string.pref_title_transmission_notifications))
                        .setEnabled(currentSettings.containsKey("inicio_transmision") ||
                                currentSettings.containsKey("no_transmision"))
                        .setOnClickListener(parent.onChangeSettingScreen(transmission_args)));

                // The switch takes its value from currentSettings only when the key exists, and
                // otherwise shows false. A click sends the Switch's checked state with the fixed
                // code 7 for all selected vessels.
                vesselNotifications.add(new SwitchWidget("zuntrack_notification_enabled_lances", parent.getResources().getString(R.string.pref_title_sets))
                        .setEnabled(currentSettings.containsKey("lances"))
                        .setValue(currentSettings.containsKey("lances") ? currentSettings.get("lances") : false)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Switch s = view.findViewById(R.id.widget_switch);
                                new UpdateUserNotificationStateTask(parent, vessels, 7, s.isChecked()).execute((Void) null);
                            }
                        }));

                parent.adapter.add(vesselNotifications);
            }
        };
    }

    /**
     * Lists the EEZ regions from "eez" as one switch per region, for the vessels in "vessels".
     */
    private static SettingScreenGenerator generateVesselEEZRegionsScreen() {
        return new SettingScreenGenerator() {
            @Override
            public void populateAdapter(@NonNull final ZuntrackSettingsFragment parent, LayoutInflater inflater, Bundle arguments) {
                parent.adapter.clear();
                final ArrayList<ParcelableVesselEntry> vessels = arguments.getParcelableArrayList("vessels");
                final ArrayList<EEZRegionData> eezRegions = arguments.getParcelableArrayList("eez");

                // A missing or empty list shows a disabled button as a message.
                if(eezRegions != null && !eezRegions.isEmpty()) {
                    SettingGroup settingsGroup = new SettingGroup(parent.getContext(), inflater, parent.getResources().getString(R.string.pref_title_allowed_eez_regions));
                    for (final EEZRegionData region : eezRegions) {
                        // A null key is passed here, while the notification switches pass
                        // preference-style keys. The shown region state comes only from
                        // region.enabled.
                        SwitchWidget toggleSwitch = new SwitchWidget(null, region.name);
                        toggleSwitch.setValue(region.enabled);
                        toggleSwitch.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Switch s = v.findViewById(R.id.widget_switch);
                                Log.d("UPDATE_EEZ_REGIONS", "Activando listener a switch con barco " + String.valueOf(vessels));
                                // The refresh indicator is turned on before the update, so the
                                // user sees that the change is in progress. Each click starts a
                                // new task carrying the region id and the Switch's checked state.
                                parent.setRefreshing(true);
                                new UpdateEEZRegionTask(parent, vessels, region.id, s.isChecked()).execute((Void) null);
                            }
                        });
                        settingsGroup.add(toggleSwitch);
                    }
                    parent.adapter.add(settingsGroup);
                } else {
                    SettingGroup settingsGroup = new SettingGroup(parent.getContext(), inflater);
                    ButtonWidget errorMsg = new ButtonWidget(parent.getResources().getString(R.string.error_no_eez_regions_available));
                    errorMsg.setEnabled(false);
                    settingsGroup.add(errorMsg);
                    parent.adapter.add(settingsGroup);
                }
            }
        };
    }

    /**
     * Page for the three prohibited-area switches, each backed by its own key in currentSettings.
     */
    private static SettingScreenGenerator generateVesselEEZScreen() {
        return new SettingScreenGenerator() {
            @Override
            public void populateAdapter(@NonNull final ZuntrackSettingsFragment parent, LayoutInflater inflater, Bundle arguments) {
                parent.adapter.clear();
                final ArrayList<ParcelableVesselEntry> vessels = arguments.getParcelableArrayList("vessels");

                final HashMap<String, Boolean> currentSettings = arguments.containsKey("currentSettings") ?
                        (HashMap<String, Boolean>) arguments.getSerializable("currentSettings") :
                        new HashMap<String, Boolean>();

                SettingGroup settings = new SettingGroup(parent.getContext(), inflater, parent.getResources().getString(R.string.pref_title_prohibited_area_notifications_title));
                // Only this first switch also stores the vessel list as data, and only its key
                // carries the *{vessels} suffix. All three switches still send updates for the
                // same captured vessels list.
                settings.add(new SwitchWidget("zuntrack_notification_enabled_prohibited_area_inicio*{vessels}", parent.getResources().getString(R.string.pref_title_prohibited_area_start))
                        .setEnabled(currentSettings.containsKey("prohibited_area_inicio"))
                        .setValue(currentSettings.containsKey("prohibited_area_inicio") ?
                                currentSettings.get("prohibited_area_inicio") :
                                false)
                        .putData("vessels", vessels)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Switch s = v.findViewById(R.id.widget_switch);
                                // Each switch on these pages passes its own fixed numeric code to
                                // UpdateUserNotificationStateTask, together with the vessels and
                                // the checked state. The code must stay paired with the matching
                                // currentSettings key.
                                new UpdateUserNotificationStateTask(parent, vessels, 9, s.isChecked()).execute((Void) null);
                            }
                        }));
                settings.add(new SwitchWidget("zuntrack_notification_enabled_prohibited_area", parent.getResources().getString(R.string.pref_title_prohibited_area))
                        .setEnabled(currentSettings.containsKey("prohibited_area"))
                        .setValue(currentSettings.containsKey("prohibited_area") ?
                                currentSettings.get("prohibited_area") :
                                false)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Switch s = v.findViewById(R.id.widget_switch);
                                new UpdateUserNotificationStateTask(parent, vessels, 1, s.isChecked()).execute((Void) null);
                            }
                        }));
                settings.add(new SwitchWidget("zuntrack_notification_enabled_prohibited_area_fin", parent.getResources().getString(R.string.pref_title_prohibited_area_end))
                        .setEnabled(currentSettings.containsKey("prohibited_area_fin"))
                        .setValue(currentSettings.containsKey("prohibited_area_fin") ?
                                currentSettings.get("prohibited_area_fin") :
                                false)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Switch s = v.findViewById(R.id.widget_switch);
                                new UpdateUserNotificationStateTask(parent, vessels, 0, s.isChecked()).execute((Void) null);
                            }
                        }));
                parent.adapter.add(settings);
            }
        };
    }

    /**
     * Page for the three low-speed switches. It follows the same pattern as the prohibited-area
     * page, with its own keys and codes.
     */
    private static SettingScreenGenerator generateVesselSpeedScreen() {
        return new SettingScreenGenerator() {
            @Override
            public void populateAdapter(@NonNull final ZuntrackSettingsFragment parent, LayoutInflater inflater, Bundle arguments) {
                parent.adapter.clear();
                final ArrayList<ParcelableVesselEntry> vessels = arguments.getParcelableArrayList("vessels");

                final HashMap<String, Boolean> currentSettings = arguments.containsKey("currentSettings") ?
                        (HashMap<String, Boolean>) arguments.getSerializable("currentSettings") :
                        new HashMap<String, Boolean>();

                Log.d("SPEED_SETTINGS", arguments.toString());

                SettingGroup settings = new SettingGroup(parent.getContext(), inflater, parent.getResources().getString(R.string.pref_title_low_speed_notifications_title));
                // A switch whose key is missing from currentSettings is disabled and off. A
                // present key sets both enabled and the stored Boolean value.
                settings.add(new SwitchWidget("zuntrack_notification_enabled_velocidad_lenta_inicio*{vessels}", parent.getResources().getString(R.string.pref_title_low_speed_start))
                        .setEnabled(currentSettings.containsKey("velocidad_lenta_inicio"))
                        .setValue(currentSettings.containsKey("velocidad_lenta_inicio") ?
                                currentSettings.get("velocidad_lenta_inicio") :
                                false)
                        .putData("vessels", vessels)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Switch s = v.findViewById(R.id.widget_switch);
                                new UpdateUserNotificationStateTask(parent, vessels, 8, s.isChecked()).execute((Void) null);
                            }
                        }));
                settings.add(new SwitchWidget("zuntrack_notification_enabled_velocidad_lenta", parent.getResources().getString(R.string.pref_title_low_speed))
                        .setEnabled(currentSettings.containsKey("velocidad_lenta"))
                        .setValue(currentSettings.containsKey("velocidad_lenta") ? currentSettings.get("velocidad_lenta") : false)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Switch s = v.findViewById(R.id.widget_switch);
                                new UpdateUserNotificationStateTask(parent, vessels, 2, s.isChecked()).execute((Void) null);
                            }
                        }));
                settings.add(new SwitchWidget("zuntrack_notification_enabled_velocidad_lenta_fin", parent.getResources().getString(R.string.pref_title_low_speed_end))
                        .setEnabled(currentSettings.containsKey("velocidad_lenta_fin"))
                        .setValue(currentSettings.containsKey("velocidad_lenta_fin") ? currentSettings.get("velocidad_lenta_fin") : false)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Switch s = v.findViewById(R.id.widget_switch);
                                new UpdateUserNotificationStateTask(parent, vessels, 3, s.isChecked()).execute((Void) null);
                            }
                        }));
                parent.adapter.add(settings);
            }
        };
    }

    /**
     * Page for the two transmission switches, read from the "inicio_transmision" and
     * "no_transmision" keys.
     */
    private static SettingScreenGenerator generateVesselTransmissionScreen() {
        return new SettingScreenGenerator() {
            @Override
            public void populateAdapter(@NonNull final ZuntrackSettingsFragment parent, LayoutInflater inflater, Bundle arguments) {
                parent.adapter.clear();
                final ArrayList<ParcelableVesselEntry> vessels = arguments.getParcelableArrayList("vessels");

                final HashMap<String, Boolean> currentSettings = arguments.containsKey("currentSettings") ?
                        (HashMap<String, Boolean>) arguments.getSerializable("currentSettings") :
                        new HashMap<String, Boolean>();

                SettingGroup settings = new SettingGroup(parent.getContext(), inflater, parent.getResources().getString(R.string.pref_title_transmission_notifications_title));
                // As on the other vessel pages, the click reads the Switch inside the clicked row
                // and sends code 5 for this switch.
                settings.add(new SwitchWidget("zuntrack_notification_enabled_inicio_transmision", parent.getResources().getString(R.string.pref_title_transmission_start))
                        .setEnabled(currentSettings.containsKey("inicio_transmision"))
                        .setValue(currentSettings.containsKey("inicio_transmision") ? currentSettings.get("inicio_transmision") : false)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Switch s = v.findViewById(R.id.widget_switch);
                                new UpdateUserNotificationStateTask(parent, vessels, 5, s.isChecked()).execute((Void) null);
                            }
                        }));
                settings.add(new SwitchWidget("zuntrack_notification_enabled_no_transmision", parent.getResources().getString(R.string.pref_title_transmission_end))
                        .setEnabled(currentSettings.containsKey("no_transmision"))
                        .setValue(currentSettings.containsKey("no_transmision") ? currentSettings.get("no_transmision") : false)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Switch s = v.findViewById(R.id.widget_switch);
                                new UpdateUserNotificationStateTask(parent, vessels, 4, s.isChecked()).execute((Void) null);
                            }
                        }));
                parent.adapter.add(settings);
            }
        };
    }

    /**
     * Default page. It holds the local map and notification preferences, plus the button that
     * starts the vessel configuration flow.
     */
    private static SettingScreenGenerator generateEntryPointScreen() {
        return new SettingScreenGenerator() {
            @Override
            public void populateAdapter(@NonNull final ZuntrackSettingsFragment parent, LayoutInflater inflater, Bundle arguments) {
                parent.adapter.clear();
                SettingGroup mapSettingsGroup = new SettingGroup(parent.getContext(), inflater, parent.getString(R.string.pref_title_map_config));
                mapSettingsGroup.add(new SwitchWidget("zuntrack_map_eez_enabled", parent.getString(R.string.pref_title_enable_eez), true));
                parent.adapter.add(mapSettingsGroup);

                // The radio buttons are checked from the stored map type, with 2 used when nothing
                // is stored. For example, a fresh install shows the second option checked, and a
                // stored 3 checks the third.
                int mapType = PreferenceManager.getDefaultSharedPreferences(parent.getContext().getApplicationContext()).getInt("zuntrack_pref_map_type", 2);
                SettingGroup mapTypeGroup = new SettingGroup(parent.getContext(), inflater, parent.getString(R.string.pref_title_map_type));
                // All three radios use the same preference key and the same group, so they form
                // one choice, and each one supplies its own int value.
                mapTypeGroup.add(new RadioButtonWidget("zuntrack_pref_map_type", 1, parent.getString(R.string.pref_title_map_type_normal))
                        .setGroup(mapTypeGroup)
                        .setChecked(mapType == 1));
                mapTypeGroup.add(new RadioButtonWidget("zuntrack_pref_map_type", 2, parent.getString(R.string.pref_title_map_type_hybrid))
                        .setGroup(mapTypeGroup)
                        .setChecked(mapType == 2));
                mapTypeGroup.add(new RadioButtonWidget("zuntrack_pref_map_type", 3, parent.getString(R.string.pref_title_map_type_satellite))
                        .setGroup(mapTypeGroup)
                        .setChecked(mapType == 3));
                parent.adapter.add(mapTypeGroup);

                SettingGroup notificationGroup = new SettingGroup(parent.getContext(), inflater, parent.getString(R.string.pref_title_notifications));
                // These switches default to true, so notifications count as on until the user
                // changes them.
                notificationGroup.add(new SwitchWidget("zuntrack_enable_notifications", parent.getString(R.string.pref_title_enable_notifications), true));
                // The SOS switch and the vessel button below depend on
                // "zuntrack_enable_notifications", so both follow that master switch.
                notificationGroup.add(new SwitchWidget("zuntrack_enable_notification_sos", parent.getString(R.string.pref_title_enable_notifications_sos), true)
                        .setDepends("zuntrack_enable_notifications"));
                // The button queries the vessel settings through the host activity, cast to
                // MainActivity, so this page needs MainActivity as its host. The task is built
                // when the page is built, and onExecuteAsyncTask runs it at most once.
                notificationGroup.add(new ButtonWidget(parent.getString(R.string.pref_title_configure_vessel_notifications))
                        .setOnClickListener(parent.onExecuteAsyncTask(new QueryVesselSettingsTask((MainActivity) parent.getActivity(), "vessels-only")))
                        .setDepends("zuntrack_enable_notifications"));
                parent.adapter.add(notificationGroup);
            }
        };
    }
}
