/*
 * Stand-in for libVLC's Media (org.videolan.libvlc). The real libVLC is a native renderer that runs
 * only on Android devices, so the app is built here against this plain-Java stand-in instead.
 *
 * A Media names what to play: a local file (path or file: URI) or a network URL (http, https,
 * rtsp). MediaPlayer asks it, off the main thread, to reach the media: the file must exist and
 * hold data; a network media's host and port must accept a TCP connection, and an HTTP one must
 * answer with a success status. While reaching it, the Media reads what it can about the media:
 * an MP4's length (moov/mvhd duration and timescale) and its video size (the first tkhd with a
 * size), or, for an HTTP MJPEG stream, the size of its first JPEG frame. A live stream has length 0.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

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
