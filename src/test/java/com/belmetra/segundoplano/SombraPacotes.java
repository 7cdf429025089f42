/*
 * Stand-in for the device's package manager, registered in robolectric.properties: Robolectric's
 * own reads no signature from an archive, so getPackageArchiveInfo takes the certificates of the
 * file's JAR signature at the moment the code asks, and answers null when the file has none.
 */
package com.belmetra.segundoplano;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SombraPacotes extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String caminho, int flags) {
        Set<Signature> assinaturas = new LinkedHashSet<Signature>();
        try (JarFile jar = new JarFile(caminho, true)) {
            byte[] buffer = new byte[65536];
            Enumeration<JarEntry> entradas = jar.entries();
            while (entradas.hasMoreElements()) {
                JarEntry e = entradas.nextElement();
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                // Os assinantes de uma entrada so sao conhecidos depois de lida ate o fim.
                try (InputStream in = jar.getInputStream(e)) { while (in.read(buffer) > 0) {} }
                CodeSigner[] assinantes = e.getCodeSigners();
                if (assinantes == null) return null;
                for (CodeSigner s : assinantes) {
                    Certificate c = s.getSignerCertPath().getCertificates().get(0);
                    assinaturas.add(new Signature(c.getEncoded()));
                }
            }
        } catch (Exception e) {
            return null;
        }
        if (assinaturas.isEmpty()) return null;
        PackageInfo info = new PackageInfo();
        info.signatures = assinaturas.toArray(new Signature[0]);
        return info;
    }
}
