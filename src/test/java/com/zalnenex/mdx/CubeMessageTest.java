/*
 * Checks CubeMessage's static lookups and formatters by their exact output. It covers plain and
 * formatted texts, the marker for an unknown id, a forced server locale, identifier quoting,
 * elapsed-time messages and date formatting. forcedServerLocaleWins changes locale state that
 * later tests would see, so it undoes that change in a finally block.
 */
package com.zalnenex.mdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.icu.util.ULocale;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

public class CubeMessageTest {

    @Test
    public void messagesAreFoundAndFormatted()
    {
        assertEquals("Running", CubeMessage.getString(CubeMessage.CUBE_RUNNING));
        // The German locale still yields the English text, so a locale with no text of its own
        // falls back to it.
        assertEquals("Running", CubeMessage.getString(CubeMessage.CUBE_RUNNING, ULocale.GERMANY));
        assertEquals("Cube Sales does not exist.", CubeMessage.getFormattedString(CubeMessage.CMP_NOSUCHCUBE, "Sales"));
        assertEquals("Dimension Time has no property Color.",
                CubeMessage.getFormattedString(CubeMessage.CMP_NO_SUCH_DIMENSION_PROPERTY, "Time", "Color"));
        // The French locale likewise gives the English text.
        assertEquals("Cube Sales cannot start.",
                CubeMessage.getFormattedString(ULocale.FRANCE, CubeMessage.MSG_CANNOT_START_CUBE, new Object[] {"Sales"}, null));
        assertEquals("No more cubes can run.", CubeMessage.getFormattedString(CubeMessage.MSG_MAX_NUMBER_OF_CUBES));
    }

    @Test
    public void unknownIdGivesItsMarkerText()
    {
        // An unknown id is not an error: the lookup returns a marker that quotes the id.
        assertEquals("Unknown string id \"NO_SUCH_ID\"", CubeMessage.getString("NO_SUCH_ID"));
        // With an unknown id, the format argument "x" is dropped and only the marker is returned.
        assertEquals("Unknown string id \"NO_SUCH_ID\"", CubeMessage.getFormattedString("NO_SUCH_ID", "x"));
    }

    @Test
    public void forcedServerLocaleWins()
    {
        CubeMessage.forceServerLocale(Locale.JAPAN);
        try {
            assertEquals(new ULocale("ja_JP"), CubeMessage.getServerLocale());
        } finally {
            // Undone in finally, or a failed assertion would leave Japan forced for every later
            // test in the JVM.
            CubeMessage.unforceServerLocale();
        }
        // Once unforced, the server locale follows the JVM default again.
        assertEquals(ULocale.forLocale(Locale.getDefault()), CubeMessage.getServerLocale());
    }

    @Test
    public void identifiersAreQuoted()
    {
        // A closing bracket inside a name is doubled and the whole name is bracketed, so "a]b"
        // becomes "[a]]b]".
        assertEquals("[a]]b]", CubeMessage.QuoteIdentifier("a]b"));
        // An array is quoted part by part and joined with dots; opening brackets inside a part
        // stay single, as "Q[1]" shows.
        assertEquals("[Sales].[Q[1]]]", CubeMessage.QuoteIdentifier(new String[] {"Sales", "Q[1]"}));
    }

    @Test
    public void elapsedTimeIsTheLastArgument()
    {
        // 3723004 ms is 3600000 + 120000 + 3000 + 4, that is 1 h, 2 min, 3 s and 4 ms. With null
        // arguments, the time is the only argument.
        assertEquals("Query ran in 1:02:03.004",
                CubeMessage.getElapsedTimeString(CubeMessage.CRT_QUERY_EXECUTION_TIME, 3723004, null));
        // 61000 ms gives 0:01:01.000, placed after "Sales", so the time is added after the given
        // arguments.
        assertEquals("Error in Sales: 0:01:01.000",
                CubeMessage.getElapsedTimeString(CubeMessage.CVB_OTHER_ERROR, 61000, new Object[] {"Sales"}));
    }

    @Test
    public void datesAreFormatted()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.DECEMBER, 16, 18, 5);
        String date = CubeMessage.dateToString(calendar.getTime());
        // Only the month, day, year digits and minute are looked for, so the check holds whatever
        // order the default locale puts them in.
        assertTrue(date, date.contains("12") && date.contains("16") && date.contains("26") && date.contains("05"));
    }
}
