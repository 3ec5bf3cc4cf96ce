/*
 * A stand-in for an IP camera device. The app finds cameras on its LAN by WS-Discovery, checks their
 * account over ONVIF, and plays and records their RTSP or HTTP stream. No camera can be had on this
 * machine, so this plain-Java server (no Android) plays one, or several, on 127.0.0.1 only:
 * - a live MJPEG stream over HTTP at http://127.0.0.1:<http>/<path> (multipart/x-mixed-replace, frames
 *   drawn as it runs: a moving bar and a frame counter);
 * - the same frames over RTSP/1.0 at rtsp://127.0.0.1:<rtsp>/<path>, as RTP/JPEG (RFC 2435, payload
 *   type 26) interleaved on the RTSP connection (RTP/AVP/TCP;interleaved=0-1);
 * - when started with an account, a GET of the MJPEG path and an RTSP DESCRIBE need it by Basic auth
 *   (else 401 with WWW-Authenticate: Basic);
 * - ONVIF device (GetCapabilities, GetServices) and media (GetProfiles, GetStreamUri) SOAP under /onvif/,
 *   checking the WS-Security UsernameToken digest against its account (HTTP 401 on a mismatch); its stream
 *   URI is rtsp://127.0.0.1:<rtsp>/<path>;
 * - WS-Discovery: one responder per process on UDP 127.0.0.1:3702 answers a Probe with one ProbeMatches for
 *   every started camera (unicast to one port reaches one socket only, so the responder is shared).
 * Start: java -cp <test-classes> stubs.camera.CameraStandIn --http 8081 --rtsp 8554 --model X --user admin
 *        --password pw [--path live.mjpg] [--camera --http 8082 --rtsp 8555 --model Y ...]
 */
