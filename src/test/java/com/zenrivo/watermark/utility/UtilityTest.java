/*
 * Checks Utility's coordinate text and its byte-limited substring.
 */
package com.zenrivo.watermark.utility;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class UtilityTest {

    @Test
    public void coordinateTextIsLatitudeFirstInDegreesAndMinutes() {
        // Longitude is the first argument, but latitude comes first in the text. Minutes are cut,
        // not rounded: 0.9087*60 = 54.5 gives 54 and 0.3975*60 = 23.85 gives 23.
        assertEquals("39°54′N,116°23′E", Utility.getCoordinate(116.3975f, 39.9087f));
        // Negative values give S and W, and degrees and minutes are padded to two digits, so
        // -0.1278 gives 00°07′W.
        assertEquals("33°52′S,00°07′W", Utility.getCoordinate(-0.1278f, -33.8688f));
        assertEquals("00°00′N,00°00′E", Utility.getCoordinate(0f, 0f));
    }

    @Test
    public void substringKeepsWholeCharactersWithinTheByteLimit() {
        assertEquals("abc", Utility.substring("abcdef", 3));
        assertEquals("ab", Utility.substring("ab", 10));
        // Expected values follow UTF-8 byte counts: each of these characters takes 3 bytes, so a
        // limit of 5 fits one and 6 fits two, with the cut placed before the character that would
        // pass the limit.
        assertEquals("北", Utility.substring("北京市", 5));
        assertEquals("北京", Utility.substring("北京市", 6));
        assertEquals("", Utility.substring("北", 2));
        assertEquals("aé", Utility.substring("aéb", 3));
        // The escaped surrogate pair is one 4-byte character in UTF-8, so a 4-byte limit fits only
        // a, and the pair is kept whole or left out.
        assertEquals("a", Utility.substring("a\uD83D\uDE00b", 4));
        assertEquals("a\uD83D\uDE00", Utility.substring("a\uD83D\uDE00b", 5));
        assertNull(Utility.substring(null, 3));
    }
}
