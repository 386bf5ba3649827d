package com.bribevia.zunalert.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.bribevia.zunalert.CalendarUtils;
import com.bribevia.zunalert.MessageListEntry;
import com.bribevia.zunalert.MessagesActivity;
import com.bribevia.zunalert.MessagesDownloaded;
import com.bribevia.zunalert.R;
import com.bribevia.zunalert.TaskManager;
import com.bribevia.zunalert.api.QueryApiAction;
import com.bribevia.zunalert.api.SessionManager;
import com.bribevia.zunalert.data.ParcelableMessageEntry;
import com.bribevia.zunalert.views.MessageListFragment;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Loads one device's messages: asks the API for the range after the last download and refreshes
 * the local table for that range. It then lists every stored message of the device in the
 * fragment.
 */
public class ListMessagesTask extends AsyncTask<Void, Void, ArrayList<ParcelableMessageEntry>> {

    public static final String TASK_TYPE = "zunalert_list_messages";

    private final MessageListFragment parent;
    private final SessionManager session = SessionManager.getDefaultInstance();
    private final int userId;
    private final int id_isn_imei;
    private String fecha_ultima_descarga;
    private String nombre_barco;
    private String isn;
    private final MessagesDownloaded mOnMsgDownloaded;
    public String fecha_ultima_descarga_actualizada= "";

    MessagesActivity mActivity;

    /**
     * userId is read once here from the "<domain>_session" preferences. It is -1 when the fragment
     * has no activity or no id is stored, and then no download happens. mActivity stays null
     * unless the host is a MessagesActivity, and then every database lookup returns an empty list.
     */
    public ListMessagesTask(MessageListFragment parent, int id_isn_imei, String fecha_ultima_descarga, String nombre_barco, String isn, MessagesDownloaded onMsgDownloaded) {
        this.parent = parent;
        this.id_isn_imei = id_isn_imei;
        this.fecha_ultima_descarga = fecha_ultima_descarga;
        this.nombre_barco = nombre_barco;
        this.isn = isn;
        // Starts at the stored date, so onPostExecute can only move it forward to a later message
        // date.
        this.fecha_ultima_descarga_actualizada = fecha_ultima_descarga;
        this.mOnMsgDownloaded = onMsgDownloaded;

        if (parent.getActivity() != null) {
            SharedPreferences prefs = parent.getActivity().getSharedPreferences(session.getDomain() + "_session", Context.MODE_PRIVATE);
            userId = prefs.getInt("user-id", -1);
        } else {
            userId = -1;
        }

        if (parent.getActivity() != null && parent.getActivity() instanceof MessagesActivity){
            this.mActivity = (MessagesActivity) parent.getActivity();
        }
    }

    @Override
    protected ArrayList<ParcelableMessageEntry> doInBackground(Void... voids) {

        // Registered here on the worker thread; onPostExecute or onCancelled removes it.
        TaskManager.addTask(TASK_TYPE, this);

        if (userId != -1) {
            /*
            Desde es la fecha de ultima descarga mas un segundo
            Si no existe -> se resta la cadencia a la fecha de hoy
            Hasta es la fecha de Hoy

            Se seleccionan los mensajes de la bd entre DESDE y HASTA, se manda su numero
            y se piden a la API los mensajes del intervalo

            se añaden a la BBDD y se recuperan todos los mensajes del dispositivo (id_isn_imei)
             */
            String start = "";
            if(fecha_ultima_descarga != null && !fecha_ultima_descarga.isEmpty()){
                Calendar calendar = Calendar.getInstance();
                // The stored date must parse with CalendarUtils.StringToDate, the same format
                // DateToString writes back.
                calendar.setTime(CalendarUtils.StringToDate(fecha_ultima_descarga));
                calendar.add(Calendar.SECOND, 1); // sumar un segundo para no volver a descargar un mensaje reciente.
                start =  CalendarUtils.DateToString(calendar.getTime());
            }

            // 30 is the cadence in days, used only when there is no last-download date. The upper
            // bound is always the current time.
            return cargar_mensajes_boya(30, CalendarUtils.currentDateToString(), start);
        }

        return new ArrayList<>();
    }

