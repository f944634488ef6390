/*
 * Checks the text rules in Genres that the catalogue refresh relies on. These are tidying category
 * names and detecting their country, mapping raw genre text onto the app's genre names with the
 * exclusions, telling adult from kids text, and splitting a trailing year off a title. Every check
 * calls Genres directly, with no server or stored state.
 */
package nl.telrovik.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The category and title rules that the provider refresh rests on. */
@RunWith(RobolectricTestRunner::class)
class GenresTest {
    @Test
    fun categoriesAreTidiedAndTheirCountryDetected() {
        // A ">" separator becomes " · ". Text made only of blanks or separators falls back to
        // "Overig".
        assertEquals("NL · Acties", Genres.tidyCategory("NL > Acties"))
        assertEquals("Drama", Genres.tidyCategory("| Drama"))
        assertEquals("Overig", Genres.tidyCategory(" "))
        assertEquals("Overig", Genres.tidyCategory("- | -"))
        assertEquals("DE" to "Duitsland", Genres.detectCountry("deutsch - Filme"))
        assertEquals("UK" to "Verenigd Koninkrijk", Genres.detectCountry("GB | News"))
        // A country code with no separator after it is not detected, and an unknown code such as
        // "XX" gives null too.
        assertNull(Genres.detectCountry("NL Acties"))
        assertNull(Genres.detectCountry("XX | Iets"))
    }

    @Test
    fun genresAreExtractedWithTheExclusions() {
        assertEquals("[\"Actie\",\"Thriller\"]", Genres.extract("Action, Thriller").toString())
        assertEquals("[\"Kinderen\"]", Genres.extract("Kids & Family").toString())
        // Null and blank arguments are skipped. The result comes out as Drama before Misdaad, not
        // in argument order.
        assertEquals("[\"Drama\",\"Misdaad\"]", Genres.extract(null, "Crime", " ", "Drama").toString())
        assertEquals("[]", Genres.extract("NL · Drama").toString())
        assertEquals("[\"Komedie\"]", Genres.extract("Comedy", "Nieuw binnen").toString())
        assertEquals("[]", Genres.extract("Movies").toString())
        assertEquals("[]", Genres.extract("Nieuw binnen: Comedy").toString())
    }

    @Test
    fun adultWinsOverKidsAndYearsAreSplitOff() {
        assertTrue(Genres.isAdult("XXX | For Adults"))
        // An adult marker stops the text from counting as kids, even when it contains "Kids".
        assertFalse(Genres.isKidsText("Kids XXX"))
        assertTrue(Genres.isKidsText("Disney Junior"))
        assertEquals("Heat" to 1995, Genres.splitYear("Heat-1995"))
        assertEquals("Film" to 2010, Genres.splitYear("Film (2010) "))
        // A title made only of a bracketed year leaves an empty title. A bare "1999" without
        // brackets or a dash stays the title, with year 0.
        assertEquals("" to 1999, Genres.splitYear("(1999)"))
        assertEquals("1999" to 0, Genres.splitYear("1999"))
    }
}
