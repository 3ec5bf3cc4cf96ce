/*
 * Runs three SOAP exchanges in order on a worker thread: it finds the media service address from
 * the device service at onVIF_URL, lists the media profiles there, then asks for the RTSP unicast
 * stream URI of the first profile's token. Every request goes through call, which wraps the body
 * in a SOAP 1.2 envelope with a fresh securityHeader and turns a non-200 answer into a
 * SoapException holding the status. doInBackground keeps the URI in mStreamUri and returns only
 * the code. onPostExecute, on the main thread, hands both to the listener unless the activity is
 * finishing.
 */
package kr.co.torrorex.ipcamViewer;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kr.co.torrorex.ipcamViewer.utils.OnVIF_Result;

/**
 * Asks a discovered camera's ONVIF service for its media service, the media profiles and the stream URI
 * of the first profile, signed with a WS-Security UsernameToken (PasswordDigest) from mCam_ID / mCam_PW.
 * Reports onVIF_result(0, uri) on success, (400 or 401, null) when the camera refuses the account, and
 * another non-zero code with null on any other failure.
 */
public class OnVIF_StreamURL extends AsyncTask<Void, Void, Integer>
{
	/**
	 * Negative codes can't clash with HTTP statuses, so the listener can tell a network failure
	 * (-1) or an unusable reply (-2) from a status the camera sent.
	 */
	private static final int ERROR_NETWORK = -1;
	private static final int ERROR_RESPONSE = -2;

	private static final String NS_DEVICE = "http://www.onvif.org/ver10/device/wsdl";
	private static final String NS_MEDIA = "http://www.onvif.org/ver10/media/wsdl";
	private static final String NS_SCHEMA = "http://www.onvif.org/ver10/schema";

	/**
	 * Used only to skip the callback once the activity is finishing.
	 */
	private MainActivity mMain;
	private ipCAM_Obj mCamObj;
	private OnVIF_Result mListener;
	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after
	 * doInBackground has returned.
	 */
	private String mStreamUri;

	public OnVIF_StreamURL(MainActivity main, ipCAM_Obj camObj, OnVIF_Result listener)
	{
		mMain = main;
		mCamObj = camObj;
		mListener = listener;
	}

	// a failed SOAP call, with the HTTP status (or a negative code) the result reports
	private static class SoapException extends Exception
	{
		/**
		 * An HTTP status such as 401 or 500, or ERROR_NETWORK when no status came back.
		 */
		final int code;

		SoapException(int code)
		{
			this.code = code;
		}
	}

	@Override
	protected Integer doInBackground(Void... params)
	{
		try {
			// media service address: GetCapabilities, else GetServices
			String mediaUrl = null;
			// A failed GetCapabilities is not final: a camera answering it with, say, 500 falls
			// through to GetServices below.
			try {
				Document caps = call(mCamObj.onVIF_URL, "<tds:GetCapabilities xmlns:tds=\"" + NS_DEVICE + "\"><tds:Category>Media</tds:Category></tds:GetCapabilities>");
				Element media = first(caps.getDocumentElement(), "Media");
				if (media != null)
					mediaUrl = text(media, "XAddr");
			} catch (SoapException e) {
				// A refused account ends at once, because the fallback request is signed with the
				// same account.
				if (isRefused(e.code)) throw e;
			}
			if (mediaUrl == null) {
				Document services = call(mCamObj.onVIF_URL, "<tds:GetServices xmlns:tds=\"" + NS_DEVICE + "\"><tds:IncludeCapability>false</tds:IncludeCapability></tds:GetServices>");
				NodeList list = services.getElementsByTagNameNS("*", "Service");
				// The loop stops at the first service whose Namespace is the media one.
				for (int i = 0; i < list.getLength() && mediaUrl == null; i++) {
					Element service = (Element) list.item(i);
					if (NS_MEDIA.equals(text(service, "Namespace")))
						mediaUrl = text(service, "XAddr");
				}
			}
			// An empty XAddr counts as no media service.
			if (mediaUrl == null || mediaUrl.length() == 0)
				return ERROR_RESPONSE;

			// first media profile
			Document profiles = call(mediaUrl, "<trt:GetProfiles xmlns:trt=\"" + NS_MEDIA + "\"/>");
			// getAttribute gives "" when token is missing, so a profile without a token ends with
			// ERROR_RESPONSE.
			Element profile = first(profiles.getDocumentElement(), "Profiles");
			if (profile == null || profile.getAttribute("token").length() == 0)
				return ERROR_RESPONSE;

			// its RTSP stream URI
			Document uri = call(mediaUrl, "<trt:GetStreamUri xmlns:trt=\"" + NS_MEDIA + "\" xmlns:tt=\"" + NS_SCHEMA + "\">"
					+ "<trt:StreamSetup><tt:Stream>RTP-Unicast</tt:Stream><tt:Transport><tt:Protocol>RTSP</tt:Protocol></tt:Transport></trt:StreamSetup>"
					+ "<trt:ProfileToken>" + escape(profile.getAttribute("token")) + "</trt:ProfileToken></trt:GetStreamUri>");
			Element mediaUri = first(uri.getDocumentElement(), "MediaUri");
			// A reply without MediaUri, or with an empty Uri, ends with ERROR_RESPONSE below.
			mStreamUri = mediaUri != null ? text(mediaUri, "Uri") : null;
			if (mStreamUri == null || mStreamUri.length() == 0)
				return ERROR_RESPONSE;
			return 0;
		} catch (SoapException e) {
			// 400 or 401 from a refused account, or any other status a call ended with.
			return e.code;
		} catch (Exception e) {
			// Everything else lands here as -1, a bad URL and an unparsable reply included.
			return ERROR_NETWORK;
		}
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		// No callback once the activity is finishing.
		if (mMain.isFinishing())
			return;
		mListener.onVIF_result(result, result == 0 ? mStreamUri : null);
	}

