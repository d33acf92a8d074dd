/*
 * Reformats SPARQL text in two passes: LineSplitter cuts the text into logical lines, then
 * PrintState walks those lines in order and chooses each one's leading spaces. The splitter scans
 * character by character. It recognises prologue declarations, keywords, BIND and FILTER
 * expressions, IRIs, quoted literals, braces and statement separators, and writes matched keywords
 * and expression names in upper case. PrintState keeps one running indentation across lines,
 * moving it by four for braces and SELECT projections, and adds eight for continuation lines after
 * a ';'. For example "SELECT ?s WHERE { ?s ?p ?o . }" becomes SELECT, then ?s indented by four,
 * then WHERE {, then the triple indented by four, then '}' at column zero.
 */
package com.zenvatra.soaas.common.sparql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

/**
 * A simple SPARQL pretty printer which outputs each statement on a new line with it's children indented.
 */
public class SparqlPrettyPrinter {
	
    /**
     * Sorts the given array in place and returns that same array, so a constant can be declared
     * already sorted in one expression.
     */
    private static char[] sorted(char... chars) {
        Arrays.sort(chars);
        return chars;
    }

    /**
     * Keyword spellings are upper-case char arrays, each paired with a lower-case copy from
     * toLowerCase, so matching can accept either case at each character.
     */
    private static final char[] PREFIX = {'P', 'R', 'E', 'F', 'I', 'X'};
    private static final char[] BASE = {'B', 'A', 'S', 'E'};
    private static final char[][] PREFIXES = {BASE, PREFIX};
    private static final char[][] PREFIXES_L = toLowerCase(PREFIXES);
    private static final char[] FILTER = {'F', 'I', 'L', 'T', 'E', 'R'};
    private static final char[] BIND = {'B', 'I', 'N', 'D'};
    private static final char[] COUNT = {'C', 'O', 'U', 'N', 'T'};
    private static final char[] GROUP_CONCAT = {'G', 'R', 'O', 'U', 'P', '_', 'C', 'O', 'N', 'C', 'A', 'T'};
    private static final char[][] PROJECTION_FUNCTIONS = {COUNT, GROUP_CONCAT};
    private static final char[][] PROJECTION_FUNCTIONS_L = toLowerCase(PROJECTION_FUNCTIONS);
    /**
     * Index 0 (BIND) is passed to parseExpression as singleLine, so ';' and '.' inside a BIND body
     * never start a new line, while a FILTER body is split at them.
     */
    private static final char[][] EXPRESSIONS = {BIND, FILTER};
    private static final char[][] EXPRESSIONS_L = toLowerCase(EXPRESSIONS);
    private static final char[] ASK = {'A', 'S', 'K'};
    private static final char[] SELECT = {'S', 'E', 'L', 'E', 'C', 'T'};
    private static final char[] SELECT_L = toLowerCase(SELECT);
    private static final char[] WHERE = {'W', 'H', 'E', 'R', 'E'};
    private static final char[] CONSTRUCT = {'C', 'O', 'N', 'S', 'T', 'R', 'U', 'C', 'T'};
    private static final char[] MINUS = {'M', 'I', 'N', 'U', 'S'};
    private static final char[] OPTIONAL = {'O', 'P', 'T', 'I', 'O', 'N', 'A', 'L'};
    private static final char[] INSERT = {'I', 'N', 'S', 'E', 'R', 'T'};
    private static final char[] DELETE = {'D', 'E', 'L', 'E', 'T', 'E'};
    private static final char[] GRAPH = {'G', 'R', 'A', 'P', 'H'};
    private static final char[] VALUES = {'V', 'A', 'L', 'U', 'E', 'S'};
    private static final char[] UNION = {'U', 'N', 'I', 'O', 'N'};
    private static final char[] SERVICE = {'S', 'E', 'R', 'V', 'I', 'C', 'E'};
    private static final char[] UNION_L = toLowerCase(UNION);
    private static final char[] FROM = {'F', 'R', 'O', 'M'};
    /**
     * getKeywordIdx returns the first entry that matches, and the splitter writes that entry
     * itself into the output, which is how a lower-case keyword comes out in upper case.
     */
    private static final char[][] KEYWORDS = {
            ASK, SELECT, WHERE, CONSTRUCT, BIND, MINUS, OPTIONAL, INSERT, DELETE, GRAPH, VALUES, SERVICE, FROM
    };

