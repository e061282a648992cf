/*
 * Stand-in server (not app code): the remote configuration files. GET .../<Name>.pa answers the plain
 * plist stubs/server/data/config/<Name>.plist in the format that the app's CipherCodec reads (enciphered
 * with the app's own CipherCodec, whose key stays where the app keeps it); GET .../<Name>.plist answers
 * the plist as it is.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.tormerio.util.CipherCodec;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class ConfigFiles {

    private ConfigFiles() {
    }

    static void register(StubServer server) {
        // https://config.example/barcode/android/client/{HSRemoteConfig,AAK}.pa
        server.route("config.example", "/barcode/android/client/", ConfigFiles::serve);
        // http://files.scanapp.example/barcode/client/{BAK,EAK}.pa
        server.route("files.scanapp.example", "/barcode/client/", ConfigFiles::serve);
    }

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String file = path.substring(path.lastIndexOf('/') + 1);
        if (file.endsWith(".plist")) {
            StubServer.sendFile(ex, StubServer.data("config/" + file), "application/x-plist");
        } else if (file.endsWith(".pa")) {
            File plist = StubServer.data("config/" + file.substring(0, file.length() - 3) + ".plist");
            if (!plist.isFile()) {
                StubServer.sendFile(ex, plist, null);
                return;
            }
            StubServer.send(ex, 200, "application/octet-stream", encode(plist));
        } else {
            StubServer.send(ex, 404, "text/plain", ("no config " + file).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The plist file in CipherCodec's format (zlib deflate, then AES), as the app saves its .pa files. */
    static byte[] encode(File plist) throws IOException {
        StubServer.ensureBouncyCastle();
        return CipherCodec.compressAndEncrypt(new String(Files.readAllBytes(plist.toPath()), StandardCharsets.UTF_8));
    }

    /** Writes a .pa file from a plist: ConfigFiles <in.plist> <out.pa> (how src/main/assets/HSRemoteConfig.pa is made). */
    public static void main(String[] args) throws IOException {
        Files.write(new File(args[1]).toPath(), encode(new File(args[0])));
    }
}
