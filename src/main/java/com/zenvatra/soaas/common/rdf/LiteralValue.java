/*
 * Represents an RDF literal as a string-keyed map holding its value, datatype and language tag,
 * plus a __typename entry set to Literal at construction.
 */
package com.zenvatra.soaas.common.rdf;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LiteralValue extends HashMap<String,Serializable> {
    public static final String VALUE = "value";
    public static final String TYPE = "type";
    public static final String LANG = "lang";
    private static final String GQL_TYPENAME = "__typename";    
    public static final String LITERAL_TYPE = "Literal";
    /**
     * Lists the three literal keys, leaving out the type-name entry; the set cannot be modified.
     */
    public static final Set<String> PROPERTIES = Stream.of(VALUE, LANG, TYPE).collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));    

 
    public LiteralValue() {
       super(5, 0.95f);
       put(GQL_TYPENAME, LITERAL_TYPE);
       
    }
    public LiteralValue(Serializable value, String type, String lang) {
        this();
        // Null arguments leave their key absent rather than mapped to null.
        if(value != null) {
            setValue(value);
        }
        if(type != null) {
            setType(type);
        }
        if(lang != null) {
            setLang(lang);
        }        
    }

    /**
     * The type and lang getters return null when the key is absent and otherwise the stored
     * value's string form.
     */
    public String getType(){
        return Objects.toString(get(TYPE), null);
    }
    public void setType(String t){
        put(LiteralValue.TYPE, t);
    }


    public Serializable getValue(){
        return get(VALUE);
    }
    public void setValue(Serializable v){
        put(LiteralValue.VALUE, v);
    }    
    

    public void setLang(String t){
        put(LiteralValue.LANG, t);
    }
    public String getLang(){
        return Objects.toString(get(LANG), null);
    }
    public String getLangLowerCase() {
        return Objects.toString(get(LANG), "").toLowerCase();
    }    


    public String asLiteral() {
        String lang = this.getLang();
        if (lang == null) {
            return Objects.toString(this.getValue());
        } else {
            return "\"" + this.getValue() + "\"@" + lang;
        }
    }



}
