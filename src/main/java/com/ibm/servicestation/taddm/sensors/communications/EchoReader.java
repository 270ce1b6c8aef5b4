/*
 * Wraps a Reader and gathers each character that passes through into a current line. When a
 * newline is read, that line, newline included, is written to every registered Writer and the
 * buffer is cleared. The bulk read is built on the single-character read, so both paths feed the
 * same buffer. Run on its own thread, run drains the source to end of stream and then writes out
 * any unfinished last line.
 */
package com.ibm.servicestation.taddm.sensors.communications;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

/**
 * Reader that relays every line it reads to the registered writers.
 *
 */
public class EchoReader extends Reader implements Runnable {
	static final String COPYRIGHT = "Acme Confidential\n" + 
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
			"(C) Copyright Acme Inc. 2011, 2022";

    private Reader reader;
    /**
     * A set, so a writer added twice gets each line once; the order in which writers receive a
     * line is unspecified.
     */
    private Set<Writer> echoers;
    private StringBuffer currentLine = new StringBuffer();

    public EchoReader(Reader reader) {
        this.echoers = new HashSet<Writer>();
        this.reader = reader;
    }

    public EchoReader(Reader reader, Writer echoWriter) {
        this.echoers = new HashSet<Writer>();
        this.reader = reader;
        addWriter(echoWriter);
    }

    public void addWriter(Writer echoWriter) {
        echoers.add(echoWriter);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public int read() throws IOException {
        int result = reader.read();
        if (result != -1) {
            final char c = (char) result;
            // The character is appended before the newline test, so the echoed line ends with its
            // newline.
            currentLine.append(c);
            if (c == '\n') {
                writeCurrentLine();
            }
        }
        return result;
    }

    @Override
    public int read(final char[] cbuf, final int off, final int len) throws IOException {
        if (cbuf == null) {
            throw new NullPointerException();
        }
        
        if (off < 0 || len < 0 || (off + len) > cbuf.length) {
            throw new IndexOutOfBoundsException();
        }
        
        int result = 0;
        // Pulls one character at a time and stops early only at end of stream, so a call blocks
        // until len characters or end of stream. With len 10 and 4 characters left it returns 4,
        // and the next call returns -1.
        for (int i = 0; i < len; i++) {
            final int val = read();
            if (val != -1) {
                cbuf[off + result++] = (char) val;
            } else {
                // -1 is returned only when end of stream comes before any character was copied.
                if (result == 0) {
                    result = -1;
                 }
                break;
            }
        }
        return result;
    }
    
    public void removeWriter(Writer echoWriter) {
        echoers.remove(echoWriter);
    }

    @Override
    public void run() {
        // Drain the reader until EOF, then flush any partial last line.
        try {
            char[] buffer = new char[1024];
            int rc = read(buffer);
            while (rc != -1) {
                rc = read(buffer);
            }
        } catch (IOException e) {}
        // This runs after end of stream and also after an IOException ends the drain, so text
        // after the last newline still reaches the writers.
        if (currentLine.length() > 0) {
            writeCurrentLine();
        }
    }

    private void writeCurrentLine() {
        for (Writer w: echoers) {
            try {
                // A failing writer is skipped so the rest still get the line; nothing is flushed
                // here.
                w.write(currentLine.toString());
            } catch (IOException e) {}
        }
        // Cleared only after every writer has been given the line.
        currentLine.delete(0, currentLine.length());
    }
}
