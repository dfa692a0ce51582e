/*
 * An abstract ContentProvider base that holds one Boolean flag per thread.
 */
package com.mivorio.dev245803.app721966;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<Boolean>();
}
