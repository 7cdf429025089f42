/*
 * Runs as a foreground service with an ongoing notification and a partial wake lock for as long as
 * it is started, publishing its state through the static ligado and erro fields that Extensao
 * reads. All setup happens in onCreate, while onStartCommand only picks the restart policy. The
 * service stops itself when its task is removed or when setup throws, and onDestroy releases the
 * wake lock and clears the flag.
 */
package com.belmetra.segundoplano;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/*
 * Mantém o processo do jogo vivo (com uma notificação fixa) para a conexão
 * com o servidor sobreviver quando o jogador minimiza o jogo. Não conecta nada
 * por conta própria: a conexão é do próprio jogo.
 *
 *  - serviço em primeiro plano com notificação fixa;
 *  - PARTIAL_WAKE_LOCK para a CPU não dormir;
 *  - onTaskRemoved para o serviço quando o jogo é tirado dos Recentes.
 */
public class ServicoConexao extends Service {

    /**
     * Set true only at the end of a successful onCreate and false in onDestroy, so it tracks
     * whether the service is running in this process.
     */
    static volatile boolean ligado = false;
    /**
     * Written only when onCreate fails and never cleared, so estado keeps reporting that text
     * after later starts.
     */
    static volatile String erro = "";

    private static final String CANAL = "conexao";
    private PowerManager.WakeLock trava;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Se o processo cair, o sistema não recria o serviço.
        return START_NOT_STICKY;
    }

    // Jogador tirou o jogo dos Recentes: a conexão morreu com o processo do jogo,
    // então o serviço para e a notificação some.
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists does not fail, so every start can run
                // this under CANAL.
                nm.createNotificationChannel(new NotificationChannel(
                        CANAL, "Conexão do jogo",
                        NotificationManager.IMPORTANCE_LOW));
                b = new Notification.Builder(this, CANAL);
            } else {
                b = new Notification.Builder(this);
            }

            // Tapping the notification brings the running game activity forward instead of
            // starting a new one; if the package has no launch intent, the notification simply has
            // no tap action.
            Intent abrir = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (abrir != null) {
                abrir.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                PendingIntent pi = PendingIntent.getActivity(this, 0, abrir,
                        PendingIntent.FLAG_IMMUTABLE);
                b.setContentIntent(pi);
            }

            Notification n = b
                    .setContentTitle("BelmeTra")
                    .setContentText("Conectado ao jogo")
                    .setSmallIcon(getApplicationInfo().icon)
                    .setOngoing(true)
                    .build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On API 29 and later the data-sync type is declared together with the
                // notification; id 1 is fixed, so a restart reuses the same notification.
                startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(1, n);
            }

            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            trava = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "belmetra:conexao");
            // Mantém a CPU acordada enquanto o serviço estiver ligado.
            trava.acquire();
            ligado = true;
        } catch (Throwable t) {
            erro = String.valueOf(t);
            // After a failure ligado stays false and the service stops, so estado reports
            // desligado together with the error text.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        ligado = false;
        // The null and isHeld checks cover an onCreate that failed before the wake lock was
        // created or acquired.
        try { if (trava != null && trava.isHeld()) trava.release(); } catch (Throwable ig) {}
        super.onDestroy();
    }
}
