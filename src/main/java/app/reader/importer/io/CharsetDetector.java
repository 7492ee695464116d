/*
 * Guesses the character encoding of a byte stream with the Mozilla chardet detector, reading it in
 * 1024-byte chunks. It reports ASCII, the charset the detector's observer accepted, or the
 * detector's list of probable charsets. The observer callback writes into the public charset and
 * found fields, so an instance holds the outcome of its last detection. The stream is read to its
 * end, or until the detector is certain, and then closed.
 */
package app.reader.importer.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;
import org.mozilla.intl.chardet.nsPSMDetector;

/** Detect the charset of a stream with the Mozilla charset detector.*/


public class CharsetDetector {
    public String charset;

    /**
     * Set by the observer or by the ASCII result and never reset, so a reused instance keeps true
     * from an earlier stream.
     */
    public boolean found = false;

    public int langHint;

    public String[] detect(InputStream is)  throws IOException {
        try {
            langHint = nsPSMDetector.ALL;
            return doDetect(is);
        } catch (IOException e) {
            throw e;
        }
    }

    public String[] doDetect(InputStream is) throws IOException {
        langHint = nsPSMDetector.CHINESE;

        nsDetector det  = new nsDetector(langHint) ;
        // The callback stores the detector's answer. Guesses starting with windows-12 are dropped,
        // so they fall through to the probable-charset list.
        det.Init(new nsICharsetDetectionObserver() {
            @Override
            public void Notify(String s) {
                if (s.startsWith("windows-12")) {
                    // ignore windows-12xx guesses
                    return;
                }
                found = true;
                charset = s;
            }
        });

        BufferedInputStream bis = new BufferedInputStream(is);
        byte[] buf = new byte[1024];

        int len;
        boolean isAscii = true;

        while ((len = bis.read(buf, 0, buf.length)) != -1) {

            // Once a chunk holds a non-ASCII byte, isAscii stays false, and later chunks skip the
            // check and go straight to DoIt.
            if (isAscii)
                isAscii = det.isAscii(buf, len);

            if (!isAscii) {
                // DoIt returns true when the detector is certain, which ends the read loop early.
                if (det.DoIt(buf, len, false))
                    break;
            }
        }

        bis.close();
        is.close();

        // DataEnd lets the detector give a final answer through Notify before found is checked.
        det.DataEnd();

        if (isAscii) {
            found = true;
            return new String[] {"ASCII"};
        }

        if (found) {
            return new String[] {charset};
        }

        String prob[] = det.getProbableCharsets();
        return prob;
    }
}
