package valvadex.ai_google.almando_control.services;

import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * Collects text arriving in chunks and splits out lines ended by '\n'. Any unterminated tail is
 * kept for the next add().
 */
public class ResponseAccumulator{

    private String buffer;
    private ArrayList<String> lines;

    public ResponseAccumulator() {
        reset();
        lines = new ArrayList<String>();
    }

    /**
     * Only clears the partial buffer. Lines already extracted stay readable.
     */
    public void reset() {
        buffer = "";
    }

    /**
     * Adds next chunk of char data to response buffer and splits
     * complete lines out of it.
     *
     * @param nextChunk - raw, uninterpreted data chunk that is part of response message.
     *
     * @return true if the buffer contained at least one line break and lines were extracted.
     */
    public boolean add(@NonNull String nextChunk) {
        boolean somethingFound = false;

        buffer += nextChunk;
        // No complete line yet.
        if (!buffer.contains("\n")) {
            return false;
        } else {
            // True when buffer contains full message (message ends with '\n')
            boolean buffEndIsComplete = buffer.charAt(buffer.length() -1) == '\n';

            // split drops trailing empty strings. "a\nb" gives ["a","b"], so "a" is extracted and
            // "b" stays buffered. "a\n\n" gives ["a"]. "\n" gives [].
            String[] strings = buffer.split("\\n");
            // Lines are replaced only when a chunk completes a line. Otherwise the previous lines
            // remain readable.
            lines.clear();

            if (strings.length > 1) {
                somethingFound = true;
                // if message does not end with '\n',
                // less than full number of lines gets converted to strings.
                int extractTo = buffEndIsComplete ?
                        strings.length :
                        strings.length - 1;
                for (int i = 0; i < extractTo; ++i) {
                    lines.add(strings[i]);
                }
                // All lines are complete, while last part is residual buffer.
                buffer = "";
                if (!buffEndIsComplete) {
                    buffer = strings[strings.length - 1];
                }
            } else {
                // A single element means the buffer ended in '\n', as with "a\n". No elements
                // means it held only line breaks, which collapse into one empty line.
                if (strings.length == 1) {
                    lines.add(strings[0]);
                    buffer = "";
                } else {
                    lines.add("");
                    buffer = "";
                }
                somethingFound = true;
            }
        }

        return somethingFound;
    }

    public int count() {
        return lines.size();
    }

    @NonNull
    public String getLine(int i) {
        // An out-of-range index yields "" instead of throwing.
        return i < lines.size() ?
                lines.get(i) : "";
    }
}
