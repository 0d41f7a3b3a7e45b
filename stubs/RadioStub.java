/*
 * Stand-in for the servers that the app reaches and that can't be had here: a radio station's
 * stream with ICY titles and its playlists, the cover-art search (answered in the iTunes Search
 * shape), and the songs API of songs-api.example over HTTPS. Everything it answers comes from
 * the one list of songs below.
 *
 * Start it from the project's root: java stubs/RadioStub.java [http-port, default 8765]
 * It serves http://127.0.0.1:<port>/stream, /radio.pls, /radio.m3u and /search, and
 * https://songs-api.example/v1/songs on port 443 (as root), with a self-signed certificate that
 * it makes with keytool into stubs/stub.jks the first time. The app's JVM reaches it through
 * stubs/hosts and that keystore (see the surefire argLine in pom.xml).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RadioStub {

    // artist, title, likes, dislikes, lyrics, youtube, cifra, artwork link
    static final String[][] SONGS = {
            {"Julio Iglesias", "Hey", "120", "4", "Hey, I know that you are leaving\nthat the love is not enough",
                    "https://www.youtube.com/watch?v=hey", "https://www.cifraclub.com.br/julio-iglesias/hey/",
                    "https://covers.example/julio-iglesias/hey/100x100bb.jpg"},
            {"Julio Iglesias", "Abrazame", "87", "2", "Abrazame y no me digas nada",
                    "https://www.youtube.com/watch?v=abrazame", "https://www.cifraclub.com.br/julio-iglesias/abrazame/",
                    "https://covers.example/julio-iglesias/abrazame/100x100bb.jpg"},
    };
    // What the stream plays, a title every SECONDS: a song, a jingle that the songs API doesn't
    // know, a break with an empty title, then the next song.
    static final String[] PLAYS = {"Julio Iglesias - Hey", "Station jingle", "", "Julio Iglesias - Abrazame"};
    static final int SECONDS = 2;
    static final int META_INT = 1024;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String stream = "http://127.0.0.1:" + port + "/stream";
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/stream", RadioStub::stream);
        http.createContext("/radio.pls", ex -> send(ex, "[playlist]\nNumberOfEntries=1\nFile1=" + stream + "\nTitle1=Stub radio\nLength1=-1\nVersion=2\n"));
        http.createContext("/radio.m3u", ex -> send(ex, "#EXTM3U\n#EXTINF:-1,Stub radio\n" + stream + "\n"));
        http.createContext("/search", ex -> {
            String term = query(ex).getOrDefault("term", "").toLowerCase();
            StringBuilder results = new StringBuilder();
            int count = 0;
            for (String[] song : SONGS) {
                // A result comes back only when the term holds both the whole artist and the whole
                // title, unlike the iTunes Search API, which also matches partial terms and
                // returns other tracks.
                if (term.contains(song[0].toLowerCase()) && term.contains(song[1].toLowerCase())) {
                    results.append(count++ > 0 ? "," : "").append("{\"artistName\":").append(json(song[0]))
                            .append(",\"trackName\":").append(json(song[1])).append(",\"artworkUrl100\":").append(json(song[7])).append('}');
                }
            }
            send(ex, "{\"resultCount\":" + count + ",\"results\":[" + results + "]}");
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/v1/songs", ex -> {
            Map<String, String> q = query(ex);
            // like a real API, it takes a moment to answer
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            String body = "{}";
            for (String[] song : SONGS) {
                if (song[0].equalsIgnoreCase(q.get("artist")) && song[1].equalsIgnoreCase(q.get("title"))) {
                    body = "{\"likes\":" + song[2] + ",\"dislikes\":" + song[3] + ",\"lyrics\":" + json(song[4])
                            + ",\"youtube\":" + json(song[5]) + ",\"cifra\":" + json(song[6]) + "}";
                }
            }
            send(ex, body);
        });
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        System.out.println("RadioStub: " + stream + ", http://127.0.0.1:" + port + "/radio.pls, /radio.m3u, /search; https://songs-api.example/v1/songs on 443");
    }

    // Silence in runs of META_INT bytes, each followed by the metadata block of the current title
    static void stream(HttpExchange ex) {
        long start = System.currentTimeMillis();
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("icy-name", "Stub radio");
            ex.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
            ex.sendResponseHeaders(200, 0);
            while (true) {
                // Zero bytes fill the gaps between metadata blocks, unlike a real station, which
                // sends audio frames there, so a decoder gets no playable sound from this stream.
                out.write(new byte[META_INT]);
                String title = PLAYS[(int) ((System.currentTimeMillis() - start) / 1000 / SECONDS % PLAYS.length)];
                byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
                block[0] = (byte) ((block.length - 1) / 16);
                System.arraycopy(text, 0, block, 1, text.length);
                out.write(block);
                out.flush();
                Thread.sleep(100);
            }
        } catch (Exception e) {
            // the listener went away
        }
    }

    static void send(HttpExchange ex, String body) {
        try (OutputStream out = ex.getResponseBody()) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            out.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static SSLContext sslContext() throws Exception {
        File store = new File("stubs/stub.jks");
        if (!store.exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "songs-api",
                    "-keyalg", "RSA", "-dname", "CN=songs-api.example", "-ext", "SAN=dns:songs-api.example",
                    "-validity", "3650", "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start().waitFor();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
