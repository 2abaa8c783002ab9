/*
 * An iterator that can also be closed, and whose close throws no checked exception.
 */
package com.soltevo.autozapi.client;

import java.io.Closeable;
import java.util.Iterator;

public interface CloseableIterator<R> extends Iterator<R>, Closeable {

    @Override
    void close();
}
