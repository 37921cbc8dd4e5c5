/* Stand-in for SQLCipher's cursor type (its native libraries don't load on this host). */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
