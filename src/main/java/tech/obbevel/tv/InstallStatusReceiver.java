package tech.obbevel.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Resultado da sessão do PackageInstaller aberta pelo BtUpdaterPlugin. Pedido de confirmação
 * abre a tela do sistema; sucesso, falha e cancelamento vão para a página como "instalacao".
 */
public final class InstallStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Sem o status do sistema não há resultado a relatar.
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // A tela de confirmação vem pronta no próprio intent do sistema.
            Intent confirmar = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmar == null) return;
            confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(confirmar);
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            BtUpdaterPlugin.notificarInstalacao("sucesso", msg);
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            BtUpdaterPlugin.notificarInstalacao("cancelada", msg);
        } else {
            BtUpdaterPlugin.notificarInstalacao("falha", msg);
        }
    }
}
