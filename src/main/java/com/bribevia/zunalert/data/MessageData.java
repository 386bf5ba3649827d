/*
 * Plain holder for one row of the messages table: device id, message date, text, incoming flag
 * stored as an int, and sender, all set only by the constructor.
 */
package com.bribevia.zunalert.data;

/**
 * Esta clase define todos los campos de la tabla
 */

public class MessageData {

    int id_isn_imei;
    String fecha_mensaje;
    String mensaje;
    int entrante;
    String emisor;

    public MessageData( int _id_isn_imei, String _fecha_mensaje, String _mensaje, int _entrante, String _emisor ) {

        this.id_isn_imei = _id_isn_imei;
        this.fecha_mensaje = _fecha_mensaje;
        this.mensaje = _mensaje;
        this.entrante = _entrante;
        this.emisor = _emisor;

    }

}
