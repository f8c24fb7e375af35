/*
 * Reads and writes whole files as UTF-8 text through Okio buffers over OkHttp's file system. Each
 * method closes its stream in a finally block, so the file is released even when reading or
 * writing throws. writeFile flushes the buffer before closing.
 */
package com.landalor.memorycleanapp.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.internal.io.FileSystem;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class IOUtils {
    public static String readFile(File file) throws IOException {
        BufferedSource source = Okio.buffer(FileSystem.SYSTEM.source(file));
        try {
            return source.readUtf8();
        } finally {
            source.close();
        }
    }

    public static void writeFile(File file, String data) throws IOException {
        BufferedSink sink = Okio.buffer(FileSystem.SYSTEM.sink(file));
        try {
            sink.writeString(data, Charset.forName("UTF-8"));
            sink.flush();
        } finally {
            sink.close();
        }
    }
}
