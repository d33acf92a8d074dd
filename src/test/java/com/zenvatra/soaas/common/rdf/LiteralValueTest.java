/*
 * Checks that a literal prints as bare text when it has only a datatype, and quoted with an @ tag
 * when it has a language.
 */
package com.zenvatra.soaas.common.rdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LiteralValueTest {

    @Test
    void asLiteralTagsOnlyAValueWithALanguage() {
        assertEquals("42", new LiteralValue(42, "xsd:int", null).asLiteral());
        assertEquals("\"chat\"@fr", new LiteralValue("chat", null, "fr").asLiteral());
    }
}
