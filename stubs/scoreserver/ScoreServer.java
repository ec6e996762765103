/*
 * Stand-in for the game's online score server, for local testing only (it is not the real
 * server). Both canvases send GET requests to strings[1] of /t.t, which is
 * http://localhost:18765/lk:
 *   ?a=<name>,<game>,<platform>,<version>   -> a new player code in digits; an empty name is
 *                                              refused with a reply starting with '~'
 *   ?b=<code>,<game>,<days>,<playTime>,<score>,<platform>,<version>,<gamesStarted>
 *                                           -> x|y|rank|name1|score1|...|name5|score5|
 * A code it does not know (one handed out before a restart) is entered under its digits as the
 * name. A malformed request gets '~bad request'. Codes and scores live in memory only.
 * Start: java -cp target/classes scoreserver.ScoreServer [port]      (default port 18765)
 * or:    javac --release 8 -d /tmp/ss stubs/scoreserver/ScoreServer.java && java -cp /tmp/ss scoreserver.ScoreServer
 * From a test: ScoreServer s = new ScoreServer(); int port = s.start(0); ... s.stop();
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    public static final int DEFAULT_PORT = 18765;

    private final Map<Integer, String> players = new HashMap<Integer, String>();
    private final List<String> scoreNames = new ArrayList<String>();
    private final List<Integer> scores = new ArrayList<Integer>();
    private int nextCode = 1001;
    private HttpServer server;

    /** Starts listening on localhost; port 0 picks a free port. Returns the port in use. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/lk", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = reply(exchange.getRequestURI().getRawQuery()).getBytes("US-ASCII");
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Answers one query string (the part after '?'). Never returns an empty reply. */
    public synchronized String reply(String query) {
        if (query == null || query.length() < 2 || query.charAt(1) != '=') {
            return "~bad request";
        }
        String[] fields = query.substring(2).split(",", -1);
        try {
            if (query.charAt(0) == 'a' && fields.length >= 4) {
                if (fields[0].length() == 0) {
                    return "~no name";
                }
                int code = nextCode++;
                players.put(code, decodeName(fields[0]));
                return String.valueOf(code);
            }
            if (query.charAt(0) == 'b' && fields.length >= 8) {
                String name = players.get(Integer.parseInt(fields[0]));
                if (name == null) {
                    name = fields[0];
                }
                return addScore(name, Integer.parseInt(fields[4]));
            }
        } catch (NumberFormatException e) {
            // falls through to the refusal
        }
        return "~bad request";
    }

    private String addScore(String name, int score) {
        int at = 0;
        while (at < scores.size() && scores.get(at) >= score) {
            at++;
        }
        scores.add(at, score);
        scoreNames.add(at, name);
        // Rank 1 = best; equal scores share the better place.
        int rank = 1;
        while (rank - 1 < scores.size() && scores.get(rank - 1) > score) {
            rank++;
        }
        // The game skips the first two fields; here they are the number of scores held and the
        // place the new entry was stored at.
        StringBuilder out = new StringBuilder();
        out.append(scores.size()).append('|').append(at + 1).append('|').append(rank).append('|');
        for (int i = 0; i < 5; i++) {
            if (i < scores.size()) {
                out.append(scoreNames.get(i)).append('|').append(scores.get(i)).append('|');
            } else {
                out.append("-|0|");
            }
        }
        return out.toString();
    }

    /**
     * Undoes the game's encodeName: letters A-Z and digits pass, any other character was sent as
     * two letters a-p (high nibble, low nibble). Unprintable characters and '|' become '?'.
     */
    static String decodeName(String encoded) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            if (c >= 'a' && c <= 'p' && i + 1 < encoded.length()) {
                c = (char) ((c - 'a') << 4 | (encoded.charAt(++i) - 'a') & 0xf);
            }
            out.append(c < 32 || c > 126 || c == '|' ? '?' : c);
        }
        return out.toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new ScoreServer().start(port);
        System.out.println("Score stand-in listening on http://localhost:" + port + "/lk");
    }
}
