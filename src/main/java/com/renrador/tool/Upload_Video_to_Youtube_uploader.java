/*
 * Declares an empty class with no fields or methods.
 */
package com.renrador.tool;

public class Upload_Video_to_Youtube_uploader {
}
