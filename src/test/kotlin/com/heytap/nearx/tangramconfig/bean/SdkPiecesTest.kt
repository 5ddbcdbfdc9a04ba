/*
 * Checks that gzip and unGzip round-trip a byte array, and that PluginInfo's Wire adapter carries
 * an extra field 9, written by hand after a message, through decode and encode.
 */
package com.heytap.nearx.tangramconfig.bean

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoWriter
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class SdkPiecesTest {

    @Test
    fun gzipThenUnGzipGivesTheBytesBack() {
        val bytes = "translate ".repeat(200).toByteArray()
        val packed = bytes.gzip()
        // 0x1f is the first byte of the gzip header; masking with 0xff reads the signed Byte as 0
        // to 255.
        assertEquals(0x1f, packed[0].toInt() and 0xff)
        // 200 copies of the 10-byte word give 2000 repetitive bytes, so the packed array must be
        // shorter.
        assertEquals(true, packed.size < bytes.size)
        assertArrayEquals(bytes, packed.unGzip())
    }

    @Test
    fun pluginInfoKeepsAnUnknownTagThroughDecodeAndEncode() {
        val info = PluginInfo("asr", "d41d8cd9", 1024L, "/data/plugins/asr")
        val buffer = Buffer().write(PluginInfo.ADAPTER.encode(info))
        ProtoWriter(buffer).apply {
            writeTag(9, FieldEncoding.VARINT)
            writeVarint32(77)
        }
        val bytes = buffer.readByteArray()

        val decoded = PluginInfo.ADAPTER.decode(bytes)
        assertEquals("PluginInfo{pluginName=asr, md5=d41d8cd9, size=1024, path=/data/plugins/asr}", decoded.toString())
        // Decoding keeps field 9 as unknown data, which Wire counts in equals but leaves out of
        // toString.
        assertNotEquals(info, decoded)
        assertEquals(bytes.size, PluginInfo.ADAPTER.encodedSize(decoded))
        assertArrayEquals(bytes, PluginInfo.ADAPTER.encode(decoded))
        // Wire's redact drops unknown fields, leaving a message equal to the original.
        assertEquals(info, PluginInfo.ADAPTER.redact(decoded))
    }
}
