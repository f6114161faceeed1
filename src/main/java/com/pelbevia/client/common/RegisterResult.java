package com.pelbevia.client.common;

/**
 * Result of a successful client register or unregister request; the response carries nothing else.
 */
public class RegisterResult {
}
