/*
 * Wraps another RequestBody and passes its type and length through unchanged. While writing, it
 * routes the bytes through a forwarding sink that adds up each chunk and calls the listener with
 * the running total and the full length.
 */
package com.zenvivio.ui.manager;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * A request body that reports how many of its bytes have been written.
 */
public class CountingRequestBody extends RequestBody {
    public interface Listener {
        void onRequestProgress(long bytesWritten, long contentLength);
    }

    protected RequestBody delegate;
    protected Listener listener;

    public CountingRequestBody(RequestBody delegate, Listener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The length is read once, so every callback reports the same value. By OkHttp's
        // convention it is -1 when the delegate does not know its length.
        final long contentLength = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long bytesWritten = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                // The count is added only after the write returns, so bytes from a failed write
                // are never reported.
                super.write(source, byteCount);
                bytesWritten += byteCount;
                listener.onRequestProgress(bytesWritten, contentLength);
            }
        });
        delegate.writeTo(counting);
        // Flushing pushes the last buffered bytes through the counting sink. Without it the final
        // callback, for example 1000 of 1000, might never come before writeTo returns.
        counting.flush();
    }
}
