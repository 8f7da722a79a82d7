/*
 * Subclasses the AndroidX FileProvider without adding or overriding any behavior.
 */
package com.ixrovio.tomcom.util;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