    private static final char[][] KEYWORDS_L = toLowerCase(KEYWORDS);
    /**
     * These characters count as word boundaries: a keyword matches only with a boundary (or the
     * start of text) before it and a boundary after it.
     */
    private static final char[] KEYWORD_BOUNDARY = sorted(' ', '>', '<', '{', '}', '(', ')', '[', ']', '.', '\n', '\r', '\t'); //elements have to be sorted, as we do binary search

    private SparqlPrettyPrinter() {
    }

    /**
     * Builds a new array, so each upper-case constant stays intact beside its lower-case twin.
     */
    private static char[] toLowerCase(char[] chars) {
        var copy = new char[chars.length];
        for (int i = 0; i < chars.length; i++) {
            copy[i] = Character.toLowerCase(chars[i]);
        }
        return copy;
    }

    /**
     * Keeps indices aligned with the source, so KEYWORDS[j] and KEYWORDS_L[j] spell the same word.
     */
    private static char[][] toLowerCase(char[][] chars) {
        var copy = new char[chars.length][];
        for (int i = 0; i < chars.length; i++) {
            copy[i] = toLowerCase(chars[i]);
        }
        return copy;
    }

    /**
     * Pretty print a SPARQL query
     *
     * @param sparql the SPARQL query
     * @return the equivalent SPARQL query but formatted
     */
    public static String prettyPrint(String sparql) {

        final var builder = new StringBuilder();
        final var printState = new PrintState();

        // The whole text is split first; indentation is then chosen line by line from state
        // carried over from earlier lines.
        LineSplitter lineSplitter = new LineSplitter(sparql);

        for (String line : lineSplitter.getLines()) {

            // Call order matters: onNewLine sets the quoted range that both brace scans rely on,
            // and the closing scan runs before printing so a line holding '}' is already moved
            // left.
            printState.onNewLine(line);
            printState.tryToFindClosingBracket(line);
            printState.tryToFindOpeningBracket(line);

            final String trimmedLine = line.trim();
            // Blank lines, such as the separator added after the prologue, get no indentation.
            if (!trimmedLine.isEmpty()) {
                for (int i = 0; i < printState.getMaxIndentation(); i++) {
                    builder.append(' ');
                }
            }

            // These updates run after the spaces are written, so they only shift the lines that
            // follow.
            printState.updateIndentationForBrackets();
            printState.onLineEnd(line);
            // Each line is trimmed and gets its own newline, so a non-empty result ends with one.
            builder.append(trimmedLine).append("\n");
        }
        return builder.toString();
    }

    /**
     * Mutable state shared by all lines of one prettyPrint call; each call makes a fresh instance.
     */
    private static class PrintState {
        private int indentation = 0;
        /**
         * Set after a line containing SELECT so the projection lines are indented, and cleared by
         * the next line containing WHERE.
         */
        private boolean inSelect = false;
        /**
         * True from a line ending in ';' until a line ending in '.' or '};'; the lines in between
         * get eight extra spaces.
         */
        private boolean inMultiline = false;
        /**
         * Positions of the first and last quote on the current line; braces between them are
         * ignored. Integer.MAX_VALUE with -1 marks an empty range.
         */
        private int beginStr;
        private int endStr = -1;
        /**
         * Brace counts of the current line outside the quoted range, carried from the scans to
         * updateIndentationForBrackets.
         */
        private int numOfClosingBrackets = 0;
        private int numOfOpeningBrackets = 0;

