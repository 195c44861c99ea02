/*
 * Converts SRT subtitles to WebVTT by writing the WEBVTT header, then stepping through each cue
 * with a three-state machine: the first line is dropped as the cue number, the timing line has
 * commas turned into dots, and text lines are copied until a blank line starts the next cue.
 * Reader and writer use the platform default charset.
 */
package com.telleto.vivid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class SrtToVttConverter {
    enum ParseState {
        Number,
        TimeStamp,
        Text
    }

    public static void convertSrtToVtt(InputStream srt, OutputStream vtt) throws IOException {
        InputStreamReader reader = new InputStreamReader(srt);
        OutputStreamWriter writer = new OutputStreamWriter(vtt);

        BufferedReader mreader = new BufferedReader(reader);

        try {
            writer.write("WEBVTT\n\n");

            ParseState state = ParseState.Number;

            String line;
            while ((line = mreader.readLine()) != null) {
                switch (state) {
                    case Number:
                        // Whatever line arrives in this state is dropped without checking that it
                        // is a number.
                        state = ParseState.TimeStamp;
                        break;
                    case TimeStamp:
                        // 00:00:01,500 --> 00:00:04,000 becomes 00:00:01.500 --> 00:00:04.000, the
                        // decimal form WebVTT uses.
                        writer.write(line.replace(',', '.') + "\n");
                        state = ParseState.Text;
                        break;
                    case Text:
                        writer.write(line + "\n");
                        if (line.length() == 0)
                            state = ParseState.Number;
                        break;
                }
            }
        } finally {
            // Closing the writer flushes its buffered text; closing both also closes the caller's
            // streams.
            reader.close();
            writer.close();
        }
    }
}
