/*
 * Lets a listener take the newest download date reported for a vessel id.
 */
package com.bribevia.zunalert;

public interface MessagesDownloaded {
    void actualizar_ultima_fecha_descargada(int id_isn_imei, String fecha_ult_descarga);
}
