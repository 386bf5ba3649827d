/*
 * Shows the message list for one vessel and lets the user send it short text messages. onCreate
 * reads the user's id and email from a session preference file named after the session domain,
 * opens the message database, and reads the vessel data from the launching intent. It then places
 * a MessageListFragment built from that data in the content view. The send button opens a dialog
 * whose accepted text goes to a SendMessageTask. onMessageSend stores a sent message locally and
 * moves the newest download date forward, and the up button returns that date to the caller as the
 * activity result.
 */
package com.bribevia.zunalert;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bribevia.zunalert.api.SessionManager;
import com.bribevia.zunalert.async.SendMessageTask;
import com.bribevia.zunalert.data.DbHelper;
import com.bribevia.zunalert.data.ParcelableMessageEntry;
import com.bribevia.zunalert.views.MessageListFragment;

import java.util.ArrayList;

public class MessagesActivity extends AppCompatActivity implements MessagesDownloaded , MessagesSendedListener
{
    public SQLiteDatabase db;
    /**
     * Static helper, replaced on each onCreate and closed in onDestroy; onMessageSend writes sent
     * messages through it.
     */
    public static DbHelper mMessagesDB;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;

    /**
     * Assigned in the same expression that installs the fragment at the end of onCreate, so the
     * accept handler, which runs later, hands the installed fragment to the send task.
     */
    MessageListFragment msgsFragment;

    private int userId;
    private String userEmail;

    //Strings usados para pasar datos a esta activity desde la principal
    public static final String MSG_ID_ISN_IMEI = "com.bribevia.zunalert.msg_id_isn_imei";
    public static final String MSG_NOMBRE_BARCO ="com.bribevia.zunalert.msg_nombre_barco";
    public static final String MSG_FECHA_ULT_DESCARGA ="com.bribevia.zunalert.msg_fecha_ult_descarga";
    public static final String MSG_ISN ="com.bribevia.zunalert.msg_isn";
    public static final String MSG_PERMITIR_MENSAJES ="com.bribevia.zunalert.msg_permitir_mensajes";

    /**
     * Vessel identifier from the intent, 0 when the extra is missing; being an Integer, the
     * comparison with the int parameter in actualizar_ultima_fecha_descargada unboxes it and
     * compares numerically.
     */
    private Integer id_isn_imei ;
    FloatingActionButton btn_send_message ;
    /**
     * Starts as the intent's download date, which is null if that extra is missing, and is
     * replaced by actualizar_ultima_fecha_descargada; the up button returns this value.
     */
    private String fecha_ult_descarga_actualizada;
    /**
     * The LengthFilter built from this value stops the dialog's text box at 80 characters, so no
     * sent message is longer than that.
     */
    public static int MAX_LENGTH_MESSAGE = 80;
    AlertDialog.Builder b_alert_dialog;
    EditText input_message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        String nombre_barco;
        String  fecha_ult_descarga;
        String isn ;
        Boolean permitir_mensajes;

        this.setContentView(R.layout.fragment_message_list);
        this.setupActionBar();

        SharedPreferences sharedPreferences = getSharedPreferences(SessionManager.getDefaultInstance().getDomain() + "_session", Context.MODE_PRIVATE);
        // Missing session values give userId -1 and an empty email, and these are still passed to
        // the send task.
        this.userId = sharedPreferences.getInt("user-id", -1);
        this.userEmail = sharedPreferences.getString("user-email", "");

        mMessagesDB = new DbHelper(getApplicationContext()) ;
        db=  mMessagesDB.getReadableDatabase();

        intent = getIntent();
        id_isn_imei = intent.getIntExtra(MSG_ID_ISN_IMEI, 0);
        fecha_ult_descarga = intent.getStringExtra(MSG_FECHA_ULT_DESCARGA);
        nombre_barco= intent.getStringExtra(MSG_NOMBRE_BARCO);
        isn = intent.getStringExtra(MSG_ISN);
        // Defaults to false, which hides the send button below.
        permitir_mensajes = intent.getBooleanExtra(MSG_PERMITIR_MENSAJES, false);

        fecha_ult_descarga_actualizada = fecha_ult_descarga;

        setTitle(nombre_barco);

        b_alert_dialog = new AlertDialog.Builder(this);
        b_alert_dialog.setMessage(getString(R.string.msg_input_message));

        // One text box is created here and reused by the dialog on every opening, so its text
        // stays between openings unless a send clears it.
        input_message = new EditText(this);
        InputFilter[] filtro_longitud = {new InputFilter.LengthFilter(MAX_LENGTH_MESSAGE)};
        input_message.setFilters(filtro_longitud);
        b_alert_dialog.setView(input_message);

