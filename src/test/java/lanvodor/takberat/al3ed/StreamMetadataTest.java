/*
 * Checks StreamMetadata.parse against status pages. A good body yields all seven fields; a line
 * with fewer fields, a non-numeric count, or no status line in the body yields null.
 */
package lanvodor.takberat.al3ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Parsing a SHOUTcast server's /7.html: current,status,peak,max,unique,bitrate,song title. */
public class StreamMetadataTest {

    @Test
    public void readsEachFieldOfTheStatusLine() {
        StreamMetadata m = StreamMetadata.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY>3,1,7,50,2,96,Artist - Song, Live</BODY></HTML>\n");
        // The title keeps its inner comma, so everything after the sixth comma forms one field.
        assertEquals("3 1 7 50 2 96 Artist - Song, Live", m.currentListeners + " " + m.status + " " + m.peakListeners
                + " " + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getSongTitle());
    }

    @Test
    public void rejectsShortLineNonNumericFieldAndPageWithoutLine() {
        assertNull(StreamMetadata.parse("<html><body>3,1,7,50,2,96</body></html>"));
        assertNull(StreamMetadata.parse("<html><body>3,1,seven,50,2,96,Song</body></html>"));
        assertNull(StreamMetadata.parse("<html><body><p>A page, not a track.</p></body></html>"));
        // A well-formed line that sits in the head, with no body element, is still rejected.
        assertNull(StreamMetadata.parse("<html><head><title>3,1,7,50,2,96,Song</title></head></html>"));
    }
}
