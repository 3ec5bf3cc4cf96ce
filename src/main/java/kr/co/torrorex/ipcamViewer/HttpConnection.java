package kr.co.torrorex.ipcamViewer;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The NAS requests shared by the login form, the record list, the share URL and the captcha
 * screens. The session travels as the efm_session_id cookie.
 *
 * Login type:  GET  /login.cgi?act=logintype&id=<user>        -> "logintype=<1..4>"
 * Login:       POST /login.cgi  act=login&id=&pw=&logintype=[&captcha_name=&captcha_code=]
 *                                                            -> "session_id=<id>" or "error=<N>"
 * Camera list: GET  /cgi/advanced/ipcam_status.cgi?act=caminfo -> "//caminfo", then one
 *              "[camera]" line per camera followed by its key=value lines.
 * Error codes: 1 unknown user, 2 wrong password, 8 wrong or missing captcha, 9 captcha expired.
 */
public class HttpConnection
{
	static final String CAMINFO_HEADER = "//caminfo";

	/**
	 * A GET with the session (when there is one) as cookie. The body comes back with its line
	 * breaks as "\n"; null when the request fails or the status is not 200.
	 */
	public static String sendViaHttpURLConnection(String strUrl, int timeoutMs, String sessionId)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(strUrl).openConnection();
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			if(sessionId != null)
				conn.setRequestProperty("Cookie", "efm_session_id=" + sessionId);

			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			return readBody(conn);
		}
		catch(Exception e)
		{
			return null;
		}
		finally
		{
			if(conn != null)
				conn.disconnect();
		}
	}

	/**
	 * The login type the NAS asks of this account: 1 or 2 log in with the password, 3 or 4 also
	 * with a captcha. -1 when the NAS can't be asked or gives no type.
	 */
	public static int getLoginType(String nasUrl, String userId)
	{
		if(nasUrl == null || userId == null)
			return -1;

		String body;
		try
		{
			body = sendViaHttpURLConnection(nasUrl + "/login.cgi?act=logintype&id=" + URLEncoder.encode(userId, "UTF-8"), 10000, null);
		}
		catch(Exception e)
		{
			return -1;
		}
		if(body == null)
			return -1;

		for(String line : body.split("\n"))
		{
			line = line.trim();
			if(line.startsWith("logintype="))
			{
				try {
					return Integer.parseInt(line.substring("logintype=".length()).trim());
				} catch (Exception e) {
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 * Logs in with the account of nas (and its captcha for login types 3 and 4). Returns the
	 * session id, or the NAS's "error=N" with the code at index 6, or "" when the NAS rejected the
	 * captcha of a captcha login, or null when the NAS could not be reached or answered otherwise.
	 */
	public static String doLogin(EFMNas nas)
	{
		if(nas == null || nas.NasURL == null || nas.nas_usrid == null || nas.nas_usrpw == null)
			return null;

		boolean bCaptcha = nas.m_loginType == 3 || nas.m_loginType == 4;
		HttpURLConnection conn = null;
		try
		{
			StringBuilder payload = new StringBuilder();
			payload.append("act=login");
			payload.append("&id=").append(URLEncoder.encode(nas.nas_usrid, "UTF-8"));
			payload.append("&pw=").append(URLEncoder.encode(nas.nas_usrpw, "UTF-8"));
			payload.append("&logintype=").append(nas.m_loginType);
			if(bCaptcha)
			{
				payload.append("&captcha_name=").append(URLEncoder.encode(nas.m_captcha_image_name != null ? nas.m_captcha_image_name : "", "UTF-8"));
				payload.append("&captcha_code=").append(URLEncoder.encode(nas.m_captcha_code != null ? nas.m_captcha_code : "", "UTF-8"));
			}

			conn = (HttpURLConnection) new URL(nas.NasURL + "/login.cgi").openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			OutputStream os = conn.getOutputStream();
			os.write(payload.toString().getBytes("UTF-8"));
			os.flush();
			os.close();

			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			String body = readBody(conn).trim();
			if(body.startsWith("session_id="))
			{
				String session = body.substring("session_id=".length()).trim();
				return session.length() > 0 ? session : null;
			}
			if(body.startsWith("error="))
			{
				// a refused captcha is told apart from a refused account
				if(bCaptcha && (body.startsWith("error=8") || body.startsWith("error=9")))
					return "";
				return body;
			}
			return null;
		}
		catch(Exception e)
		{
			return null;
		}
		finally
		{
			if(conn != null)
				conn.disconnect();
		}
	}

	/**
	 * The cameras of a caminfo reply, with the fields a NAS camera is registered with. Null when
	 * the reply is not a camera list or a camera in it can't be read.
	 */
	public static ArrayList<ipCAM_Obj> parseCamList(String body)
	{
		if(body == null)
			return null;

		String[] lines = body.split("\n");
		int i = 0;
		while(i < lines.length && lines[i].trim().length() == 0)
			i++;
		if(i >= lines.length || !lines[i].trim().equals(CAMINFO_HEADER))
			return null;

		ArrayList<ipCAM_Obj> list = new ArrayList<ipCAM_Obj>();
		ipCAM_Obj cam = null;
		try
		{
			for(i++; i < lines.length; i++)
			{
				String line = lines[i].trim();
				if(line.length() == 0)
					continue;

				if(line.equals("[camera]"))
				{
					if(cam != null && !isComplete(cam))
						return null;
					cam = new ipCAM_Obj();
					cam.location = 2;
					list.add(cam);
					continue;
				}

				int eq = line.indexOf('=');
				if(cam == null || eq <= 0)
					return null;

				String key = line.substring(0, eq);
				String value = line.substring(eq + 1);

				if(key.equals("name")) cam.mCamName = value;
				else if(key.equals("internal_name")) cam.internalName = value;
				else if(key.equals("addr")) cam.ipCamAddr = value;
				else if(key.equals("port")) cam.port = Integer.parseInt(value);
				else if(key.equals("ext_port")) cam.ext_port = Integer.parseInt(value);
				else if(key.equals("source")) cam.strSource = value.length() > 0 ? value : null;
				else if(key.equals("nas_ext_ip")) cam.nas_ext_ip = value;
				else if(key.equals("samenet")) cam.nIsSamenetWithNAS = Integer.parseInt(value);
				else if(key.equals("http")) cam.nUseStreamHttp = Integer.parseInt(value);
				else if(key.equals("record_path")) cam.recordAbsolutePath = value;
				else if(key.equals("onvif_url")) cam.onVIF_URL = value;
				else if(key.equals("onvif_port")) cam.onVif_port = Integer.parseInt(value);
				else if(key.equals("onvif_ext_port")) cam.onVIF_ext_port = Integer.parseInt(value);
				else if(key.equals("auth")) cam.bUseAuth = value.equals("1");
				else if(key.equals("id")) cam.mCam_ID = value;
				else if(key.equals("pw")) cam.mCam_PW = value;
			}
		}
		catch(NumberFormatException e)
		{
			return null;
		}

		if(cam != null && !isComplete(cam))
			return null;
		return list;
	}

	private static boolean isComplete(ipCAM_Obj cam)
	{
		return cam.mCamName != null && cam.mCamName.length() > 0
				&& cam.internalName != null && cam.internalName.length() > 0
				&& cam.ipCamAddr != null && cam.port > 0;
	}

	private static String readBody(HttpURLConnection conn) throws Exception
	{
		Reader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		int n;
		try {
			while((n = in.read(buf)) > 0)
				sb.append(buf, 0, n);
		} finally {
			in.close();
		}
		return sb.toString().replace("\r\n", "\n");
	}
}
