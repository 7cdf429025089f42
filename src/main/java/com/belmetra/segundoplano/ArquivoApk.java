/*
 * Serves one fixed file, BelmeTra.apk in the app's cache directory, read-only through a content
 * provider so the system installer can read the downloaded package. Every URI resolves to that
 * same file, and the other provider operations do nothing.
 */
package com.belmetra.segundoplano;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/*
 * Entrega o APK baixado ao instalador. A URI é montada na mão como
 * content://pacote.arquivos/BelmeTra.apk e aponta para o arquivo no cache do app.
 */
public class ArquivoApk extends ContentProvider {

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
        // The URI and mode are ignored: any request opens the single cache file read-only, and a
        // missing file surfaces as FileNotFoundException from open.
        return ParcelFileDescriptor.open(arquivo(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

    /**
     * The downloader and the provider both resolve the APK through this one location, so they
     * agree on where it lives.
     */
    static File arquivo(Context c) {
        return new File(c.getCacheDir(), "BelmeTra.apk");
    }

    /**
     * The authority is the package name followed by .arquivos; the path segment only names the
     * file for the installer, since openFile never reads it.
     */
    static Uri endereco(Context c) {
        return Uri.parse("content://" + c.getPackageName() + ".arquivos/BelmeTra.apk");
    }
}
