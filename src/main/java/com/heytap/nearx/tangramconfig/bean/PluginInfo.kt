/*
 * Holds one plugin's name, md5 string, size and path as a protobuf message, with a companion
 * adapter that sizes, writes and reads it by field tags 1 to 4. Decoding collects tags it does not
 * know into unknownFields, and encode writes those bytes back after the known fields, so they
 * survive a read and write. Instances are immutable: copy and redact make new ones, and no builder
 * exists.
 */
package com.heytap.nearx.tangramconfig.bean

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.WireField
import okio.ByteString

class PluginInfo(
        @field:WireField(
                adapter = "com.squareup.wire.ProtoAdapter#STRING",
                tag = 1
        )
        val pluginName: String? = null,
        @field:WireField(
                adapter = "com.squareup.wire.ProtoAdapter#STRING",
                tag = 2
        )
        val md5: String? = null,
        @field:WireField(
                adapter = "com.squareup.wire.ProtoAdapter#UINT64",
                tag = 3
        )
        val size: Long? = null,
        @field:WireField(
                adapter = "com.squareup.wire.ProtoAdapter#STRING",
                tag = 4
        )
        val path: String? = null, unknownFields: ByteString = ByteString.EMPTY
) : Message<PluginInfo, Nothing>(ADAPTER, unknownFields) {

    /**
     * Always throws, since the builder type is Nothing; build instances with the constructor or
     * copy instead.
     */
    public override fun newBuilder(): Nothing {
        throw AssertionError()
    }

    public override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is PluginInfo) {
            return false
        }
        // Unknown fields take part in equality, so two decodes that differ only in unrecognised
        // tags are not equal.
        return unknownFields == other.unknownFields
                && pluginName == other.pluginName
                && md5 == other.md5
                && size == other.size
                && path == other.path
    }

    public override fun hashCode(): Int {
        // The value is cached in the base message's hashCode field, with 0 meaning not yet
        // computed; unknownFields are left out, which still keeps equal objects hashing alike.
        var result = super.hashCode
        if (result == 0) {
            result = result * 37 + (pluginName?.hashCode() ?: 0)
            result = result * 37 + (md5?.hashCode() ?: 0)
            result = result * 37 + (size?.hashCode() ?: 0)
            result = result * 37 + (path?.hashCode() ?: 0)
            super.hashCode = result
        }
        return result
    }

    public override fun toString(): String {
        // Null fields are skipped, so pluginName "a" and size 5 with the rest null give
        // PluginInfo{pluginName=a, size=5}.
        val result = mutableListOf<String>()
        if (pluginName != null) result += """pluginName=$pluginName"""
        if (md5 != null) result += """md5=$md5"""
        if (size != null) result += """size=$size"""
        if (path != null) result += """path=$path"""
        return result.joinToString(
                prefix = "PluginInfo{",
                separator = ", ",
                postfix = "}"
        )
    }

    /**
     * Each parameter defaults to the current value, so copy(size = 0) changes only the size and
     * keeps the unknown fields.
     */
    fun copy(
            pluginName: String? = this.pluginName,
            md5: String? = this.md5,
            size: Long? = this.size,
            path: String? = this.path,
            unknownFields: ByteString = this.unknownFields
    ): PluginInfo = PluginInfo(pluginName, md5, size, path, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PluginInfo> = object : ProtoAdapter<PluginInfo>(
                FieldEncoding.LENGTH_DELIMITED,
                javaClass
        ) {
            // Must add up the same fields as encode, unknown bytes included, so the size reserved
            // for a message matches what is written.
            override fun encodedSize(value: PluginInfo): Int {
                var size = 0
                size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.pluginName)
                size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.md5)
                size += ProtoAdapter.UINT64.encodedSizeWithTag(3, value.size)
                size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.path)
                size += value.unknownFields.sizes()
                return size
            }

            override fun encode(writer: ProtoWriter, value: PluginInfo) {
                ProtoAdapter.STRING.encodeWithTag(writer, 1, value.pluginName)
                ProtoAdapter.STRING.encodeWithTag(writer, 2, value.md5)
                ProtoAdapter.UINT64.encodeWithTag(writer, 3, value.size)
                ProtoAdapter.STRING.encodeWithTag(writer, 4, value.path)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): PluginInfo {
                var pluginName: String? = null
                var md5: String? = null
                var size: Long? = null
                var path: String? = null
                // Absent tags leave their field null, and a repeated tag keeps its last value. Any
                // other tag is read as unknown and kept in the bytes forEachTag returns.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> pluginName = ProtoAdapter.STRING.decode(reader)
                        2 -> md5 = ProtoAdapter.STRING.decode(reader)
                        3 -> size = ProtoAdapter.UINT64.decode(reader)
                        4 -> path = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PluginInfo(pluginName, md5, size, path, unknownFields)
            }

            // Keeps every declared field and drops only the unknown bytes.
            override fun redact(value: PluginInfo): PluginInfo = value.copy(
                    unknownFields = ByteString.EMPTY
            )
        }
    }
}
