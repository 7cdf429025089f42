/*
 * Does the part that the AIR runtime and the device play for the extension, under Robolectric:
 * loads the initializer that extension.xml names, hands its context a started Activity in place of
 * the game's, sets the game's certificate (the key the build makes) on the app's package info, and
 * calls the functions by name. Like a device, it creates, starts and destroys the ServicoConexao
 * that the code asks for, runs the main looper and keeps the installer intents that were started.
 */
package com.belmetra.segundoplano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

class Anfitriao {

    static final String SENHA = System.getProperty("chave.senha");

    final FREContext contexto;
    final Map<String, FREFunction> funcoes;
    final Activity activity;
    final List<Intent> instaladores = new ArrayList<Intent>();
    ServiceController<ServicoConexao> servico;

    Anfitriao() throws Exception {
        String inicializador = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/extension.xml"))
                .getElementsByTagName("initializer").item(0).getTextContent().trim();
        FREExtension extensao = (FREExtension) Class.forName(inicializador).getDeclaredConstructor().newInstance();
        extensao.initialize();
        contexto = extensao.createContext("");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        contexto.entregarActivity(activity);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[]{ new Signature(chave().getCertificate("jogo").getEncoded()) };
        funcoes = contexto.getFunctions();
    }

    static KeyStore chave() throws Exception {
        return KeyStore.getInstance(new File(System.getProperty("chave.arquivo")), SENHA.toCharArray());
    }

    // "nome arg arg...": um argumento que é número vai como int, os outros como String.
    String chamar(String linha) {
        String[] partes = linha.trim().split("\\s+");
        FREObject[] argumentos = new FREObject[partes.length - 1];
        for (int i = 1; i < partes.length; i++) {
            argumentos[i - 1] = partes[i].matches("-?\\d+")
                    ? FREObject.newObject(Integer.parseInt(partes[i])) : FREObject.newObject(partes[i]);
        }
        FREObject resposta = funcoes.get(partes[0]).call(contexto, argumentos);
        dispositivo();
        return resposta == null ? null : resposta.getAsString();
    }

    // Espera a linha do baixar terminar e deixa o dispositivo fazer o que ela pediu.
    void esperar() throws InterruptedException {
        for (int i = 0; i < 600 && Extensao.baixando; i++) Thread.sleep(100);
        dispositivo();
    }

    void dispositivo() {
        ShadowActivity sombra = shadowOf(activity);
        while (sombra.getNextStoppedService() != null) desligarServico();
        Intent i;
        while ((i = sombra.getNextStartedService()) != null) {
            if (servico == null) servico = Robolectric.buildService(ServicoConexao.class, i).create();
            servico.withIntent(i).startCommand(0, 1);
        }
        if (servico != null && shadowOf(servico.get()).isStoppedBySelf()) desligarServico();
        shadowOf(Looper.getMainLooper()).idle();
        // O pedido de permissão também abre uma activity; o instalador é a que tem ACTION_VIEW.
        while ((i = sombra.getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) instaladores.add(i);
        }
    }

    // Lê o APK pela URI do intent, como o instalador lê pelo ArquivoApk.
    byte[] lerInstalador(Intent instalador) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(instalador.getData())) {
            return in.readAllBytes();
        }
    }

    void desligarServico() {
        if (servico != null) servico.destroy();
        servico = null;
    }
}