        void onNewLine(String line) {
            // Runs before the brace scans, so the WHERE line is already back at the SELECT level.
            // The match is case-sensitive, which works because LineSplitter writes keywords in
            // upper case.
            if (inSelect && line.contains("WHERE")) {
                indentation -= 4;
                inSelect = false;
            }

            // if closing bracket is inside string literal, ignore it
            beginStr = 0;
            endStr = -1;

            // Single and double quotes are tracked, from the first quote of either kind to the
            // last. In "FILTER(?x = '}')" the quotes are at 12 and 14, so the '}' at 13 is not
            // counted. With fewer than two quotes the range is emptied, so every brace counts.
            if (( beginStr = StringUtils.indexOfAny(line, '\'', '"') ) >= 0)
                endStr = Math.max(line.lastIndexOf('\''), line.lastIndexOf('"'));

            // A beginStr of Integer.MAX_VALUE makes every position pass the before-the-range test
            // in the brace scans.
            if (beginStr == endStr || endStr < 0) {
                beginStr = Integer.MAX_VALUE;
                endStr = -1;
            }

        }

        public void tryToFindClosingBracket (String line) {
            numOfClosingBrackets = 0;

            int lastClosingBracketPosition = -1;
            // Searching from the last hit plus one visits each '}' once; a brace counts only if it
            // lies outside beginStr..endStr.
            while ((lastClosingBracketPosition = line.indexOf('}', lastClosingBracketPosition + 1)) >= 0) {
                if (lastClosingBracketPosition < beginStr || lastClosingBracketPosition > endStr)
                    numOfClosingBrackets++;
            }

            // The first closing brace moves this very line left; the post-decrement leaves the
            // rest for updateIndentationForBrackets after printing. With no brace the count ends
            // at -1, which that method treats like zero.
            if (numOfClosingBrackets-- > 0)
                indentation -= 4;
        }

        public void tryToFindOpeningBracket (String line) {
            numOfOpeningBrackets = 0;

            int lastOpeningBracketPosition = -1;
            while ((lastOpeningBracketPosition = line.indexOf('{', lastOpeningBracketPosition + 1)) >= 0) {
                if (lastOpeningBracketPosition < beginStr || lastOpeningBracketPosition > endStr)
                    numOfOpeningBrackets++;
            }

            // all opening brackets but one indent right away
            if (numOfOpeningBrackets > 1) {
                // With three '{' on one line, indentation grows by 8 before printing and by 4
                // after, so the line itself moves right by 8 and the following lines by 12.
                indentation += 4 * (numOfOpeningBrackets - 1);
                numOfOpeningBrackets = 1;
            }
        }

        public int getMaxIndentation () {
            // Continuation lines of a ';' list sit eight spaces beyond the current level.
            return indentation + (inMultiline ? 8 : 0);
        }

        public void updateIndentationForBrackets () {
            // Subtracts the closing braces not yet applied (the first already was) and adds one
            // level for the single opening brace tryToFindOpeningBracket left to count.
            if (numOfClosingBrackets > 0)
                indentation -= 4 * numOfClosingBrackets;

            if (numOfOpeningBrackets > 0)
                indentation += 4;
        }

        public void onLineEnd(String line) {
            // Case-sensitive like the WHERE check; the lines after it, the projection, go four
            // spaces deeper.
            if (line.contains("SELECT")) {
                indentation += 4;
                inSelect = true;
            }

            // A trailing ';', with trailing whitespace ignored, marks the following lines as
            // continuation lines.
            if (isPrevious(line, line.length(), ';')) {
                inMultiline = true;
            }

            // Checked after the flag is set above, so a line ending in '};' leaves it false, and a
            // line ending in '.' ends the continuation.
            if (inMultiline && (isPrevious(line, line.length(), '.') || isPrevious(line, line.length(), ';', '}'))) {
                inMultiline = false;
            }
        }

