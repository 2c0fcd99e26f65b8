/*
 * Serves the web page as a Capacitor plugin that reports the installed version, installer and
 * device id, opens the unknown-sources settings screen and approved links in a browser, and lets
 * the app update itself. An update runs on a worker thread in a fixed order: download from the
 * allowed prefix with hand-followed redirects and a size cap, match the file's SHA-256 against the
 * one the page sent, require the same package name and signing certificates as the installed app,
 * then stream the file into a PackageInstaller session. The busy flag permits one update at a
 * time. notificarInstalacao reaches the live plugin through the static weak reference that load()
 * sets.
 */
package tech.obbevel.tv;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Atualizador do próprio app. Baixa o APK só de endereços permitidos (allowlist),
 * confere SHA-256, confere se o pacote e a assinatura batem com o app atual,
 * e instala pela sessão do PackageInstaller.
 * A flavor vem do string "btv_app" do variant.
 */
@CapacitorPlugin(name = "BtUpdater")
public class BtUpdaterPlugin extends Plugin {

    /**
     * urlPermitida checks these as plain string prefixes, so each string must end exactly where
     * the allowed path should begin.
     */
    static final String SITE_PREFIX = "https://site-one.example/";
    static final String ALLOWED_PREFIX = "https://site-one.example/app/";
    static final String BFLIX_ALLOWED_PREFIX = "https://app.site-two.example/baixar/app";
    static final String BFLIX_SITE_PREFIX = "https://app.site-two.example/";
    // Loja: atualiza pela loja — o plugin nunca baixa APK nesta flavor.
    static final String LOJA_SITE_PREFIX = "https://site-three.example/";
    /**
     * The file always has this name in the cache directory, so each attempt overwrites the
     * previous one; baixar deletes it first.
     */
    static final String APK_NAME = "update.apk";
    /**
     * 300 × 1024 × 1024 = 314,572,800 bytes. It caps both the declared Content-Length and the
     * running byte count.
     */
    private static final long MAX_BYTES = 300L * 1024 * 1024;

    /** Impede dois downloads/instalações ao mesmo tempo. */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    /** Qual app é este: a flavor vinda do build (btv_app), ou null se não veio. */
    private String appDoFlavor() {
        try {
            // getIdentifier returns 0 when the variant has no such string, which gives null. Any
            // lookup error also gives null.
            int id = getContext().getResources().getIdentifier("btv_app", "string", getContext().getPackageName());
            return id != 0 ? getContext().getString(id) : null;
        } catch (Exception e) { return null; }
    }

    private String app() {
        String fromBuild = appDoFlavor();
        // An empty build string counts as missing and falls through to the package-name suffix.
        if (fromBuild != null && !fromBuild.isEmpty()) return fromBuild;
        // Fallback pelo sufixo do pacote.
        return getContext().getPackageName().endsWith(".bflix") ? "bflix" : "obbevel";
    }

    /**
     * Every other flavor, including "loja", counts as not bflix and gets the default prefixes.
     */
    private boolean isBflix() { return "bflix".equals(app()); }

    /** Prefixo das URLs de atualização (APK) permitidas pra este build. */
    private String appPrefix() {
        return isBflix() ? BFLIX_ALLOWED_PREFIX : ALLOWED_PREFIX;
    }
    /** Prefixo permitido pros links do site (abrir no navegador). */
    private String sitePrefix() {
        // "loja" must be checked first, because isBflix is false for it and would otherwise pick
        // SITE_PREFIX.
        if ("loja".equals(app())) return LOJA_SITE_PREFIX;
        return isBflix() ? BFLIX_SITE_PREFIX : SITE_PREFIX;
    }

    /**
     * Capacitor calls load() when the plugin starts. The most recently loaded instance becomes the
     * target for install events.
     */
    @Override public void load() { instance = new java.lang.ref.WeakReference<>(this); }

    /** Referência fraca ao plugin vivo — pra o InstallStatusReceiver avisar a página. */
    private static java.lang.ref.WeakReference<BtUpdaterPlugin> instance = new java.lang.ref.WeakReference<>(null);

    /** Avisa a página (se ela estiver viva) do resultado real da instalação. */
    static void notificarInstalacao(String status, String msg) {
        // The weak reference does not keep the plugin alive. It is null before load() and after
        // the plugin is collected, and then the result is dropped.
        BtUpdaterPlugin p = instance.get();
        if (p == null) return; // página/app fechado
        JSObject args = new JSObject();
        args.put("status", status);
        if (msg != null) args.put("msg", msg);
        p.notifyListeners("instalacao", args);
    }

