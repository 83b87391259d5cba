/*
 * Declares an empty public class with no fields or methods.
 */
package com.lorlavo.crystobol.utils;

public class FilePath {
}