        /**
         * Reading backward from idx, returns true only when the last non-whitespace character
         * equals toFind[0], the one before it toFind[1], and so on, with whitespace allowed
         * between them. Each target consumes one non-whitespace character, so count reaches zero
         * only when every target matched; with ';' and '}', "} ;" matches and "x;" does not.
         */
        private static boolean isPrevious(String sparql, int idx, char... toFind) {
            if (idx == 0) {
                return false;
            }
            var count = toFind.length;

            for (var next : toFind) {
                char charAt;
                do {
                    if (--idx < 0) {
                        return false;
                    }
                    charAt = sparql.charAt(idx);
                    if (charAt == next) {
                        if (--count == 0) {
                            return true;
                        }
                    }
                }
                while (Character.isWhitespace(charAt)); // only allowed between leading and closing
            }
            return false;
        }
    }

    /**
     * Turns the raw text into logical lines. The current line is built in line and moved to lines
     * by newLine, while the reading methods tell their caller how many characters they consumed
     * through a shared AtomicInteger offset.
     */
    private static class LineSplitter {

        private final String sparql;
        /**
         * Collected output; addLine drops blank entries, so only checkForPrefixSeparatorLine adds
         * an empty line.
         */
        private List<String> lines = new ArrayList<>(64);
        /**
         * Line being built; every newLine replaces it with a fresh builder.
         */
        private StringBuilder line;


        private LineSplitter(String sparql) {
            this.sparql = sparql;
            this.line=new StringBuilder();
        }

        /**
         * Single forward scan over the text. Each branch sets offset to the characters it
         * consumed, the loop advances by that amount, and offset is reset to 1 at the top of each
         * step. Branch order decides precedence: prologue declarations, quoted literals, IRIs and
         * '{' are tried before any keyword test.
         */
        private List<String> getLines() {
            boolean isInSelectProjection = false;
            // Becomes true at the first '{'; from then on PREFIX and BASE are no longer sought.
            boolean passedBracket = false;
            // Set after a PREFIX or BASE declaration, so the first keyword afterwards adds one
            // empty line between the prologue and the query.
            boolean hasPrefix = false;
            final var offset = new AtomicInteger(1);

            for (int i = 0; i < sparql.length(); i += offset.get()) {

                offset.set(1);
                final char charAt = sparql.charAt(i);

                if (!passedBracket && getPrefixIdx(i) != -1) {
                    StringBuilder iri = readIri(i);
                    newLine().append(iri);
                    offset.set(iri.length());
                    hasPrefix=true;
                } else if(isLiteralValueBoundary(charAt)){
                    line.append(readLiteralValue(i,offset,charAt));
                } else if (isIriStart(charAt, i)) { //iri start
                    StringBuilder iri = readIri(i);
                    offset.set(iri.length());
                    line.append(iri);

                } else if (charAt == '{') {
                    passedBracket = true;
                    isInSelectProjection = false;
                    handleOpenBracket(i, offset);

                } else {

                    int idx;
                    if ((idx = getExpressionIdx(i)) != -1) {
                        char[] expression = EXPRESSIONS[idx];

                        newLine().append(expression);
                        // parseExpression starts after the keyword and leaves in offset what it
                        // consumed from there, so adding the keyword length gives the step from i.
                        // For "FILTER(?x > 1) ." the call consumes 10 characters, "(?x > 1)" plus
                        // " .", and the step becomes 16.
                        parseExpression(i + expression.length, '(', ')', offset, idx == 0);
                        offset.addAndGet(expression.length);

                        line = new StringBuilder();

                    } else if ((idx = getKeywordIdx(i)) != -1) {

                        newLine().append(KEYWORDS[idx]);
                        // The empty line goes in after the previous line is flushed and before
                        // this keyword's line, which is still being built.
                        hasPrefix=checkForPrefixSeparatorLine(hasPrefix);
                        offset.set(KEYWORDS[idx].length);

                        // Only SELECT turns projection mode on; any other keyword turns it off.
                        isInSelectProjection = is(i, SELECT, SELECT_L);
                    } else if (isCloseBracket(charAt)) {
                        onCloseBracket(i);
                    } else if (isProjectionFunction(i, charAt)) {
                        newLine();
                        parseExpression(i, '(', ')', offset, true);

                    } else if (isProjectionVariable(isInSelectProjection, charAt)) {

                        // Each projection variable starts its own line, so "SELECT ?a ?b" yields
                        // the lines "SELECT ", "?a " and "?b".
                        newLine().append(charAt);

                    } else if (isLineSeparator(charAt)) {
                        // Input line breaks end the current line; the empty lines this may cause
                        // are dropped by addLine.
                        newLine();
                    } else if (isStatementSeparator(charAt, i, false)) {
                        line.append(charAt);
                        newLine();

                    } else {
                        line.append(charAt);
                    }
                }
            }
            // Flushes whatever is left after the last character.
            newLine();
            return lines;
        }

