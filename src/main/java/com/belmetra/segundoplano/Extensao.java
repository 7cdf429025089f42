/*
 * Exposes to the AIR game named functions that start, stop and query the foreground
 * ServicoConexao, and that download, verify and install an updated APK. Each call takes the game's
 * activity from its context and answers with a short text, turning exceptions into "erro ..."
 * strings instead of throwing. Downloads run on their own thread guarded by the shared baixando
 * flag, are written to a .tmp file and then moved to the path ArquivoApk serves. Progress and
 * outcome reach the game later as status events, and the installer reads the file through
 * ArquivoApk.endereco.
 */
package com.belmetra.segundoplano;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class Extensao implements FREExtension {

    /**
     * Set by baixar before the download thread starts and cleared only in baixarApk's finally
     * block, whether the download succeeds or fails; while it is true, baixar answers ja_baixando.
     */
    static volatile boolean baixando = false;

    @Override public void initialize() {}
    @Override public void dispose() {}

    @Override
    public FREContext createContext(String nome) {
        // The context name is ignored; every call gets a new Contexto with the same function
        // table.
        return new Contexto();
    }

    static class Contexto extends FREContext {
        @Override public void dispose() {}

        @Override
        public Map<String, FREFunction> getFunctions() {
            Map<String, FREFunction> m = new HashMap<String, FREFunction>();
            m.put("ligar", new FREFunction() {
                @Override public FREObject call(FREContext c, FREObject[] a) {
                    try {
                        Activity act = c.getActivity();
                        // Without an activity there is nothing to start the service from, so the
                        // call reports sem_activity instead of failing.
                        if (act == null) return texto("sem_activity");
                        String msg = "";
                        // No Android 13+ a notificação precisa de permissão. Se faltar, pede
                        // e segue iniciando o serviço.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                && act.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                                        != PackageManager.PERMISSION_GRANTED) {
                            // The permission dialog is only requested, not awaited, so the service
                            // starts right away regardless of the user's answer; 7101 is the
                            // request code the activity would receive in its callback.
                            act.requestPermissions(new String[]{ "android.permission.POST_NOTIFICATIONS" }, 7101);
                            msg = " pediu_notificacao";
                        }
                        Intent i = new Intent(act, ServicoConexao.class);
                        // Android 8+ exige startForegroundService para um serviço em segundo plano.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            act.startForegroundService(i);
                        } else {
                            act.startService(i);
                        }
                        // Example: on API 33 with the permission missing, the reply is "ok api=33
                        // pediu_notificacao".
                        return texto("ok api=" + Build.VERSION.SDK_INT + msg);
                    } catch (Throwable t) {
                        return texto("erro " + t);
                    }
                }
            });
            m.put("desligar", new FREFunction() {
                @Override public FREObject call(FREContext c, FREObject[] a) {
                    try {
                        Activity act = c.getActivity();
                        if (act == null) return texto("sem_activity");
                        // Stopping the service runs ServicoConexao.onDestroy, which clears ligado
                        // and releases the wake lock.
                        act.stopService(new Intent(act, ServicoConexao.class));
                        return texto("ok");
                    } catch (Throwable t) {
                        return texto("erro " + t);
                    }
                }
            });
            m.put("estado", new FREFunction() {
                @Override public FREObject call(FREContext c, FREObject[] a) {
                    // Reads the service's static fields directly; after a failed onCreate the
                    // reply looks like "desligado erro=..." because erro keeps the failure text.
                    return texto((ServicoConexao.ligado ? "ligado" : "desligado")
                            + (ServicoConexao.erro.length() > 0 ? " erro=" + ServicoConexao.erro : ""));
                }
            });
            // Atualização de dentro do jogo: "versao" devolve a versão desta extensão.
            // "baixar" roda em segundo plano e avisa o progresso por StatusEvent:
            // baixando/baixado/instalador, ou erro. "instalar" reabre o instalador
            // para o APK já baixado.
            m.put("versao", new FREFunction() {
                @Override public FREObject call(FREContext c, FREObject[] a) {
                    return texto("2");
                }
            });
            m.put("baixar", new FREFunction() {
                @Override public FREObject call(final FREContext c, final FREObject[] a) {
                    try {
                        // The first argument is required, so a missing one throws and comes back
                        // as an erro string; the optional second is the expected byte size, and 0
                        // turns off the exact-size check.
                        final String url = a[0].getAsString();
                        final int esperado = (a.length > 1 && a[1] != null) ? a[1].getAsInt() : 0;
                        final Activity act = c.getActivity();
                        if (act == null) return texto("sem_activity");
                        // The returned ok only means the thread was started; the real result
                        // arrives later as a baixado, instalador or erro status event.
                        if (baixando) return texto("ja_baixando");
                        baixando = true;
                        new Thread(new Runnable() {
                            @Override public void run() {
                                baixarApk(c, act, url, esperado);
                            }
                        }).start();
                        return texto("ok");
                    } catch (Throwable t) {
                        return texto("erro " + t);
                    }
                }
            });
            m.put("instalar", new FREFunction() {
                @Override public FREObject call(FREContext c, FREObject[] a) {
                    try {
                        Activity act = c.getActivity();
                        if (act == null) return texto("sem_activity");
                        // Only reopens the installer for a file left in place; baixarApk deletes
                        // the file when the signature check fails, so that case answers
                        // sem_arquivo.
                        if (!ArquivoApk.arquivo(act).exists()) return texto("sem_arquivo");
                        abrirInstalador(act);
                        return texto("ok");
                    } catch (Throwable t) {
                        return texto("erro " + t);
                    }
                }
            });
            return m;
        }

        private static FREObject texto(String s) {
            // If the AIR string cannot be created the function returns null instead of throwing.
            try { return FREObject.newObject(s); } catch (Throwable t) { return null; }
        }
    }

    // Abre o instalador do sistema apontando para o APK pelo endereço do ArquivoApk.
    static void abrirInstalador(Activity act) {
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the file through ArquivoApk, and
        // FLAG_ACTIVITY_NEW_TASK starts the installer in its own task.
        act.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(ArquivoApk.endereco(act), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // Baixa o APK em segundo plano, grava em arquivo .tmp, valida o tamanho,
    // renomeia para BelmeTra.apk, confere se foi assinado com o mesmo
    // certificado deste app e abre o instalador.
    static void baixarApk(final FREContext ctx, final Activity act, String urlTexto, int esperado) {
        File destino = ArquivoApk.arquivo(act);
        File tmp = new File(act.getCacheDir(), "BelmeTra.apk.tmp");
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(urlTexto).openConnection();
            con.setConnectTimeout(20000);
            con.setReadTimeout(30000);
            con.setInstanceFollowRedirects(true);
            // getContentLength gives -1 when the server sends no length, so the game's expected
            // size is used for progress instead; if both are missing, progress stays at 0.
            int total = con.getContentLength();
            if (total <= 0) total = esperado;

            byte[] buffer = new byte[65536];
            InputStream in = con.getInputStream();
            FileOutputStream out = new FileOutputStream(tmp);
            int lido;
            int total_lido = 0;
            int ultimo_pct = -1;
            try {
                while ((lido = in.read(buffer)) > 0) {
                    out.write(buffer, 0, lido);
                    total_lido += lido;
                    // Um aviso por ponto percentual do tamanho informado pelo servidor
                    // ou, na falta dele, do tamanho esperado.
                    int pct = (total > 0) ? (int) ((long) total_lido * 100 / total) : 0;
                    if (pct != ultimo_pct) {
                        ctx.dispatchStatusEventAsync("baixando", String.valueOf(pct));
                        ultimo_pct = pct;
                    }
                }
            } finally {
                try { out.close(); } catch (Throwable ig) {}
                try { in.close(); } catch (Throwable ig) {}
            }

            // Validação: tamanho mínimo plausível e, se temos o esperado, bate exato.
            if (total_lido < 100000 || (esperado > 0 && total_lido != esperado)) {
                throw new Exception("tamanho " + total_lido + " esperado " + esperado);
            }
            // Any earlier APK is removed before the temp file takes its name; if the rename still
            // fails, the catch deletes the temp file.
            if (destino.exists()) destino.delete();
            if (!tmp.renameTo(destino)) throw new Exception("renomear");
            // The signature is checked on the renamed file, and a mismatch deletes it, so no
            // unverified APK stays at the served path.
            if (!mesmaAssinatura(act, destino)) {
                destino.delete();
                throw new Exception("assinatura");
            }

            ctx.dispatchStatusEventAsync("baixado", String.valueOf(total_lido));
            // The installer is started on the UI thread; baixado is sent first, then instalador
            // ok, or erro if starting it throws.
            act.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        abrirInstalador(act);
                        ctx.dispatchStatusEventAsync("instalador", "ok");
                    } catch (Throwable t) {
                        ctx.dispatchStatusEventAsync("erro", "instalador " + t);
                    }
                }
            });
        } catch (Throwable t) {
            // Any failure, whether network, size, rename or signature, removes the temp file and
            // reports the exception text as an erro event.
            try { tmp.delete(); } catch (Throwable ig) {}
            ctx.dispatchStatusEventAsync("erro", String.valueOf(t));
        } finally {
            baixando = false;
        }
    }

    // Compara os certificados do APK baixado com os do app instalado.
    private static boolean mesmaAssinatura(Activity act, File apk) throws Exception {
        // Returns false when the archive cannot be parsed or carries no signatures. The
        // certificates are compared as sets, so order is irrelevant but both sides must hold
        // exactly the same ones.
        PackageManager pm = act.getPackageManager();
        PackageInfo baixado = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (baixado == null || baixado.signatures == null || baixado.signatures.length == 0) return false;
        PackageInfo atual = pm.getPackageInfo(act.getPackageName(), PackageManager.GET_SIGNATURES);
        if (atual.signatures == null || atual.signatures.length == 0) return false;
        return new HashSet<Signature>(Arrays.asList(baixado.signatures))
                .equals(new HashSet<Signature>(Arrays.asList(atual.signatures)));
    }
}
