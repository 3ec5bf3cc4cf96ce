/*
 * Holds one camera's connection settings and NAS login state, filled from one database row by
 * setCursorData. Camera fields are read for every row; NAS, ONVIF and session columns only when
 * location is 2. CaptchaDialog also writes NasURL and m_session_id at runtime. Serializable, so
 * the whole object can be written as one value.
 */
package kr.co.torrorex.ipcamViewer;

import android.database.Cursor;

import java.io.Serializable;

public class ipCAM_Obj implements Serializable {
    public String serial;
    public String internalName;
    public String mCamName;
    public String ipCamAddr;
    /**
     * -1 until a row has been read.
     */
    public int port = -1;
    public String mCam_ID;
    public String mCam_PW;
    public boolean bUseAuth = false;
    /**
     * setCursorData sets this to null; CaptchaDialog builds it from nas_addr and nas_http_port
     * whenever it is still null.
     */
    public String NasURL;
    /**
     * 0 means the NAS is given by a DDNS name, which changes how CaptchaDialog builds NasURL.
     */
    public int nas_inputtype = -1;
    public int nas_http_port;
    /**
     * 2 marks a camera reached through a NAS; -1 until a row has been read.
     */
    public int location = -1;
    public int nUseStreamHttp = 0;
    public String nas_addr;
    public String nas_usrid;
    public String nas_usrpw;
    public String strSource;
    public String modelName;
    public int firmwareVersionInt;
    public String recordAbsolutePath;
    public String onVIF_URL;
    public int  onVIF_ext_port;
    public int  ext_port;
    public int  onVif_port;
    public String nas_ext_ip;
    public int nIsSamenetWithNAS;
    /**
     * Session of the last NAS login, read from the row and replaced after a captcha login
     * succeeds.
     */
    public String m_session_id;
    public String m_captcha_image_name;
    public String m_captcha_code;
    public String m_expiry_time;
    public boolean bIsConnectivity_OK = false;

    public void setCursorData(Cursor cursor)
    {
        // Resets the fields whose values depend on the row's flags, so a reused object drops auth
        // and NAS type left from an earlier row. NAS strings such as nas_addr are not reset here
        // and keep their old values when the new row's location is not 2.
        port = -1;
        bUseAuth = false;
        mCam_ID = null;
        mCam_PW = null;
        nas_inputtype = -1;
        location = -1;

        NasURL = null;

        this.serial = cursor.getString(cursor.getColumnIndex("serial"));
        this.location = cursor.getInt(cursor.getColumnIndex("location"));
        this.mCamName = cursor.getString(cursor.getColumnIndex("cam_name"));
        this.nUseStreamHttp = cursor.getInt(cursor.getColumnIndex("use_http_stream"));
        this.ipCamAddr = cursor.getString(cursor.getColumnIndex("cam_addr"));
        this.strSource = cursor.getString(cursor.getColumnIndex("cam_source"));
        this.port = cursor.getInt(cursor.getColumnIndex("cam_port"));
        // Only an exact 1 turns auth on; any other stored value leaves ID and password null from
        // the reset above.
        int nTemp = cursor.getInt(cursor.getColumnIndex("cam_use_auth"));
        this.bUseAuth = (nTemp == 1);
        if(this.bUseAuth)
        {
            this.mCam_ID = cursor.getString(cursor.getColumnIndex("cam_id"));
            this.mCam_PW = cursor.getString(cursor.getColumnIndex("cam_pw"));
        }

        this.modelName = cursor.getString(cursor.getColumnIndex("modelName"));

        // NAS-connected camera
        if(this.location == 2)
        {
            // These columns are looked up only for NAS cameras; rows with any other location never
            // read them.
            this.nas_inputtype = cursor.getInt(cursor.getColumnIndex("nas_inputtype"));
            this.internalName = cursor.getString(cursor.getColumnIndex("nas_cam_internal_name"));
            this.nas_addr = cursor.getString(cursor.getColumnIndex("nas_addr"));
            this.nas_usrid = cursor.getString(cursor.getColumnIndex("nas_usrid"));
            this.nas_usrpw = cursor.getString(cursor.getColumnIndex("nas_usrpw"));
            this.nas_http_port = cursor.getInt(cursor.getColumnIndex("nas_http_port"));
            this.firmwareVersionInt = cursor.getInt(cursor.getColumnIndex("nas_firm_ver"));
            this.recordAbsolutePath = cursor.getString(cursor.getColumnIndex("nas_recordabsolutepath"));
            this.nas_ext_ip = cursor.getString(cursor.getColumnIndex("nas_ext_ip"));

            this.onVIF_URL = cursor.getString(cursor.getColumnIndex("cam_onvif_url"));
            this.ext_port = cursor.getInt(cursor.getColumnIndex("cam_ext_port"));
            this.onVif_port = cursor.getInt(cursor.getColumnIndex("cam_onvif_port"));
            this.onVIF_ext_port = cursor.getInt(cursor.getColumnIndex("cam_onvif_ext_port"));

            this.m_session_id = cursor.getString(cursor.getColumnIndex("m_session_id"));
        }
    }

}
