/*
 * Checks that closing VozChamada and opening it again at once leaves no earlier sound thread
 * running. The test holds VozChamada.trava across both calls and then gives the old thread 2 s to
 * end.
 */
package com.belmetra.segundoplano;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VozChamadaTest {

    @After
    public void encerrar() {
        // Closes after each test so no sound thread carries into the next.
        VozChamada.fechar();
    }

    @Test
    public void reabrirLogoEncerraOLacoDeSomVelho() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(VozChamada.abrir(activity).startsWith("ok "));
        Thread velho = VozChamada.linhaSom;
        synchronized (VozChamada.trava) {
            VozChamada.fechar();
            assertTrue(VozChamada.abrir(activity).startsWith("ok "));
        }
        // Waits at most 2 s; a thread still alive after that fails the test.
        velho.join(2000);
        assertFalse(velho.isAlive());
    }
}
