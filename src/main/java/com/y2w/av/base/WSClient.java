/*
 * Wraps a java_websocket client for the signalling channel and moves its message, close and error
 * callbacks onto a LooperExecutor, so they run one at a time, in arrival order, on that executor's
 * thread. connect blocks until the handshake ends. send writes to the socket from the calling
 * thread. disconnect is queued on the executor behind earlier tasks.
 */
package com.y2w.av.base;

import com.y2w.av.rtc.LooperExecutor;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * The signalling WebSocket. Events are handed to the executor's thread.
 */
public class WSClient {

    /**
     * Of these, the message, close and socket-error callbacks run on the executor; send's not-open
     * error runs on the caller's thread.
     */
    public interface WebSocketChannelEvents {
        void onWebSocketMessage(final String message);
        void onWebSocketClose();
        void onWebSocketError(final String description);
    }

    private final LooperExecutor executor;
    private final WebSocketChannelEvents events;
    /**
     * Null until connect runs; each call to connect replaces it with a new client.
     */
    private WebSocketClient ws;

    public WSClient(LooperExecutor executor, WebSocketChannelEvents events) {
        this.executor = executor;
        this.events = events;
    }

    /**
     * Returns once the socket is open, so sends queued after it on the executor follow in order.
     */
    public void connect(String url) {
        ws = new WebSocketClient(URI.create(url)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(final String message) {
                // Posting rather than calling directly keeps the handler off the socket's read
                // thread.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        events.onWebSocketMessage(message);
                    }
                });
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        events.onWebSocketClose();
                    }
                });
            }

            @Override
            public void onError(final Exception ex) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // String.valueOf turns a null exception message into the text "null"
                        // instead of passing null on.
                        events.onWebSocketError(String.valueOf(ex.getMessage()));
                    }
                });
            }
        };
        try {
            ws.connectBlocking();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; ws stays set even if the open did not
            // finish.
            Thread.currentThread().interrupt();
        }
    }

    public void send(String message) {
        if (ws != null && ws.isOpen()) {
            ws.send(message);
        } else {
            // Reached before connect or after the socket closes; this error runs on the calling
            // thread, not the executor.
            events.onWebSocketError("WebSocket is not open");
        }
    }

    /**
     * Closes on the executor, after the sends queued before it.
     */
    public void disconnect(final boolean waitForComplete) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (ws == null) {
                    return;
                }
                if (waitForComplete) {
                    try {
                        // Blocks the executor thread until the close handshake ends, so the
                        // onClose task it posts runs only after this one.
                        ws.closeBlocking();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    ws.close();
                }
            }
        });
    }
}
