/*
 * Reads a RandomAccessFile through a 64 KiB byte buffer and splits it into lines while still
 * allowing seeks. The underlying file pointer stays at the start of the buffered window, and
 * bufferPos is the offset inside it, so the logical position is their sum. getFilePointer, seek,
 * read and fillBuffer all rely on this split. readBufferedLine builds each line from read, and for
 * a carriage return it uses getFilePointer and seek to step back one byte.
 */
package app.reader.importer.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Pseudo BufferedReader over a RandomAccessFile, with support for seeks.*/

public class LineReader extends RandomAccessFile {
    public int bufferSize = 65536;
    public int bufferPos = 0;

    public LineReader(File file, String s) throws FileNotFoundException {
        super(file, s);
    }

    public byte[] buffer;

    public int bufferLen = 0;

    /** Seeks inside the current buffer when possible, otherwise moves the file and refills the buffer.*/
    @Override
    public void seek(long l) throws IOException {
        // A target strictly inside the current window only moves bufferPos. A target at the window
        // start or outside it reseeks the file and refills the buffer. Example: with the window at
        // 1000 holding 500 bytes, seek(1200) sets bufferPos to 200.
        if (bufferLen != -1 && l < super.getFilePointer() + bufferLen && l > super.getFilePointer()) {
            Long diff = l - super.getFilePointer();
            if (diff >= Integer.MAX_VALUE) {
                throw new IOException("something wrong w/ seek");
            }
            bufferPos = diff.intValue();
        } else {
            bufferPos = 0;
            super.seek(l);
            bufferLen = fillBuffer();
        }
    }

    /** Fill the buffer from the current logical position and reset the buffer pos. */
    public final int fillBuffer() throws IOException {
        long lastPos = super.getFilePointer() + bufferPos;
        super.seek(lastPos);
        int readN = super.read(buffer);
        // Reading advances the real pointer, so it is set back to lastPos to keep it at the start
        // of the new window.
        super.seek(lastPos);
        bufferPos = 0;
        return readN;
    }

    @Override
    public long getFilePointer() throws IOException {
        return super.getFilePointer() + bufferPos;
    }

    @Override
    public int read() throws IOException {
        // A refill happens when the buffer is unfilled (bufferLen 0 at first) or fully consumed. A
        // refill returning -1 means end of file.
        if (bufferPos >= bufferLen) {
            bufferLen = fillBuffer();
            if (bufferLen == -1) {
                return -1;
            }
        }
        bufferPos ++;
        // Masking with 0xFF gives values 0 to 255, so -1 stays free to mean end of file.
        return buffer[bufferPos-1] & 0xFF;
    }

    public StringBuilder line = new StringBuilder("0");

    public String readBufferedLine() throws IOException {
        line.delete(0, line.length());
        boolean done = false;
        int ch = -1;
        while(!done) {
            ch = read();
            switch(ch){
                case -1:
                case '\n':
                    done = true;
                    break;
                // A carriage return ends the line. If the next byte is not a line feed, seeking
                // back to cur un-reads it so the next line starts there.
                case '\r':
                    long cur = getFilePointer();
                    if (read() != '\n') {
                        seek(cur);
                    }
                    done = true;
                    break;
                default:
                    // Each byte is cast straight to a char, so multi-byte text is not decoded
                    // here.
                    line.append((char)ch);
                    break;
            }
        }

        // Null is returned only at end of file with nothing collected. An empty line followed by a
        // newline gives an empty string.
        if (ch == -1 && line.length() == 0) {
            return null;
        }
        return line.toString();
    }

    {
        buffer = new byte[bufferSize];
    }
}
