/*
 * Drives the extension through Anfitriao as the game would, one fresh host per test. It covers
 * switching the service on and off, with the notification permission request, foreground
 * notification and wake lock, and the version reply. It also checks downloading APKs from a local
 * HTTP server and handing them to the installer. The APKs are zips signed with aliases from the
 * build's key store, so the signature check can be made to pass or fail. segurar lets a test hold
 * every server response open, keeping one download in progress. encerrar always releases that hold
 * before waiting, so no download outlives its test.
 */
package com.belmetra.segundoplano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.PowerManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.sun.net.httpserver.HttpServer;

import jdk.security.jarsigner.JarSigner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExtensaoTest {

    private Anfitriao anfitriao;
    /**
     * Created on the first servir call and shared by later ones in the same test; stays null when
     * a test serves nothing, hence the check in encerrar.
     */
    private HttpServer servidor;
    /**
     * Keyed by "/" plus the name; the handler reads it on the server's thread.
     */
    private final Map<String, byte[]> servidos = new HashMap<String, byte[]>();
    /**
     * Volatile because the handler thread reads it while a test replaces it. With a count of 0,
     * await returns at once, so responses are only held after a test installs a latch of 1.
     */
    private volatile CountDownLatch segurar = new CountDownLatch(0);

    @Before
    public void preparar() throws Exception {
        anfitriao = new Anfitriao();
    }

    @After
    public void encerrar() throws Exception {
        // Must come before esperar: a held response would keep the download busy for up to 20 s in
        // the handler.
        segurar.countDown();
        anfitriao.esperar();
        anfitriao.desligarServico();
        if (servidor != null) servidor.stop(0);
    }

    @Test
    public void ligarPedeNotificacaoEDesligarSoltaTudo() {
        // Without the permission granted, ligar asks for it and says so in its reply.
        assertEquals("ok api=35 pediu_notificacao", anfitriao.chamar("ligar"));
        assertArrayEquals(new String[]{ "android.permission.POST_NOTIFICATIONS" },
                shadowOf(anfitriao.activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("ligado", anfitriao.chamar("estado"));
        // dispositivo, run inside chamar, built and started the service the call asked for.
        Notification n = shadowOf(anfitriao.servico.get()).getLastForegroundNotification();
        assertEquals("conexao", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        PowerManager.WakeLock trava = ShadowPowerManager.getLatestWakeLock();
        assertTrue(trava.isHeld());

        assertEquals("ok", anfitriao.chamar("desligar"));
        // A null service means dispositivo saw the stop and destroyed it, and destroying it let
        // the wake lock go.
        assertNull(anfitriao.servico);
        assertEquals("desligado", anfitriao.chamar("estado"));
        assertFalse(trava.isHeld());
    }

    @Test
    public void ligarComPermissaoETarefaRemovida() {
        // With the permission already granted, the reply has no request marker.
        shadowOf(anfitriao.activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        assertEquals("ok api=35", anfitriao.chamar("ligar"));
        // Removing the task is called directly on the service; dispositivo then processes the stop
        // it causes.
        anfitriao.servico.get().onTaskRemoved(null);
        anfitriao.dispositivo();
        assertEquals("desligado", anfitriao.chamar("estado"));
    }

    @Test
    public void semActivity() {
        // A context made without the host never gets an activity, so getActivity returns null.
        FREContext contexto = new Extensao().createContext("");
        assertEquals("sem_activity",
                contexto.getFunctions().get("ligar").call(contexto, new FREObject[0]).getAsString());
    }

    @Test
    public void versao() {
        assertEquals("2", anfitriao.chamar("versao"));
    }

    @Test
    public void baixarConfereEAbreOInstalador() throws Exception {
        assertEquals("sem_arquivo", anfitriao.chamar("instalar"));
        // Alias "jogo" carries the certificate that Anfitriao put on the app's package info, so
        // the signature matches.
        byte[] apk = apk(150000, "jogo");
        assertEquals("ok", anfitriao.chamar("baixar " + servir("a.apk", apk) + " " + apk.length));
        anfitriao.esperar();

        List<String[]> eventos = anfitriao.contexto.eventos();
        int n = eventos.size();
        // The last three events are final progress, size and installer. Every earlier event must
        // be progress.
        assertArrayEquals(new String[]{ "baixando", "100" }, eventos.get(n - 3));
        assertArrayEquals(new String[]{ "baixado", String.valueOf(apk.length) }, eventos.get(n - 2));
        assertArrayEquals(new String[]{ "instalador", "ok" }, eventos.get(n - 1));
        for (String[] e : eventos.subList(0, n - 2)) assertEquals("baixando", e[0]);

        Intent instalador = anfitriao.instaladores.get(0);
        assertEquals(ArquivoApk.endereco(anfitriao.activity), instalador.getData());
        assertEquals("application/vnd.android.package-archive", instalador.getType());
        // Compared exactly, so any extra flag fails the test.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, instalador.getFlags());
        assertArrayEquals(apk, anfitriao.lerInstalador(instalador));

        // Once the file exists, instalar starts a second installer for the same URI.
        assertEquals("ok", anfitriao.chamar("instalar"));
        assertEquals(2, anfitriao.instaladores.size());
        assertEquals(instalador.getData(), anfitriao.instaladores.get(1).getData());
    }

    @Test
    public void baixarRecusaTamanhoErrado() throws Exception {
        byte[] pequeno = apk(1000, "jogo");
        byte[] grande = apk(150000, "jogo");
        // First call passes no size and second passes a wrong one; both must end in a size error
        // naming the real length.
        anfitriao.chamar("baixar " + servir("pequeno.apk", pequeno));
        anfitriao.esperar();
        anfitriao.chamar("baixar " + servir("grande.apk", grande) + " " + (grande.length + 1));
        anfitriao.esperar();

        List<String[]> erros = erros();
        assertEquals(2, erros.size());
        assertTrue(erros.get(0)[1], erros.get(0)[1].contains("tamanho " + pequeno.length));
        assertTrue(erros.get(1)[1], erros.get(1)[1].contains("tamanho " + grande.length));
        assertFalse(ArquivoApk.arquivo(anfitriao.activity).exists());
        // Neither the finished file nor the temporary one may be left behind.
        assertFalse(new File(anfitriao.activity.getCacheDir(), "BelmeTra.apk.tmp").exists());
        assertTrue(anfitriao.instaladores.isEmpty());
    }

    @Test
    public void baixarRecusaOutraAssinatura() throws Exception {
        // Signed with another alias of the key store instead of "jogo".
        anfitriao.chamar("baixar " + servir("outra.apk", apk(150000, "outra")));
        anfitriao.esperar();

        List<String[]> erros = erros();
        assertEquals(1, erros.size());
        assertTrue(erros.get(0)[1], erros.get(0)[1].endsWith("assinatura"));
        assertFalse(ArquivoApk.arquivo(anfitriao.activity).exists());
        assertTrue(anfitriao.instaladores.isEmpty());
    }

    @Test
    public void baixarUmDeCadaVezEComEndereco() throws Exception {
        // Holding the response keeps the first download running, so the second call must be
        // refused.
        segurar = new CountDownLatch(1);
        String url = servir("a.apk", apk(150000, "jogo"));
        assertEquals("ok", anfitriao.chamar("baixar " + url));
        assertEquals("ja_baixando", anfitriao.chamar("baixar " + url));
        segurar.countDown();
        anfitriao.esperar();
        // Without an address the call answers with an error.
        assertTrue(anfitriao.chamar("baixar").startsWith("erro "));
    }

    private List<String[]> erros() {
        List<String[]> erros = new ArrayList<String[]>();
        for (String[] e : anfitriao.contexto.eventos()) if (e[0].equals("erro")) erros.add(e);
        return erros;
    }

    // Serve os bytes em 127.0.0.1; cada resposta espera segurar abrir.
    private String servir(String nome, byte[] dados) throws Exception {
        if (servidor == null) {
            servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            servidor.createContext("/", troca -> {
                byte[] d = servidos.get(troca.getRequestURI().getPath());
                // Waits at most 20 s, then responds anyway; an interrupt is ignored.
                try { segurar.await(20, TimeUnit.SECONDS); } catch (InterruptedException ig) {}
                troca.sendResponseHeaders(200, d.length);
                try (OutputStream out = troca.getResponseBody()) { out.write(d); }
            });
            servidor.start();
        }
        servidos.put("/" + nome, dados);
        // Port 0 at creation lets the system pick a free port, read back here.
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/" + nome;
    }

    // Um zip com uma entrada de dados aleatórios, assinado como JAR com a chave alias do build.
    private static byte[] apk(int tamanho, String alias) throws Exception {
        byte[] dados = new byte[tamanho];
        // Seeded with the size, so equal sizes give equal entry bytes in every run.
        new Random(tamanho).nextBytes(dados);
        // Written to a file because JarSigner signs a ZipFile. The signed result is longer than
        // tamanho, which is why tests use apk.length.
        File zip = File.createTempFile("segundoplano", ".apk");
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            z.putNextEntry(new ZipEntry("classes.dex"));
            z.write(dados);
        }
        KeyStore.PrivateKeyEntry chave = (KeyStore.PrivateKeyEntry) Anfitriao.chave()
                .getEntry(alias, new KeyStore.PasswordProtection(Anfitriao.SENHA.toCharArray()));
        ByteArrayOutputStream assinado = new ByteArrayOutputStream();
        try (ZipFile z = new ZipFile(zip)) {
            new JarSigner.Builder(chave).build().sign(z, assinado);
        }
        zip.delete();
        return assinado.toByteArray();
    }
}
