/*
 * Wraps Okio factories (imported from package ha) as extension functions and chains them into
 * whole-array gzip helpers. gzip pushes bytes through sink, gzip and buffer layers into memory.
 * unGzip pulls them back through source, gzip and buffer layers and reads to the end.
 */
package com.heytap.nearx.tangramconfig.bean

import ha.BufferedSink
import ha.BufferedSource
import ha.ByteString
import ha.GzipSink
import ha.GzipSource
import ha.Okio
import ha.Sink
import ha.Source

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream

fun Sink.toBuffer(): BufferedSink = Okio.buffer(this)

fun Sink.toGzip(): GzipSink = GzipSink(this)

fun File.toSource(): Source = Okio.source(this)

fun Source.toBuffer(): BufferedSource = Okio.buffer(this)

fun Source.toGzip(): GzipSource = GzipSource(this)

fun InputStream.toSource(): Source = Okio.source(this)

fun ByteString.sizes(): Int = this.size


fun ByteArray.gzip(): ByteArray {
    val result = ByteArrayOutputStream(this.size)
    result.use { bo ->
        bo.toSkin().toGzip().toBuffer().use {
            it.write(this)
        }
        // The output is read only after the inner use has closed the buffered gzip sink, since
        // closing is what flushes it and writes the gzip trailer.
        return bo.toByteArray()
    }
}


fun OutputStream.toSkin(): Sink = Okio.sink(this)

fun File.toSink(): Sink = Okio.sink(this)


fun ByteArray.unGzip(): ByteArray {
    val result = ByteArrayInputStream(this)
    val source = result.toSource().toGzip().toBuffer()
    val byteArray = source.readByteArray()
    source.close()
    return byteArray
}
