/*
 * Finds ONVIF cameras on the local network by WS-Discovery. discoverDevices sends one Probe,
 * repeats it once, listens for about three seconds and hands each datagram to parseProbeMatches.
 * parseProbeMatches turns every new ProbeMatch into an ipCAM_Obj with the host, the service URL,
 * its port and a model name that modelFromScopes takes from the Scopes. The endpoints set lives
 * for one run and is shared across datagrams, so a device that answers both probes is listed once.
 */
package kr.co.torrorex.ipcamViewer;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NetworkUtils
{
	// WS-Discovery group; the system property replaces it (runs and tests here set 127.0.0.1)
	private static final String DISCOVERY_ADDRESS = "239.255.255.250";
	/**
	 * 3702 is the standard WS-Discovery port; both probes go to it.
	 */
	private static final int DISCOVERY_PORT = 3702;
	/**
	 * Whole listening window; the second probe goes out once the first 500 ms of it have passed.
	 */
	private static final int DISCOVERY_WAIT_MS = 3000;

	/**
	 * The %s in MessageID gets a fresh uuid each run, and answers carry it back in RelatesTo.
	 */
	private static final String PROBE =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\""
			+ " xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
			+ " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
			+ " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">"
			+ "<e:Header><w:MessageID>%s</w:MessageID>"
			+ "<w:To e:mustUnderstand=\"true\">urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To>"
			+ "<w:Action e:mustUnderstand=\"true\">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action></e:Header>"
			+ "<e:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></e:Body></e:Envelope>";

	/**
	 * Sends a WS-Discovery Probe for network video transmitters and collects the ProbeMatches for a few
	 * seconds: one ipCAM_Obj per device endpoint. Blocks; callers run it on a thread of their own. Always
	 * ends with onDiscoveredResult, with an empty list when nothing answered.
	 */
	static void discoverDevices(OnWSDiscoverResult listener)
	{
		ArrayList<ipCAM_Obj> list = new ArrayList<ipCAM_Obj>();
		HashSet<String> endpoints = new HashSet<String>();
		DatagramSocket socket = null;
		try {
			// A new id per run lets parseProbeMatches drop late answers to an earlier run.
			String messageId = "uuid:" + UUID.randomUUID().toString();
			byte[] probe = String.format(PROBE, messageId).getBytes("UTF-8");
			InetAddress dest = InetAddress.getByName(System.getProperty("ipcam.discovery.address", DISCOVERY_ADDRESS));

			// An unbound socket takes any free local port, and answers come back to the port the
			// probe was sent from.
			socket = new DatagramSocket();
			// UDP may lose a datagram: the probe goes out twice, answers are deduplicated by endpoint
			socket.send(new DatagramPacket(probe, probe.length, dest, DISCOVERY_PORT));
			boolean bResent = false;

			// 64 KiB holds any UDP datagram; the buffer is reused because each packet is parsed
			// before the next receive.
			byte[] buf = new byte[65536];
			long deadline = System.currentTimeMillis() + DISCOVERY_WAIT_MS;
			while (true) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) break;
				// On the first pass left is about 3000, which is not below 2500, so the resend
				// waits for a later pass, e.g. at 600 ms elapsed left is 2400.
				if (!bResent && left < DISCOVERY_WAIT_MS - 500) {
					socket.send(new DatagramPacket(probe, probe.length, dest, DISCOVERY_PORT));
					bResent = true;
				}
				// The 500 ms cap wakes the loop to check the deadline and the resend; taking left
				// when it is smaller keeps the last wait inside the window.
				socket.setSoTimeout((int) Math.min(left, 500));
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					// A timeout only means this slice was quiet; the loop goes on until the
					// deadline.
					continue;
				}
				// packet.getLength bounds the parse, because buf still holds bytes of longer
				// earlier datagrams.
				parseProbeMatches(buf, packet.getLength(), messageId, endpoints, list);
			}
		} catch (Exception e) {
			// no network: report what was found so far
		} finally {
			if (socket != null)
				socket.close();
		}

		// Runs on the caller's thread, the same one that did the blocking receive.
		listener.onDiscoveredResult(list);
	}

	private static void parseProbeMatches(byte[] data, int length, String messageId, HashSet<String> endpoints, ArrayList<ipCAM_Obj> list)
	{
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Any parse or URI error ends in the catch below and drops only this datagram.
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data, 0, length));

			// only answers to this probe
			String relatesTo = text(doc.getDocumentElement(), "RelatesTo");
			// An answer without RelatesTo is still accepted.
			if (relatesTo != null && !relatesTo.equals(messageId))
				return;

			NodeList matches = doc.getElementsByTagNameNS("*", "ProbeMatch");
			for (int i = 0; i < matches.getLength(); i++) {
				Element match = (Element) matches.item(i);
				String xaddrs = text(match, "XAddrs");
				if (xaddrs == null || xaddrs.length() == 0) continue;

				String endpoint = text(match, "Address");
				// Without an Address the XAddrs text itself is the deduplication key.
				if (endpoint == null) endpoint = xaddrs;
				if (endpoints.contains(endpoint)) continue;

				// XAddrs may list several URLs: take the first with an IPv4 host, else the first
				URI uri = null;
				for (String s : xaddrs.split("\\s+")) {
					// A malformed URL throws URISyntaxException, which skips the rest of this
					// datagram, later matches included.
					URI u = new URI(s);
					if (u.getHost() == null) continue;
					if (uri == null) uri = u;
					if (u.getHost().matches("[0-9.]+")) {
						uri = u;
						break;
					}
				}
				if (uri == null) continue;

				ipCAM_Obj cam = new ipCAM_Obj();
				cam.ipCamAddr = uri.getHost();
				cam.onVIF_URL = uri.toString();
				// With no port in the URL, https gives 443 and any other scheme 80.
				cam.onVif_port = uri.getPort() != -1 ? uri.getPort() : ("https".equals(uri.getScheme()) ? 443 : 80);
				cam.modelName = modelFromScopes(text(match, "Scopes"));
				// Discovery yields only the ONVIF service port, so cam.port is left at -1.
				cam.port = -1;
				// The endpoint is recorded only once a camera is added, so a match skipped for
				// lack of a usable URL can still be added from a later answer.
				endpoints.add(endpoint);
				list.add(cam);
			}
		} catch (Exception e) {
			// not a ProbeMatches message
		}
	}

	// onvif://www.onvif.org/hardware/<model>, else onvif://www.onvif.org/name/<name>
	private static String modelFromScopes(String scopes)
	{
		String name = null;
		if (scopes != null) {
			for (String scope : scopes.split("\\s+")) {
				try {
					if (scope.startsWith("onvif://www.onvif.org/hardware/"))
						return URLDecoder.decode(scope.substring(31), "UTF-8");
					if (name == null && scope.startsWith("onvif://www.onvif.org/name/"))
						name = URLDecoder.decode(scope.substring(27), "UTF-8");
				} catch (Exception e) {
				}
			}
		}
		// With neither scope the camera is listed as "IP CAM".
		return name != null ? name : "IP CAM";
	}

	private static String text(Element parent, String localName)
	{
		// Searches all descendants, so Address is found even inside its EndpointReference wrapper;
		// the first one in document order wins.
		NodeList nodes = parent.getElementsByTagNameNS("*", localName);
		if (nodes.getLength() == 0) return null;
		return nodes.item(0).getTextContent().trim();
	}
}
