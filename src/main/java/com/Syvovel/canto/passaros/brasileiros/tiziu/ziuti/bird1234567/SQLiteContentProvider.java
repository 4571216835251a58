/*
 * Abstract ContentProvider base holding a per-thread Boolean, so each thread sees its own value.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.content.ContentProvider;

@SuppressWarnings("ALL")
public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inBatch = new ThreadLocal<>();

}
