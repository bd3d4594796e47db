/*
 * Robolectric unit tests that fix the expected output of AppUtils' HTML decoding and count
 * abbreviation, and check that StreamUtils.copyStream passes a read failure on to its caller.
 */
package com.zenlevia.cnj.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void decodeHtmlUndoesTheServersEscaping() {
        // A null input must give an empty string, not null or an exception.
        assertEquals("", AppUtils.decodeHtml(null));
        assertEquals("a=b; it's \"q\" & d", AppUtils.decodeHtml("a8jaGxf1b8jaGxf2 it&amp;#039;s &amp;quot;q&amp;quot; &amp;amp; d"));
        assertEquals("one z#z two", AppUtils.decodeHtml("one <br /> two"));
    }

    @Test
    public void decodeMessageHtmlAlsoTurnsEscapedNewlinesIntoThePlaceholder() {
        assertEquals("hi z#z there \\", AppUtils.decodeMessageHtml("hi \\n there \\\\"));
    }

    @Test
    public void copyStreamPassesOnAReadThatFailsPartway() {
        // Yields ten 'a' bytes and then throws, so the copy fails after it has already written
        // data, and the IOException must reach the test rather than be treated as end of stream.
        InputStream breaksOff = new InputStream() {
            private int left = 10;

            @Override
            public int read() throws IOException {
                if (left-- > 0) {
                    return 'a';
                }
                throw new IOException("connection reset");
            }
        };
        assertThrows(IOException.class, () -> StreamUtils.copyStream(breaksOff, new ByteArrayOutputStream()));
    }

    @Test
    public void formatCountAbbreviates() {
        // Each case expects truncation, not rounding: 999.9 stays 999, 15678 gives 15k with no
        // decimal, and 3456789 gives 3.4M rather than 3.5M; 2000 drops the trailing .0.
        assertEquals("999", AppUtils.formatCount(999.9, 0));
        assertEquals("1.2k", AppUtils.formatCount(1234, 0));
        assertEquals("2k", AppUtils.formatCount(2000, 0));
        assertEquals("15k", AppUtils.formatCount(15678, 0));
        assertEquals("3.4M", AppUtils.formatCount(3_456_789, 0));
    }
}