        b_alert_dialog.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int whichButton)
            {
                String allstring = input_message.getText().toString();
                // Whitespace-only input is neither sent nor cleared. Otherwise the box is emptied
                // when the send starts, so the dialog reopens blank; text that waits for a running
                // send stays in it.
                if(allstring.trim().length() > 0) {
                    //Solo se envía el mensaje si no hay ya otro envío en curso
                    if(TaskManager.count(SendMessageTask.TASK_TYPE) > 0)
                    {
                        //Ya hay un envío en ejecución; no se lanza otro
                    } else {
                        input_message.getText().clear();
                        // The trimmed text is sent, so "  hola " goes out as "hola".
                        SendMessageTask taskEnviarMensaje = new SendMessageTask(userId, userEmail, id_isn_imei, allstring.trim(), msgsFragment);
                        taskEnviarMensaje.execute((Void) null);
                    }

                }

            }
        });

        b_alert_dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        });

        // Built once; the button listener shows this same dialog instance on every click.
        final AlertDialog alert_dialog = b_alert_dialog.create();

        btn_send_message = findViewById(R.id.btn_send_message);
        if(!permitir_mensajes)
            btn_send_message.hide();

        btn_send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Log.i("MSG_INFO","Click en send message");
                    alert_dialog.show();
            }
        });

        // The vessel data reaches the fragment as a Bundle under these string keys, with action
        // "show-messages"; the Integer and Boolean values are boxed, so putSerializable accepts
        // them.
        Bundle params = new Bundle();
        params.putString("action", "show-messages");
        params.putSerializable("id-isn-imei", id_isn_imei);
        params.putSerializable("fecha-ult-descarga", fecha_ult_descarga);
        params.putSerializable("nombre-barco", nombre_barco);
        params.putSerializable("isn", isn);
        params.putSerializable("permitir-mensajes", permitir_mensajes);
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        // commitAllowingStateLoss lets the transaction run even after the activity state was
        // saved, so it may be missing if that saved state is later restored.
        transaction.replace(R.id.content, this.msgsFragment = MessageListFragment.newInstance(params)).commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        mMessagesDB.close();
        super.onDestroy();
    }

    public void setDrawerIndicatorEnabled(boolean enable){
        this.toggle.setDrawerIndicatorEnabled(enable);
    }

    /**
     * Besides switching the indicator, locks the drawer closed when disabled and unlocks it when
     * enabled.
     */
    public void setDrawerEnabled(boolean enabled)
    {
        this.toggle.setDrawerIndicatorEnabled(enabled);
        this.drawer.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    private void setupActionBar() {
        ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            // The up arrow shown here arrives as android.R.id.home in onOptionsItemSelected.
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The result reports zero unread messages for this vessel, plus the newest known
                // download date. It is set before onBackPressed, which finishes the activity.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("id_isn_imei", id_isn_imei);
                returnIntent.putExtra("num_mensajes_sin_leer", 0);
                returnIntent.putExtra("fecha_ult_descarga", fecha_ult_descarga_actualizada);
                setResult(Activity.RESULT_OK, returnIntent);
                onBackPressed();
                finish();
                return true;
        }
        // Any item other than the up arrow is left to the superclass.
        return super.onOptionsItemSelected(item);
    }
    //Implementación del listener MessagesDownloaded
    @Override
    public void actualizar_ultima_fecha_descargada(int id_isn_imei_in, String fecha_ult_descarga)
    {
        //Solo se actualiza la fecha si el identificador coincide con el barco mostrado
        if(id_isn_imei == id_isn_imei_in) {
            fecha_ult_descarga_actualizada = fecha_ult_descarga;
        }
    }

    /**
     * Wraps the sent message in a one-row list, with true as the entry's third argument, and
     * stores it under the vessel id. It then uses the send date as the newest download date, which
     * changes the returned date only when that id matches the shown vessel. For example, a send
     * for vessel 12 while vessel 12 is shown sets the returned date to that send date.
     */
    public void onMessageSend(int id_isn_imei, String message, String send_date
            , int id_vessel, String sender)
    {

        ParcelableMessageEntry mensaje = new ParcelableMessageEntry(message, send_date, true,  sender);
        ArrayList<ParcelableMessageEntry> rows = new ArrayList<ParcelableMessageEntry>();
        rows.add(mensaje);

        mMessagesDB.addMessages( id_isn_imei, rows );
        actualizar_ultima_fecha_descargada(id_isn_imei, send_date) ;


    }
}
