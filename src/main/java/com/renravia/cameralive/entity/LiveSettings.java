/*
 * Holds only the license code, in a package-private field.
 */
package com.renravia.cameralive.entity;

public class LiveSettings {
    String license_code;
}
