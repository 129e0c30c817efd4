/*
 * Writes samples to a semicolon-separated CSV file, one row per relative timestamp. accept
 * collects samples into a per-address buffer while their timestamp stays the same. The first
 * sample with a different timestamp flushes the buffer as a row, and the very first flush writes
 * the header row before it. Columns are the time followed by the addresses in their natural sorted
 * order; a channel without a configured name gets a default column only until the header exists.
 * dispose flushes the last buffered row and closes the file.
 */
package com.mitatro.jct.sampling;

import com.mitatro.jct.od.OdAddress;
import com.mitatro.jct.utils.Disposable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SamplerListenerCsvWriter implements SampleListener, Disposable {

    private final File csvFile;
    private final Object lock = new Object();
    private final Map<OdAddress, String> columnsConfiguration;
    /**
     * Holds at most one sample per address for currentTimestamp; a repeated address at the same
     * timestamp replaces the earlier sample.
     */
    private final Map<OdAddress, Sample> bufferedSamples;
    /**
     * Timestamp shared by the buffered samples; it is only meaningful while bufferedSamples is
     * non-empty.
     */
    private long currentTimestamp;

    /**
     * Once true, the column set is fixed, because the header row can no longer change.
     */
    private boolean headerWritten = false;

    private final Log log = LogFactory.getLog(getClass());
    private BufferedWriter writer;

    /**
     * @param columnNameForChannel key: ODAddress, the value describes the name of the column
     */
    public SamplerListenerCsvWriter(File csvFile, Map<OdAddress, String> columnNameForChannel) {
        this.csvFile = csvFile;
        this.bufferedSamples = new TreeMap<>();
        this.columnsConfiguration = new TreeMap<>();
        // Copied into a TreeMap so that default columns added later do not touch the caller's map,
        // and so that keys iterate in sorted order.
        columnsConfiguration.putAll(columnNameForChannel);
    }

    @Override
    public void accept(Sample sample) {
        synchronized (lock) {
            // Before the header is written, a channel with no configured name gets its address's
            // toString as the column name; afterwards its samples are skipped.
            if (!columnsConfiguration.containsKey(sample.getAddress())) {
                if (headerWritten) {
                    log.debug("Skipping sample for channel not in header: " + sample.getAddress());
                    return;
                }
                log.debug("Adding default column for: " + sample.getAddress());
                columnsConfiguration.put(sample.getAddress(), sample.getAddress().toString());
            }

            // Flushing before buffering makes the new sample open the next row. Example: A@10,
            // B@10, A@20 writes "10;a;b" on the third call and leaves A@20 buffered.
            if (hasNewTimestamp(sample)) {
                writeBuffer();
            }

            bufferedSamples.put(sample.getAddress(), sample);

            currentTimestamp = sample.getRelativeTimestamp();
        }
    }

    private void writeBuffer() {
        try {
            if (!headerWritten) {
                getWriter().write(generateHeaderLine());
                headerWritten = true;
            }

            getWriter().write(generateValueLine());
        } catch (IOException e) {
            log.error("Failed to write to CSV file " + csvFile.getAbsolutePath(), e);
        }
        // Cleared even after an IOException, so that row's samples are dropped rather than carried
        // into the next row.
        bufferedSamples.clear();
    }

    private String generateHeaderLine() {
        OdAddress[] expectedChannels = getExpectedChannelsSorted();

        List<String> names = Arrays.stream(expectedChannels).map(odAddress -> columnsConfiguration.get(odAddress))
                .collect(Collectors.toList());
        names.add(0, "Time");

        return generateLine(names);
    }

    private OdAddress[] getExpectedChannelsSorted() {
        OdAddress[] expectedChannels = columnsConfiguration.keySet().stream().sorted()
                .toArray(size -> new OdAddress[size]);
        return expectedChannels;
    }

    /**
     * A channel absent from this row yields an empty field; with columns A and B and only B=5
     * buffered at time 20, the line is "20;;5".
     */
    private String generateValueLine() {
        List<String> values = new ArrayList<>();
        values.add(Long.toString(currentTimestamp));
        for (OdAddress odAddress : getExpectedChannelsSorted()) {
            String value;
            if (bufferedSamples.containsKey(odAddress)) {
                value = Long.toString(bufferedSamples.get(odAddress).getValue());
            } else {
                value = "";
            }
            values.add(value);
        }
        return generateLine(values);
    }

    private String generateLine(List<String> components) {
        // Fields are joined without quoting, so a column name containing a semicolon shifts the
        // later columns.
        return String.join(";", components) + "\n";
    }

    private boolean hasNewTimestamp(Sample sample) {
        // An empty buffer means there is nothing to flush; this also keeps the initial
        // currentTimestamp of 0 from producing an empty row on the first sample.
        if (bufferedSamples.size() == 0) {
            return false;
        } else {
            return currentTimestamp != sample.getRelativeTimestamp();
        }
    }

    private BufferedWriter getWriter() throws IOException {
        if (writer == null) {
            // Opened lazily in append mode, so a new writer on an existing file appends another
            // header after the old content.
            writer = new BufferedWriter(
                    new FileWriterWithEncoding(csvFile, StandardCharsets.US_ASCII, true));
        }
        return writer;
    }

    @Override
    public void dispose() {
        // Without this flush the samples of the last timestamp would never be written, since only
        // a later timestamp flushes them.
        if (!bufferedSamples.isEmpty()) {
            writeBuffer();
        }
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                log.error("Failed to close CSV file " + csvFile.getAbsolutePath(), e);
            }
        }
    }
}
