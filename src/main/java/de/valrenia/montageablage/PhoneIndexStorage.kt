package de.valrenia.montageablage

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

/** Verschlüsselte Textdateien (EncryptedFile, AES256-GCM). */
object PhoneIndexStorage {

    /**
     * Built once per process and then reused for every encrypted file.
     */
    @Volatile private var masterKey: MasterKey? = null
    private fun key(ctx: Context): MasterKey {
        masterKey?.let { return it }
        val k = MasterKey.Builder(ctx.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        masterKey = k
        return k
    }

    private fun encryptedFile(ctx: Context, file: File) =
        EncryptedFile.Builder(ctx.applicationContext, file, key(ctx),
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build()

    fun readText(ctx: Context, file: File): String? {
        if (!file.exists()) return null
        return try {
            encryptedFile(ctx, file).openFileInput().use { String(it.readBytes(), StandardCharsets.UTF_8) }
        } catch (e: Exception) {
            // On any read or decrypt failure, a file that is valid plain UTF-8 (written before
            // encryption) is re-encrypted; anything else is left untouched.
            migrateLegacyPlain(file, ctx)
        }
    }

    fun writeText(ctx: Context, file: File, text: String) {
        try {
            // EncryptedFile refuses to open output over an existing file, so the old one is
            // removed first.
            if (file.exists()) file.delete()
            encryptedFile(ctx, file).openFileOutput().use { it.write(text.toByteArray(StandardCharsets.UTF_8)) }
        } catch (e: Exception) { /* leise */ }
    }

    fun delete(file: File) { try { if (file.exists()) file.delete() } catch (e: Exception) {} }

    private fun migrateLegacyPlain(file: File, ctx: Context): String? {
        return try {
            // Strict decoding throws on bytes that are not valid UTF-8, e.g. ciphertext.
            val plain = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(file.readBytes())).toString()
            // Blank content yields null and leaves the file as it is.
            if (plain.isBlank()) return null
            writeText(ctx, file, plain)
            plain
        } catch (e: Exception) { null }
    }
}
