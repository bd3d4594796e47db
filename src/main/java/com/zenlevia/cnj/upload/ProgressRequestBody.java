/*
 * OkHttp request body that streams a file and reports upload progress. writeTo copies the file
 * into the sink in chunks of up to 2048 bytes and calls the listener after each chunk with the
 * running total and the file length.
 */
package com.zenlevia.cnj.upload;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody {

    private final File file;
    private final String contentType;
    private final ProgressListener listener;

    public ProgressRequestBody(File file, String contentType, ProgressListener listener) {
        this.file = file;
        this.contentType = contentType;
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public MediaType contentType() {
        // MediaType.parse returns null for a string it cannot parse.
        return MediaType.parse(contentType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(file);
            long total = 0;
            long read;

            // Flushing after each chunk makes progress track bytes pushed out rather than bytes
            // only buffered. For example, a 5000-byte file read in full chunks reports 2048, 4096
            // and 5000. Because total is local, a repeated writeTo restarts the count from zero.
            while ((read = source.read(sink.buffer(), 2048)) != -1) {
                total += read;
                sink.flush();
                this.listener.onProgress(total, contentLength());
            }
        }
        finally {
            // Runs even when reading or writing throws, and copes with a null source if opening
            // the file failed.
            Util.closeQuietly(source);
        }
    }

    public interface ProgressListener {
        void onProgress(long progress, long total);
    }
}
