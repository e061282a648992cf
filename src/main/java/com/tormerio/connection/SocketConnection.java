/*
 * Each connect creates a new Link that owns one socket, one writer executor and one reader thread.
 * The field link names the current Link. Every state change and every delivery checks against it,
 * so results from a replaced or disconnected Link are dropped. connect returns at once; success or
 * failure arrives later through the listener on the main thread. Only one failure per Link is
 * reported, because the first one marks it closed.
 */
package com.tormerio.connection;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * WebSocket client (RFC 6455, ws:// URLs) over a SocketChannel. A reader thread makes the handshake
 * and reads the frames; a writer thread sends text frames, pongs, the close answer and the keep-alive
 * pings of the ConnectionConfig. The reader's results reach the callback on the main thread as
 * Messages. A connection that is silent for longer than the ping timeout counts as lost.
 */
public class SocketConnection extends BaseConnection {
    /**
     * The fixed GUID from RFC 6455. The server must answer with the Base64 SHA-1 of the sent key
     * plus this string.
     */
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /**
     * TCP connect timeout in milliseconds; a failure within it is reported as code 2.
     */
    private static final int CONNECT_TIMEOUT = 8000;

    protected ConnectionListener callback;
    protected String[] headers;
    protected ConnectionConfig config;
    protected SocketChannel socketChannel;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    /**
     * Volatile because the reader, the writer and the main thread all compare against it to tell
     * whether their Link is still current.
     */
    private volatile Link link;

    /**
     * The threads are daemons, so an open connection does not keep the process from exiting.
     */
    private static final ThreadFactory DAEMON = new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SocketConnection-writer");
            t.setDaemon(true);
            return t;
        }
    };

    @Override
    public void connect(String urlString, Listener responseHandler) throws ConnectionException {
        // Connects without extra headers and with a new default ConnectionConfig.
        connect(urlString, null, responseHandler, new ConnectionConfig());
    }

    /**
     * Throws ConnectionException for a URL that cannot be parsed, that is not ws (wss is rejected
     * too), or that has no host. Otherwise it returns before any network work.
     */
    public void connect(String urlString, String[] headers, Listener responseHandler, ConnectionConfig config)
            throws ConnectionException {
        URI uri;
        try {
            uri = new URI(urlString);
        } catch (Exception e) {
            throw new ConnectionException("bad url: " + urlString);
        }
        if (!"ws".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            throw new ConnectionException("not a ws url: " + urlString);
        }
        // The earlier Link is closed without notice. Because link is replaced below, anything it
        // has already posted is dropped when it reaches the main thread.
        Link old = link;
        if (old != null) {
            old.close();
        }
        // responseHandler must be a ConnectionListener, or this cast throws ClassCastException.
        this.callback = (ConnectionListener) responseHandler;
        this.headers = headers;
        this.config = config;
        // The state is set before the reader starts, so isConnecting is true as soon as connect
        // returns.
        state = ConnectionState.CONNECTING;
        Link l = new Link(uri);
        link = l;
        Thread reader = new Thread(l, "SocketConnection-reader");
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public void send(String message) {
        final Link l = link;
        // Sending before the handshake succeeds or after a close is silently ignored.
        if (l == null || state != ConnectionState.CONNECTED) {
            return;
        }
        try {
            // The text is encoded on the caller's thread; the write happens on the writer thread,
            // so send never blocks on the socket.
            final byte[] data = message.getBytes("UTF-8");
            l.writer.execute(new Runnable() {
                public void run() {
                    l.writeFrame(1, data);
                }
            });
        } catch (Exception e) {
            // This also catches the RejectedExecutionException thrown when the writer has already
            // been shut down.
            e.printStackTrace();
        }
    }

    @Override
    public boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    @Override
    public boolean isConnecting() {
        return state == ConnectionState.CONNECTING;
    }

    /** Closes the socket; the callback hears nothing more from this connection. */
    @Override
    public void disconnect() {
        // The link is cleared before closing. Messages this Link has already posted then fail the
        // current-link check, and close posts nothing, so the callback hears nothing further.
        Link l = link;
        link = null;
        state = ConnectionState.DISCONNECTED;
        if (l != null) {
            l.close();
        }
    }

    /**
     * Runs on the main thread. A BooleanMessage with false produces no callback.
     */
    private void deliver(Message m) {
        if (callback == null) {
            return;
        }
        if (m instanceof TextMessage) {
            callback.onMessage(((TextMessage) m).text);
        } else if (m instanceof BinaryMessage) {
            callback.onBinaryMessage(((BinaryMessage) m).data);
        } else if (m instanceof BooleanMessage) {
            if (((BooleanMessage) m).enabled) {
                callback.onConnected();
            }
        } else if (m instanceof ErrorMessage) {
            callback.onError(((ErrorMessage) m).code, ((ErrorMessage) m).message);
        } else if (m instanceof EmptyMessage) {
            callback.onDisconnected();
        }
    }

    /** One connection attempt: its socket, its writer and its reader loop. */
    private final class Link implements Runnable {
        final URI uri;
        /**
         * Each Link has its own single-thread writer. All frames of a Link, including pings, pongs
         * and the close answer, are written in the order they were queued.
         */
        final ScheduledExecutorService writer = Executors.newSingleThreadScheduledExecutor(DAEMON);
        SocketChannel channel;
        OutputStream out;
        /**
         * Volatile because the reader, the writer and the main thread all set or read it.
         */
        volatile boolean closed;

        Link(URI uri) {
            this.uri = uri;
        }

        public void run() {
            try {
                channel = SocketChannel.open();
                socketChannel = channel;
                // Port 80 is used when the URL gives none.
                int port = uri.getPort() < 0 ? 80 : uri.getPort();
                channel.socket().connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT);
                out = channel.socket().getOutputStream();
            } catch (Exception e) {
                fail(2, "cannot connect: " + e.getMessage());
                return;
            }
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(channel.socket().getInputStream()));
                if (!handshake(in)) {
                    return;
                }
                // The state becomes CONNECTED only after the server's answer has been checked.
                setState(ConnectionState.CONNECTED);
                post(new BooleanMessage(true));
                // With keep-alive on, every blocking read gives up after the ping timeout. Any
                // incoming frame, including the server's pong, resets that wait. For example, with
                // an interval of 10000 and a timeout of 30000, pings go out every 10 s, and 30 s
                // of silence ends the connection with code 3.
                if (config.isKeepAliveEnabled()) {
                    channel.socket().setSoTimeout(config.getPingTimeout());
                    writer.scheduleAtFixedRate(new Runnable() {
                        public void run() {
                            writeFrame(9, new byte[0]);
                        }
                    }, config.getPingInterval(), config.getPingInterval(), TimeUnit.MILLISECONDS);
                }
                readFrames(in);
            } catch (SocketTimeoutException e) {
                fail(3, "no answer within the ping timeout");
            } catch (EOFException e) {
                fail(3, "connection lost");
            } catch (IOException e) {
                fail(3, "connection lost: " + e.getMessage());
            } catch (Exception e) {
                fail(5, "internal error: " + e);
            }
        }

        private boolean handshake(DataInputStream in) throws Exception {
            // Sixteen random bytes give a 24-character Base64 key.
            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
            // An empty path becomes "/", and the raw query is kept after "?".
            String path = uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath();
            if (uri.getRawQuery() != null) {
                path += "?" + uri.getRawQuery();
            }
            // The Host header carries the port only when the URL names one.
            StringBuilder request = new StringBuilder("GET ").append(path).append(" HTTP/1.1\r\n")
                    .append("Host: ").append(uri.getHost()).append(uri.getPort() < 0 ? "" : ":" + uri.getPort()).append("\r\n")
                    .append("Upgrade: websocket\r\nConnection: Upgrade\r\n")
                    .append("Sec-WebSocket-Key: ").append(key).append("\r\nSec-WebSocket-Version: 13\r\n");
            // Each extra header is sent as given and must already be a full "Name: value" line
            // without a line break.
            if (headers != null) {
                for (String header : headers) {
                    request.append(header).append("\r\n");
                }
            }
            // The blank line ends the HTTP request.
            out.write(request.append("\r\n").toString().getBytes("UTF-8"));
            out.flush();

            String status = readLine(in);
            // A null status means the stream ended before any answer; any status other than 101 is
            // reported as code 6.
            if (status == null || !status.startsWith("HTTP/1.1 101")) {
                fail(6, "handshake refused: " + status);
                return false;
            }
            String accept = null;
            // Header lines are read up to the blank line that ends them; if Sec-WebSocket-Accept
            // appears more than once, the last one counts.
            for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept")) {
                    accept = line.substring(colon + 1).trim();
                }
            }
            // A missing or different accept value fails with code 4 before the state becomes
            // CONNECTED.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).getBytes("US-ASCII"));
            if (!Base64.encodeToString(digest, Base64.NO_WRAP).equals(accept)) {
                fail(4, "wrong Sec-WebSocket-Accept");
                return false;
            }
            return true;
        }

        /**
         * Reads raw bytes up to LF and drops every CR. It returns null only when the stream ends
         * before any byte of the line.
         */
        private String readLine(DataInputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) {
                    return line.length() == 0 ? null : line.toString();
                }
                if (c != '\r') {
                    line.append((char) c);
                }
            }
            return line.toString();
        }

        /**
         * The loop stops when the Link is closed or when a read throws. A message split over
         * several frames is built up in fragments, and fragmentOpcode holds its first frame's
         * opcode.
         */
        private void readFrames(DataInputStream in) throws IOException {
            ByteArrayOutputStream fragments = null;
            int fragmentOpcode = 0;
            while (!closed) {
                int b0 = in.readUnsignedByte();
                int b1 = in.readUnsignedByte();
                // The top bit of the first byte marks the last frame of a message; the low four
                // bits are the opcode.
                boolean fin = (b0 & 0x80) != 0;
                int opcode = b0 & 0x0F;
                // Frames from the server must not be masked.
                if ((b1 & 0x80) != 0) {
                    fail(4, "masked frame from the server");
                    return;
                }
                // Length values 0 to 125 are the length itself, 126 means a 16-bit length follows,
                // and 127 means a 64-bit length follows. For example, 0x7E followed by 0x01 0x00
                // gives 256.
                long length = b1 & 0x7F;
                if (length == 126) {
                    length = in.readUnsignedShort();
                } else if (length == 127) {
                    length = in.readLong();
                }
                // A 64-bit length with its top bit set reads as negative. Checking before
                // allocation keeps the int cast and the buffer bounded. The limit applies to each
                // frame, not to a message built from fragments.
                if (length < 0 || length > config.getReadBufferSize()) {
                    fail(4, "frame too large: " + length);
                    return;
                }
                byte[] payload = new byte[(int) length];
                in.readFully(payload);

                if (opcode == 8) {
                    // The server closes: answer with its status code, then report a normal close.
                    final byte[] code = payload.length >= 2 ? new byte[] {payload[0], payload[1]} : new byte[0];
                    // Setting closed first ends this loop and makes writeFrame refuse everything
                    // but the close frame.
                    closed = true;
                    setState(ConnectionState.DISCONNECTED);
                    writer.execute(new Runnable() {
                        public void run() {
                            writeFrame(8, code);
                            closeChannel();
                        }
                    });
                    // shutdown, unlike shutdownNow, still runs the queued close answer and the
                    // channel close.
                    writer.shutdown();
                    post(new EmptyMessage());
                    return;
                } else if (opcode == 9) {
                    final byte[] ping = payload;
                    writer.execute(new Runnable() {
                        public void run() {
                            writeFrame(10, ping);
                        }
                    });
                    continue;
                } else if (opcode == 10) {
                    continue;
                } else if (opcode == 0) {
                    // A continuation frame is valid only while a split message is open. On its
                    // last frame, the joined bytes are delivered with the first frame's opcode.
                    if (fragments == null) {
                        fail(4, "continuation without a first frame");
                        return;
                    }
                    fragments.write(payload);
                    if (!fin) {
                        continue;
                    }
                    payload = fragments.toByteArray();
                    opcode = fragmentOpcode;
                    fragments = null;
                } else if ((opcode == 1 || opcode == 2) && fragments == null) {
                    if (!fin) {
                        fragments = new ByteArrayOutputStream();
                        fragments.write(payload);
                        fragmentOpcode = opcode;
                        continue;
                    }
                } else {
                    fail(4, "unexpected opcode " + opcode);
                    return;
                }
                // Opcode 1 is decoded as UTF-8 text; opcode 2 is passed on as bytes.
                post(opcode == 1 ? new TextMessage(new String(payload, "UTF-8")) : new BinaryMessage(payload));
            }
        }

        /** Writes one masked frame; runs on the writer thread (or the reader, before the handshake ends). */
        void writeFrame(int opcode, byte[] payload) {
            // After a close only the close frame itself may still go out.
            if (closed && opcode != 8) {
                return;
            }
            try {
                // Fourteen bytes is the largest header: two fixed bytes, eight length bytes and
                // four mask bytes.
                ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 14);
                // Every outgoing message is one frame with the final bit set.
                frame.write(0x80 | opcode);
                // The 0x80 bit marks the frame as masked, which client frames must be. For
                // example, a 300-byte payload gives 0xFE, 0x01, 0x2C.
                if (payload.length < 126) {
                    frame.write(0x80 | payload.length);
                } else if (payload.length <= 0xFFFF) {
                    frame.write(0x80 | 126);
                    frame.write(payload.length >> 8);
                    frame.write(payload.length & 0xFF);
                } else {
                    frame.write(0x80 | 127);
                    // The 64-bit length is written big-endian, most significant byte first.
                    for (int shift = 56; shift >= 0; shift -= 8) {
                        frame.write((int) ((long) payload.length >> shift) & 0xFF);
                    }
                }
                // Each frame gets a new random mask, and payload byte i is XORed with mask byte i
                // % 4.
                byte[] mask = new byte[4];
                random.nextBytes(mask);
                frame.write(mask);
                for (int i = 0; i < payload.length; i++) {
                    frame.write(payload[i] ^ mask[i % 4]);
                }
                out.write(frame.toByteArray());
                out.flush();
            } catch (IOException e) {
                // A failed write ends the Link with code 3, unless it is already closed.
                fail(3, "connection lost: " + e.getMessage());
            }
        }

        private void setState(ConnectionState s) {
            // Only the current Link may change the shared state, so a replaced Link cannot
            // overwrite the state of the newer one.
            if (link == this) {
                state = s;
            }
        }

        private void post(final Message m) {
            mainHandler.post(new Runnable() {
                public void run() {
                    // The check runs on the main thread when the message is delivered, so messages
                    // queued before a disconnect or a new connect are dropped.
                    if (link == Link.this) {
                        deliver(m);
                    }
                }
            });
        }

        private void fail(int code, String reason) {
            // Only the first failure of a Link is reported. The reader's catch after a close or a
            // write failure ends here.
            if (closed) {
                return;
            }
            closed = true;
            setState(ConnectionState.DISCONNECTED);
            // shutdownNow drops the pings and frames still queued. Closing the channel also makes
            // a read that is blocked in the reader throw.
            writer.shutdownNow();
            closeChannel();
            post(new ErrorMessage(code, reason));
        }

        /**
         * Unlike fail, it posts nothing and leaves the state to the caller.
         */
        void close() {
            closed = true;
            writer.shutdownNow();
            closeChannel();
        }

        private void closeChannel() {
            try {
                // The channel is null when SocketChannel.open itself failed.
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
