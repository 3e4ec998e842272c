/*
 * An empty FileProvider subclass; all behaviour comes from the androidx FileProvider.
 */
package com.dalvatra.lib.update;

import androidx.core.content.FileProvider;

public class JMUpdateFileProvide extends FileProvider {
}