        private boolean isProjectionFunction(int idx, char charAt) {
            return charAt == '(' && getProjectionFunctionIdx(idx + 1) != -1;
        }

        /**
         * Adds the empty line at most once per prologue, because the returned false is stored back
         * into hasPrefix.
         */
        private boolean checkForPrefixSeparatorLine(boolean hasPrefix) {
            if(hasPrefix){
                lines.add("");
                hasPrefix=false;
            }
            return hasPrefix;
        }

        /**
         * '<' counts as an IRI start only when a letter or digit follows, so a comparison like "?a
         * < ?b" stays plain text.
         */
        private boolean isIriStart(char charAt, int idx) {
            return charAt == '<' && Character.isLetterOrDigit(sparql.charAt(idx + 1));
        }

        /**
         * A true singleLine turns splitting off; it is passed for BIND bodies and projection
         * functions.
         */
        private boolean isStatementSeparator(char charAt, int idx, boolean singleLine) {
            return !singleLine && (charAt == ';' || (charAt == '.' && (idx + 1 < sparql.length()) && !Character.isDigit(sparql.charAt(idx + 1))));
        }

        /**
         * Copies an expression up to the close that balances the first open, handling literals,
         * IRIs, braces, nested BIND or FILTER and keywords as getLines does. On return offset
         * holds the characters consumed from initial, including a trailing " ." when present, and
         * the current line has been flushed.
         */
        private void parseExpression(final int initial, char open, char close, final AtomicInteger offset, boolean singleLine) {

            final var openCloseCounter = new AtomicInteger();
            final var foundOpen = new AtomicBoolean(false);

            // offset doubles as the step: nested readers set it to what they consumed, and
            // getAndSet(1) takes that step and resets it.
            for (int i = initial; i < sparql.length(); i += offset.getAndSet(1)) {
                final char charAt = sparql.charAt(i);

                if (shouldExitOnCloseCondition(open, close, openCloseCounter, foundOpen, charAt)) {
                    // Counted from initial rather than from the '(', so any spaces between the
                    // keyword and '(' are part of the step.
                    offset.set(i - initial + 1);
                    line.append(charAt).append(getTrailingDot(i, offset));
                    break;
                } else if(isLiteralValueBoundary(charAt)){
                    line.append(readLiteralValue(i,offset,charAt));
                }else if (isIriStart(charAt, i)) {
                    final var iri = readIri(i);
                    offset.set(iri.length());
                    line.append(iri);

                } else if (charAt == '{') {
                    handleOpenBracket(i, offset);
                } else {
                    int idx;
                    if ((idx = getExpressionIdx(i)) != -1) {
                        char[] expression = EXPRESSIONS[idx];

                        newLine().append(expression);
                        // The nested call shares offset; its consumed count plus the keyword
                        // length gives the step here.
                        parseExpression(i + expression.length, '(', ')', offset, idx == 0);
                        line = new StringBuilder();

                        offset.addAndGet(expression.length);
                    } else if ((idx = getKeywordIdx(i)) != -1) {

                        newLine().append(KEYWORDS[idx]);
                        offset.set(KEYWORDS[idx].length);

                    } else if (isCloseBracket(charAt)) {
                        onCloseBracket(i);
                    } else if (isLineSeparator(charAt)) {

                        newLine();

                    } else if (isStatementSeparator(charAt, i, singleLine)) {
                        line.append(charAt);
                        newLine();
                    } else {
                        line.append(charAt);
                    }
                }
            }
            if (!foundOpen.get() || openCloseCounter.get() != 0) {
                // No closing bracket, as in "FILTER NOT EXISTS { ... }": the rest of the text was
                // consumed here.
                offset.set(sparql.length() - initial);
            }
            newLine();
        }

