package tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a TV that speaks DIAL, with the PlayTo receiver app that DialRenderer drives (a TV is
 * a device and is not rebuilt here): an HTTP server on 127.0.0.1 that gives its device description
 * at / and /apps/ (with the Application-URL header), answers GET /apps/PlayTo while the app is
 * installed, and keeps every POST body to /apps/PlayTo. A launch body makes it connect to the
 * socketUrl it names and report its play state there as the receiver app does; action=Pause, Play
 * and Stop bodies report paused, playing and stopped. It keeps the lines the phone writes on that
 * socket, as the receiver app reads its commands (such as seekTo:) there.
 */
public class DialTv {
    final String friendlyName;
    final String manufacturer;
    final String udn = "uuid:" + UUID.randomUUID();
    final List<String> bodies = new CopyOnWriteArrayList<>();
    final List<String> commands = new CopyOnWriteArrayList<>();
    volatile boolean appInstalled = true;
    volatile PrintStream receiver;
    HttpServer server;

    public DialTv(String friendlyName, String manufacturer) {
        this.friendlyName = friendlyName;
        this.manufacturer = manufacturer;
    }

    /** Starts the server on a free port of 127.0.0.1 and returns that port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return getPort();
    }

    public void stop() {
        server.stop(0);
        if (receiver != null)
            receiver.close();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setAppInstalled(boolean installed) {
        appInstalled = installed;
    }

    /** The bodies POSTed to /apps/PlayTo, in order. */
    public List<String> getBodies() {
        return bodies;
    }

    /** The lines the phone wrote on the command socket, such as "seekTo:125", in order. */
    public List<String> getCommands() {
        return commands;
    }

    /** Sends a line, such as "error:boom" or "playstate:playing", to the connected phone. */
    public void report(String line) {
        PrintStream out = receiver;
        if (out != null)
            out.println(line);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        byte[] body = new byte[0];
        if (path.equals("/") || path.equals("/apps/")) {
            status = 200;
            body = description().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
            exchange.getResponseHeaders().set("Application-URL", "http://127.0.0.1:" + getPort() + "/apps/");
        } else if (path.equals("/apps/PlayTo") && exchange.getRequestMethod().equals("POST")) {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            if (appInstalled) {
                status = 201;
                command(bodies.get(bodies.size() - 1));
            }
        } else if (path.equals("/apps/PlayTo") && appInstalled) {
            status = 200;
            body = "<service xmlns=\"urn:dial-multiscreen-org:schemas:dial\"><name>PlayTo</name><state>stopped</state></service>".getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>urn:dial-multiscreen-org:device:dial:1</deviceType>"
                + "<friendlyName>" + friendlyName + "</friendlyName><manufacturer>" + manufacturer + "</manufacturer>"
                + "<modelName>DIAL TV</modelName><modelNumber>1</modelNumber><UDN>" + udn + "</UDN></device></root>";
    }

    void command(String body) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String action = query.get("action");
        if ("Pause".equals(action))
            report("playstate:paused");
        else if ("Play".equals(action))
            report("playstate:playing");
        else if ("Stop".equals(action))
            report("playstate:stopped");
        else if (query.containsKey("socketUrl"))
            launch(query.get("socketUrl"));
    }

    /** Connects to the phone (its command server may still be starting) and reports the launch. */
    void launch(final String socketUrl) {
        Thread thread = new Thread(() -> {
            String[] hostPort = socketUrl.split(":");
            for (int attempt = 0; attempt < 50; attempt++) {
                try {
                    Socket socket = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
                    receiver = new PrintStream(socket.getOutputStream(), true, "UTF-8");
                    report("playstate:loading");
                    report("duration:60");
                    report("playstate:playing");
                    report("position:0");
                    read(socket);
                    return;
                } catch (IOException e) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Keeps each line the phone writes until the socket closes. */
    void read(Socket socket) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"))) {
            for (String line = in.readLine(); line != null; line = in.readLine())
                commands.add(line);
        } catch (IOException e) {
            // closed by the phone or by stop()
        }
    }
}