	private static boolean isRefused(int code)
	{
		return code == 400 || code == 401;
	}

	private Document call(String url, String body) throws Exception
	{
		// The header is built for each call, so every request has its own nonce and Created time.
		String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\">"
				+ "<s:Header>" + securityHeader() + "</s:Header>"
				+ "<s:Body>" + body + "</s:Body></s:Envelope>";

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting gets 5 s and each read 10 s.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
			byte[] out = envelope.getBytes("UTF-8");
			// Sends a Content-Length with the exact body size instead of a chunked body.
			conn.setFixedLengthStreamingMode(out.length);
			OutputStream os = conn.getOutputStream();
			os.write(out);
			os.close();

			int status;
			try {
				// No status at all, as when the connection drops, counts as a network failure.
				status = conn.getResponseCode();
			} catch (Exception e) {
				throw new SoapException(ERROR_NETWORK);
			}
			// From 400 up the body is on the error stream, which may be null; readAll then gives
			// an empty array.
			InputStream is = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			byte[] reply = readAll(is);
			// A 500 whose fault text holds NotAuthorized becomes 401, so it reads as a refused
			// account; any other non-200 status is passed on as it is.
			if (status != HttpURLConnection.HTTP_OK) {
				// some cameras answer a wrong account with a 500 fault ter:NotAuthorized
				if (new String(reply, "UTF-8").contains("NotAuthorized"))
					throw new SoapException(401);
				throw new SoapException(status);
			}

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Namespace awareness makes the "*" lookups in first and text match any prefix.
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply));
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	// PasswordDigest = Base64(SHA1(nonce + created + password))
	private String securityHeader() throws Exception
	{
		// Without an ID the header is empty and the request goes unsigned.
		if (mCamObj.mCam_ID == null || mCamObj.mCam_ID.length() == 0)
			return "";

		byte[] nonce = new byte[16];
		new SecureRandom().nextBytes(nonce);
		// Locale.US keeps ASCII digits whatever the device's locale; the time zone is UTC to match
		// the literal Z.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String created = format.format(new Date());
		String password = mCamObj.mCam_PW != null ? mCamObj.mCam_PW : "";

		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		// The raw nonce bytes go into the digest, while the header carries them as Base64.
		sha1.update(nonce);
		sha1.update(created.getBytes("UTF-8"));
		sha1.update(password.getBytes("UTF-8"));
		String digest = Base64.encodeToString(sha1.digest(), Base64.NO_WRAP);

		// The s prefix of mustUnderstand comes from the envelope that call wraps around this
		// header.
		return "<wsse:Security s:mustUnderstand=\"1\""
				+ " xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\""
				+ " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
				+ "<wsse:UsernameToken><wsse:Username>" + escape(mCamObj.mCam_ID) + "</wsse:Username>"
				+ "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">" + digest + "</wsse:Password>"
				+ "<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">"
				+ Base64.encodeToString(nonce, Base64.NO_WRAP) + "</wsse:Nonce>"
				+ "<wsu:Created>" + created + "</wsu:Created></wsse:UsernameToken></wsse:Security>";
	}

	private static byte[] readAll(InputStream is) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// A null stream, as from an error status with no body, gives an empty array.
		if (is == null)
			return bos.toByteArray();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1)
			bos.write(buf, 0, n);
		is.close();
		return bos.toByteArray();
	}

	private static Element first(Element parent, String localName)
	{
		NodeList nodes = parent.getElementsByTagNameNS("*", localName);
		// The first descendant in document order with this local name, in any namespace, or null.
		return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
	}

	private static String text(Element parent, String localName)
	{
		Element e = first(parent, localName);
		return e != null ? e.getTextContent().trim() : null;
	}

	private static String escape(String s)
	{
		// Escapes only the characters that matter in element text, where quotes need no escaping.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
