/*
 * Builds and reads back stored (uncompressed) ZIP backups capped at 256 MB. `write` streams each
 * source twice: once for its CRC-32, then again to copy the bytes after a local header. It
 * collects the central directory in memory, appends it with the end record, syncs, and calls
 * `read` to validate the result; any failure deletes the output. `read` accepts only the exact
 * layout `write` produces and returns each entry's data offset, size and SHA-256. `copy` and
 * `jsonBytes` then use those offsets to pull entry bytes from the same file.
 */
package com.selbenor.android.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.zip.CRC32

object BackupArchive {
    /**
     * Caps the total source bytes, each entry size and the final archive length. Being far below
     * 2^32, it also keeps every size and offset within the four-byte ZIP fields.
     */
    const val LIMIT = 256L * 1024 * 1024
    /**
     * `bytes` wins when both are set. With neither set, `size` and `open` throw from
     * `requireNotNull`. `write` calls `open` twice per entry, so both reads must yield the same
     * bytes.
     */
    data class Source(val bytes: ByteArray? = null, val file: File? = null) {
        val size: Long get() = bytes?.size?.toLong() ?: requireNotNull(file).length()
        fun open(): InputStream = bytes?.let(::ByteArrayInputStream) ?: requireNotNull(file).inputStream()
    }

    /**
     * The name's UTF-8 form must be under 256 bytes. Splitting on '/' rejects leading, trailing or
     * doubled slashes as empty segments: "a/b.json" passes, while "/a", "a//b" and "a/../b" fail.
     */
    fun safe(name: String): Boolean = name.isNotEmpty() &&
        name.toByteArray().size < 256 &&
        !name.contains('\\') &&
        !name.contains('\u0000') &&
        !name.contains(':') &&
        name.split('/').none { it.isEmpty() || it == "." || it == ".." }

    // Little-endian field writers for the ZIP records.
    private fun u16(out: OutputStream, value: Long) = repeat(2) { out.write(((value ushr (it * 8)).toInt() and 255)) }
    /**
     * Writes the low byte first; higher bits beyond four bytes are dropped.
     */
    private fun u32(out: OutputStream, value: Long) = repeat(4) { out.write(((value ushr (it * 8)).toInt() and 255)) }
    /**
     * Reads the stream to its end in 64 KiB chunks and closes it. Returns 64 lowercase hex digits.
     */
    fun hash(input: InputStream): String = input.use {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65536)
        while (true) {
            val read = it.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        digest.digest().joinToString("") { b -> "%02x".format(b.toInt() and 255) }
    }

