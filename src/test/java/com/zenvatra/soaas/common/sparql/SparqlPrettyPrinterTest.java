/*
 * Checks the SPARQL formatter's layout. PREFIX lines come first, then a blank line, and each
 * projected variable sits on its own line. Each brace level indents four spaces, a ; continuation
 * indents deeper, and FILTER gets its own line.
 */
package com.zenvatra.soaas.common.sparql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SparqlPrettyPrinterTest {

    @Test
    void indentsPrefixesProjectionGroupsFiltersAndContinuations() {
        String query = "PREFIX foaf: <http://xmlns.com/foaf/0.1/> SELECT ?name ?mbox WHERE { ?x foaf:name ?name ;"
                + " foaf:mbox ?mbox . { ?x foaf:age ?age . FILTER(?age > 18) } }";

        assertEquals("PREFIX foaf: <http://xmlns.com/foaf/0.1/>\n"
                + "\n"
                + "SELECT\n"
                + "    ?name\n"
                + "    ?mbox\n"
                + "WHERE {\n"
                + "    ?x foaf:name ?name ;\n"
                + "            foaf:mbox ?mbox .\n"
                + "    {\n"
                + "        ?x foaf:age ?age .\n"
                + "        FILTER(?age > 18)\n"
                + "    }\n"
                + "}\n", SparqlPrettyPrinter.prettyPrint(query));
    }

    @Test
    void ignoresBracesInsideEitherQuoteKind() {
        String expected = "SELECT\n    ?s\nWHERE {\n    ?s ?p ?o .\n    FILTER(?o = %s)\n    ?s ?q ?r .\n}\n";
        // A closing brace inside single or double quotes must not change the indentation, so both
        // literals give the same layout. The %s in the expected text is filled with the literal.
        for (String literal : new String[] {"'}'", "\"}\""}) {
            String query = "SELECT ?s WHERE { ?s ?p ?o . FILTER(?o = " + literal + ") ?s ?q ?r . }";
            assertEquals(String.format(expected, literal), SparqlPrettyPrinter.prettyPrint(query));
        }
    }

    @Test
    void printsAFilterOverAGroupOnce() {
        // A filter followed by a group prints its keyword once, with the group's brace opened on
        // the same line.
        assertEquals("SELECT\n    ?s\nWHERE {\n    ?s ?p ?o .\n    FILTER NOT EXISTS {\n        ?s ?q ?r\n    }\n}\n",
                SparqlPrettyPrinter.prettyPrint("SELECT ?s WHERE { ?s ?p ?o . FILTER NOT EXISTS { ?s ?q ?r } }"));
    }
}
