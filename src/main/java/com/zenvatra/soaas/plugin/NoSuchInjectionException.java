package com.zenvatra.soaas.plugin;

/**
 * Thrown when a required injection finds no value to inject.
 */
public class NoSuchInjectionException extends RuntimeException {
    public NoSuchInjectionException(String message) {
        super(message);
    }
}
