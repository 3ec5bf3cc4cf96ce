/*
 * A stand-in for the NAS that records the app's cameras, and for the DDNS lookup service that
 * finds such a NAS by its service id. No NAS can be had on this machine, so this plain-Java HTTP
 * server (JDK com.sun.net.httpserver, no Android) plays one on 127.0.0.1, written from what the
 * app's callers send and read (HttpConnection, GetRecordFileThread, CaptchaDialog, GetSecureURL,
 * FilePlayerActivity, DownloadNASRecFile, CamRegisterManager). It keeps real state:
 * - accounts, each with a password and a login type (3 and 4 need a captcha);
 * - sessions (cookie efm_session_id) that time out after session_timeout_sec of disuse, after
 *   which its replies carry "//session_timeout";
 * - captcha images: /captcha.cgi?act=renew makes a random name and a random 5-letter code, logs
 *   both, and /captcha/<name>.gif draws the code into a GIF; a captcha is good for one login;
 * - the cameras of its configuration (/cgi/advanced/ipcam_status.cgi?act=caminfo);
 * - recordings: real files in its recordings folder, <internal name>/<yyyyMMdd>/<HH>h<mm>m<ss>s_<minutes>.mp4
 *   with the motion sidecar <yyyyMMdd>/ievt/<same>.isevt, listed by act=record_files (every .mp4, also
 *   one named "..._recording.mp4" that is still being written) and served under /ipcam-<internal name>/
 *   with Content-Length and Range;
 * - share links: exp_filelist_iframe_get_secureurl.cgi makes /share/<token>/<file>, which serves
 *   the file until its expiration ("<n>h" or "<n>d") and then answers 410.
 * The DDNS lookup (/lookup/lookup.php?userid=) runs on its own port: "nouser" for an unknown id,
 * else the id and a second line "127.0.0.1:<NAS port>".
 * Start: java -cp target/test-classes stubs.nas.NasStandIn --port 8090 [--lookup-port 80] --config stubs/nas.properties
 * Configuration keys: firmware, session_timeout_sec, record_path, recordings (folder; a new
 * temporary one when absent), ddns_ids (comma separated), account.<id>.password,
 * account.<id>.logintype, camera.<n>.<key> (the caminfo keys), recording.<n>=<internal name>
 * <yyyyMMddHHmmss> <seconds> (made at start when missing).
 */
package stubs.nas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * One loopback HttpServer sends every NAS request to handle, which merges query and POST form
 * fields, picks a handler by path and act, answers any RuntimeException with 500 and always closes
 * the exchange; the lookup server has its own handler. A login stores its session in two maps,
 * which sessionUser reads, refreshes and drops once the session times out. The caminfo,
 * record_files and secure-URL handlers need that session, while recording and share paths are
 * served without one through safeFile and serveFile.
 */
public class NasStandIn {
    private static final String[] CAM_KEYS = {"name", "internal_name", "addr", "port", "ext_port", "source", "nas_ext_ip",
            "samenet", "http", "onvif_url", "onvif_port", "onvif_ext_port", "auth", "id", "pw"};
    private static final String CAPTCHA_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final long CAPTCHA_LIFE_MS = 5 * 60 * 1000;

    private final SecureRandom random = new SecureRandom();
    private final Properties cfg;
    private final File recordings;
    private final String recordPath;
    private volatile String firmware;
    private final long sessionTimeoutMs;
    private final List<String> ddnsIds;
    private final TreeMap<Integer, Map<String, String>> cameras = new TreeMap<>();
    private final Map<String, long[]> sessionsUsed = new ConcurrentHashMap<>();     // id -> last use
    private final Map<String, String> sessionsUser = new ConcurrentHashMap<>();     // id -> user
    private final Map<String, String> captchaCodes = new ConcurrentHashMap<>();     // name -> code
    private final Map<String, Long> captchaMade = new ConcurrentHashMap<>();
    private final Map<String, File> linkFiles = new ConcurrentHashMap<>();          // token -> file
    private final Map<String, Long> linkExpiry = new ConcurrentHashMap<>();
    private volatile String lastCaptchaName;
    private HttpServer http, lookup;

