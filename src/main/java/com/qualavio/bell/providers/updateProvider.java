/*
 * Subclasses the support library FileProvider without adding or overriding any behaviour.
 */
package com.qualavio.bell.providers;

import android.support.v4.content.FileProvider;

public class updateProvider extends FileProvider {
}
