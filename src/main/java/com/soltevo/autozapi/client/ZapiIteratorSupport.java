/*
 * Turns the two paged listing styles into iterators and lists. For a start-style request it sends
 * the start call once to get a tag, then sends next calls until one returns an empty batch, and
 * sends the end call at that point or when the iterator is closed. For a tag-style request it
 * reruns the same request with each page's next tag until a page has none. Every call goes through
 * the runner, and records come out in the order the server sends them.
 */
package com.soltevo.autozapi.client;

import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.soltevo.common.zapi.annotation.APIRequest;
import com.soltevo.common.zapi.annotation.IterAPIRequest;
import com.soltevo.common.zapi.annotation.IterAPIResponse;
import com.soltevo.common.zapi.annotation.IterStartAPIRequest;
import com.soltevo.common.zapi.annotation.IterStartAPIResponse;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class ZapiIteratorSupport {

    <R> CloseableIterator<R> iterate(ZapiRunner runner, IterStartAPIRequest<? extends IterStartAPIResponse, R> request, Integer batchSize) {
        // The start call goes out at once, before any element is asked for, so a failing start
        // throws from iterate itself.
        String tag = ZapiIteratorSupport.<IterStartAPIResponse>run(runner, request).getTag();

        // Batches are fetched until one is empty; the end call goes out then or on close.
        class Batches extends AbstractIterator<R> implements CloseableIterator<R> {
            /**
             * Empty at first, so the first computeNext fetches a batch.
             */
            private Iterator<R> batch = Collections.emptyIterator();
            private boolean ended;

            @Override
            protected R computeNext() {
                while (!ended && !batch.hasNext()) {
                    // The batch size defaults to 100. With five records and a batch size of 2,
                    // next calls return 2, 2, 1 and then 0 records.
                    batch = records(run(runner, request.nextRequest(tag, batchSize != null ? batchSize : 100)));
                    if (!batch.hasNext()) {
                        // An empty batch ends the iteration: close sends the end call and sets
                        // ended, which also leaves the loop.
                        close();
                    }
                }
                return ended ? endOfData() : batch.next();
            }

            @Override
            public void close() {
                // ended makes close idempotent, so the end call is sent at most once, whether it
                // comes from an empty batch or from the caller.
                if (!ended) {
                    ended = true;
                    run(runner, request.endRequest(tag));
                }
            }
        }
        return new Batches();
    }

    <R> Iterator<R> iterate(ZapiRunner runner, IterAPIRequest<? extends IterAPIResponse, R> request) {
        // Pages are fetched one at a time as records are needed, and concat flattens their records
        // into one stream.
        return Iterators.concat(new AbstractIterator<Iterator<R>>() {
            private boolean lastPage;

            @Override
            protected Iterator<R> computeNext() {
                if (lastPage) {
                    return endOfData();
                }
                IterAPIResponse page = run(runner, request);
                // The caller's request object is changed, so after a full pass its tag is null
                // again and the same request lists from the start; a pass stopped early leaves the
                // last tag set.
                request.setTag(page.getNextTag());
                // With five records and max-records 2, calls with tags null, 2 and 4 give 2, 2 and
                // 1 records; the third page has no next tag, so no fourth call is made.
                lastPage = page.getNextTag() == null;
                return records(page);
            }
        });
    }

    <R> List<R> list(ZapiRunner runner, IterStartAPIRequest<? extends IterStartAPIResponse, R> request) {
        // Draining the iterator fully means the end call is sent after the empty batch.
        return Lists.newArrayList(iterate(runner, request, null));
    }

    <R> List<R> list(ZapiRunner runner, IterAPIRequest<? extends IterAPIResponse, R> request) {
        return Lists.newArrayList(iterate(runner, request));
    }

    private static <T> T run(ZapiRunner runner, APIRequest<?> request) {
        // The cast is unchecked: the result type is whatever the caller asks for, so a wrong type
        // fails with ClassCastException where the caller uses it.
        return (T) runner.run((APIRequest) request);
    }

    private static <R> Iterator<R> records(IterAPIResponse response) {
        // A server leaves the list out of a page without records.
        return response.getRecords() == null ? Collections.emptyIterator() : (Iterator<R>) response.getRecords().iterator();
    }
}
