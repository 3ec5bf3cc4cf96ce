/*
 * Stand-in for libVLC's Media (org.videolan.libvlc). The real libVLC is a native renderer that runs
 * only on Android devices, so the app is built here against this plain-Java stand-in instead.
 *
 * A Media names what to play: a local file (path or file: URI) or a network URL (http, https,
 * rtsp). MediaPlayer asks it, off the main thread, to reach the media: the file must exist and
 * hold data; a network media's host and port must accept a TCP connection, and an HTTP one must
 * answer with a success status. An RTSP one is played over TCP up to its first frame: OPTIONS,
 * DESCRIBE (answering a Basic challenge with the URL's account), SETUP interleaved, PLAY, and the
 * interleaved RTP packets up to the end of the first frame. While reaching it, the Media reads what
 * it can about the media: an MP4's length (moov/mvhd duration and timescale) and its video size (the
 * first tkhd with a size), or, for an HTTP MJPEG or an RTP/JPEG stream, the size of its first JPEG
 * frame. A live stream has length 0.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class Media {
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 7000;
    /** A moov box larger than this is not read into memory. */
    private static final long MAX_MOOV_BYTES = 32L * 1024 * 1024;
    /** Bytes of an MJPEG stream searched for the first frame's size. */
    private static final int MAX_MJPEG_SCAN = 512 * 1024;

    private final String mLocation;
    private final String mScheme;
    private final String mHost;
    private final int mPort;
    private final String mUserInfo;
    private final File mFile;

    /** What reach() found: the length in ms (0 when unknown or live) and the video size (0 when unknown). */
    long mLength = 0;
    int mVideoWidth = 0;
    int mVideoHeight = 0;

    public Media(LibVLC libVLC, Uri uri) {
        mLocation = uri.toString();
        String scheme = uri.getScheme();
        mScheme = scheme == null ? "file" : scheme.toLowerCase();
        if (mScheme.equals("file")) {
            mFile = uri.getPath() == null ? null : new File(uri.getPath());
            mHost = null;
            mPort = -1;
            mUserInfo = null;
        } else {
            mFile = null;
            mHost = uri.getHost();
            mUserInfo = uri.getEncodedUserInfo();
            int port = uri.getPort();
            if (port == -1) {
                port = mScheme.equals("rtsp") ? 554 : mScheme.equals("https") ? 443 : mScheme.equals("http") ? 80 : -1;
            }
            mPort = port;
        }
    }

    public Media(LibVLC libVLC, String path) {
        mLocation = path;
        mScheme = "file";
        mFile = new File(path);
        mHost = null;
        mPort = -1;
        mUserInfo = null;
    }

    /**
     * Reaches the media and reads its length and size. Runs off the main thread; true when the
     * media can be played.
     */
    boolean reach() {
        mLength = 0;
        mVideoWidth = 0;
        mVideoHeight = 0;
        if (mScheme.equals("file")) {
            if (mFile == null || !mFile.isFile() || mFile.length() == 0)
                return false;
            try (InputStream in = new FileInputStream(mFile)) {
                readMp4(in, null, 0);
            } catch (IOException e) {
                // not an MP4 that can be read: length stays unknown
            }
            return true;
        }
        if (mHost == null || mPort <= 0)
            return false;
        if (mScheme.equals("rtsp"))
            return readRtsp();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            return false;
        }
        if (mScheme.equals("http") || mScheme.equals("https"))
            return readHttp();
        return true;
    }

    private HttpURLConnection open(long from) throws IOException {
        URL url = new URL(mLocation);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(CONNECT_TIMEOUT_MS);
        con.setReadTimeout(READ_TIMEOUT_MS);
        con.setUseCaches(false);
        if (mUserInfo != null) {
            String user = URLDecoder.decode(mUserInfo, "UTF-8");
            con.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        if (from > 0)
            con.setRequestProperty("Range", "bytes=" + from + "-");
        return con;
    }

    /** An HTTP media plays when the server answers with a success status. */
    private boolean readHttp() {
        HttpURLConnection con = null;
        try {
            con = open(0);
            int status = con.getResponseCode();
            if (status < 200 || status >= 300)
                return false;
            String type = con.getContentType() == null ? "" : con.getContentType().toLowerCase();
            InputStream in = con.getInputStream();
            try {
                if (type.startsWith("multipart/") || type.startsWith("image/jpeg"))
                    readJpegSize(in);
                else
                    readMp4(in, this, 0);
            } catch (IOException e) {
                // the stream is not one whose length or size can be read
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    /** Plays an RTSP media over TCP up to its first frame; true once the camera sent it. */
    private boolean readRtsp() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(READ_TIMEOUT_MS);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            String url = mLocation.replaceFirst("//[^/@]*@", "//");
            Map<String, String> answer = new HashMap<>();
            if (rtsp(in, out, "OPTIONS " + url, "", answer) != 200)
                return false;
            int status = rtsp(in, out, "DESCRIBE " + url, "Accept: application/sdp\r\n", answer);
            if (status == 401 && mUserInfo != null && answer.getOrDefault("www-authenticate", "").startsWith("Basic")) {
                String account = Base64.getEncoder().encodeToString(URLDecoder.decode(mUserInfo, "UTF-8").getBytes(StandardCharsets.UTF_8));
                status = rtsp(in, out, "DESCRIBE " + url, "Accept: application/sdp\r\nAuthorization: Basic " + account + "\r\n", answer);
            }
            if (status != 200)
                return false;
            // the video track's control: an absolute URL, or one relative to the content base or the URL
            String control = url, sdp = answer.get("");
            int video = sdp.indexOf("m=video");
            int at = video < 0 ? -1 : sdp.indexOf("a=control:", video);
            if (at >= 0) {
                String c = sdp.substring(at + 10).split("\r?\n")[0].trim();
                String base = answer.getOrDefault("content-base", url);
                control = c.contains("://") ? c : c.equals("*") ? base : base + (base.endsWith("/") ? "" : "/") + c;
            }
            if (rtsp(in, out, "SETUP " + control, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n", answer) != 200)
                return false;
            String session = "Session: " + answer.getOrDefault("session", "").split(";")[0] + "\r\n";
            if (rtsp(in, out, "PLAY " + url, session + "Range: npt=0.000-\r\n", answer) != 200)
                return false;
            // interleaved packets up to the first frame's last one (marker bit); the RTP/JPEG header gives its size
            while (true) {
                if (in.readUnsignedByte() != '$')
                    continue;
                int channel = in.readUnsignedByte();
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                if (channel != 0 || packet.length < 12)
                    continue;
                int header = 12 + 4 * (packet[0] & 0x0f);
                if ((packet[1] & 0x7f) == 26 && packet.length >= header + 8) {
                    mVideoWidth = (packet[header + 6] & 0xff) * 8;
                    mVideoHeight = (packet[header + 7] & 0xff) * 8;
                }
                if ((packet[1] & 0x80) != 0)
                    return true;
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private int mCSeq = 0;

    /**
     * Sends one RTSP request (its line less the version, and extra header lines) and reads the answer:
     * its status, its headers with lower-case names into answer, and its body under "".
     */
    private int rtsp(DataInputStream in, OutputStream out, String request, String headers, Map<String, String> answer) throws IOException {
        out.write((request + " RTSP/1.0\r\nCSeq: " + ++mCSeq + "\r\nUser-Agent: libVLC stand-in\r\n" + headers + "\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.flush();
        answer.clear();
        String[] status = line(in).split(" ");
        for (String h; !(h = line(in)).isEmpty(); ) {
            int colon = h.indexOf(':');
            if (colon > 0)
                answer.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
        }
        byte[] body = new byte[Integer.parseInt(answer.getOrDefault("content-length", "0"))];
        in.readFully(body);
        answer.put("", new String(body, StandardCharsets.UTF_8));
        try {
            return status.length > 1 && status[0].startsWith("RTSP/") ? Integer.parseInt(status[1]) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                throw new EOFException();
            if (c != '\r')
                sb.append((char) c);
        }
        return sb.toString();
    }

    /**
     * Walks the top-level MP4 boxes from the start of the stream. The first must be ftyp; moov is
     * read whole and its mvhd and tkhd parsed; other boxes (mdat) are skipped, over HTTP by a new
     * ranged request when the server allows one.
     */
    private void readMp4(InputStream in, Media http, long offset) throws IOException {
        DataInputStream din = new DataInputStream(in);
        boolean first = true;
        HttpURLConnection ranged = null;
        try {
            while (true) {
                long size;
                String type;
                try {
                    size = din.readInt() & 0xffffffffL;
                } catch (EOFException e) {
                    return;
                }
                byte[] t = new byte[4];
                din.readFully(t);
                type = new String(t, StandardCharsets.ISO_8859_1);
                long header = 8;
                if (size == 1) {
                    size = din.readLong();
                    header = 16;
                }
                if (first && !type.equals("ftyp"))
                    return;
                first = false;
                if (size != 0 && size < header)
                    return;
                if (type.equals("moov")) {
                    if (size == 0 || size - header > MAX_MOOV_BYTES)
                        return;
                    byte[] body = new byte[(int) (size - header)];
                    din.readFully(body);
                    parseMoov(ByteBuffer.wrap(body));
                    return;
                }
                if (size == 0)
                    return;
                long next = offset + size;
                long skip = size - header;
                if (http != null && skip > 64 * 1024) {
                    HttpURLConnection con = http.open(next);
                    if (con.getResponseCode() == 206) {
                        if (ranged != null)
                            ranged.disconnect();
                        ranged = con;
                        din = new DataInputStream(con.getInputStream());
                        offset = next;
                        continue;
                    }
                    con.disconnect();
                }
                while (skip > 0) {
                    long n = din.skip(skip);
                    if (n <= 0) {
                        if (din.read() < 0)
                            return;
                        n = 1;
                    }
                    skip -= n;
                }
                offset = next;
            }
        } finally {
            if (ranged != null)
                ranged.disconnect();
        }
    }

    /** Reads mvhd (length) and the first tkhd that has a size, looking into each trak. */
    private void parseMoov(ByteBuffer moov) {
        while (moov.remaining() >= 8) {
            int start = moov.position();
            long size = moov.getInt() & 0xffffffffL;
            byte[] t = new byte[4];
            moov.get(t);
            String type = new String(t, StandardCharsets.ISO_8859_1);
            if (size < 8 || start + size > moov.limit())
                return;
            ByteBuffer body = moov.slice();
            body.limit((int) size - 8);
            if (type.equals("mvhd")) {
                int version = body.get() & 0xff;
                body.position(body.position() + 3 + (version == 1 ? 16 : 8));
                long timescale = body.getInt() & 0xffffffffL;
                long duration = version == 1 ? body.getLong() : body.getInt() & 0xffffffffL;
                if (timescale > 0 && duration != 0xffffffffL && duration > 0)
                    mLength = duration * 1000 / timescale;
            } else if (type.equals("trak")) {
                parseMoov(body);
            } else if (type.equals("tkhd") && mVideoWidth == 0) {
                int version = body.get() & 0xff;
                body.position(body.position() + 3 + (version == 1 ? 32 : 20) + 8 + 8 + 36);
                int width = body.getInt() >>> 16;
                int height = body.getInt() >>> 16;
                if (width > 0 && height > 0) {
                    mVideoWidth = width;
                    mVideoHeight = height;
                }
            }
            moov.position(start + (int) size);
        }
    }

    /** Finds the first JPEG frame of an MJPEG stream and reads its size from the SOF marker. */
    private void readJpegSize(InputStream in) throws IOException {
        int prev = -1;
        int scanned = 0;
        // find the start of image, FF D8
        while (true) {
            int b = in.read();
            if (b < 0 || ++scanned > MAX_MJPEG_SCAN)
                return;
            if (prev == 0xff && b == 0xd8)
                break;
            prev = b;
        }
        DataInputStream din = new DataInputStream(in);
        while (true) {
            int marker = din.readUnsignedByte();
            if (marker != 0xff)
                return;
            int code = din.readUnsignedByte();
            while (code == 0xff)
                code = din.readUnsignedByte();
            int len = din.readUnsignedShort();
            boolean sof = code >= 0xc0 && code <= 0xcf && code != 0xc4 && code != 0xc8 && code != 0xcc;
            if (sof) {
                din.readUnsignedByte();
                mVideoHeight = din.readUnsignedShort();
                mVideoWidth = din.readUnsignedShort();
                return;
            }
            if (code == 0xda || len < 2)
                return;
            din.skipBytes(len - 2);
        }
    }
}