        /**
         * If the next non-whitespace character after idx is '.', returns everything from idx + 1
         * through that dot and adds its length to offset: ">  ." yields "  ." and 3. Otherwise
         * returns "" and leaves offset alone.
         */
        private String getTrailingDot(int idx, AtomicInteger offset) {
            final int end = findNext(idx, '.');
            if (end != -1) {
                final var substring = sparql.substring(idx + 1, end + 1);
                offset.addAndGet(substring.length());
                return substring;
            }
            return "";
        }

        /**
         * Counts opens up and closes down, and reports true only when a close brings the count
         * back to zero after at least one open was seen.
         */
        private static boolean shouldExitOnCloseCondition(int open, char close, AtomicInteger openCloseCounter, AtomicBoolean foundOpen, char charAt) {
            if (charAt == open) {
                foundOpen.set(true);
                openCloseCounter.incrementAndGet();
                return false;
            } else if (charAt == close) {
                if (openCloseCounter.decrementAndGet() == 0 && foundOpen.get()) {
                    return true;
                }
            }
            return false;
        }

        private static boolean isLiteralValueBoundary(char charAt){
            return charAt=='"' || charAt == '\'';
        }

        /**
         * Copies one quoted literal starting at the opening quote at idx, and sets offset to the
         * number of characters copied so the caller skips past it.
         */
        private StringBuilder readLiteralValue(int idx, final AtomicInteger offset, char literalType) {
            final var literal=new StringBuilder();
            literal.append(literalType);
            boolean escaped = false;
            for(int i=idx + 1;i < sparql.length();i++){
                final char charAt = sparql.charAt(i);

                // A quote escaped by a backslash does not end the literal, while one after an
                // escaped backslash, as in "a\\", does. For """abc""" the first call stops at the
                // second quote, yielding "" (two quotes). The next call reads "abc" and, seeing two
                // more quotes, appends them, so the text comes out unchanged.
                if(charAt == literalType && !escaped){

                    literal.append(charAt);

                    if(charAt == '"' && (i + 2 < sparql.length())){
                        if(sparql.charAt(i+1) == '"' && sparql.charAt(i+2) == '"'){
                            literal.append(charAt).append(charAt);
                        }
                    }

                    break;
                }
                // A backslash escapes the next character unless it is itself escaped.
                escaped = !escaped && charAt == '\\';
                literal.append(charAt);
            }
            // An unterminated literal takes the rest of the text.
            offset.set(literal.length());
            return literal;
        }

        /**
         * Copies from initial through the '>' that balances the first '<', plus any trailing '.';
         * text before the '<', such as "PREFIX ex: ", is copied too. The caller advances by the
         * returned length, and without a balancing '>' the rest of the text is returned.
         */
        private StringBuilder readIri(final int initial) {
            final var openCloseCounter = new AtomicInteger();
            final var iri = new StringBuilder();
            final var foundOpen = new AtomicBoolean(false);
            final var offset = new AtomicInteger(1);

            for (int i = initial; i < sparql.length(); i += offset.getAndSet(1)) {
                final char charAt = sparql.charAt(i);

                if (shouldExitOnCloseCondition('<', '>', openCloseCounter, foundOpen, charAt)) {
                    offset.set(i - initial + 1);
                    iri.append(charAt).append(getTrailingDot(i, offset));
                    break;
                }
                iri.append(charAt);

            }
            return iri;
        }

