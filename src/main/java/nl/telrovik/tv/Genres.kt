/*
 * Turns free-text category names and titles into canonical Dutch genre labels, country names,
 * adult and kids flags, and a name/year split. All patterns are compiled once, when the object is
 * first used, and never change after that, so callers need no set-up and no order of calls. For
 * genres, extract drops the texts that an exclusion pattern matches and joins the rest. It then
 * tests that joined text against each genre's patterns in list order, so the output follows the
 * order of GENRE_PATTERNS.
 */
package nl.telrovik.tv

import org.json.JSONArray

// Trefwoord -> canoniek Nederlands genre, ongeacht de taal van het zoekwoord.
object Genres {
    /**
     * Compiles each pattern with case folding. A pattern that fails to compile is dropped without
     * an error, so a genre can end up with an empty list, which extract skips.
     */
    private fun rx(vararg patterns: String): List<Regex> {
        val list = mutableListOf<Regex>()
        for (p in patterns) {
            val r = try { Regex(p, RegexOption.IGNORE_CASE) } catch (_: Exception) { null }
            if (r != null) list.add(r)
        }
        return list
    }

    /**
     * A text can match several genres at once. For example, "Kids Cartoon" hits "cartoon" for
     * Animatie and "\bkids\b" for Kinderen.
     */
    private val GENRE_PATTERNS: List<Pair<String, List<Regex>>> = listOf(
        "Actie" to rx("\\bacti[eo]n?\\b", "\\baktion\\b"),
        "Avontuur" to rx("adventure", "avontuur", "abenteuer"),
        "Animatie" to rx("animat", "cartoon", "tekenfilm", "zeichentrick", "\\banime\\b"),
        "Biografie" to rx("biograph", "biografi", "biopic"),
        "Documentaire" to rx("documentai?r", "documentary", "\\bdoku"),
        "Drama" to rx("\\bdrama\\b"),
        "Familie" to rx("famil", "\\bfamilie\\b"),
        "Fantasy" to rx("fantas(y|ie)", "märchen|marchen"),
        "Historisch" to rx("histor", "\\bhistoire\\b"),
        "Horror" to rx("horror", "griezel", "gruel"),
        "Kerst" to rx("christmas", "\\bkerst", "weihnacht"),
        "Kinderen" to rx("\\bkinder", "children", "\\bkids\\b", "jeugd", "junior"),
        "Komedie" to rx("comed(y|ie)", "komedie", "kom[öo]die", "\\bhumor\\b"),
        "Misdaad" to rx("\\bcrime\\b", "\\bkrimi", "misdaad", "gangster", "mafia", "maffia"),
        "Muziek" to rx("\\bmusic\\b", "muziek", "\\bmusik\\b", "musical", "concert"),
        "Mysterie" to rx("myster"),
        "Oorlog" to rx("\\bwar\\b", "oorlog", "\\bkrieg\\b", "\\bguerre\\b"),
        "Realiteit" to rx("realit(y|eit)"),
        "Romantiek" to rx("roman(ce|tic|tiek|tik|tique)", "\\bliebe\\b"),
        "Sciencefiction" to rx(
            "sci[\\s.\\-·/]*fi\\b", "science[\\s.\\-]?fiction", "\\bsf\\b"
        ),
        "Sport" to rx("\\bsport", "voetbal|football|soccer"),
        "Thriller" to rx("thriller", "spannung"),
        "Western" to rx("western")
    )

    // Categorieteksten die GEEN genre zijn (taalprefixen, verzamelingen, "nieuw", algemene films).
    private val NOT_GENRE: List<Regex> = rx(
        "^\\s*(nl|en|de|fr|es|it|tr|pl|ar|ro|pt)\\s*[·|\\-–]",
        "collection|verzameling|sammlung",
        "new released|nieuw|neu\\b",
        "^\\s*movies?\\s*$",
        "^\\s*filme?\\s*$"
    )

    // Naam opschonen: separatoren gelijktrekken naar " · ".
    private val SEPARATORS = Regex("\\s*[|\\-–>:]\\s*")
    /**
     * Collapses the double spaces left after separators are replaced.
     */
    private val MULTI_SPACE = Regex("\\s{2,}")
    /**
     * Strips the dots and spaces that a leading or trailing separator leaves behind.
     */
    private val EDGE_DOTS = Regex("^[·\\s]+|[·\\s]+$")

    // Landcode -> volledige landnaam.
    private val COUNTRY_CODES = mapOf(
        "NL" to "Nederland", "BE" to "België", "DE" to "Duitsland", "FR" to "Frankrijk",
        "UK" to "Verenigd Koninkrijk", "GB" to "Verenigd Koninkrijk", "EN" to "Engelstalig",
        "US" to "Verenigde Staten", "ES" to "Spanje", "IT" to "Italië", "PT" to "Portugal",
        "PL" to "Polen", "TR" to "Turkije", "AR" to "Arabisch", "RO" to "Roemenië",
        "RU" to "Rusland", "SE" to "Zweden", "NO" to "Noorwegen", "DK" to "Denemarken",
        "FI" to "Finland", "GR" to "Griekenland", "AL" to "Albanië", "RS" to "Servië",
        "HR" to "Kroatië", "BA" to "Bosnië", "MK" to "Noord-Macedonië", "BG" to "Bulgarije",
        "HU" to "Hongarije", "CZ" to "Tsjechië", "SK" to "Slowakije", "IN" to "India",
        "PK" to "Pakistan", "IL" to "Israël", "MA" to "Marokko", "TN" to "Tunesië",
        "DZ" to "Algerije", "AT" to "Oostenrijk", "CH" to "Zwitserland", "IE" to "Ierland",
        "LT" to "Litouwen", "LV" to "Letland", "EE" to "Estland", "UA" to "Ukraïne"
    )
    // Varianten in categorienamen die aan dezelfde landcode horen.
    private val COUNTRY_ALIASES = mapOf(
        "GB" to "UK", "ENGLISH" to "EN", "USA" to "US", "DEUTSCH" to "DE", "DEUTSCHLAND" to "DE"
    )
    /**
     * Only letters count, 2 to 10 of them, right at the start and followed by a separator, so
     * "DEUTSCH - Filme" captures "DEUTSCH".
     */
    private val COUNTRY_PREFIX = Regex("^([A-Za-zÀ-ÿ]{2,10})\\s*[·\\-|:>]")

