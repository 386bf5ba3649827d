/*
 * An empty class with no fields or methods.
 */
package com.bribevia.zunalert.settings;

public class Setting {
}
