// Stand-in for SQLCipher's SupportFactory: its native library does not load on the JVM that hosts the app here.
package net.sqlcipher.database

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

/**
 * Opens the database through androidx.sqlite's framework helper, without encryption. The
 * passphrase is kept as SQLCipher's factory takes it, but nothing here uses it.
 */
class SupportFactory(
    @Suppress("unused") private val passphrase: ByteArray,
) : SupportSQLiteOpenHelper.Factory by FrameworkSQLiteOpenHelperFactory()