    // Categorienaam opschonen: "NL > Acties"/"NL-Acties" -> "NL · Acties".
    fun tidyCategory(raw: String?): String {
        var s = (raw ?: "").trim()
        if (s.isEmpty()) return "Overig"
        // The hyphen counts as a separator too, so "Sci-Fi" becomes "Sci · Fi".
        s = SEPARATORS.replace(s, " · ")
        s = MULTI_SPACE.replace(s, " ").trim()
        s = EDGE_DOTS.replace(s, "")
        // Text made only of separators ends empty and falls back as well. For example, "|" becomes
        // " · ", then "·" after the trim, then "" once the edge dots are stripped, so the result
        // is "Overig".
        return s.ifBlank { "Overig" }
    }

    // Land afleiden uit de categorienaam (prefix voor · - | : >). Geeft landcode + naam.
    fun detectCountry(categoryName: String?): Pair<String, String>? {
        val t = (categoryName ?: "").trim()
        val m = COUNTRY_PREFIX.find(t) ?: return null
        // Aliases are resolved before the lookup. "Deutschland | Krimi" gives "DEUTSCHLAND", then
        // "DE", so the result is ("DE", "Duitsland"). "GB" comes back as code "UK".
        var code = m.groupValues[1].uppercase()
        code = COUNTRY_ALIASES[code] ?: code
        // An unknown prefix gives null: "Sport - Live" yields "SPORT", which has no entry.
        val name = COUNTRY_CODES[code] ?: return null
        return code to name
    }

    fun extract(vararg texts: String?): JSONArray {
        val arr = JSONArray()
        // Null and blank texts are left out, and so is each text that an exclusion matches: the
        // anchored patterns only hit when that text is "movie(s)"/"film(e)", while a language
        // prefix such as "NL · Drama" leaves that text out. The rest are joined with one space so
        // every pattern scans all texts at once.
        val hay = texts.filterNotNull()
            .filter { t -> t.isNotBlank() && NOT_GENRE.none { it.containsMatchIn(t.trim()) } }.joinToString(" ")
        // Returns an empty array when every text was null, blank or excluded.
        if (hay.isBlank()) return arr
        val found = mutableListOf<String>()
        for ((genre, regs) in GENRE_PATTERNS) {
            if (regs.isEmpty()) continue
            // Each genre is added at most once, however many of its patterns match.
            if (regs.any { it.containsMatchIn(hay) }) found.add(genre)
        }
        var res: List<String> = found
        // Kinderen wins over Familie. "Kinderfilms Familie" matches both, and only ["Kinderen"]
        // remains.
        if (res.contains("Kinderen") && res.contains("Familie")) {
            res = res.filter { it != "Familie" }
        }
        for (g in res) arr.put(g)
        return arr
    }

    /**
     * Matches anywhere in the text, without anchors, so "Movies for Adult" is flagged.
     */
    private val ADULT_RX = Regex("for adults?|\\bxxx\\b|\\badult\\b|18\\+|erotik|erotic|porn", RegexOption.IGNORE_CASE)
    private val KIDS_RX = Regex("\\bkinder|children|\\bkids\\b|cartoon|tekenfilm|jeugd|junior|famil|disney|nick", RegexOption.IGNORE_CASE)

    // Heuristiek: 18+-merkers in groep/naam ("for Adults", XXX, ...).
    fun isAdult(text: String?): Boolean = ADULT_RX.containsMatchIn(text ?: "")

    // Heuristiek: kinderen-/familieprogramma's (Nederlands/Duits/Engels).
    fun isKidsText(text: String?): Boolean {
        val t = text ?: ""
        // The adult check comes first, so "Disney for adults" is not treated as kids content even
        // though "disney" matches.
        if (isAdult(t)) return false
        return KIDS_RX.containsMatchIn(t)
    }

    /**
     * Takes any four digits in parentheses at the end: "Heat (1995)" gives ("Heat", 1995).
     */
    private val YEAR_PAREN = Regex("^(.*?)[\\s.\\-_]*\\((\\d{4})\\)\\s*$")
    /**
     * Only years 1900 to 2099, and at least one space, dot, hyphen or underscore must come before
     * the year. So "Titel-2008" gives ("Titel", 2008), while a bare "2008" does not match.
     */
    private val YEAR_TRAILING = Regex("^(.*?)[\\s.\\-_]+((?:19|20)\\d{2})\\s*$")

    // "Filmnaam (1999)" / "...-Titel 2008" -> Pair(naam zonder jaar, jaar). Jaar 0 als niet gevonden.
    fun splitYear(title: String?): Pair<String, Int> {
        val t = (title ?: "").trim()
        YEAR_PAREN.find(t)?.let { m ->
            return m.groupValues[1].trim() to (m.groupValues[2].toIntOrNull() ?: 0)
        }
        YEAR_TRAILING.find(t)?.let { m ->
            return m.groupValues[1].trim() to (m.groupValues[2].toIntOrNull() ?: 0)
        }
        // Without a recognised year, the trimmed title comes back unchanged with year 0.
        return t to 0
    }
}
