/*
 * Receives a chosen vessel's id, download date, name, isn and messaging permission.
 */
package com.bribevia.zunalert;

public interface MessagesClickListener {
    void onElementClick(int id_isn_imei,String fecha_ult_descarga,String nombre_barco
            ,String isn, Boolean permitir_mensajes);
}
