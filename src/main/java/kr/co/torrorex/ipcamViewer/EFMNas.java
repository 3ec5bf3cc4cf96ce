package kr.co.torrorex.ipcamViewer;

/**
 * Login state of one NAS: where it is, the account, and what the login produced (firmware version,
 * login type, captcha, session). CamRegisterManager keeps one for its login form, and the record
 * list, share URL and captcha screens fill one for a relogin.
 */
public class EFMNas
{
	// 0: DDNS service id (nas_addr is the id), 1: address and port typed by hand
	public int nas_inputtype = 1;
	public String nas_addr;
	public int nas_http_port;
	public String nas_usrid;
	public String nas_usrpw;

	// "http://host:port", set once the address (or the DDNS lookup) is known
	public String NasURL;
	// firmware version with its dots removed, e.g. "1.2.84" gives 1284
	public int nasfirmver_integer;

	public String m_session_id;
	// 1..4 as the NAS reports it for the account; 3 and 4 log in with a captcha
	public int m_loginType;
	public String m_captcha_image_name;
	public String m_captcha_code;

	/**
	 * Forgets everything of the last login before a new one. The address type stays, because the
	 * login form keeps showing the type that was chosen.
	 */
	public void clear()
	{
		nas_addr = null;
		nas_http_port = 0;
		nas_usrid = null;
		nas_usrpw = null;
		NasURL = null;
		nasfirmver_integer = 0;
		m_session_id = null;
		m_loginType = 0;
		m_captcha_image_name = null;
		m_captcha_code = null;
	}
}
