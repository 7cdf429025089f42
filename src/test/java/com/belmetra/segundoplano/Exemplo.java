/*
 * The start: runs the calls given in -Dchamadas ("nome arg;nome arg...") through the extension as
 * the game would, printing each reply, each status event and each installer started, with the
 * bytes that the installer reads back through the intent's content URI.
 */
package com.belmetra.segundoplano;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Exemplo {

    @Test
    public void rodar() throws Exception {
        Anfitriao anfitriao = new Anfitriao();
        int vistos = 0, instaladores = 0;
        for (String linha : System.getProperty("chamadas", "versao").split(";")) {
            if (linha.trim().isEmpty()) continue;
            System.out.println(linha.trim() + " -> " + anfitriao.chamar(linha));
            anfitriao.esperar();
            List<String[]> eventos = anfitriao.contexto.eventos();
            for (; vistos < eventos.size(); vistos++) {
                System.out.println("  evento " + eventos.get(vistos)[0] + " " + eventos.get(vistos)[1]);
            }
            for (; instaladores < anfitriao.instaladores.size(); instaladores++) {
                Intent i = anfitriao.instaladores.get(instaladores);
                System.out.println("  instalador " + i + " leu " + anfitriao.lerInstalador(i).length + " bytes");
            }
        }
        anfitriao.desligarServico();
    }
}