    /** App, versão instalada e pacote instalador. */
    @PluginMethod
    public void info(PluginCall call) {
        try {
            Context ctx = getContext();
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            JSObject ret = new JSObject();
            ret.put("app", app());
            // getLongVersionCode exists only from API 28 (P). Older versions read the int field.
            ret.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode);
            ret.put("versionName", pi.versionName == null ? "" : pi.versionName);
            // Build depurável: sinaliza pra página.
            if ((ctx.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                // The key is set only on debuggable builds and is left out otherwise, not set to
                // false.
                ret.put("telasLocais", true);
            }
            // Pacote instalador (ex.: `com.android.vending` = Play Store).
            String instalador = instaladorDoApp(ctx);
            // null means the lookup failed, so the key is omitted. An empty string (unknown
            // installer) is still sent.
            if (instalador != null) ret.put("instalador", instalador);
            call.resolve(ret);
        } catch (Exception e) { call.reject("Não foi possível ler a versão instalada"); }
    }

    /** Quem instalou este pacote ("" se desconhecido, null se não der pra consultar). */
    private static String instaladorDoApp(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            // From API 30 (R) the installer comes from getInstallSourceInfo. Earlier versions use
            // getInstallerPackageName.
            String pkg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? pm.getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName()
                : pm.getInstallerPackageName(ctx.getPackageName());
            return pkg == null ? "" : pkg;
        } catch (Exception e) { return null; }
    }

    /** Identificador do aparelho (`ANDROID_ID`). */
    @PluginMethod
    public void aparelho(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("identifier", android.provider.Settings.Secure.getString(
                getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        call.resolve(ret);
    }

    /** Pode instalar APK (origem desconhecida liberada)? */
    @PluginMethod
    public void podeInstalar(PluginCall call) {
        // Below API 26 (O) there is no per-app permission to install packages, so the answer is
        // always true.
        boolean ok = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || getContext().getPackageManager().canRequestPackageInstalls();
        JSObject ret = new JSObject(); ret.put("ok", ok); call.resolve(ret);
    }

    /** Abre a tela do sistema pra liberar a instalação pra este app. */
    @PluginMethod
    public void abrirPermissao(PluginCall call) {
        try {
            // On older versions the call resolves without opening anything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent it = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    android.net.Uri.parse("package:" + getContext().getPackageName()));
                // NEW_TASK lets the activity start from the plugin's Context even when it is not
                // an Activity.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(it);
            }
            call.resolve();
        } catch (Exception e) { call.reject("Não foi possível abrir as configurações"); }
    }

    /**
     * Abre um link no navegador do aparelho (ACTION_VIEW). Sempre aceita links do
     * site da flavor e do WhatsApp; na Loja, também qualquer HTTPS de até 2048
     * caracteres.
     */
    @PluginMethod
    public void abrirNoNavegador(PluginCall call) {
        String url = call.getString("url");
        final boolean loja = "loja".equals(app());
        final boolean aprovado = (loja && url != null && url.startsWith("https://") && url.length() <= 2048)
            || urlPermitida(url, sitePrefix()) || (url != null && url.startsWith("https://wa.me/"));
        if (!aprovado) { call.reject("Endereço não permitido"); return; }
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(it);
            call.resolve();
        } catch (Exception e) { call.reject("Nenhum navegador encontrado neste aparelho"); }
    }

    /**
     * Baixa o APK (só de prefixo permitido), confere SHA-256, confere
     * pacote+assinatura, instala pela sessão. Progresso via evento "progresso" (0-100).
     */
    @PluginMethod
    public void baixarEInstalar(PluginCall call) {
        // This flavor is rejected before any argument is read.
        if ("loja".equals(app())) { call.reject("Atualize pela loja de aplicativos"); return; }
        final String url = call.getString("url");
        final String sha = call.getString("sha256");
        if (!urlPermitida(url, appPrefix())) { call.reject("Endereço de atualização não permitido"); return; }
        // Exactly 64 hex digits in either case. verificarSha later compares case-insensitively, so
        // "ABC…" and "abc…" match the same digest.
        if (sha == null || !sha.matches("(?i)^[0-9a-f]{64}$")) { call.reject("Download corrompido"); return; }
        // The flag is taken only after validation, so rejected calls never hold it. The worker's
        // finally releases it on every outcome.
        if (!busy.compareAndSet(false, true)) { call.reject("Já existe uma atualização em andamento"); return; }

        // Network and disk work run off the calling thread, and the call is resolved or rejected
        // from this thread.
        new Thread(() -> {
            File apk = new File(getContext().getCacheDir(), APK_NAME);
            try {
                baixar(url, apk);                 // tamanho e allowlist tratados dentro
                verificarSha(apk, sha);           // tem que bater com o que a página pediu
                verificarPacoteEAssinatura(apk);  // mesmo pacote e mesma assinatura do app atual
                instalar(apk);                    // sessão do PackageInstaller
                JSObject ret = new JSObject();
                // Resolving only means the session was committed. The final install result reaches
                // the page later as the "instalacao" event.
                ret.put("status", "confirmacao");
                call.resolve(ret);
            } catch (UpdateException e) {
                // The partial or rejected file is removed before rejecting.
                apk.delete();
                call.reject(e.getMessage());
            } catch (Exception e) {
                apk.delete();
                // Any unexpected error is reduced to one fixed message. UpdateException messages
                // pass through as written.
                call.reject("A instalação falhou");
            } finally { busy.set(false); }
        }, "bt-updater").start();
    }

    private void baixar(String url, File destino) throws UpdateException {
        // Clears a leftover file from an earlier attempt before writing.
        destino.delete();
        String atual = url;
        int redirecionamentos = 0;
        HttpURLConnection c = null;
        try {
            while (true) {
                // The counter is checked at the top of each pass. Counts 0 to 3 are fetched, so at
                // most three redirects are followed; a fourth Location is still checked against
                // the prefix, then rejected here.
                if (redirecionamentos > 3) throw new UpdateException("Download corrompido");
                c = (HttpURLConnection) new URL(atual).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(60000);
                // Redirects are followed by hand so that every hop passes urlPermitida before it
                // is requested.
                c.setInstanceFollowRedirects(false); // redirecionamento seguido à mão, só dentro do prefixo permitido
                c.setRequestProperty("User-Agent", "ObbeVelTV-Updater");
                int code = c.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String loc = c.getHeaderField("Location");
                    c.disconnect();
                    // A relative Location is resolved against the current URL. A missing header
                    // yields null, which urlPermitida rejects.
                    atual = loc == null ? null : new URL(new URL(atual), loc).toString();
                    if (!urlPermitida(atual, appPrefix())) throw new UpdateException("Download corrompido");
                    redirecionamentos++;
                    continue;
                }
                // Any other status, including other 2xx codes, fails with the code in the message.
                if (code != HttpURLConnection.HTTP_OK) throw new UpdateException("Servidor respondeu " + code);
                // This is -1 when the server sends no length. Then only the running cap applies
                // and no progress events are sent.
                long tamanho = c.getContentLengthLong();
                if (tamanho > MAX_BYTES) throw new UpdateException("Download corrompido");

                byte[] buf = new byte[65536];
                long lidos = 0; int ultPct = -1;
                try (InputStream in = c.getInputStream();
                     OutputStream out = new FileOutputStream(destino)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        lidos += n;
                        // Checked after each write, so the file can pass the cap by one buffer
                        // before failing. The caller then deletes it.
                        if (lidos > MAX_BYTES) throw new UpdateException("Download corrompido");
                        if (tamanho > 0) {
                            // Example: size 10,000,000 with 2,500,000 read gives 25. min keeps the
                            // value at 100 if more bytes arrive than declared. Events fire only
                            // when the integer changes, so there are at most 101 of them.
                            int pct = (int) Math.min(100, lidos * 100 / tamanho);
                            if (pct != ultPct) {
                                JSObject ev = new JSObject();
                                ev.put("pct", pct);
                                notifyListeners("progresso", ev);
                                ultPct = pct;
                            }
                        }
                    }
                }
                // vazio ou diferente do Content-Length = download incompleto
                if (lidos == 0 || (tamanho > 0 && lidos != tamanho)) {
                    throw new UpdateException("Download corrompido");
                }
                return;
            }
        } catch (IOException e) {
            // Timeouts, refused connections and malformed URLs (MalformedURLException is an
            // IOException) all get this message.
            throw new UpdateException("Sem internet");
        } finally {
            // Also disconnects after a failure mid-read. The redirect branch has already
            // disconnected its own connection.
            if (c != null) c.disconnect();
        }
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Bytes em hexadecimal minúsculo. */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // The & 0xF drops sign extension. Byte 0xA7 is -89, -89 >> 4 is -6, -6 & 0xF is 10, giving
        // 'a', and the low nibble gives '7'.
        for (byte b : bytes) sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        return sb.toString();
    }

    static boolean urlPermitida(String url, String prefix) {
        // The fast raw-prefix check also rejects null before parsing.
        if (url == null || !url.startsWith(prefix)) return false;
        try {
            java.net.URI uri = new java.net.URI(url);
            // normalize removes "." and ".." segments, so a path that starts with the prefix but
            // climbs out of it with ".." fails the second test. URLs with user info, or that do
            // not parse, are refused.
            return uri.normalize().toString().startsWith(prefix) && uri.getUserInfo() == null;
        } catch (Exception e) { return false; }
    }

    private void verificarSha(File arquivo, String sha) throws UpdateException {
        try (InputStream in = new FileInputStream(arquivo)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            // hex produces lowercase, and equalsIgnoreCase accepts the uppercase form the regex
            // also allowed.
            if (!hex(md.digest()).equalsIgnoreCase(sha)) throw new UpdateException("Download corrompido");
        } catch (UpdateException e) {
            // Keeps the specific message. A missing file, read error or unavailable algorithm
            // becomes the same generic text.
            throw e;
        } catch (Exception e) {
            throw new UpdateException("Download corrompido");
        }
    }

    /** Certificados de assinatura do pacote (vazio se não houver). */
    private static Signature[] assinaturas(PackageInfo info) {
        if (info == null) return new Signature[0];
        // From API 28 the signers come from signingInfo. Older versions read the signatures field.
        // Each path turns null into an empty array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) return new Signature[0];
            Signature[] signers = info.signingInfo.getApkContentsSigners();
            return signers == null ? new Signature[0] : signers;
        }
        return info.signatures == null ? new Signature[0] : info.signatures;
    }

    /** SHA-256 (hex) de cada certificado. */
    private static Set<String> hashes(Signature[] sigs) throws Exception {
        Set<String> set = new HashSet<>();
        for (Signature s : sigs) {
            // A fresh MessageDigest per certificate. Collecting into a set ignores signer order
            // and duplicates.
            set.add(hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray())));
        }
        return set;
    }

    private void verificarPacoteEAssinatura(File arquivo) throws UpdateException {
        try {
            PackageManager pm = getContext().getPackageManager();
            String pkg = getContext().getPackageName();
            // The flag must match the field that assinaturas reads on the same API level, or it
            // finds no signers.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo apkInfo = pm.getPackageArchiveInfo(arquivo.getAbsolutePath(), flags);
            // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
            if (apkInfo == null || !pkg.equals(apkInfo.packageName)) {
                throw new UpdateException("Arquivo de atualização inválido");
            }
            Set<String> instalado = hashes(assinaturas(pm.getPackageInfo(pkg, flags)));
            Set<String> novo = hashes(assinaturas(apkInfo));
            // An empty installed set is refused, so two empty sets never count as a match. Any
            // extra or missing signer breaks the equality.
            if (instalado.isEmpty() || !instalado.equals(novo)) {
                throw new UpdateException("Assinatura diferente");
            }
        } catch (UpdateException e) {
            throw e;
        } catch (Exception e) {
            // Package lookups or digest errors are reported as a signature mismatch.
            throw new UpdateException("Assinatura diferente");
        }
    }

    private void instalar(File arquivo) throws UpdateException {
        Context ctx = getContext();
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // This pins the session to the current package name.
        params.setAppPackageName(ctx.getPackageName());
        params.setSize(arquivo.length());
        PackageInstaller.Session session = null;
        try {
            int sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            try (InputStream in = new FileInputStream(arquivo);
                 OutputStream out = session.openWrite("obbevel-tv.apk", 0L, arquivo.length())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // fsync flushes the written bytes to the session before the stream closes and
                // commit runs.
                session.fsync(out);
            }
            // O resultado da instalação chega no InstallStatusReceiver.
            Intent intent = new Intent(ctx, InstallStatusReceiver.class);
            // The explicit component and package keep the status broadcast inside this app.
            intent.setPackage(ctx.getPackageName());
            // The installer adds status extras to the broadcast intent, and from Android 12 (S)
            // that requires FLAG_MUTABLE.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // Using sessionId as the request code gives each session its own PendingIntent. With
            // UPDATE_CURRENT, a matching code would reuse and refresh the existing one.
            session.commit(PendingIntent.getBroadcast(ctx, sessionId, intent, flags).getIntentSender());
        } catch (Exception e) {
            if (session != null) {
                // Abandoning discards a session that was not committed. Its own errors are ignored
                // so that the UpdateException below is still thrown.
                try { session.abandon(); } catch (Exception ignored) {}
            }
            throw new UpdateException("A instalação falhou");
        } finally {
            // The session handle is closed on every path, including after a successful commit.
            if (session != null) session.close();
        }
    }

    /** Falha com mensagem pronta pra página. */
    private static class UpdateException extends Exception {
        /**
         * The message becomes the rejection text shown by the page.
         */
        UpdateException(String msg) {
            super(msg);
        }
    }
}
