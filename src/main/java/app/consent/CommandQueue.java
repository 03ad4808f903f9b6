/*
 * Carries game moves between this device and a remote game server. Outgoing commands get a "~"
 * terminator and go into the SenderThread's pending list; its run loop sends them and polls the
 * server through RemoteApi, and any MOVES text that comes back is split on "~" into the incoming
 * queue. takeMessage then removes the first incoming entry that starts with a given key and "|".
 * Each list has its own lock, taken only around its own reads and writes.
 */
package app.consent;

import android.text.TextUtils;

import java.util.ArrayList;

public class CommandQueue {
    private SenderThread sender;
    private final Object lock = new Object();
    private ArrayList<String> queue = new ArrayList<String>();

    public CommandQueue() {
        this.sender = new SenderThread(this);
    }

    /**
     * Splits on "~" and keeps only non-empty pieces, so "a|1~~b|2~" adds "a|1" and "b|2"; null
     * input is ignored.
     */
    public void enqueueMessages(final String commands) {
        if (commands == null) return;

        synchronized (lock) {
            final String[] parts = commands.split("~");
            if (parts == null) return;

            for (int f = 0; f < parts.length; f++) {
                final String value = parts[f];
                if (value != null && value.length() > 0) queue.add(parts[f]);
            }
        }
    }

    /**
     * Scans in arrival order, removes the first entry starting with the key and "|", and returns
     * the text after it; when nothing matches it returns null and leaves every entry queued.
     */
    public String takeMessage(final String action) {
        synchronized (lock) {
            if (queue.size() != 0) {
                int length = action.length();
                for (int f = 0; f < queue.size(); f++) {
                    if (queue.get(f).startsWith(action + "|")) {
                        // For key "move" and entry "move|7C", length is 4 and ++length makes 5, so
                        // substring(5) gives "7C".
                        final String response = new String(queue.get(f).substring(++length));
                        queue.remove(f);
                        return response;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Empty commands are dropped; the rest get the same "~" separator that enqueueMessages splits
     * on.
     */
    public void send(final String command) {
        if (command.length() > 0) {
            sender.enqueue(command + "~");
        }
    }

    /**
     * Both userId and gameId must be non-zero, and busy false, before anything is sent. needsStart
     * and needsGame are one-shot requests cleared before their call, while status, time and
     * nopCount keep the latest server results.
     */
    class SenderThread extends Thread {
        private boolean busy = false;
        private int userId = 0;
        private int gameId = 0;
        private int pollMode = 0;
        private long lastSentAt = 0;
        private int status = 0;
        private int time = 0;
        private int nopCount = 0;
        /**
         * Outgoing commands, each already ending in "~", are taken oldest first under this
         * thread's own lock.
         */
        private ArrayList<String> pending = new ArrayList<String>();
        private final Object lock = new Object();
        private boolean needsStart = false;
        private int player1 = 0;
        private int player2 = 0;
        private boolean needsGame = false;
        private CommandQueue owner;

        SenderThread(CommandQueue owner) {
            super();
            this.owner = owner;
        }

        /**
         * Removes and returns the oldest pending command, or null when none is waiting.
         */
        private String pollPending() {
            synchronized (lock) {
                if (pending.size() > 0) {
                    final String value = new String(pending.get(0));
                    pending.remove(0);
                    return value;
                }
            }
            return null;
        }

        /**
         * Wakes every 75 ms, and any exception, including an interrupt during sleep, ends the
         * loop. With pollMode above 0, each round sends at most one pending command through
         * exchangeMoves and also calls it once 850 ms have passed. Otherwise it drains pending
         * commands with sendMove and polls with pollMoves every 850 ms.
         */
        @SuppressWarnings("BusyWait")
        public void run() {
            boolean isDone = false;

            while (!isInterrupted() && !isDone) {
                try {
                    //noinspection CallToThreadSleep
                    Thread.sleep(75);
                    if (!busy) {
                        // Nothing is sent until both ids are known.
                        if (userId == 0 || gameId == 0) continue;

                        // The start and sync requests run before any move traffic in the same
                        // round.
                        if (needsStart) {
                            needsStart = false;

                            status = RemoteApi.startGame(userId, gameId, player1, player2);
                            if (isInterrupted()) break;
                        }

                        if (needsGame) {
                            needsGame = false;

                            status = RemoteApi.syncGame(userId, gameId);
                            if (isInterrupted()) break;
                        }

                        if (pollMode > 0) {
                            final String request = pollPending();

                            boolean needToPoll = false;

                            final long now = System.currentTimeMillis();
                            // For example, with lastSentAt at 1000 and now at 1900, 900 >= 850, so
                            // an exchange runs even with no request.
                            if (request != null || (now - lastSentAt) >= 850) needToPoll = true;

                            if (needToPoll) {
                                final StringBuffer outputMoves = new StringBuffer("");
                                status = RemoteApi.exchangeMoves(userId, gameId, request, outputMoves);

                                // Sacamos NOP
                                nopCount = AppUtils.getIntParam(outputMoves.toString(), "NOP=");

                                // Sacamos TIME
                                time = AppUtils.getIntParam(outputMoves.toString(), "TIME=");

                                // Sacamos MOVES
                                final String moves = AppUtils.getStringParam(outputMoves.toString(), "MOVES=");
                                // Returned moves go through owner.enqueueMessages, where
                                // takeMessage can find them by key.
                                if (!TextUtils.isEmpty(moves)) forwardMoves(moves);

                                // The timer restarts only after the call returns, so retries
                                // inside RemoteApi lengthen the gap.
                                lastSentAt = System.currentTimeMillis();
                            }
                        } else {
                            // Sends pending commands in order with a 75 ms pause after each,
                            // stopping early on interrupt, busy or a cleared id; unsent commands
                            // wait for a later round.
                            while (true) {
                                final String request = pollPending();
                                if (request != null) {
                                    // Send command.
                                    time = 0;
                                    status = RemoteApi.sendMove(userId, gameId, request);
                                    //noinspection BusyWait
                                    Thread.sleep(75);
                                    if (isInterrupted() || busy || userId == 0 || gameId == 0) break;
                                } else break;
                            }

                            final long now = System.currentTimeMillis();
                            if ((now - lastSentAt) >= 850) {
                                final StringBuffer outputMoves = new StringBuffer("");
                                status = RemoteApi.pollMoves(userId, gameId, outputMoves);

                                // Sacamos TIME
                                time = AppUtils.getIntParam(outputMoves.toString(), "TIME=");

                                // Sacamos MOVES
                                final String moves = AppUtils.getStringParam(outputMoves.toString(), "MOVES=");
                                if (!TextUtils.isEmpty(moves)) forwardMoves(moves);

                                lastSentAt = System.currentTimeMillis();
                            }
                        }
                    }
                } catch (Exception e) {
                    isDone = true;
                }
            }
        }


        private void forwardMoves(final String movesStr) {
            owner.enqueueMessages(movesStr);
        }

        /**
         * Called through CommandQueue.send from any thread; the lock keeps these adds apart from
         * pollPending.
         */
        public void enqueue(final String request) {
            synchronized (lock) {
                pending.add(request);
            }
        }
    }

}
