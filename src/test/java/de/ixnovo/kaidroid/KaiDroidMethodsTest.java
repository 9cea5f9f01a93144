package de.ixnovo.kaidroid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Code 39 full ASCII: the scanners deliver two-character sequences for the characters Code 39
 * lacks.
 */
public class KaiDroidMethodsTest {

    @Test
    public void code39FullAsciiIsDecoded() {
        assertEquals("Inv-0815", KaiDroidMethods.convertCode39FullAscii("I+N+V-0815"));
        assertEquals("a:!\r\u0000@`\u001b{", KaiDroidMethods.convertCode39FullAscii("+A/Z/A$M%U%V%W%A%P"));
        // plain codes and an unfinished sequence stay as they are
        assertEquals("4711+", KaiDroidMethods.convertCode39FullAscii("4711+"));
        assertEquals("A$9", KaiDroidMethods.convertCode39FullAscii("A$9"));
    }
}