    public NasStandIn(Properties config) throws IOException {
        cfg = config;
        firmware = cfg.getProperty("firmware", "1.2.84");
        sessionTimeoutMs = Long.parseLong(cfg.getProperty("session_timeout_sec", "600")) * 1000;
        recordPath = cfg.getProperty("record_path", "HDD1/ipcam_record");
        String dir = cfg.getProperty("recordings");
        recordings = dir != null ? new File(dir) : Files.createTempDirectory("nas-recordings").toFile();
        recordings.mkdirs();
        ddnsIds = Arrays.asList(cfg.getProperty("ddns_ids", "").split("\\s*,\\s*"));
        for (String key : cfg.stringPropertyNames()) {
            String[] p = key.split("\\.", 3);
            if (p.length == 3 && p[0].equals("camera"))
                cameras.computeIfAbsent(Integer.parseInt(p[1]), k -> new HashMap<>()).put(p[2], cfg.getProperty(key).trim());
            if (p.length == 2 && p[0].equals("recording")) {
                String[] r = cfg.getProperty(key).trim().split("\\s+");
                addRecording(r[0], r[1], Integer.parseInt(r[2]), false, 5, 20, 60, 10, 0, 35);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = 8090, lookupPort = -1;
        Properties p = new Properties();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--lookup-port")) lookupPort = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--config")) {
                try (InputStream in = new FileInputStream(args[i + 1])) {
                    p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
        }
        new NasStandIn(p).start(port, lookupPort);
    }

    /** Starts the NAS on port and, when lookupPort is not negative, the DDNS lookup; 0 takes a free port. */
    public synchronized NasStandIn start(int port, int lookupPort) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "nas-stand-in"); t.setDaemon(true); return t; }));
        http.start();
        if (lookupPort >= 0) {
            try {
                lookup = HttpServer.create(new InetSocketAddress(lo, lookupPort), 0);
            } catch (IOException e) {
                stop();
                throw e;
            }
            lookup.createContext("/lookup/lookup.php", this::handleLookup);
            lookup.start();
        }
        log("NAS on 127.0.0.1:" + port() + (lookup != null ? ", DDNS lookup on 127.0.0.1:" + lookupPort() : "") + ", recordings in " + recordings);
        return this;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (lookup != null) lookup.stop(0);
        http = lookup = null;
    }

    public int port() { return http.getAddress().getPort(); }
    public int lookupPort() { return lookup.getAddress().getPort(); }
    public File recordings() { return recordings; }
    public String recordPath() { return recordPath; }
    public void setFirmware(String version) { firmware = version; }
    /** Changes an account's login type, as the NAS's admin (or its lockout after failed logins) would. */
    public void setLoginType(String user, int type) { cfg.setProperty("account." + user + ".logintype", String.valueOf(type)); }

    /** Ends every session now, as a timeout would. */
    public void expireSessions() { sessionsUsed.clear(); sessionsUser.clear(); log("all sessions expired"); }

    public String captchaCode(String name) { return name == null ? null : captchaCodes.get(name); }
    public String lastCaptchaCode() { return captchaCode(lastCaptchaName); }

    /**
     * Writes a recording as the NAS recorder leaves it: an MP4 (ftyp, moov with the length, mdat)
     * and, unless still recording, its motion sidecar with one value every 5 seconds.
     */
    public File addRecording(String internalName, String yyyyMMddHHmmss, int seconds, boolean stillRecording, int... motion) throws IOException {
        String day = yyyyMMddHHmmss.substring(0, 8), t = yyyyMMddHHmmss.substring(8);
        String base = t.substring(0, 2) + "h" + t.substring(2, 4) + "m" + t.substring(4, 6) + "s_"
                + (stillRecording ? "recording" : String.format("%02d", (seconds + 59) / 60));
        File dayDir = new File(recordings, internalName + "/" + day);
        File mp4 = new File(dayDir, base + ".mp4");
        if (mp4.exists()) return mp4;
        new File(dayDir, "ievt").mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(mp4))) {
            out.writeInt(24); out.writeBytes("ftypisom"); out.writeInt(0x200); out.writeBytes("isommp41");
            out.writeInt(8 + 108); out.writeBytes("moov");
            out.writeInt(108); out.writeBytes("mvhd");
            out.writeInt(0); out.writeInt(0); out.writeInt(0); out.writeInt(1000); out.writeInt(seconds * 1000);
            out.writeInt(0x00010000); out.writeShort(0x0100); out.write(new byte[10]);
            int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
            for (int m : matrix) out.writeInt(m);
            out.write(new byte[24]); out.writeInt(2);
            byte[] data = new byte[64 * 1024 + seconds * 1024];
            random.nextBytes(data);
            out.writeInt(8 + data.length); out.writeBytes("mdat"); out.write(data);
        }
        if (!stillRecording) {
            StringBuilder sb = new StringBuilder("filename=" + base + ".mp4\nduration=" + seconds + "\nsensitivity=[");
            for (int i = 0; i < motion.length; i++) sb.append(i == 0 ? "" : " ").append(i * 5).append(':').append(motion[i]);
            Files.write(new File(dayDir, "ievt/" + base + ".isevt").toPath(), (sb + "]\n").getBytes(StandardCharsets.UTF_8));
        }
        return mp4;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            if (ex.getRequestMethod().equals("POST"))
                q.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String act = q.getOrDefault("act", "");
            if (path.equals("/login.cgi") && act.equals("version")) text(ex, 200, firmware);
            else if (path.equals("/login.cgi") && act.equals("logintype")) text(ex, 200, "logintype=" + loginType(q.get("id")));
            else if (path.equals("/login.cgi") && act.equals("login")) text(ex, 200, login(q));
            else if (path.equals("/captcha.cgi") && act.equals("renew")) text(ex, 200, newCaptcha());
            else if (path.startsWith("/captcha/") && path.endsWith(".gif")) captchaGif(ex, path.substring(9, path.length() - 4));
            else if (path.equals("/cgi/advanced/ipcam_status.cgi") && act.equals("caminfo")) camInfo(ex);
            else if (path.equals("/cgi/advanced/ipcam_status.cgi") && act.equals("record_files")) recordFiles(ex, q);
            else if (path.equals("/cgi/advanced/exp_filelist_iframe_get_secureurl.cgi")) secureUrl(ex, q);
            else if (path.startsWith("/ipcam-")) serveRecording(ex, path.substring(7));
            else if (path.startsWith("/share/")) serveLink(ex, path.substring(7));
            else text(ex, 404, "not found");
        } catch (RuntimeException e) {
            log("error on " + ex.getRequestURI() + ": " + e);
            text(ex, 500, "error");
        } finally {
            ex.close();
        }
    }

    private void handleLookup(HttpExchange ex) throws IOException {
        String id = parseForm(ex.getRequestURI().getRawQuery()).getOrDefault("userid", "");
        boolean known = id.length() > 0 && ddnsIds.contains(id);
        log("DDNS lookup " + id + (known ? " -> 127.0.0.1:" + port() : ": nouser"));
        text(ex, 200, known ? id + "\n127.0.0.1:" + port() + "\n" : "nouser\n");
        ex.close();
    }

    private int loginType(String user) {
        String type = user == null ? null : cfg.getProperty("account." + user + ".logintype");
        return type == null ? 1 : Integer.parseInt(type.trim()); // an unknown id is not told apart here
    }

    private String login(Map<String, String> q) {
        String user = q.getOrDefault("id", "");
        String password = cfg.getProperty("account." + user + ".password");
        if (password == null) { log("login " + user + ": unknown user"); return "error=1"; }
        int type = loginType(user);
        if (type == 3 || type == 4) {
            String name = q.getOrDefault("captcha_name", "");
            String code = captchaCodes.remove(name);
            Long made = captchaMade.remove(name);
            if (code == null || !code.equalsIgnoreCase(q.getOrDefault("captcha_code", ""))) { log("login " + user + ": wrong captcha"); return "error=8"; }
            if (System.currentTimeMillis() - made > CAPTCHA_LIFE_MS) { log("login " + user + ": captcha expired"); return "error=9"; }
        }
        if (!password.equals(q.get("pw"))) { log("login " + user + ": wrong password"); return "error=2"; }
        String id = hex(16);
        sessionsUsed.put(id, new long[]{System.currentTimeMillis()});
        sessionsUser.put(id, user);
        log("login " + user + ": session " + id);
        return "session_id=" + id;
    }

    /** The user of the request's session, or null when there is none or it timed out. */
    private String sessionUser(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) return null;
        for (String c : cookie.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("efm_session_id")) {
                long[] used = sessionsUsed.get(kv[1]);
                if (used == null) return null;
                long now = System.currentTimeMillis();
                if (now - used[0] > sessionTimeoutMs) { sessionsUsed.remove(kv[1]); sessionsUser.remove(kv[1]); log("session " + kv[1] + " timed out"); return null; }
                used[0] = now;
                return sessionsUser.get(kv[1]);
            }
        }
        return null;
    }

    private String newCaptcha() {
        String name = hex(8);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 5; i++) code.append(CAPTCHA_LETTERS.charAt(random.nextInt(CAPTCHA_LETTERS.length())));
        captchaCodes.put(name, code.toString());
        captchaMade.put(name, System.currentTimeMillis());
        lastCaptchaName = name;
        log("captcha " + name + " = " + code);
        return name;
    }

    private void captchaGif(HttpExchange ex, String name) throws IOException {
        String code = captchaCodes.get(name);
        if (code == null) { text(ex, 404, "no such captcha"); return; }
        BufferedImage img = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(235, 238, 230)); g.fillRect(0, 0, 150, 50);
        g.setStroke(new BasicStroke(2));
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(random.nextInt(160), random.nextInt(160), random.nextInt(160)));
            g.drawLine(random.nextInt(150), random.nextInt(50), random.nextInt(150), random.nextInt(50));
        }
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 30));
        for (int i = 0; i < code.length(); i++) {
            g.setColor(new Color(20 + random.nextInt(80), 20 + random.nextInt(80), 20 + random.nextInt(80)));
            g.drawString(String.valueOf(code.charAt(i)), 12 + i * 26, 34 + random.nextInt(8) - 4);
        }
        g.dispose();
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageIO.write(img, "gif", gif);
        send(ex, 200, "image/gif", gif.toByteArray());
    }

    private void camInfo(HttpExchange ex) throws IOException {
        if (sessionUser(ex) == null) { text(ex, 200, "//session_timeout\n"); return; }
        StringBuilder sb = new StringBuilder("//caminfo\n");
        for (Map<String, String> cam : cameras.values()) {
            sb.append("[camera]\n");
            for (String k : CAM_KEYS)
                if (cam.containsKey(k)) sb.append(k).append('=').append(cam.get(k)).append('\n');
            sb.append("record_path=").append(recordPath).append('\n');
        }
        text(ex, 200, sb.toString());
    }

    private void recordFiles(HttpExchange ex, Map<String, String> q) throws IOException {
        String user = sessionUser(ex);
        if (user == null || !user.equals(q.get("userid"))) { text(ex, 200, "//session_timeout\n"); return; }
        StringBuilder sb = new StringBuilder();
        File camDir = safeFile(recordings, q.getOrDefault("name", ""));
        String[] days = camDir == null ? null : camDir.list();
        if (days != null) {
            Arrays.sort(days);
            for (String day : days) {
                String[] files = new File(camDir, day).list();
                if (!day.matches("\\d{8}") || files == null) continue;
                Arrays.sort(files);
                for (String f : files)
                    if (f.endsWith(".mp4")) sb.append(day).append('/').append(f).append('\n');
            }
        }
        text(ex, 200, sb.toString());
    }

    private void secureUrl(HttpExchange ex, Map<String, String> q) throws IOException {
        if (sessionUser(ex) == null) { text(ex, 200, "//session_timeout\n"); return; }
        String fname = q.getOrDefault("fname", "");
        String prefix = "/mnt/" + recordPath + "/";
        File file = fname.startsWith(prefix) ? safeFile(recordings, fname.substring(prefix.length())) : null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)([hd])").matcher(q.getOrDefault("expiration", ""));
        if (file == null || !file.isFile()) { text(ex, 404, "no such file"); return; }
        if (!m.matches()) { text(ex, 400, "bad expiration"); return; }
        long life = Long.parseLong(m.group(1)) * (m.group(2).equals("h") ? 3600_000L : 86400_000L);
        String token = hex(12);
        linkFiles.put(token, file);
        linkExpiry.put(token, System.currentTimeMillis() + life);
        log("share link " + token + " for " + file + " valid " + q.get("expiration"));
        text(ex, 200, "/share/" + token + "/" + file.getName());
    }

    private void serveRecording(HttpExchange ex, String rest) throws IOException {
        int slash = rest.indexOf('/');
        File camDir = slash <= 0 ? null : safeFile(recordings, rest.substring(0, slash));
        File file = camDir == null ? null : safeFile(camDir, rest.substring(slash + 1));
        if (file == null || !file.isFile()) { text(ex, 404, "not found"); return; }
        serveFile(ex, file);
    }

    private void serveLink(HttpExchange ex, String rest) throws IOException {
        String token = rest.split("/", 2)[0];
        File file = linkFiles.get(token);
        Long expiry = linkExpiry.get(token);
        if (file == null || !rest.equals(token + "/" + file.getName())) { text(ex, 404, "not found"); return; }
        if (System.currentTimeMillis() > expiry) { log("share link " + token + " expired"); text(ex, 410, "link expired"); return; }
        serveFile(ex, file);
    }

    /** Sends a file, or the part a "Range: bytes=a-b" header asks for. */
    private void serveFile(HttpExchange ex, File file) throws IOException {
        long len = file.length(), from = 0, to = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            try {
                String[] r = range.substring(6).split("-", 2);
                if (r[0].isEmpty()) from = len - Long.parseLong(r[1]);
                else { from = Long.parseLong(r[0]); if (!r[1].isEmpty()) to = Math.min(Long.parseLong(r[1]), len - 1); }
            } catch (RuntimeException e) { from = len; }
            if (from < 0 || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                text(ex, 416, "bad range"); return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        String name = file.getName();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".isevt") ? "text/plain; charset=utf-8" : "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = to - from + 1;
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
        ex.sendResponseHeaders(partial ? 206 : 200, head ? -1 : count);
        if (head) return;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            raf.seek(from);
            byte[] buf = new byte[64 * 1024];
            while (count > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) break;
                out.write(buf, 0, n);
                count -= n;
            }
        } catch (IOException e) {
            // the client went away (a cancelled download or a player that stopped reading)
        }
    }

    /** The file at a relative path inside base, or null for a path that would leave it. */
    private static File safeFile(File base, String rel) {
        if (rel.isEmpty() || rel.startsWith("/") || rel.contains("\\")) return null;
        for (String seg : rel.split("/")) if (seg.isEmpty() || seg.equals(".") || seg.equals("..")) return null;
        return new File(base, rel);
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].isEmpty()) continue;
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void text(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static void log(String msg) {
        System.out.println("[nas stand-in] " + msg);
    }
}