        private boolean isCloseBracket(char charAt) {
            return charAt == '}';
        }

        /**
         * Puts '}' at the start of a fresh line. The line is then ended unless the next
         * non-whitespace text is UNION or one of ')', ';', '&', '|', so "} UNION {", "})" and "};"
         * stay together.
         */
        private void onCloseBracket(final int idx) {
            if (StringUtils.isNotBlank(line)) {
                newLine().append('}');
            } else {
                line.append('}');
            }

            if (!(isNext(idx + 1, UNION, UNION_L))) {
                if (findNext(idx, ')') == -1) {
                    if (findNext(idx, ';') == -1) {
                        if (findNext(idx, '&') == -1) {
                            if (findNext(idx, '|') == -1) {
                                newLine();
                            }
                        }
                    }
                }
            }

        }

        /**
         * An empty group such as "{ }" is copied in one step and stays on the current line unless
         * the text before it ends with '}'. A '{' after a '.' gets a line of its own; otherwise it
         * ends the current line, as in "WHERE {".
         */
        private void handleOpenBracket(final int currentIdx, AtomicInteger offsetCapture){
            final int idx;
            if ((idx = getOpenCloseBracketIdx(currentIdx)) != -1) { // Found {   }

                if(!isPrevious(sparql,currentIdx,'}')){
                    line.append(sparql, currentIdx, idx + 1);
                    newLine();
                }else{
                    newLine().append(sparql, currentIdx, idx + 1);
                }
                offsetCapture.set(( idx + 1 ) - currentIdx);

            } else if (StringUtils.isNotBlank(line) && isPrevious(sparql, currentIdx, '.')) {
                newLine();
                addLine("{");
            } else {
                line.append('{');
                newLine();
            }
        }

        /**
         * Returns the position of the '}' when only whitespace separates it from the '{' at idx,
         * else -1.
         */
        private int getOpenCloseBracketIdx(int idx){
            if(sparql.charAt(idx) != '{') {
                return -1;
            }
            return findNext(idx, '}');
        }

        private static boolean isProjectionVariable(boolean isInSelectProjection, char charAt) {
            return isInSelectProjection && charAt == '?';
        }

        private static boolean isLineSeparator(char charAt) {
            return charAt == '\n' || charAt == '\r';
        }

        /**
         * Looks only at the first non-whitespace character after idx: returns its position if it
         * is toFind, else -1, also at the end of the text.
         */
        private int findNext(int idx, char toFind) {
            char charAt;
            do {
                idx++;
                if (idx >= sparql.length()) {
                    return -1;
                }
                charAt = sparql.charAt(idx);
                if (charAt == toFind) {
                    return idx;
                }
            }
            while (Character.isWhitespace(charAt));
            return -1;
        }

        /**
         * True when the last non-whitespace character before idx is toFind; whitespace is skipped
         * and any other character stops the search.
         */
        private static boolean isPrevious(String sparql, int idx, char toFind) {
            if (idx == 0) {
                return false;
            }
            while (--idx >= 0) {
                final char charAt = sparql.charAt(idx);
                if (charAt == toFind) {
                    return true;
                }
                if (!Character.isWhitespace(charAt)) {
                    break;
                }
            }
            return false;
        }

