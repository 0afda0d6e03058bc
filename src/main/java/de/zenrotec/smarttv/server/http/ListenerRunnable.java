/*
 * Runs the HTTP server's accept loop on its own thread: each accepted socket is registered with
 * the server, given a read timeout and passed to the server's async runner. On the worker, an
 * HttpSession bound to the socket's streams, a fresh temp file manager and the client address runs
 * requests until the socket closes. The worker then closes the streams and socket and unregisters
 * the connection. The server socket must already be bound before run starts, as BackgroundService
 * arranges.
 */
package de.zenrotec.smarttv.server.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * Accepts connections and hands each one to the server's async runner.
 */
public final class ListenerRunnable implements Runnable
{

    /**
     * Shared with every worker: the runnable reads its serverSocket, asyncRunner and
     * tempFileManagerFactory.
     */
    final HttpServer server;

    public ListenerRunnable(HttpServer httpServer)
    {
        this.server = httpServer;
    }

    @Override
    public final void run()
    {
        // A do-while, so one accept is attempted even if the socket is already closed; that accept
        // fails, the IOException is swallowed and the loop ends.
        do
        {
            try
            {
                final Socket finalAccept = server.serverSocket.accept();
                server.registerConnection(finalAccept);
                // Bounds how long a read on this connection may block.
                finalAccept.setSoTimeout(HttpServer.SOCKET_READ_TIMEOUT);
                // The input stream is taken here on the listener thread; the output stream is
                // taken later on the worker thread.
                final InputStream inputStream = finalAccept.getInputStream();
                server.asyncRunner.exec(new Runnable()
                {

                    @Override
                    public final void run()
                    {
                        OutputStream outputStream = null;
                        try
                        {
                            outputStream = finalAccept.getOutputStream();
                            HttpServer.TempFileManager tempFileManager = server.tempFileManagerFactory.create();
                            HttpServer.HttpSession session = server.new HttpSession(tempFileManager, inputStream, outputStream, finalAccept.getInetAddress());

                            // One connection can carry several requests; the loop ends only when
                            // the socket is closed or execute throws.
                            while (!finalAccept.isClosed())
                            {
                                session.execute();
                            }
                        }
                        catch (Exception e)
                        {
                            // A shutdown of the connection is expected and not logged
                            if (!(e instanceof SocketException && "NanoHttpd Shutdown".equals(e.getMessage())))
                            {
                                e.printStackTrace();
                            }
                        }
                        finally
                        {
                            // Runs however the session ended, so the connection is always
                            // unregistered after its streams and socket are closed.
                            HttpServer.safeClose(outputStream);
                            HttpServer.safeClose(inputStream);
                            HttpServer.safeClose(finalAccept);
                            server.unregisterConnection(finalAccept);
                        }
                    }
                });

            }
            catch (IOException e)
            {
            }
        }
        while (!server.serverSocket.isClosed());
    }
}
