/*
 * Unit tests for StructuredSet, Log and ConfigFile. The StructuredSet tests pin down the path
 * syntax (dots for nesting, [n] for repeating elements), the cases where add, addRepeating and
 * remove return false, and the exact toString layout. The Log test captures the print stream to
 * see which traces are printed. The ConfigFile test sets the search-path system property to two
 * folders under a JUnit temporary folder for the length of the test.
 */
package com.lantevex.inf.utl;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Enumeration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** StructuredSet paths, repeating items, merge and copy; Log levels; the ConfigFile search path. */
public class UtilitiesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static int count(Enumeration<?> items) {
        int n = 0;
        // The update clause calls nextElement, so each pass uses up one item until the enumeration
        // is drained.
        for (; items.hasMoreElements(); items.nextElement()) {
            ++n;
        }
        return n;
    }

    @Test
    public void pathsCreateNestedAndRepeatingSets() {
        StructuredSet set = new StructuredSet();
        // Index 2 creates A and B and pads B with elements 0 and 1, hence 3 repeating items.
        assertTrue(set.add("A.B[2].C", "deep"));
        // add does not overwrite: it returns false and the first value stays.
        assertFalse("an existing item is kept", set.add("A.B[2].C", "other"));
        assertEquals("deep", set.get("A.B[2].C"));
        assertEquals(3, count(set.getRepeating("A.B")));
        assertTrue(set.add("A.B[0].C", Integer.valueOf(1)));
        // Index 4 when only 0 to 2 exist extends B to 5 elements, padding index 3.
        assertTrue(set.add("A.B[4].C", Integer.valueOf(5)));
        assertEquals(5, count(set.getRepeating("A.B")));
        assertEquals(Integer.valueOf(1), set.get("A.B[0].C"));
        // A path through a missing element gives null and creates nothing.
        assertNull(set.get("A.X.C"));
        assertTrue(set.remove("A.B[4].C"));
        assertNull(set.get("A.B[4].C"));
        // Nested items are indented by four spaces and Integer gets the suffix i32; removing D
        // leaves B[1] empty, which prints as (empty StructuredSet).
        assertEquals("    A.B[0].C.i32 = 1\n    A.B[1].(empty StructuredSet)\n", new StructuredSet() {{
            add("A.B[0].C", Integer.valueOf(1));
            add("A.B[1].D.E", "x");
            remove("A.B[1].D");
        }}.toString());
    }

    @Test
    public void repeatingItemsKeepOneType() {
        StructuredSet set = new StructuredSet();
        assertTrue(set.addRepeating("NAMES", "a"));
        assertTrue(set.addRepeating("NAMES", "b"));
        // A repeating item keeps the type of its first value, so an Integer after Strings is
        // refused.
        assertFalse(set.addRepeating("NAMES", Integer.valueOf(3)));
        // get on a repeating item returns all its values as a typed array.
        assertArrayEquals(new String[] {"a", "b"}, (String[]) set.get("NAMES"));
        Enumeration<?> names = set.getRepeating("NAMES");
        assertEquals("a", names.nextElement());
        assertEquals("b", names.nextElement());
        assertFalse(names.hasMoreElements());
        set.add("SCALAR", "s");
        // getRepeating gives null for a scalar, and addRepeating will not turn a scalar into a
        // list.
        assertNull(set.getRepeating("SCALAR"));
        assertFalse(set.addRepeating("SCALAR", "t"));
        // Top-level items print unindented in insertion order, a repeating one as NAME[] with
        // comma-separated values, and .s marks a String.
        assertEquals("NAMES[].s = \"a\", \"b\"\nSCALAR.s = \"s\"\n", set.toString());
        // An indexed path cannot pass through a scalar element.
        assertNull(set.get("NAMES[0].X"));
        assertFalse(set.add("NAMES[0].X", "x"));
    }

    @Test
    public void mergeReplacesAndCopyIsShallow() {
        StructuredSet base = new StructuredSet();
        base.add("KEEP", "k");
        base.add("SAME", "old");
        StructuredSet update = new StructuredSet();
        update.add("SAME", "new");
        update.add("ADDED", Double.valueOf(1.5));
        // merge replaces SAME with the update's value and appends ADDED after the existing items;
        // f64 marks a Double.
        base.merge(update);
        assertEquals("KEEP.s = \"k\"\nSAME.s = \"new\"\nADDED.f64 = 1.5\n", base.toString());

        base.addRepeating("LIST", "one");
        // The copy has its own top-level items, so ONLY_COPY stays out of base, but the LIST item
        // is shared, so the value added through the copy shows in base as 'one' and 'two'.
        StructuredSet copy = base.copy();
        copy.addRepeating("LIST", "two");
        copy.add("ONLY_COPY", "c");
        assertEquals(2, ((String[]) base.get("LIST")).length);
        assertNull(base.get("ONLY_COPY"));
    }

    @Test
    public void logPrintsOnlyEnabledLevelsAndAlwaysWarnings() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // setPrintStream returns the previous stream, which is restored in finally with the trace
        // level set back to null.
        PrintStream old = Log.setPrintStream(new PrintStream(out, true));
        try {
            // Setting a level replaces the previous one: TRACE_TWO is hidden while TRACE_ONE is
            // set, and TRACE_ONE is hidden after switching to TRACE_TWO.
            Log.setTraceLevel("LOG_TRACE_ONE");
            Log.sendTrace("LOG_TRACE_ONE", "Src", "meth", "shown one");
            Log.sendTrace("LOG_TRACE_TWO", "Src", "meth", "hidden two");
            Log.setTraceLevel("LOG_TRACE_TWO");
            Log.sendTrace("LOG_TRACE_ONE", "Src", "meth", "hidden one");
            // Printed even though neither enabled level names it.
            Log.sendTrace("LOG_WARNING", "Src", "meth", "warned");
            assertTrue(Log.traceEnabled("LOG_TRACE_TWO"));
            assertFalse(Log.traceEnabled("LOG_TRACE_ONE"));
        } finally {
            Log.setPrintStream(old);
            Log.setTraceLevel(null);
        }
        String text = out.toString();
        // An entry starts with the level name and a quoted part, and [source:method] and a newline
        // come before the text.
        assertTrue(text.contains("LOG_TRACE_ONE : \""));
        assertTrue(text.contains("[Src:meth]\nshown one"));
        assertTrue(text.contains("warned"));
        assertFalse(text.contains("hidden"));
    }

    @Test
    public void configFileSearchesCurrentDirThenThePath() throws Exception {
        File first = folder.newFolder("first");
        File second = folder.newFolder("second");
        new File(second, "Both").createNewFile();
        new File(first, "Both").createNewFile();
        new File(second, "OnlySecond").createNewFile();
        String old = System.getProperty("com.lantevex.FID_CONFIG_PATH");
        // The empty entry between ';;' does not stop the search, since OnlySecond is still found
        // in the second folder.
        System.setProperty("com.lantevex.FID_CONFIG_PATH", first + ";;" + second);
        try {
            // Both exists in both folders; the first path entry wins, and the result is a
            // canonical path.
            assertEquals(new File(first, "Both").getCanonicalPath(), ConfigFile.findConfigFile("Both"));
            assertEquals(new File(second, "OnlySecond").getCanonicalPath(), ConfigFile.findConfigFile("OnlySecond"));
            // Neither folder has pom.xml, so it is found in the working directory.
            assertEquals(new File("pom.xml").getCanonicalPath(), ConfigFile.findConfigFile("pom.xml"));
            assertNull(ConfigFile.findConfigFile("Nowhere"));
        } finally {
            System.setProperty("com.lantevex.FID_CONFIG_PATH", old);
        }
    }
}
