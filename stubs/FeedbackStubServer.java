// Stand-in for the feedback service that Help > Send Feedback posts to, for local runs and tests only; not the real service.
// Run: java stubs/FeedbackStubServer.java <port, 0 = any free port> [record file]
// Start the viewer with -Dnet.ralsania.dataviewer.ui.feedback.FeedbackDialog.endpoint=http://127.0.0.1:<port>/api/feedback
// Every POST body is printed and, with a record file, appended to it as one line; the answer is 201.
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class FeedbackStubServer {
    public static void main(String[] aArgs) throws IOException {
        Path record = aArgs.length > 1 ? Path.of(aArgs[1]) : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(aArgs[0])), 0);
        server.createContext("/api/feedback", ex -> {
            try (ex) {
                if (!"POST".equals(ex.getRequestMethod())) {
                    ex.sendResponseHeaders(405, -1);
                    return;
                }
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println(body);
                if (record != null) {
                    Files.writeString(record, body.replace('\n', ' ') + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                byte[] answer = "{\"status\":\"received\"}".getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(201, answer.length);
                ex.getResponseBody().write(answer);
            }
        });
        server.start();
        System.out.println("Feedback stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/api/feedback");
    }
}
