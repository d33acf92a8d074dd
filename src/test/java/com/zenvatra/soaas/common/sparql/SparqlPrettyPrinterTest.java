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
}