package stubs.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CameraStandIn {
    public static final int DISCOVERY_PORT = 3702;
    /** Scan data bytes in one RTP packet, well within an interleaved frame's 16-bit length. */
    private static final int RTP_CHUNK = 1400;
    private static final List<CameraStandIn> CAMERAS = new CopyOnWriteArrayList<>();
    private static DatagramSocket responder;

    private static final String SOAP_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
            + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
            + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\""
            + " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\""
            + " xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\""
            + " xmlns:tt=\"http://www.onvif.org/ver10/schema\""
            + " xmlns:ter=\"http://www.onvif.org/ver10/error\">";

    private final String model, user, password, path;
    private final String endpoint = "urn:uuid:" + UUID.randomUUID();
    private final HttpServer http;
    private final ServerSocket rtsp;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "camera-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final List<Socket> rtspClients = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;

    private CameraStandIn(int httpPort, int rtspPort, String model, String user, String password, String path) throws IOException {
        this.model = model;
        this.user = user;
        this.password = password;
        this.path = path;
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        rtsp = new ServerSocket(rtspPort, 50, lo);
        try {
            http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
        } catch (IOException e) {
            rtsp.close();
            throw e;
        }
        http.setExecutor(pool);
        http.createContext("/onvif/", this::soap);
        http.createContext("/" + path, this::mjpeg);
        http.start();
        pool.execute(() -> {
            while (!stopped) {
                try {
                    Socket s = rtsp.accept();
                    rtspClients.add(s);
                    pool.execute(() -> rtspSession(s));
                } catch (IOException e) {
                    if (rtsp.isClosed()) return;
                }
            }
        });
    }

    /**
     * Starts one camera (port 0 picks a free port) and, if not running yet, the shared discovery responder.
     * When another process holds the discovery port, the camera still streams but answers no probe.
     */
    public static synchronized CameraStandIn start(int httpPort, int rtspPort, String model, String user, String password, String path) throws IOException {
        CameraStandIn cam = new CameraStandIn(httpPort, rtspPort, model, user, password, path);
        if (responder == null) {
            try {
                startResponder();
            } catch (IOException e) {
                System.err.println("camera stand-in: WS-Discovery port " + DISCOVERY_PORT + " unavailable (" + e.getMessage() + "); " + model + " answers no probe");
            }
        }
        CAMERAS.add(cam);
        return cam;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int rtspPort() {
        return rtsp.getLocalPort();
    }

    public String streamUri() {
        return "rtsp://127.0.0.1:" + rtspPort() + "/" + path;
    }

    public String deviceUrl() {
        return "http://127.0.0.1:" + httpPort() + "/onvif/device_service";
    }

    public synchronized void stop() {
        if (stopped) return;
        CAMERAS.remove(this);
        close();
        synchronized (CameraStandIn.class) {
            if (CAMERAS.isEmpty() && responder != null) {
                responder.close();
                responder = null;
            }
        }
    }

    private void close() {
        stopped = true;
        http.stop(0);
        try {
            rtsp.close();
            for (Socket s : rtspClients) s.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    // ---- WS-Discovery ----

    private static void startResponder() throws IOException {
        final DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), DISCOVERY_PORT));
        responder = s;
        Thread t = new Thread(() -> {
            byte[] buf = new byte[65536];
            while (!s.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(p);
                    Document probe = parse(Arrays.copyOf(p.getData(), p.getLength()));
                    Element types = first(probe, "Types");
                    // Only the Types element is matched, and only by a substring test. Any Scopes
                    // in the Probe are ignored, unlike WS-Discovery, where a target answers only
                    // when it also matches every requested scope.
                    if (first(probe, "Probe") == null
                            || (types != null && !types.getTextContent().trim().isEmpty() && !types.getTextContent().contains("NetworkVideoTransmitter")))
                        continue;
                    String relatesTo = text(first(probe, "MessageID"));
                    for (CameraStandIn cam : CAMERAS) {
                        byte[] answer = cam.probeMatch(relatesTo).getBytes(StandardCharsets.UTF_8);
                        s.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                    }
                } catch (Exception e) {
                    if (s.isClosed()) return;
                }
            }
        }, "ws-discovery-responder");
        t.setDaemon(true);
        t.start();
    }

    private String probeMatch(String relatesTo) throws IOException {
        return SOAP_HEAD + "<s:Header><a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID>"
                + "<a:RelatesTo>" + esc(relatesTo) + "</a:RelatesTo>"
                + "<a:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:To>"
                + "<a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</a:Action></s:Header>"
                + "<s:Body><d:ProbeMatches><d:ProbeMatch><a:EndpointReference><a:Address>" + endpoint + "</a:Address></a:EndpointReference>"
                + "<d:Types>dn:NetworkVideoTransmitter</d:Types>"
                + "<d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/hardware/" + esc(URLEncoder.encode(model, "UTF-8"))
                + " onvif://www.onvif.org/name/" + esc(URLEncoder.encode(model, "UTF-8")) + "</d:Scopes>"
                + "<d:XAddrs>" + deviceUrl() + "</d:XAddrs><d:MetadataVersion>1</d:MetadataVersion></d:ProbeMatch></d:ProbeMatches></s:Body></s:Envelope>";
    }

    // ---- ONVIF SOAP ----

    private void soap(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            Document req = parse(ex.getRequestBody().readAllBytes());
            Element call = firstChildElement(first(req, "Body"));
            boolean media = ex.getRequestURI().getPath().equals("/onvif/media_service");
            String op = call == null ? "" : call.getLocalName();
            String media_url = "http://127.0.0.1:" + httpPort() + "/onvif/media_service";
            if (!authorized(req)) {
                status = 401;
                body = fault("ter:NotAuthorized", "The account is not allowed");
            } else if (!media && op.equals("GetCapabilities")) {
                body = "<tds:GetCapabilitiesResponse><tds:Capabilities><tt:Device><tt:XAddr>" + deviceUrl() + "</tt:XAddr></tt:Device>"
                        + "<tt:Media><tt:XAddr>" + media_url + "</tt:XAddr><tt:StreamingCapabilities><tt:RTP_TCP>true</tt:RTP_TCP>"
                        + "<tt:RTP_RTSP_TCP>true</tt:RTP_RTSP_TCP></tt:StreamingCapabilities></tt:Media></tds:Capabilities></tds:GetCapabilitiesResponse>";
            } else if (!media && op.equals("GetServices")) {
                body = "<tds:GetServicesResponse>" + service("device", deviceUrl()) + service("media", media_url) + "</tds:GetServicesResponse>";
            } else if (media && op.equals("GetProfiles")) {
                body = "<trt:GetProfilesResponse><trt:Profiles token=\"profile_1\" fixed=\"true\"><tt:Name>mainStream</tt:Name>"
                        + "<tt:VideoEncoderConfiguration token=\"encoder_1\"><tt:Name>encoder</tt:Name><tt:Encoding>JPEG</tt:Encoding>"
                        + "<tt:Resolution><tt:Width>320</tt:Width><tt:Height>240</tt:Height></tt:Resolution></tt:VideoEncoderConfiguration>"
                        + "</trt:Profiles></trt:GetProfilesResponse>";
            } else if (media && op.equals("GetStreamUri") && "profile_1".equals(text(first(call, "ProfileToken")))) {
                body = "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>" + streamUri() + "</tt:Uri><tt:InvalidAfterConnect>false</tt:InvalidAfterConnect>"
                        + "<tt:InvalidAfterReboot>false</tt:InvalidAfterReboot><tt:Timeout>PT0S</tt:Timeout></trt:MediaUri></trt:GetStreamUriResponse>";
            } else {
                status = 400;
                body = fault(op.equals("GetStreamUri") ? "ter:InvalidArgVal" : "ter:ActionNotSupported", "Not supported: " + op);
            }
        } catch (Exception e) {
            status = 400;
            body = fault("ter:WellFormed", "Bad request");
        }
        byte[] out = (SOAP_HEAD + "<s:Body>" + body + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String service(String name, String url) {
        return "<tds:Service><tds:Namespace>http://www.onvif.org/ver10/" + name + "/wsdl</tds:Namespace><tds:XAddr>" + url
                + "</tds:XAddr><tds:Version><tt:Major>2</tt:Major><tt:Minor>0</tt:Minor></tds:Version></tds:Service>";
    }

    private static String fault(String subcode, String reason) {
        return "<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>" + subcode + "</s:Value></s:Subcode></s:Code>"
                + "<s:Reason><s:Text xml:lang=\"en\">" + esc(reason) + "</s:Text></s:Reason></s:Fault>";
    }

    /** WS-Security UsernameToken: Password = Base64(SHA1(nonce + created + password)). */
    private boolean authorized(Document req) throws Exception {
        Element token = first(req, "UsernameToken");
        if (token == null) return false;
        Element pw = first(token, "Password");
        String name = text(first(token, "Username")), nonce = text(first(token, "Nonce")), created = text(first(token, "Created"));
        // Only a PasswordDigest token can pass. A PasswordText token, which the WS-Security
        // UsernameToken profile also defines, is always refused here.
        if (pw == null || name == null || nonce == null || created == null || !user.equals(name)
                || !pw.getAttribute("Type").endsWith("#PasswordDigest"))
            return false;
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(Base64.getMimeDecoder().decode(nonce));
        sha1.update(created.getBytes(StandardCharsets.UTF_8));
        sha1.update(password.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(sha1.digest()).equals(pw.getTextContent().trim());
    }

    // ---- MJPEG ----

    /** True when the camera has no account, or the Authorization header gives it by Basic auth. */
    private boolean basicAuthorized(String authorization) {
        return user == null || ("Basic " + Base64.getEncoder().encodeToString((user + ":" + password)
                .getBytes(StandardCharsets.UTF_8))).equals(authorization);
    }

    private String challenge() {
        return "Basic realm=\"" + model + "\"";
    }

    private void mjpeg(HttpExchange ex) throws IOException {
        int status = !ex.getRequestURI().getPath().equals("/" + path) ? 404
                : !basicAuthorized(ex.getRequestHeaders().getFirst("Authorization")) ? 401 : 200;
        if (status != 200) {
            if (status == 401) ex.getResponseHeaders().set("WWW-Authenticate", challenge());
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (int n = 0; !stopped; n++) {
                byte[] jpg = frame(n);
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the viewer went away, or the camera stops
        }
    }

    // ---- RTSP ----

    /** One RTSP connection: answers its requests, and after PLAY streams the frames interleaved on it. */
    private void rtspSession(Socket s) {
        String session = Long.toHexString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
            OutputStream out = sock.getOutputStream();
            boolean setUp = false, playing = false;
            while (!stopped) {
                int first = in.read();
                if (first < 0) return;
                // Client RTCP on the interleaved channels is read and dropped, and no RTCP sender
                // report is ever sent on channel 1. An RTP sender under RFC 3550 sends such
                // reports periodically.
                if (first == '$') { // an interleaved packet from the client (RTCP): skipped
                    in.readUnsignedByte();
                    in.skipNBytes(in.readUnsignedShort());
                    continue;
                }
                String[] request = (((char) first) + line(in)).split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String h; !(h = line(in)).isEmpty(); ) {
                    int colon = h.indexOf(':');
                    if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
                }
                in.skipNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                String method = request[0], uri = request.length > 1 ? request[1] : "";
                String reqPath = uri.equals("*") ? "/" + path : URI.create(uri).getPath();
                String extra = "", body = "";
                int status = 200;
                if (reqPath == null || !(reqPath.equals("/" + path) || reqPath.startsWith("/" + path + "/"))) {
                    status = 404;
                } else if (method.equals("OPTIONS")) {
                    extra = "Public: OPTIONS, DESCRIBE, SETUP, PLAY, GET_PARAMETER, TEARDOWN\r\n";
                } else if (method.equals("DESCRIBE")) {
                    if (!basicAuthorized(headers.get("authorization"))) {
                        status = 401;
                        extra = "WWW-Authenticate: " + challenge() + "\r\n";
                    } else {
                        body = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=" + model + "\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n"
                                + "m=video 0 RTP/AVP 26\r\na=control:track1\r\n";
                        extra = "Content-Type: application/sdp\r\n";
                    }
                } else if (method.equals("SETUP")) {
                    String transport = headers.getOrDefault("transport", "");
                    // Only a Transport header that starts with RTP/AVP/TCP and names
                    // interleaved=0-1 is accepted. UDP, other channel numbers, or a list whose
                    // first entry is not TCP gets 461. RFC 2326 instead lets the server choose any
                    // entry from the client's list of alternatives.
                    setUp = transport.startsWith("RTP/AVP/TCP") && transport.contains("interleaved=0-1");
                    status = setUp ? 200 : 461;
                    extra = setUp ? "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: " + session + ";timeout=60\r\n" : "";
                } else if (method.equals("PLAY")) {
                    // The Session header is never compared with the id given at SETUP, here or for
                    // GET_PARAMETER and TEARDOWN. Under RFC 2326 an unknown session gets 454
                    // Session Not Found.
                    status = setUp ? 200 : 455;
                    extra = "Session: " + session + "\r\n";
                } else if (method.equals("GET_PARAMETER") || method.equals("TEARDOWN")) {
                    extra = "Session: " + session + "\r\n";
                } else {
                    status = 405;
                }
                byte[] content = body.getBytes(StandardCharsets.UTF_8);
                synchronized (out) {
                    // Every status other than 200 carries the reason phrase Error, rather than the
                    // phrase RFC 2326 defines for it, such as Unauthorized for 401.
                    out.write(("RTSP/1.0 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\nCSeq: " + headers.getOrDefault("cseq", "0")
                            + "\r\n" + extra + "Content-Length: " + content.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(content);
                    out.flush();
                }
                if (method.equals("TEARDOWN")) return;
                if (method.equals("PLAY") && status == 200 && !playing) {
                    playing = true;
                    pool.execute(() -> streamRtp(sock, out));
                }
            }
        } catch (Exception e) {
            // the client went away, or the camera stops
        } finally {
            rtspClients.remove(s);
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    /** Sends a frame about every 100 ms as RTP/JPEG (RFC 2435) on interleaved channel 0, until the client or the camera stops. */
    private void streamRtp(Socket sock, OutputStream out) {
        int seq = 0, ssrc = endpoint.hashCode();
        try {
            for (int n = 0; !stopped && !sock.isClosed(); n++) {
                byte[] jpg = frame(n);
                // walk the JPEG's segments: quantization tables, size and sampling, then the scan data
                byte[] qtables = new byte[0];
                int width = 0, height = 0, type = 1, pos = 2, scan = -1;
                while (scan < 0 && pos + 4 <= jpg.length) {
                    int marker = jpg[pos + 1] & 0xff, len = ((jpg[pos + 2] & 0xff) << 8) | (jpg[pos + 3] & 0xff);
                    if (marker == 0xdb) { // DQT: one or more tables of 64 8-bit values, zig-zag order
                        for (int t = pos + 4; t + 65 <= pos + 2 + len; t += 65)
                            qtables = concat(qtables, Arrays.copyOfRange(jpg, t + 1, t + 65));
                    } else if (marker == 0xc0) { // SOF0: height, width, then the first component's sampling
                        height = ((jpg[pos + 5] & 0xff) << 8) | (jpg[pos + 6] & 0xff);
                        width = ((jpg[pos + 7] & 0xff) << 8) | (jpg[pos + 8] & 0xff);
                        type = (jpg[pos + 11] & 0x0f) == 2 ? 1 : 0; // 2x2 luma: 4:2:0 is type 1, 2x1 (4:2:2) type 0
                    } else if (marker == 0xda) {
                        scan = pos + 2 + len;
                    }
                    pos += 2 + len;
                }
                int end = jpg.length - 2; // the EOI marker is not sent
                int timestamp = n * 9000; // 90 kHz clock, 10 frames a second
                for (int offset = 0; scan >= 0 && scan + offset < end; ) {
                    boolean firstPacket = offset == 0;
                    int chunk = Math.min(RTP_CHUNK, end - scan - offset);
                    boolean last = scan + offset + chunk == end;
                    ByteArrayOutputStream p = new ByteArrayOutputStream();
                    p.write(0x80);
                    p.write((last ? 0x80 : 0) | 26);
                    p.write(seq >> 8); p.write(seq++);
                    p.write(new byte[] {(byte) (timestamp >> 24), (byte) (timestamp >> 16), (byte) (timestamp >> 8), (byte) timestamp,
                            (byte) (ssrc >> 24), (byte) (ssrc >> 16), (byte) (ssrc >> 8), (byte) ssrc});
                    p.write(new byte[] {0, (byte) (offset >> 16), (byte) (offset >> 8), (byte) offset, (byte) type, (byte) 255,
                            (byte) (width / 8), (byte) (height / 8)});
                    if (firstPacket) {
                        p.write(new byte[] {0, 0, (byte) (qtables.length >> 8), (byte) qtables.length});
                        p.write(qtables);
                    }
                    p.write(jpg, scan + offset, chunk);
                    offset += chunk;
                    byte[] packet = p.toByteArray();
                    synchronized (out) {
                        out.write(new byte[] {'$', 0, (byte) (packet.length >> 8), (byte) packet.length});
                        out.write(packet);
                        out.flush();
                    }
                }
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away, or the camera stops
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    // segments a..g of a seven-segment digit as {x, y, w, h} in a 16x28 cell
    private static final int[][] SEGMENTS = { {0, 0, 16, 3}, {13, 0, 3, 14}, {13, 14, 3, 14}, {0, 25, 16, 3}, {0, 14, 3, 14}, {0, 0, 3, 14}, {0, 13, 16, 3} };
    private static final int[] DIGITS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };

    static byte[] frame(int n) throws IOException {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(20, 40, 90));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.ORANGE);
        g.fillRect((n * 8) % 320, 0, 24, 240);
        g.setColor(Color.WHITE);
        String digits = String.format("%06d", n % 1000000);
        for (int i = 0; i < digits.length(); i++) {
            int bits = DIGITS[digits.charAt(i) - '0'];
            for (int s = 0; s < 7; s++)
                if ((bits & (1 << s)) != 0)
                    g.fillRect(20 + i * 22 + SEGMENTS[s][0], 20 + SEGMENTS[s][1], SEGMENTS[s][2], SEGMENTS[s][3]);
        }
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", b);
        return b.toByteArray();
    }

    // ---- XML ----

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    static Element first(Node root, String localName) {
        if (root == null) return null;
        NodeList l = root instanceof Document ? ((Document) root).getElementsByTagNameNS("*", localName)
                : ((Element) root).getElementsByTagNameNS("*", localName);
        return l.getLength() > 0 ? (Element) l.item(0) : null;
    }

    static Element firstChildElement(Element e) {
        if (e == null) return null;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) return (Element) n;
        return null;
    }

    static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws Exception {
        List<Map<String, String>> specs = new ArrayList<>();
        Map<String, String> cur = new HashMap<>();
        specs.add(cur);
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--camera")) {
                specs.add(cur = new HashMap<>());
            } else if (args[i].startsWith("--") && i + 1 < args.length) {
                cur.put(args[i].substring(2), args[++i]);
            } else {
                System.err.println("usage: CameraStandIn --http PORT --rtsp PORT --model NAME --user ID --password PW [--path P] [--camera ...]");
                System.exit(2);
            }
        }
        for (Map<String, String> c : specs) {
            CameraStandIn cam = start(Integer.parseInt(c.getOrDefault("http", "8081")), Integer.parseInt(c.getOrDefault("rtsp", "8554")),
                    c.getOrDefault("model", "IPCAM-100"), c.getOrDefault("user", "admin"), c.getOrDefault("password", "admin"),
                    c.getOrDefault("path", "live.mjpg"));
            System.out.println("camera " + cam.model + ": MJPEG http://127.0.0.1:" + cam.httpPort() + "/" + cam.path
                    + ", ONVIF " + cam.deviceUrl() + ", stream " + cam.streamUri() + ", WS-Discovery udp 127.0.0.1:" + DISCOVERY_PORT);
        }
        Thread.currentThread().join();
    }
}
