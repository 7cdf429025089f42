package com.belmetra.segundoplano;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Voz + mistura para a chamada entre pares.
 *
 * MIC: um AudioRecord continuo enche um circular, que e lido por ler().
 *
 * SOM: um so AudioTrack continuo. Cada remoto tem uma fila, e o laco de som
 *    SOMA as vozes e toca. Cada fila so comeca a tocar com a folga (alvo)
 *    cheia; quando esvazia, decai a partir do ultimo valor em vez de cair
 *    seco, e ao voltar entra com um ataque curto. Cada falta aumenta a folga,
 *    que volta a encolher devagar sem faltas.
 *
 * Mistura: a soma passa reto ate 0.7 e acima disso e comprimida (softclip).
 */
final class VozChamada {

  static final int TAXA = 16000;
  static final int QUADRO = 320;                                // 20ms

  static final Object trava = new Object();
  static AudioManager am;
  static int modoAntes = 0;
  static boolean vivaVozAntes = false;

  static volatile boolean aberto = false;
  static volatile boolean micLigado = false;
  static AudioTrack tocador;
  static AudioRecord gravador;
  static Thread linhaSom, linhaMic;
  static AcousticEchoCanceler aec;
  static NoiseSuppressor ns;
  static AutomaticGainControl agc;

  static final short[] cap = new short[TAXA * 2];               // circular do mic
  static int capIni = 0, capN = 0, capPerdido = 0;

  static final class Fila {
    short[] q = new short[TAXA * 2];
    int ini = 0, n = 0;
    boolean tocando = false;
    boolean falando = false;
    float env = 0f;        // fade-in ao entrar
    float ult = 0f;        // ultimo valor, pra fade-out
  }
  static final Map<String, Fila> filas = new HashMap<>();

  /** Folga que o laco de som espera na fila antes de tocar (amostras). */
  static int alvo = QUADRO * 6;            // 1920 amostras = 120ms
  /** Quando a folga mexeu por ultimo (pra soltar devagar se a conexao voltar boa). */
  static long faltaT = 0;
  static int faltas = 0, quadrosTocados = 0, quadrosMic = 0;

  static String efeitos = "";

  // ── abrir / fechar ─────────────────────────────────────────────────────

