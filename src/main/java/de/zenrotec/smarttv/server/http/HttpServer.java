package de.zenrotec.smarttv.server.http;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import de.zenrotec.smarttv.notifications.NotificationHelper;
import fi.iki.elonen.NanoHTTPD;

/**
 * Small HTTP server on NanoHTTPD. The service opens the socket and runs the ListenerRunnable;
 * each request is handed to serve(uri, params, files).
 */
public abstract class HttpServer extends NanoHTTPD
{
    public final String hostname = null;
    public final int port;
    public ServerSocket serverSocket;
    public Thread listenerThread;
    public final ThreadRunner asyncRunner = new ThreadRunner();
    public final TempFileManagerFactory tempFileManagerFactory = getTempFileManagerFactory();
    private final Set<Socket> openConnections = new HashSet<Socket>();

    public HttpServer(int port)
    {
        super(port);
        this.port = port;
    }

    /**
     * Handles one request. params holds the query and the form fields, files maps each uploaded
     * part to its temporary file ("" for an empty part).
     */
    public abstract Response serve(String uri, Map<String, String> params, Map<String, String> files);

    @Override
    public final NanoHTTPD.Response serve(IHTTPSession session)
    {
        Map<String, String> parts = new LinkedHashMap<String, String>();
        Map<String, String> files = new HashMap<String, String>();
        try
        {
            // Only POST and PUT bodies are parsed. For other methods parts stays empty and only
            // query parameters arrive.
            if (Method.POST.equals(session.getMethod()) || Method.PUT.equals(session.getMethod()))
                session.parseBody(parts);

            // Copied, so the form values added below don't change the session's own map.
            Map<String, String> params = new HashMap<String, String>(session.getParms());

            int fileCount = 0;
            for (Map.Entry<String, String> part : parts.entrySet())
            {
                String name = part.getKey();
                // A part counts as a form field only when params maps its name to null. Its temp
                // file is then read as UTF-8 text, and an empty path gives "".
                if (params.containsKey(name) && params.get(name) == null)
                {
                    // A part without a file name is a form field, whatever its content type
                    String value = part.getValue().length() > 0 ? new String(Files.readAllBytes(new File(part.getValue()).toPath()), StandardCharsets.UTF_8) : "";
                    params.put(name, value);
                }
                else
                {
                    // NanoHTTPD appends the count of the file parts before it to the name of each further file part
                    String count = String.valueOf(fileCount++);
                    if (fileCount > 1 && name.endsWith(count))
                        name = name.substring(0, name.length() - count.length());
                    files.put(name, part.getValue());
                }
            }

            return serve(session.getUri(), params, files);
        }
        catch (Exception e)
        {
            NotificationHelper.logError("Exception in request " + session.getUri(), e);
            // Any failure, body parsing included, becomes a 500 whose body is the exception's
            // toString.
            return newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    /**
     * Connection threads add and remove sockets concurrently, so access is synchronized.
     */
    public final synchronized void registerConnection(Socket socket)
    {
        openConnections.add(socket);
    }

    public final synchronized void unregisterConnection(Socket socket)
    {
        openConnections.remove(socket);
    }

    /**
     * Ignores null and swallows any failure to close.
     */
    public static void safeClose(Closeable closeable)
    {
        try
        {
            if (closeable != null)
                closeable.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Runs each connection on its own daemon thread.
     */
    public static final class ThreadRunner
    {
        /**
         * Used only to name threads; the first thread is #1.
         */
        private long requestCount;

        public void exec(Runnable code)
        {
            requestCount++;
            Thread thread = new Thread(code);
            // Daemon threads don't keep the JVM alive once only request threads remain.
            thread.setDaemon(true);
            thread.setName("NanoHttpd Request Processor (#" + requestCount + ")");
            thread.start();
        }
    }

    public class HttpSession extends HTTPSession
    {
        public HttpSession(TempFileManager tempFileManager, InputStream inputStream, OutputStream outputStream, InetAddress inetAddress)
        {
            super(tempFileManager, inputStream, outputStream, inetAddress);
        }
    }

    /**
     * A 200 answer with an HTML body.
     */
    public static class Response extends NanoHTTPD.Response
    {
        public Response(String msg)
        {
            // Encoded as UTF-8, so the length is the byte count, not the char count; "ä" is 1 char
            // but 2 bytes.
            this(msg.getBytes(StandardCharsets.UTF_8));
        }

        private Response(byte[] body)
        {
            super(Status.OK, MIME_HTML, new ByteArrayInputStream(body), body.length);
        }
    }
}
