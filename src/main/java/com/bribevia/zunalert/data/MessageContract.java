package com.bribevia.zunalert.data;

import android.provider.BaseColumns;

/**
 * Esta clase define el contracto entre la tabla messages y la app,
 * provee constantes de nombres de tablas y campos.
 */
public final class MessageContract {

    public MessageContract() {}

    /* Clase que define el contenido de la tabla */
    public static abstract class MessageEntry implements BaseColumns {
        public static final String TABLE_NAME     = "messages";
        /**
         * These names are built into DbHelper's CREATE TABLE statement. Changing one needs a
         * DATABASE_VERSION bump, which drops the stored messages.
         */
        public static final String FLD_ID_ISN_IMEI    = "id_isn_imei";
        public static final String FLD_MENSAJE   = "mensaje";
        public static final String FLD_FECHA_MENSAJE   = "fecha_mensaje";
        public static final String FLD_ENTRANTE   = "entrante";
        public static final String FLD_EMISOR   = "emisor";
    }
}
