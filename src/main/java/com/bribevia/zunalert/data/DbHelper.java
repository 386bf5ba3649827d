package com.bribevia.zunalert.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bribevia.zunalert.data.MessageContract.MessageEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper for the local "messages" table, which keeps the text messages of each device under its
 * id_isn_imei.
 */
public class DbHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "ZAlert.db";

    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";

    /**
     * The table has no primary key or unique column, so inserting the same message twice stores
     * two rows. Dates are TEXT in yyyymmddhhmmss form, so the >= and <= string comparisons below
     * follow time order only while every value keeps that fixed length.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + MessageEntry.TABLE_NAME + " (" +
                    MessageEntry.FLD_ID_ISN_IMEI + INT_TYPE + COMMA_SEP +
                    MessageEntry.FLD_FECHA_MENSAJE+ TEXT_TYPE + COMMA_SEP +
                    MessageEntry.FLD_MENSAJE+ TEXT_TYPE + COMMA_SEP +
                    MessageEntry.FLD_ENTRANTE+ INT_TYPE + COMMA_SEP +
                    MessageEntry.FLD_EMISOR + TEXT_TYPE + " )";


    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + MessageEntry.TABLE_NAME;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);

    }

    /**
     * Any version change drops the table, so every locally stored message is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /**
     * SQLiteOpenHelper throws on a downgrade by default; here a downgrade also drops and rebuilds
     * the table.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }



    /**
     * Stores every entry under the given device id. Each row is inserted on its own, outside a
     * transaction, so a failure part way through keeps the rows already written. An empty list
     * writes nothing.
     */
    public void addMessages(int id_isn_imei , ArrayList<ParcelableMessageEntry> mensajes)
    {
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();

        int count = mensajes.size();
        for(int i=0; i < count; i++)
        {
            ParcelableMessageEntry mensaje = mensajes.get(i);

            ContentValues values = new ContentValues();
            values.put(MessageEntry.FLD_ID_ISN_IMEI, id_isn_imei);
            values.put(MessageEntry.FLD_FECHA_MENSAJE, mensaje.fecha_mensaje);
            values.put(MessageEntry.FLD_MENSAJE, mensaje.texto_mensaje);
            // The flag is stored as 1 or 0. buscar_mensajes_dispositivo reads only 1 as true.
            values.put(MessageEntry.FLD_ENTRANTE, (mensaje.entrada ? 1 : 0));
            values.put(MessageEntry.FLD_EMISOR, mensaje.emisor);

            // Insertar el mensaje actual.
            db.insert(MessageEntry.TABLE_NAME, null, values);

        }


    }

    /**
     * Deletes the device's messages within the optional date range. A null or empty bound leaves
     * that side open, so with both empty every row of the device is deleted. A non-empty bound
     * needs at least 8 characters, or substring throws.
     */
    public void eliminar_mensajes_dispositivo( int id_isn_imei , String fi_anyo, String ff_anyo, Boolean formato_completo )
    {
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();

        String valor_id_isn_imei = String.valueOf(id_isn_imei);

        // ELIMINACION POR RANGO DE FECHAS

        List<String> Params = new ArrayList<>();

        // filtro por id_isn_imei
        Params.add(valor_id_isn_imei);

        String SqlWhere = MessageEntry.FLD_ID_ISN_IMEI + " = ?";


        // filtro fecha desde ( formato yyyymmddhhmmss )
        if ( (fi_anyo != null) && (!fi_anyo.isEmpty()) )
        {
            String valordesde = "";
            // Unboxing throws if formato_completo is null while fi_anyo is set.
            if ( formato_completo == true ) {
                valordesde = fi_anyo;
            }
            else { // Desde el primer minuto
                // Keeps yyyymmdd and sets the time to 000000, the start of that day.
                valordesde = fi_anyo.substring(0,8) +"000000";
            }
            // Params must be added in the same order as the "?" placeholders in SqlWhere.
            Params.add( valordesde );

            SqlWhere = SqlWhere + " AND " + MessageEntry.FLD_FECHA_MENSAJE + " >= ? " ;
        }

        // filtro fecha hasta ( formato yyyymmddhhmmss )
        if ( (ff_anyo != null) && (!ff_anyo.isEmpty()) )
        {
            String valorhasta = "235959"; // Hasta el último minuto
            // The upper bound always becomes the end of the day (yyyymmdd235959), whatever
            // formato_completo says.
            Params.add( ff_anyo.substring(0,8) +valorhasta );
            SqlWhere = SqlWhere + " AND "+ MessageEntry.FLD_FECHA_MENSAJE +" <= ? " ;
        }

        Log.i( "MSG_INFO",  "Eliminando de la BBDD LOCAL: " + SqlWhere + " params: " + Arrays.toString(Params.toArray(new String[0])) );

        // Elimina los que coincidan con la búsqueda
        db.delete(MessageEntry.TABLE_NAME,SqlWhere, Params.toArray(new String[0]));

    }

    /**
     * Reads the device's messages with the same range rules as eliminar_mensajes_dispositivo,
     * newest first. Returns an empty list when nothing matches.
     */
    public ArrayList<ParcelableMessageEntry> buscar_mensajes_dispositivo( int id_isn_imei , String fi_anyo, String ff_anyo, Boolean formato_completo )
    {
        // Gets the data repository in read mode
        SQLiteDatabase db = this.getReadableDatabase();

        // BUSQUEDA POR RANGO DE FECHAS

        // Tenemos siempre como elemento base el id_isn_imei
        String SqlWhere = MessageEntry.FLD_ID_ISN_IMEI + " = ?";

        List<String> Params = new ArrayList<>();
        Params.add( String.valueOf(id_isn_imei) );

        // filtro fecha desde ( formato yyyymmddhhmmss )
        if ( (fi_anyo != null) && (!fi_anyo.isEmpty()) )
        {
            String valordesde = "";
            if ( formato_completo == true ) {
                valordesde = fi_anyo;
            }
            else { // Desde el primer minuto
                valordesde = fi_anyo.substring(0,8) +"000000";
            }
            Params.add( valordesde );

            SqlWhere = SqlWhere + " AND " + MessageEntry.FLD_FECHA_MENSAJE + " >= ? " ;

        }

        // filtro fecha hasta ( formato yyyymmddhhmmss )
        if ( (ff_anyo != null) && (!ff_anyo.isEmpty()) )
        {
            String valorhasta = "235959"; // Hasta el último minuto

            SqlWhere = SqlWhere + " AND "+ MessageEntry.FLD_FECHA_MENSAJE +" <= ? " ;
            Params.add( ff_anyo.substring(0,8) + valorhasta );

        }

        // Params holds 1 to 3 values (the id plus up to two bounds), and the log prints each one
        // that exists.
        if ( Params.size() > 2)
            Log.i( "MSG_INFO", "BUSQUEDA EN BD: " + SqlWhere + " PARAMS: " + Params.toArray()[0] + " " + Params.toArray()[1] + " " + Params.toArray()[2] );
        else if ( Params.size() > 1)
            Log.i( "MSG_INFO", "BUSQUEDA EN BD: " + SqlWhere + " PARAMS: " + Params.toArray()[0] + " " + Params.toArray()[1] );
        else
            Log.i( "MSG_INFO", "BUSQUEDA EN BD: " + SqlWhere + " PARAMS: " + Params.toArray()[0]  );

        Cursor cContenido = db.query(
                MessageEntry.TABLE_NAME,                    // The table to query
                new String[] {MessageEntry.FLD_ID_ISN_IMEI,
                              MessageEntry.FLD_FECHA_MENSAJE,
                              MessageEntry.FLD_MENSAJE,
                              MessageEntry.FLD_ENTRANTE,
                              MessageEntry.FLD_EMISOR},             // The array of columns to return
                                                    SqlWhere,       // The columns for the WHERE clause
                                                    Params.toArray(new String[0]), // The values for the WHERE clause
                         null,                      // We don't group the rows
                         null,                      // We don't filter by row groups
                         MessageEntry.FLD_FECHA_MENSAJE + " DESC");           // The sort order by fecha_mensaje DESC

        ArrayList<ParcelableMessageEntry> mensajes = new ArrayList<>();

        while(cContenido.moveToNext()) {

            // Indexes follow the projection order: 1 fecha, 2 mensaje, 3 entrante, 4 emisor.
            // Column 0 is not read.
            mensajes.add(new ParcelableMessageEntry(cContenido.getString(2),
                                                    cContenido.getString(1) ,
                                                    (cContenido.getInt(3) == 1),
                                                    cContenido.getString(4)));
        }

        cContenido.close();

        Log.i( "MSG_INFO", "BUSQUEDA EN BD: RESULTADO " + mensajes.size() + " regs" );

        return mensajes;



    }

}