    /**
     * Returns all stored messages of the device, not only those in the range. Example: with hasta
     * = now, desde empty and cadencia 30, the range is the last 30 days and actualizar stays
     * false.
     */
    private ArrayList<ParcelableMessageEntry> cargar_mensajes_boya(int cadencia, String hasta, String desde){
        // dados tiempos base y cadencia

        String DESDE = desde ;
        String HASTA = hasta ;
        Log.i("MSG_INFO", " DIAS_CADENCIA: "+ cadencia + " DESDE: "+ desde +" HASTA: "+ hasta );

        // True when a last-download date was given; it is passed to both the API call and the
        // delete.
        Boolean actualizar = false;
        if (DESDE == ""  || DESDE ==  null) {
            // restar tantos dias a la fecha hasta como cadencia para obtener desde
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(CalendarUtils.StringToDate(HASTA));
            calendar.add(Calendar.DAY_OF_YEAR, -cadencia);
            DESDE = CalendarUtils.DateToString(calendar.getTime());
        }else{
            //actualizar tabla de mensajes
            actualizar = true;
        }

        // obtener mensajes de la bbdd
        ArrayList<ParcelableMessageEntry> mensajesBBDD =  buscar_mensajes_dispositivo(id_isn_imei, DESDE, HASTA, true);

        ArrayList<ParcelableMessageEntry> mensajesAPI =  QueryApiAction.getDefaultInstance().getMessagesBuoy(userId, id_isn_imei, DESDE, HASTA, mensajesBBDD.size(), actualizar);
        // An empty API answer leaves the stored messages of the range untouched.
        if(mensajesAPI.size() > 0){
            Log.i("MSG_INFO","N\u00famero de elementos descargados:" + mensajesAPI.size());
            // eliminar de la bbdd mensajes en esa franja de fecha
            MessagesActivity.mMessagesDB.eliminar_mensajes_dispositivo( id_isn_imei, DESDE, HASTA, actualizar);
            // volver a rellenar la bbdd
            MessagesActivity.mMessagesDB.addMessages(id_isn_imei, mensajesAPI);
        }
        // obtener de nuevo todos los mensajes del dispositivo
        return buscar_mensajes_dispositivo(id_isn_imei, null, null, false);
    }

    /**
     * When the host is not a MessagesActivity, this returns an empty list without touching the
     * database.
     */
    private ArrayList<ParcelableMessageEntry> buscar_mensajes_dispositivo(int id_isn_imei, String desde, String hasta, boolean criterio){
        if(mActivity != null){
            return MessagesActivity.mMessagesDB.buscar_mensajes_dispositivo(id_isn_imei, desde, hasta, criterio);
        }else{
            return new ArrayList<>();
        }
    }

    @Override
    protected void onPostExecute(ArrayList<ParcelableMessageEntry> messageListEntries) {
        TaskManager.removeTask(TASK_TYPE, this);

        // Once the fragment is detached, the adapter, the views and the last-date callback are all
        // skipped.
        if (!parent.isAdded()) {
            return;
        }

        for (ParcelableMessageEntry tmp_m : messageListEntries){
            // comprobar para cada elemento nuevo si es posterior a la ultima descarga para actualizarla
            if (fecha_ultima_descarga_actualizada == null || tmp_m.fecha_mensaje.compareTo(fecha_ultima_descarga_actualizada) > 0) {
                fecha_ultima_descarga_actualizada = tmp_m.fecha_mensaje;
            }

            // crear el nuevo elemento del recycler
            parent.adapter.add(
                    new MessageListEntry
                            (
                                    tmp_m,
                                    userId,
                                    nombre_barco,
                                    isn
                            )
            );


        }
        // Also called when nothing new came, with the unchanged date, so the stored date for that
        // device is kept.
        if (this.mOnMsgDownloaded != null) {
            // actualiza la ultima fecha descargada de mensajes de ESE dispositivo
            this.mOnMsgDownloaded.actualizar_ultima_fecha_descargada(id_isn_imei, fecha_ultima_descarga_actualizada);
        }

        if (parent.getActivity() != null) {
            ImageView backgroundImageView = parent.getActivity().findViewById(R.id.msg_activity_background);
            // Chosen after adding, from the adapter's total count, including entries it already
            // held.
            if (parent.adapter.getItemCount() == 0) {
                backgroundImageView.setImageResource(R.drawable.background_image);
            } else {
                backgroundImageView.setImageResource(R.drawable.login_bg_img);
            }
        }

        parent.setRefreshing(false);
        parent.showProgress(false);

    }

    @Override
    protected void onCancelled() {
        // A cancelled load also clears the refresh and progress indicators, so the list does not
        // stay loading.
        TaskManager.removeTask(TASK_TYPE, this);
        parent.setRefreshing(false);
        parent.showProgress(false);
    }
}
