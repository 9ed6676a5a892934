/*
 * Exercises CommandQueue, ResponseAccumulator and FirmwareUpdater.buildModuleList without a
 * device. A fake serial link records each write and can answer inside write; replies are fed line
 * by line through onResponseReceived. What the queue hands to a command's listener lands in
 * results, and lines it treats as unsolicited land in reports. The tests fix how bracketed blocks,
 * early answers, service commands and timeouts are routed, how partial chunks become lines, and
 * which firmware modules are chosen in which order.
 */
package valvadex.ai_google.almando_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.annotation.NonNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import valvadex.ai_google.almando_control.bluetooth.BluetoothSerialImplementation;
import valvadex.ai_google.almando_control.device.AlmandoDevice;
import valvadex.ai_google.almando_control.device.CommandQueue;
import valvadex.ai_google.almando_control.device.Configuration;
import valvadex.ai_google.almando_control.device.FirmwareUpdater;
import valvadex.ai_google.almando_control.services.ResponseAccumulator;

/** The rules the jobs rest on: the command queue, the line accumulator and the firmware module list. */
public class ProtocolTest extends AppTest {

    /**
     * Synchronized because the queue may write from another thread while waitFor polls the list.
     */
    private final List<String> written = Collections.synchronizedList(new ArrayList<>());
    private final List<String> results = new ArrayList<>();
    private final List<String> reports = new ArrayList<>();

    /**
     * Messages to answer with OK inside write; each entry is removed on use, so it answers once.
     */
    private final List<String> answerAtOnce = Collections.synchronizedList(new ArrayList<>());

    private CommandQueue queue() {
        // A one-element array lets the link, created before the queue exists, still call back into
        // it.
        CommandQueue[] queue = new CommandQueue[1];
        queue[0] = new CommandQueue(new BluetoothSerialImplementation() {
            @Override
            public void write(String message) {
                written.add(message);
                // a box that answers before write returns
                if (answerAtOnce.remove(message)) queue[0].onResponseReceived("OK");
            }
        });
        // Every line the queue does not give to a waiting command is collected here.
        queue[0].setActiveCommandListener(reports::add);
        return queue[0];
    }

    private AlmandoDevice.CommandResultListener listener() {
        return new AlmandoDevice.CommandResultListener() {
            @Override
            public void onResultReceived(@NonNull String result) {
                results.add(result);
            }

            @Override
            public void onFailure() {
                // FAILED goes into the same list as the results, so its order is checked too.
                results.add("FAILED");
            }
        };
    }

    /** Waits until the queue has sent the command and is waiting for its reply. */
    private void sent(String command) throws InterruptedException {
        waitFor(() -> written.contains(command));
        // The extra 50 ms lets the queue start waiting for the reply after the write.
        Thread.sleep(50);
    }

    private static void reply(CommandQueue queue, String... lines) {
        for (String line : lines) queue.onResponseReceived(line);
    }

    @Test
    public void aBlockIsOneReplyAndUnsolicitedLinesAreReports() throws Exception {
        CommandQueue queue = queue();
        // Before any command, a bare line becomes a report and the lone ] adds nothing.
        reply(queue, "0x2000 1", "]");
        queue.putReadCommand("get 0x4000", listener());
        sent("get 0x4000");
        reply(queue, "[", "0x2000 3", "0x2052 1", "]");
        // A bracketed block is one result: brackets dropped, each inner line prefixed with a
        // newline.
        assertEquals(Arrays.asList("\n0x2000 3\n0x2052 1"), results);
        Thread.sleep(100); // the queue ends its wait before the box reports
        reply(queue, "[", "0x2000 2", "]");
        assertEquals(Arrays.asList("0x2000 1", "\n0x2000 2"), reports);
    }

