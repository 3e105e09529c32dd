/*
 * Empty subclass of FileProvider; all behavior is inherited from AndroidX's FileProvider.
 */
package com.jalvotia.providers;

import androidx.core.content.FileProvider;

public class ImageFileProvider extends FileProvider {
}
