/*
 * Serializes commands to a Bluetooth serial link: producers enqueue write or read entries, and one
 * background thread sends them one at a time, waiting for a single reply or a timeout before
 * sending the next. Incoming lines arrive through onResponseReceived, which gathers bracketed
 * multi-line blocks into one string and hands each complete reply to the processor. The processor
 * uses a one-permit semaphore as a reply-pending flag. A reply that comes while a command is
 * waiting goes to that command's listener, and any other reply goes to the active command
 * listener. The protocol type is only stored here for callers and is not used within this class.
 */
package valvadex.ai_google.almando_control.device;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import valvadex.ai_google.almando_control.bluetooth.BluetoothSerialImplementation;
import valvadex.ai_google.almando_control.services.AppLog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CommandQueue implements BluetoothSerialImplementation.BluetoothSerialCommunicationListener {
    private static final String TAG = "CommandQueue";

    public enum ProtocolType {
        DEFAULT,
        ADVANCED
    }

    public interface CommandListener {
        void onCommandReceived(@NonNull String response);
    }

    /**
     * Receives replies that arrive while no sent command is waiting for one.
     */
    CommandListener activeCommandListener;
    private final int COMMAND_TYPE_WRITE = 0;
    private final int COMMAND_TYPE_READ = 1;
    private final String MULTILINE_OPENING_CHAR = "[";
    private final String MULTILINE_CLOSING_CHAR = "]";

    /**
     * Default per-command wait for a reply, used unless the four-argument putReadCommand sets
     * another.
     */
    private final long READ_TIMEOUT = 5;    // In seconds.

    private ProtocolType protocolType = ProtocolType.DEFAULT;
    /**
     * Accumulates the lines between the opening and closing bracket lines; each line is prefixed
     * with a newline, so lines a and b give "\na\nb".
     */
    private String multilineResponse = "";
    private boolean processingMultilineResponse = false;
    private LinkedBlockingQueue<InternalCommandEntry> queue = new LinkedBlockingQueue<>();
    private QueueProcessor processor;

    public CommandQueue(BluetoothSerialImplementation serialImplementation) {
        // The serial listener is registered before the processing thread starts, and the processor
        // keeps this queue to take entries from it.
        processor = new QueueProcessor(this, serialImplementation);
        serialImplementation.setCommunicationListener(this);

        Thread thread = new Thread(processor);
        thread.start();
    }

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    public CommandListener getActiveCommandListener() {
        return activeCommandListener;
    }

    public void setActiveCommandListener(CommandListener activeCommandListener) {
        this.activeCommandListener = activeCommandListener;
    }

    @Override
    public void onResponseReceived(String response) {
        AppLog.d(TAG, "onResponseReceived", response);

        // A lone opening bracket line starts a block; another one before the close discards any
        // partial block.
        if (response.equals(MULTILINE_OPENING_CHAR)) {
            multilineResponse = "";
            processingMultilineResponse = true;

        } else if (response.equals(MULTILINE_CLOSING_CHAR)) {
            // A closing bracket with no block open is dropped.
            if (processingMultilineResponse) {
                processingMultilineResponse = false;

                // For a command queued with ignoreActiveMessages, the whole block is discarded: it
                // reaches neither the command's listener nor the active listener, and it does not
                // count as the command's reply.
                if (!processor.mustIgnoreActiveResponsesForActiveCommand()) {
                    processor.onResponseReceived(multilineResponse);
                }

                multilineResponse = "";
            }

        } else {
            if (processingMultilineResponse) {
                multilineResponse += "\n" + response;
            } else {
                // Single-line replies are passed on regardless of the ignore flag, which affects
                // only bracketed blocks.
                processor.onResponseReceived(response);
            }
        }
    }

    public LinkedBlockingQueue<InternalCommandEntry> getQueue() {
        return queue;
    }

    /**
     * Clear the pending queue.
     */
    public void reset() {
        // Drops entries not yet taken; a command already sent keeps waiting for its reply or
        // timeout.
        queue.clear();
    }

    /**
     * Writes go through the same wait as reads: the processor still waits for one reply or the
     * timeout, and with no listener the reply is consumed silently.
     */
    public void putWriteCommand(String command) {
        AppLog.d(TAG, "putWriteCommand", command);
        InternalCommandEntry commandEntry = new InternalCommandEntry();
        commandEntry.command = command;
        commandEntry.type = COMMAND_TYPE_WRITE;
        queue.add(commandEntry);
    }

    public void putReadCommand(String command, @Nullable AlmandoDevice.CommandResultListener listener) {
        AppLog.d(TAG, "putReadCommand", command);
        InternalCommandEntry commandEntry = new InternalCommandEntry();
        commandEntry.command = command;
        commandEntry.listener = listener;
        commandEntry.type = COMMAND_TYPE_READ;
        queue.add(commandEntry);
    }

    public void putReadCommand(String command, @Nullable AlmandoDevice.CommandResultListener listener, boolean
            ignoreActiveMessages) {
        AppLog.d(TAG, "putReadCommand", command);
        InternalCommandEntry commandEntry = new InternalCommandEntry();
        commandEntry.command = command;
        commandEntry.listener = listener;
        commandEntry.type = COMMAND_TYPE_READ;
        commandEntry.ignoreActiveMessages = ignoreActiveMessages;
        queue.add(commandEntry);
    }

    public void putReadCommand(String command, long timeout, @Nullable AlmandoDevice.CommandResultListener listener,
                               boolean ignoreActiveMessages) {
        AppLog.d(TAG, "putReadCommand", command + " (using timeout: " + Long.toString(timeout) + ")");
        InternalCommandEntry commandEntry = new InternalCommandEntry();
        commandEntry.command = command;
        commandEntry.listener = listener;
        commandEntry.type = COMMAND_TYPE_READ;
        commandEntry.timeout = timeout;
        commandEntry.ignoreActiveMessages = ignoreActiveMessages;
        queue.add(commandEntry);
    }

    /**
     * One queued command; timeout is in seconds, and a null command is skipped by the processor.
     */
    public class InternalCommandEntry {
        String command;
        int type;   // COMMAND_TYPE_WRITE or COMMAND_TYPE_READ.
        long timeout = READ_TIMEOUT;
        boolean ignoreActiveMessages = false;
        AlmandoDevice.CommandResultListener listener;
    }

    /**
     * Runs on the thread started by the constructor; the semaphore holds 1 permit when idle and 0
     * while a sent command awaits its reply.
     */
    private class QueueProcessor implements Runnable {
        private CommandQueue commandQueue;
        private BluetoothSerialImplementation serialImplementation;
        private Semaphore responseSemaphore;
        /**
         * Checked only between entries, so a thread blocked in take stops only after the next
         * entry has been taken and processed.
         */
        boolean stopped = false;

        public QueueProcessor(@NonNull CommandQueue commandQueue, @NonNull BluetoothSerialImplementation
                serialImplementation) {
            this.commandQueue = commandQueue;
            this.serialImplementation = serialImplementation;
            responseSemaphore = new Semaphore(1);
        }

        public void requestStop() {
            this.stopped = true;
        }

        @Override
        public void run() {
            AppLog.d(TAG, "QueueProcessor", "run");
            while (!stopped) {
                try {
                    // Blocks until an entry is queued.
                    InternalCommandEntry commandEntry = commandQueue.getQueue().take();
                    if (commandEntry.command != null) {
                        AppLog.d(TAG, "QueueProcessor",
                                "New command detected: " + commandEntry.command);
                        // Takes the single permit, which is free here because every completed
                        // iteration ends by releasing it.
                        responseSemaphore.acquire();
                        pendingCommandEntry = commandEntry;
                        // Written once pending, so a reply that comes at once answers it.
                        serialImplementation.write(commandEntry.command);
                        // Waits for onResponseReceived to release the permit; taking it back here
                        // sets the count to 0 again until the release below returns it to 1.
                        boolean acquired = responseSemaphore.tryAcquire(commandEntry.timeout, TimeUnit.SECONDS);
                        // Shares the monitor of the synchronized onResponseReceived, so no reply
                        // can be handled between this check and the release.
                        synchronized (this) {
                            // A reply that came just after the timeout has released the permit
                            // and answered the command; taking that permit keeps a single one.
                            if (!acquired) acquired = responseSemaphore.tryAcquire();
                            if (!acquired) {
                                AppLog.w(TAG, "QueueProcessor", "timeout");
                                if (commandEntry.listener != null) {
                                    // Replies reach the listeners on the main thread, so the timeout does too.
                                    final AlmandoDevice.CommandResultListener listener = commandEntry.listener;
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            listener.onFailure();
                                        }
                                    });
                                }
                            }
                            // The permit is returned in both outcomes, leaving the count at 1 for
                            // the next command.
                            responseSemaphore.release();
                        }
                    } else {
                        AppLog.w(TAG, "QueueProcessor",
                                "New invalid command detected. Skipping.");
                    }

                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the loop goes on to the next entry.
                    e.printStackTrace();
                }
            }
            AppLog.d(TAG, "QueueProcessor", "stopped");
        }

        /**
         * Set when a command is sent and never cleared, so after its reply it still refers to the
         * last sent command.
         */
        private InternalCommandEntry pendingCommandEntry;

        public boolean mustIgnoreActiveResponsesForActiveCommand() {
            // False before any command has been sent.
            return pendingCommandEntry != null ? pendingCommandEntry.ignoreActiveMessages : false;
        }

        public synchronized void onResponseReceived(@NonNull String response) {
            // Zero permits means a sent command is waiting, so the reply goes to its listener on
            // the calling thread, and the release wakes the processor.
            if (responseSemaphore.availablePermits() == 0) {
                if (pendingCommandEntry != null && pendingCommandEntry.listener != null) {
                    pendingCommandEntry.listener.onResultReceived(response);
                }
                responseSemaphore.release();
            } else {
                // Otherwise the reply is unsolicited and goes to the active listener, if one is
                // set.
                if (activeCommandListener != null) {
                    activeCommandListener.onCommandReceived(response);
                }
            }
        }

    }

}
