/*
 * Wraps Okio factories as extension functions and chains them into whole-array gzip helpers.
 * gzip pushes bytes through sink, gzip and buffer layers into memory.
 * unGzip pulls them back through source, gzip and buffer layers and reads to the end.
 */
package com.heytap.nearx.tangramconfig.bean

import okio.BufferedSink
import okio.BufferedSource
import okio.ByteString
import okio.GzipSink
import okio.GzipSource
import okio.buffer
import okio.sink
import okio.source
import okio.Sink
import okio.Source

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream

fun Sink.toBuffer(): BufferedSink = this.buffer()

fun Sink.toGzip(): GzipSink = GzipSink(this)

fun File.toSource(): Source = this.source()

fun Source.toBuffer(): BufferedSource = this.buffer()

fun Source.toGzip(): GzipSource = GzipSource(this)

fun InputStream.toSource(): Source = this.source()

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


fun OutputStream.toSkin(): Sink = this.sink()

fun File.toSink(): Sink = this.sink()


fun ByteArray.unGzip(): ByteArray {
    val result = ByteArrayInputStream(this)
    val source = result.toSource().toGzip().toBuffer()
    val byteArray = source.readByteArray()
    source.close()
    return byteArray
}