    @Test
    public void aReplyBeforeTheWriteReturnsAnswersItsCommand() throws Exception {
        CommandQueue queue = queue();
        answerAtOnce.add("set 0x2000 2");
        queue.putReadCommand("set 0x2000 2", listener());
        queue.putReadCommand("get 0x2000", listener());
        sent("get 0x2000");
        reply(queue, "0x2000 2");
        // The OK from inside write answers the set, the later line answers the get, and nothing
        // leaks into reports.
        assertEquals(Arrays.asList("OK", "0x2000 2"), results);
        assertTrue(reports.isEmpty());
    }

    @Test
    public void aServiceCommandIgnoresBlocksButTakesItsLine() throws Exception {
        CommandQueue queue = queue();
        // The true flag marks a service command: the block before its line becomes neither result
        // nor report.
        queue.putReadCommand("wisadiscover 1", listener(), true);
        sent("wisadiscover 1");
        reply(queue, "[", "0x2000 2", "]", "OK 3");
        assertEquals(Arrays.asList("OK 3"), results);
        assertTrue(reports.isEmpty());
    }

    @Test
    public void aTimeoutFailsTheCommandAndTheQueueGoesOn() throws Exception {
        CommandQueue queue = queue();
        // No reply arrives, so the read fails through onFailure and the write queued behind it is
        // still sent.
        queue.putReadCommand("get 0x1800", 1, listener(), false);
        queue.putWriteCommand("set 0x2010 -300");
        waitFor(() -> results.contains("FAILED"));
        waitFor(() -> written.contains("set 0x2010 -300"));
        queue.reset();
    }

    @Test
    public void theAccumulatorSplitsChunksIntoLines() {
        ResponseAccumulator accumulator = new ResponseAccumulator();
        // add returns false until a newline comes; the partial "0x18" is kept and joined with the
        // next chunk into "0x1800 5" while "0x10" waits again. Each add replaces the previous
        // lines, so getLine(0) then is "0x1001 7", and a lone newline gives one empty line.
        assertEquals(false, accumulator.add("0x18"));
        assertTrue(accumulator.add("00 5\n0x10"));
        assertEquals(1, accumulator.count());
        assertEquals("0x1800 5", accumulator.getLine(0));
        assertTrue(accumulator.add("01 7\n[\n"));
        assertEquals(Arrays.asList("0x1001 7", "["), Arrays.asList(accumulator.getLine(0), accumulator.getLine(1)));
        assertTrue(accumulator.add("\n"));
        assertEquals("", accumulator.getLine(0));
    }

    @Test
    public void theModuleListFollowsTypeAndVersions() {
        int old = 0x01000500;
        int current = 0x01020600;
        // Cases in order: TYPE0 from old to current with null and 5 gives decoder then multiplay;
        // a step of one with -1 and 5 puts multiplay first; equal versions with 5 and 5 give
        // nothing; a null last argument gives nothing; TYPE4 gives only the decoder.
        assertEquals(Arrays.asList(FirmwareUpdater.UpdateModule.DECODER, FirmwareUpdater.UpdateModule.MULTIPLAY),
                FirmwareUpdater.buildModuleList(Configuration.DeviceType.TYPE0, old, current, null, 5));
        assertEquals(Arrays.asList(FirmwareUpdater.UpdateModule.MULTIPLAY, FirmwareUpdater.UpdateModule.DECODER),
                FirmwareUpdater.buildModuleList(Configuration.DeviceType.TYPE0, current, current + 1, -1, 5));
        assertEquals(Collections.emptyList(),
                FirmwareUpdater.buildModuleList(Configuration.DeviceType.TYPE0, current, current, 5, 5));
        assertEquals(Collections.emptyList(),
                FirmwareUpdater.buildModuleList(Configuration.DeviceType.TYPE0, current, current + 1, 5, null));
        assertEquals(Arrays.asList(FirmwareUpdater.UpdateModule.DECODER),
                FirmwareUpdater.buildModuleList(Configuration.DeviceType.TYPE4, old, current, 1, 5));
    }
}