    // Writes an uncompressed (stored) ZIP archive, then validates it by reading it back.
    fun write(output: File, files: Map<String, Source>) {
        // The 10000-entry bound matches the one `read` enforces and fits the 16-bit count fields.
        require(files.size < 10000 && files.values.sumOf { it.size } < LIMIT) { "备份超过 256 MB。" }
        val central = ByteArrayOutputStream()
        try {
            FileOutputStream(output).use { fileOut ->
                var offset = 0L
                // Sorting by name makes the archive layout identical for the same input map.
                files.toSortedMap().forEach { (name, source) ->
                    require(safe(name))
                    val encoded = name.toByteArray()
                    val size = source.size
                    require(size in 0..LIMIT)
                    // The CRC must be known before the local header is written, because no data
                    // descriptor follows the data.
                    val checksum = CRC32()
                    source.open().use { input ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            checksum.update(buffer, 0, read)
                        }
                    }
                    // Local header fields: signature, version 20, flag 0x0800 (UTF-8 names),
                    // method 0 (stored), fixed time and date, then CRC, equal compressed and
                    // uncompressed sizes, name length and no extra field.
                    u32(fileOut, 0x04034b50); u16(fileOut, 20); u16(fileOut, 0x0800); u16(fileOut, 0); u16(fileOut, 0); u16(fileOut, 33)
                    u32(fileOut, checksum.value); u32(fileOut, size); u32(fileOut, size); u16(fileOut, encoded.size.toLong()); u16(fileOut, 0)
                    fileOut.write(encoded)
                    // `copyTo` returns the byte count, so a source that changed length since
                    // `size` was read fails here.
                    require(source.open().use { it.copyTo(fileOut) } == size)
                    // The central record repeats the local fields and adds version-made-by, zero
                    // comment, disk and attributes, and the local header offset.
                    u32(central, 0x02014b50); u16(central, 20); u16(central, 20); u16(central, 0x0800); u16(central, 0); u16(central, 0); u16(central, 33)
                    u32(central, checksum.value); u32(central, size); u32(central, size); u16(central, encoded.size.toLong()); repeat(4) { u16(central, 0) }; u32(central, 0)
                    // The next entry starts after the 30-byte header, the name and the data; for
                    // example, a 10-byte name with 100 data bytes advances the offset by 140.
                    u32(central, offset); central.write(encoded); offset += 30L + encoded.size + size
                    // Checks the projected final length, including the 22-byte end record, so the
                    // `LIMIT` check in `read` cannot fail for this output.
                    require(offset + central.size() + 22L <= LIMIT) { "备份超过 256 MB。" }
                }
                central.writeTo(fileOut)
                u32(fileOut, 0x06054b50)
                u16(fileOut, 0); u16(fileOut, 0)
                u16(fileOut, files.size.toLong()); u16(fileOut, files.size.toLong())
                u32(fileOut, central.size().toLong()); u32(fileOut, offset); u16(fileOut, 0)
                // Flushes to storage before the file is reopened for validation.
                fileOut.fd.sync()
            }
            // Any rejection here reaches the catch below, which deletes the file.
            read(output)
        } catch (error: Exception) {
            output.delete()
            throw error
        }
    }

    /**
     * `offset` points at the first data byte, past the local header and name.
     */
    data class Entry(val name: String, val offset: Long, val size: Long, val sha256: String)
    // Parses and strictly validates an archive produced by write, hashing every entry.
    fun read(file: File): Map<String, Entry> = RandomAccessFile(file, "r").use { zip ->
        val length = zip.length(); require(22L <= length && length <= LIMIT) { "备份大小无效或超过 256 MB。" }
        /**
         * Every field read is bounds-checked against the file length before seeking.
         */
        fun u16(offset: Long): Long = run { require(offset in 0..length - 2); zip.seek(offset); zip.readUnsignedByte().toLong() or (zip.readUnsignedByte().toLong() shl 8) }
        fun u32(offset: Long): Long = run { require(offset in 0..length - 4); zip.seek(offset); (0..3).fold(0L) { acc, shift -> acc or (zip.readUnsignedByte().toLong() shl (shift * 8)) } }
        fun bytes(offset: Long, count: Int): ByteArray { require(offset in 0..length - count); zip.seek(offset); return ByteArray(count).also(zip::readFully) }
        val eocd = length - 22
        /**
         * The end record must sit in the last 22 bytes, so any archive comment or multi-disk value
         * is rejected.
         */
        require(u32(eocd) == 0x06054b50L && u32(eocd + 4) == 0L && u16(eocd + 20) == 0L)
        val count = u16(eocd + 10); val cd = u32(eocd + 16)
        /**
         * The central directory must end exactly where the end record begins.
         */
        require(count < 10000 && u16(eocd + 8) == count && cd + u32(eocd + 12) == eocd)
        /**
         * `dataEnd` is where the previous entry's data stopped, so the first local header must be
         * at 0.
         */
        val entries = linkedMapOf<String, Entry>(); var position = cd; var dataEnd = 0L
        repeat(count.toInt()) {
            require(u32(position) == 0x02014b50L && u16(position + 8) == 0x0800L && u16(position + 10) == 0L)
            val compressed = u32(position + 20); val nameLength = u16(position + 28).toInt(); val local = u32(position + 42)
            // Requiring `local == dataEnd` forces entries to be contiguous and in directory order,
            // with no gaps or overlaps.
            require(compressed <= LIMIT && u32(position + 24) == compressed && u16(position + 30) == 0L && u16(position + 32) == 0L && u16(position + 34) == 0L && position + 46 + nameLength <= eocd && local == dataEnd)
            val rawName = bytes(position + 46, nameLength); val name = rawName.toString(Charsets.UTF_8)
            // Re-encoding rejects invalid UTF-8, which decoding would otherwise silently replace;
            // duplicate names are also refused.
            require(safe(name) && name.toByteArray().contentEquals(rawName) && !entries.containsKey(name))
            require(u32(local) == 0x04034b50L && u16(local + 6) == 0x0800L && u16(local + 8) == 0L && u32(local + 18) == compressed && u32(local + 22) == compressed && u16(local + 26) == nameLength.toLong() && u16(local + 28) == 0L)
            // The local header must repeat the central name byte for byte.
            val dataOffset = local + 30 + nameLength; dataEnd = dataOffset + compressed; require(dataEnd <= cd && bytes(local + 30, nameLength).contentEquals(rawName))
            val checksum = CRC32(); val digest = java.security.MessageDigest.getInstance("SHA-256"); zip.seek(dataOffset); var remaining = compressed; val buffer = ByteArray(65536)
            while (remaining > 0) { val read = minOf(remaining, buffer.size.toLong()).toInt(); zip.readFully(buffer, 0, read); checksum.update(buffer, 0, read); digest.update(buffer, 0, read); remaining -= read }
            // Both headers must carry the CRC computed over the actual data.
            require(u32(position + 16) == checksum.value && u32(local + 14) == checksum.value) { "备份校验失败" }
            entries[name] = Entry(name, dataOffset, compressed, digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) })
            position += 46 + nameLength
        }
        /**
         * The directory must be consumed exactly, and the last entry's data must end where the
         * directory begins.
         */
        require(position == eocd && dataEnd == cd)
        entries
    }

    /**
     * Uses offsets from `read`, so the file must not have changed since then. `readFully` throws
     * if the file is too short.
     */
    fun copy(file: File, entry: Entry, output: OutputStream) = RandomAccessFile(file, "r").use { zip ->
        zip.seek(entry.offset); var remaining = entry.size; val buffer = ByteArray(65536)
        while (remaining > 0) { val read = minOf(remaining, buffer.size.toLong()).toInt(); zip.readFully(buffer, 0, read); output.write(buffer, 0, read); remaining -= read }
    }
    fun jsonBytes(file: File, entry: Entry): ByteArray {
        // The 8 MiB cap bounds the in-memory copy.
        require(entry.size <= 8388608) { "备份元数据过大" }
        return ByteArrayOutputStream().also { copy(file, entry, it) }.toByteArray().also {
            // A UTF-8 round trip must reproduce the bytes; the content is not parsed as JSON here.
            require(String(it, Charsets.UTF_8).toByteArray(Charsets.UTF_8).contentEquals(it)) { "备份校验失败" }
        }
    }
}