        /**
         * Returns the first keyword spelled at idx that has a boundary or the start of text before
         * it and a boundary after it. is() rejects a word that reaches the last character, so
         * isSeparatorAt never reads past the end.
         */
        private int getKeywordIdx(int idx) {
            for (int j = 0; j < KEYWORDS.length; j++) {
                if (is(idx, KEYWORDS[j], KEYWORDS_L[j])) {
                    if (isLeadingSeparator(idx)) {
                        if (isSeparatorAt(idx + KEYWORDS[j].length)) {
                            return j;
                        }
                    }
                }
            }
            return -1;
        }

        private int getExpressionIdx(int idx) {
            for (int j = 0; j < EXPRESSIONS.length; j++) {
                if (is(idx, EXPRESSIONS[j], EXPRESSIONS_L[j])) {
                    if (isLeadingSeparator(idx)) {
                        if (isSeparatorAt(idx + EXPRESSIONS[j].length)) {
                            return j;
                        }
                    }
                }
            }
            return -1;
        }

        private int getProjectionFunctionIdx(int idx) {
            for (int j = 0; j < PROJECTION_FUNCTIONS.length; j++) {
                if (is(idx, PROJECTION_FUNCTIONS[j], PROJECTION_FUNCTIONS_L[j])) {
                    if (isLeadingSeparator(idx)) {
                        if (isSeparatorAt(idx + PROJECTION_FUNCTIONS[j].length)) {
                            return j;
                        }
                    }
                }
            }
            return -1;
        }

        /**
         * PREFIX and BASE are sought only at the start of the text or right after a '>',
         * whitespace allowed between. Unlike keywords, they need no boundary before them.
         */
        private int getPrefixIdx(int idx){

            if(StringUtils.isNotBlank(sparql.substring(0,idx))){
                if(!isPrevious(sparql,idx,'>')){
                    return -1;
                }
            }
            for (int j = 0; j < PREFIXES.length; j++) {
                if (is(idx, PREFIXES[j], PREFIXES_L[j])) {
                    if (isSeparatorAt(idx + PREFIXES[j].length)) {
                        return j;
                    }
                }
            }
            return -1;
        }

        private boolean isSeparatorAt(int idx) {
            return Arrays.binarySearch(KEYWORD_BOUNDARY, sparql.charAt(idx)) >= 0;
        }

        private boolean isLeadingSeparator(int idx) {
            return idx == 0 || isSeparatorAt(idx - 1);
        }

        /**
         * Flushes the current line and returns the new empty builder, so callers can write
         * newLine().append(...) to start a line with some text.
         */
        private StringBuilder newLine() {
            addLine(line.toString());
            line = new StringBuilder();
            return line;
        }

        private void addLine(String localLine){
            if(StringUtils.isNotBlank(localLine)){
                lines.add(localLine);
            }
        }

        /**
         * Each character may match either its upper or lower form, so "Select" matches SELECT.
         * Returns false when the word would reach the last character of the text.
         */
        private boolean is(int idx, char[] test, char[] testLow) {
            if (idx + test.length >= sparql.length()) {
                return false;
            }
            for (int j = 0; j < test.length; j++) {
                final char charAt = sparql.charAt(idx + j);
                if (charAt != test[j]) {
                    if (charAt != testLow[j]) {
                        return false;
                    }
                }
            }
            return true;
        }

        // Spaces allowed
        private boolean isNext(int idx, char[] test, char[] testLow) {
            // Matches test from idx case-insensitively per character, skipping ' ' characters
            // anywhere along the way but not tabs or line breaks.
            if (idx + test.length >= sparql.length()) {
                return false;
            }
            int currentIdx = 0;
            int testIndex = 0;

            while (testIndex < test.length && sparql.length() > idx + currentIdx + 1) {
                final char charAt = sparql.charAt(idx + currentIdx);
                if (charAt != ' ') {
                    if (charAt != test[testIndex]) {
                        if (charAt != testLow[testIndex]) {
                            return false;
                        }
                    }
                    testIndex++;
                } else {
                    currentIdx++;
                    continue;
                }
                currentIdx++;
            }
            return true;
        }

    }

}