  static String abrir(final Activity activity) {
    synchronized (trava) {
      if (aberto) return "ja_aberto " + efeitos;
      try {
        am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Both values are saved so that fecharTudo can restore them.
        modoAntes = am.getMode();
        vivaVozAntes = am.isSpeakerphoneOn();
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        boolean fone = false;
        try {
          fone = am.isWiredHeadsetOn() || am.isBluetoothA2dpOn() || am.isBluetoothScoOn();
        } catch (Throwable ig) {}
        // The loudspeaker is used only when no headset or Bluetooth route is detected.
        am.setSpeakerphoneOn(!fone);

        int minTrack = AudioTrack.getMinBufferSize(TAXA,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // 320*4*2 = 2560 bytes, that is 1280 samples of 16-bit mono, or 80ms.
        int buf = Math.max(minTrack, QUADRO * 4 * 2);           // 80ms
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          tocador = new AudioTrack.Builder()
            .setAudioAttributes(new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(new AudioFormat.Builder()
              .setSampleRate(TAXA)
              .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
              .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(buf)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build();
        } else {
          tocador = new AudioTrack(AudioManager.STREAM_VOICE_CALL, TAXA,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, buf,
            AudioTrack.MODE_STREAM);
        }
        tocador.play();

        aberto = true;
        faltas = 0;
        quadrosTocados = 0;
        quadrosMic = 0;
        linhaSom = new Thread(new Runnable() { public void run() { lacoSom(); } }, "BelmeTraVozSom");
        linhaSom.setPriority(Thread.MAX_PRIORITY);
        linhaSom.start();
        efeitos = "fone=" + (fone ? 1 : 0) + " buf=" + buf;
        return "ok " + efeitos;
      } catch (Throwable t) {
        // fecharTudo also restores the mode and speakerphone state saved earlier.
        fecharTudo();
        return "erro abrir " + t;
      }
    }
  }

  static String mic(boolean ligar) {
    synchronized (trava) {
      if (!aberto) return "fechado";
      if (ligar == micLigado) return "igual";
      if (!ligar) {
        micLigado = false;                                     // laco morre sozinho
        pararGravador();
        return "ok mic=0";
      }
      try {
        int minIn = AudioRecord.getMinBufferSize(TAXA,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // 5120 bytes, that is 160ms of 16-bit mono.
        int bufIn = Math.max(minIn, QUADRO * 8 * 2);
        gravador = new AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            TAXA, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufIn);
        if (gravador.getState() != AudioRecord.STATE_INITIALIZED) {
          pararGravador();
          return "erro gravador";
        }
        int sess = gravador.getAudioSessionId();
        String fx = "";
        try {
          if (AcousticEchoCanceler.isAvailable()) {
            aec = AcousticEchoCanceler.create(sess);
            if (aec != null) { aec.setEnabled(true); fx += " eco=1"; }
          } else fx += " eco=0";
        } catch (Throwable ig) { fx += " eco=erro"; }
        try {
          if (NoiseSuppressor.isAvailable()) {
            ns = NoiseSuppressor.create(sess);
            if (ns != null) { ns.setEnabled(true); fx += " ruido=1"; }
          } else fx += " ruido=0";
        } catch (Throwable ig) { fx += " ruido=erro"; }
        try {
          if (AutomaticGainControl.isAvailable()) {
            agc = AutomaticGainControl.create(sess);
            if (agc != null) { agc.setEnabled(true); fx += " ganho=1"; }
          } else fx += " ganho=0";
        } catch (Throwable ig) { fx += " ganho=erro"; }

        // The ring is emptied before recording starts, so ler never returns samples from an
        // earlier session.
        capIni = 0; capN = 0;
        gravador.startRecording();
        micLigado = true;
        linhaMic = new Thread(new Runnable() { public void run() { lacoMic(); } }, "BelmeTraVozMic");
        linhaMic.setPriority(Thread.MAX_PRIORITY);
        linhaMic.start();
        // Everything from the first " eco=" on is cut before fx is appended, so a new mic start
        // replaces the old list of effects.
        efeitos = efeitos.replaceAll(" eco=.*", "") + fx;
        return "ok mic=1" + fx;                               // fx comeca com " " (separador)
      } catch (Throwable t) {
        micLigado = false;
        pararGravador();
        return "erro mic " + t;
      }
    }
  }

  // ── mic → circular ──────────────────────────────────────────────────────

  private static void lacoMic() {
    short[] buf = new short[QUADRO];
    // The loop keeps its own reference because pararGravador nulls the field. Once the recorder is
    // released, read returns an error code (or throws) and the loop breaks.
    AudioRecord g = gravador;
    while (micLigado && g != null) {
      int n;
      try { n = g.read(buf, 0, QUADRO); } catch (Throwable t) { break; }
      if (n < 0) break;
      if (n > 0) {
        synchronized (trava) {
          for (int i = 0; i < n; i++) {
            // The ring holds 32000 samples (2s). When it is full, the oldest sample is overwritten
            // and counted in capPerdido.
            if (capN == cap.length) { capIni = (capIni + 1) % cap.length; capN--; capPerdido++; }
            cap[(capIni + capN) % cap.length] = buf[i];
            capN++;
          }
          quadrosMic++;
        }
      } else {
        try { Thread.sleep(5); } catch (InterruptedException ie) { break; }
      }
    }
  }

  // ── circular → quem le ──────────────────────────────────────────────────

  /** Tira amostras do circular do mic. Devolve em bytes. */
  static int ler(java.nio.ByteBuffer destino, int bytesMax) {
    synchronized (trava) {
      // An odd bytesMax is rounded down. Writes use absolute indexes from 0, so the position of
      // destino does not move, and its byte order is left as little-endian.
      int n = Math.min(capN, bytesMax / 2);
      destino.order(java.nio.ByteOrder.LITTLE_ENDIAN);
      for (int i = 0; i < n; i++) {
        destino.putShort(i * 2, cap[capIni]);
        capIni = (capIni + 1) % cap.length;
      }
      capN -= n;
      return n * 2;
    }
  }

  // ── mistura ──────────────────────────────────────────────────────────────

  static void tocar(String id, java.nio.ByteBuffer pcm, int bytes) {
    synchronized (trava) {
      if (!aberto) return;
      Fila f = filas.get(id);
      // Audio from an unknown id creates its queue as talking, so its underruns are counted from
      // the start.
      if (f == null) { f = new Fila(); f.falando = true; filas.put(id, f); }
      pcm.order(java.nio.ByteOrder.LITTLE_ENDIAN);
      // An odd trailing byte is ignored. Samples are read by absolute index from 0.
      int n = bytes / 2;
      for (int i = 0; i < n; i++) {
        if (f.n == f.q.length) { f.ini = (f.ini + 1) % f.q.length; f.n--; }   // cheia: corta o velho
        f.q[(f.ini + f.n) % f.q.length] = pcm.getShort(i * 2);
        f.n++;
      }
      // Teto: nao deixa a fila crescer sem controle; passando de 400ms acima
      // da folga, descarta o excesso e volta para a folga.
      int teto = alvo + QUADRO * 20;
      // With the default folga the ceiling is 1920+6400=8320 samples (520ms). Once passed, the
      // oldest samples are dropped until exactly alvo remain, not just the part above the ceiling.
      if (f.n > teto) { int sob = f.n - alvo; f.ini = (f.ini + sob) % f.q.length; f.n -= sob; }
    }
  }

  /** Marca se o remoto esta falando. Quem nao tem fila e cala nao cria fila. */
  static void falando(String id, boolean sim) {
    synchronized (trava) {
      Fila f = filas.get(id);
      if (f == null) { if (!sim) return; f = new Fila(); filas.put(id, f); }
      f.falando = sim;
      // Calou e ja esvaziou: pode soltar a fila.
      if (!sim && f.n == 0 && !f.tocando) filas.remove(id);
    }
  }

  private static void lacoSom() {
    short[] out = new short[QUADRO];
    // At 16kHz a step of 1/80 reaches full volume after 80 samples.
    final float ATAQUE = 1f / 80;  // ~5ms ao voltar da folga
    // This local copy keeps the loop away from the field that fecharTudo sets to null. The loop
    // ends when aberto goes false or write fails (a released track returns an error code).
    AudioTrack t = tocador;
    while (aberto && t != null) {
      synchronized (trava) {
        // Solta a folga devagar se a conexao voltar boa (10s sem furo = -20ms).
        long agora = System.currentTimeMillis();
        // The folga shrinks by one frame per 10s without an underrun and never goes below 1920
        // samples. faltaT is reset here too, so each step needs a further 10s.
        if (alvo > QUADRO * 6 && agora - faltaT > 10000) { alvo -= QUADRO; faltaT = agora; }

        java.util.ArrayList<String> mortos = null;
        for (int i = 0; i < QUADRO; i++) out[i] = 0;
        float[] soma = new float[QUADRO];
        for (java.util.Map.Entry<String, Fila> e : filas.entrySet()) {
          Fila f = e.getValue();
          // Hora de LIGAR: depois de desligado, so volta com a folga a frente,
          // ou, se o remoto calou, com o que sobrou na fila.
          if (!f.tocando && (f.n >= alvo || (!f.falando && f.n > 0))) { f.tocando = true; f.env = 0; }
          for (int i = 0; i < QUADRO; i++) {
            float v = 0f;
            if (f.tocando) {
              if (f.n == 0) {
                // Encostou na parede: para (nao e silencio seco, e sumico).
                f.tocando = false;
                // Only a remote marked as talking counts as an underrun. Each one adds 20ms of
                // folga up to 300ms (4800 samples) and restarts the 10s timer.
                if (f.falando) { faltas++; faltaT = agora; if (alvo < QUADRO*15) alvo += QUADRO; }
                // At 0.995 per sample, a value falls to about 20% within one 320-sample frame.
                // From full scale it takes about 1840 samples (115ms) to drop below the 0.0001
                // removal threshold.
                v = f.ult * 0.995f;
                f.ult = v;
              } else {
                v = f.q[f.ini] / 32768f;
                f.ini = (f.ini + 1) % f.q.length; f.n--;
                if (f.env < 1f) { f.env = Math.min(1f, f.env + ATAQUE); v *= f.env; }
                f.ult = v;
              }
            } else {
              v = f.ult * 0.995f;                                  // sumido
              f.ult = v;
            }
            soma[i] += v;
          }
          // Quem calou e ja sumiu, sai da mistura.
          if (!f.falando && !f.tocando && f.n == 0 && Math.abs(f.ult) < 0.0001f) {
            if (mortos == null) mortos = new java.util.ArrayList<String>();
            mortos.add(e.getKey());
          }
        }
        // Removal happens after the loop over entrySet, because removing during the iteration
        // would make the HashMap iterator throw.
        if (mortos != null) for (String id : mortos) filas.remove(id);

        for (int i = 0; i < QUADRO; i++) {
          // Passa reto até 0.7 e, acima, comprime devagar rumo a 1.0 (redondo,
          // sem degrau).
          float v = soma[i];
          float a = Math.abs(v);
          if (a > 0.7f) {
            // The curve meets the straight part at 0.7 with the same slope (q/(1+q) grows like q
            // near zero), so there is no kink. Example: a sum of 1.3 gives q=2 and c=0.9.
            float q = (a - 0.7f) / 0.3f;
            float c = 0.7f + (q / (1f + q)) * 0.3f;      // 1.0 → 0.85, nunca chega em 1
            v = v < 0 ? -c : c;
          }
          int s = Math.round(v * 32767f);
          if (s > 32767) s = 32767; else if (s < -32768) s = -32768;
          out[i] = (short) s;
        }
        quadrosTocados++;
      }
      // The write happens outside the lock. In stream mode it blocks, which paces the loop at 20ms
      // per frame and leaves tocar and ler free meanwhile. On a released track it returns an error
      // at once, so the loop stops instead of spinning.
      try { if (t.write(out, 0, out.length) < 0) break; } catch (Throwable ig) { break; }
    }
  }

  // ── fechar ───────────────────────────────────────────────────────────────

  private static void pararGravador() {
    micLigado = false;
    try { if (gravador != null) gravador.stop(); } catch (Throwable ig) {}
    try { if (gravador != null) gravador.release(); } catch (Throwable ig) {}
    gravador = null;
    try { if (aec != null) aec.release(); } catch (Throwable ig) {}
    try { if (ns != null) ns.release(); } catch (Throwable ig) {}
    try { if (agc != null) agc.release(); } catch (Throwable ig) {}
    aec = null; ns = null; agc = null;
    capIni = 0; capN = 0;
  }
  static void fecharTudo() {
    // aberto is cleared first so the sound loop stops at its next check.
    aberto = false;
    pararGravador();
    try { if (tocador != null) { tocador.pause(); tocador.flush(); tocador.release(); } } catch (Throwable ig) {}
    tocador = null;
    filas.clear();
    try { if (am != null) { am.setSpeakerphoneOn(vivaVozAntes); am.setMode(modoAntes); } } catch (Throwable ig) {}
  }
  static String fechar() {
    synchronized (trava) {
      String r = estado();
      fecharTudo();
      return "ok " + r;
    }
  }

  /** Resumo do estado para diagnostico. */
  static String estado() {
    return (aberto ? "aberto" : "fechado") +
      " mic=" + (micLigado ? 1 : 0) + " " + efeitos +
      " faltas=" + faltas + " folga=" + (alvo / 16) + "ms" +   // /16 = /(TAXA/1000)
      " tocados=" + quadrosTocados + " captados=" + quadrosMic +
      " perdidos=" + capPerdido + " modo=" + (am != null ? am.getMode() : -1);
  }
}
