/*
 * Tests the BtUpdater plugin as the page calls it: app and device info, the unknown-sources
 * permission flow, opening links, downloading an APK over HTTPS with URL, hash, package and
 * signature checks, committing a PackageInstaller session, and reporting install status through
 * InstallStatusReceiver. One class-wide setup fills the APK bytes, builds a self-signed
 * certificate for HOST, and starts an HTTPS server on loopback along with a CONNECT proxy. It then
 * installs a default ProxySelector and SSL socket factory, so the app's HttpsURLConnection reaches
 * that server without DNS. Before each test, prepara gives the installed package signature 1, and
 * arquivo sets what the package manager reports for the downloaded file, so each check can be hit
 * by changing only the package name or the signature.
 */
package tech.obbevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

/** Jobs 24–26: BtUpdater chamado pela página; o APK vem de um servidor HTTPS local. */
@RunWith(RobolectricTestRunner.class)
// Com o Conscrypt na frente, o TLS do JVM (que o HttpsURLConnection do app usa aqui) quebra.
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = Pagina.WebViewGravada.class)
public class UpdaterTest {
    /**
     * BASE is the allowed download prefix; the suffix appended to it picks the server's behavior:
     * "lento" holds the response, "redir" redirects, and anything else returns the APK.
     */
    static final String HOST = "app.site-two.example", PKG = "tech.bflix.app", BASE = "https://" + HOST + "/baixar/app";
    /**
     * 300,000 bytes, filled once with a seeded Random in servidor, so sha(APK) is the same in
     * every test; the progress test expects more than two progress events for a file this size.
     */
    static final byte[] APK = new byte[300_000];
    /**
     * chegou is counted down when the server receives the slow request, and solta releases that
     * request; both are one-shot latches shared by the whole class, and only recusasDoDownload
     * uses them.
     */
    static final CountDownLatch chegou = new CountDownLatch(1), solta = new CountDownLatch(1);

    Application app;
    ShadowPackageManager pm;

    @Before
    public void prepara() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pm = shadowOf(app.getPackageManager());
        // Signature 1 is what the downloaded file must match: arquivo(PKG, 1) passes the check,
        // and arquivo(PKG, 2) yields "Assinatura diferente".
        pm.getInternalMutablePackageInfo(PKG).signingInfo = assinatura(1); // o app instalado não tem uma aqui
    }

    @Test
    public void infoAparelhoPermissaoELinks() throws Exception {
        // The installer package set here is the one info reports back as instalador.
        pm.setInstallSourceInfo(PKG, null, null, null, "tech.loja.exemplo", null, 0);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        Pagina p = new Pagina();
        JSONObject i = dados(p, "info", "{}");
        assertEquals("bflix 6 1.0.5 tech.loja.exemplo", i.getString("app") + " " + i.getInt("versionCode") + " "
            + i.getString("versionName") + " " + i.getString("instalador"));
        assertEquals("a1b2c3d4", dados(p, "aparelho", "{}").getString("identifier"));
        // Sem permissão: a página abre a tela do sistema; o usuário libera lá.
        assertFalse(dados(p, "podeInstalar", "{}").getBoolean("ok"));
        dados(p, "abrirPermissao", "{}");
        // aberta reports the next started activity; this one must be the unknown-sources settings
        // screen for this package's URI.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES + " package:" + PKG, aberta());
        // Granting the permission in the shadow turns podeInstalar true without reloading the
        // page.
        pm.setCanRequestPackageInstalls(true);
        assertTrue(dados(p, "podeInstalar", "{}").getBoolean("ok"));

        dados(p, "abrirNoNavegador", "{\"url\":\"https://app.site-two.example/ajuda\"}");
        assertEquals(Intent.ACTION_VIEW + " https://app.site-two.example/ajuda", aberta());
        // A host other than HOST is refused with an error and starts no activity, which the null
        // from aberta confirms.
        JSONObject fora = p.resposta(p.chamar("BtUpdater", "abrirNoNavegador", "{\"url\":\"https://site-one.example/\"}"));
        assertEquals("Endereço não permitido", fora.getJSONObject("error").getString("message"));
        assertEquals(null, aberta());
    }

    @Test
    public void baixaConfereEInstala() throws Exception {
        // Declares the cached download as PKG with signature 1, so the package and signature
        // checks both pass.
        arquivo(PKG, 1);
        Pagina p = new Pagina();
        // ouvir registers listeners and returns ids; Pagina.respostas later lists the events sent
        // to each.
        String progresso = p.ouvir("BtUpdater", "progresso"), instalacao = p.ouvir("BtUpdater", "instalacao");
        // The reply arrives once the session is committed and the user would be asked to confirm,
        // hence status "confirmacao".
        JSONObject r = dados(p, "baixarEInstalar", opcoes(BASE + "-1.0.6.apk", sha(APK)));
        assertEquals("confirmacao", r.getString("status"));
        List<JSONObject> pct = Pagina.respostas(progresso);
        assertTrue(pct.size() > 2);
        // However many steps there are, the last progress event must report 100.
        assertEquals(100, pct.get(pct.size() - 1).getJSONObject("data").getInt("pct"));
        PackageInstaller.SessionInfo s = app.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals(PKG, s.getAppPackageName());
        // O aparelho termina a sessão: status final ao PendingIntent que o app deu no commit (a sessão
        // do Robolectric, no commit, manda esse PendingIntent sem status, e o receptor o ignora).
        PendingIntent pi = PendingIntent.getBroadcast(app, s.getSessionId(),
            new Intent(app, InstallStatusReceiver.class).setPackage(PKG), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // FLAG_NO_CREATE finds the PendingIntent the app created with the session id as request
        // code; sending it with EXTRA_STATUS as fill-in extras delivers STATUS_SUCCESS to the
        // receiver, which the app reports as "sucesso".
        pi.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // The status event arrives asynchronously, so the test polls until the first instalacao
        // event exists.
        JSONObject fim = p.esperar(() -> Pagina.respostas(instalacao).isEmpty() ? null : Pagina.respostas(instalacao).get(0));
        assertEquals("sucesso", fim.getJSONObject("data").getString("status"));
    }

    @Test
    public void recusasDoDownload() throws Exception {
        Pagina p = new Pagina();
        // Enquanto um download está em curso (o servidor segura a resposta), outro é recusado.
        String lento = p.chamar("BtUpdater", "baixarEInstalar", opcoes(BASE + "-lento.apk", "0".repeat(64)));
        // Waiting until the server holds the slow request guarantees that the second call overlaps
        // the first download.
        assertTrue(chegou.await(10, TimeUnit.SECONDS));
        JSONObject ocupado = p.resposta(p.chamar("BtUpdater", "baixarEInstalar", opcoes(BASE + "-1.apk", sha(APK))));
        // The slow download is released only after the refusal is in hand; it then completes and
        // fails the all-zero hash check.
        solta.countDown();
        assertEquals("Já existe uma atualização em andamento", ocupado.getJSONObject("error").getString("message"));
        assertEquals("Download corrompido", erro(p, lento)); // o hash não bate
        // Same host but outside the BASE prefix, so the URL is refused before anything is
        // downloaded.
        assertEquals("Endereço de atualização não permitido", recusa(p, "https://app.site-two.example/outro/app.apk"));
        assertEquals("Download corrompido", recusa(p, BASE + "-redir.apk")); // Location fora do prefixo
        // A file that declares a different package fails with "Arquivo de atualização inválido"
        // even though its hash matches.
        arquivo("tech.outro.app", 1);
        assertEquals("Arquivo de atualização inválido", recusa(p, BASE + "-1.apk"));
        arquivo(PKG, 2);
        assertEquals("Assinatura diferente", recusa(p, BASE + "-1.apk"));
        // After all of these refusals the cached APK must be gone, and no installer session may be
        // left.
        assertFalse(new File(app.getCacheDir(), BtUpdaterPlugin.APK_NAME).exists());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void receptorDoInstalador() throws Exception {
        Pagina p = new Pagina();
        String ev = p.ouvir("BtUpdater", "instalacao");
        assertFalse(app.getPackageManager().getReceiverInfo(new ComponentName(app, InstallStatusReceiver.class), 0).exported);
        // PENDING_USER_ACTION with an EXTRA_INTENT makes the receiver start that intent; it
        // carries no data, hence the trailing " null".
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("android.content.pm.action.CONFIRM_INSTALL"), null);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL null", aberta());
        // Aborted maps to "cancelada"; the storage failure maps to "falha" and carries the status
        // message.
        status(PackageInstaller.STATUS_FAILURE_ABORTED, null, null);
        status(PackageInstaller.STATUS_FAILURE_STORAGE, null, "sem espaço");
        List<JSONObject> evs = p.esperar(() -> Pagina.respostas(ev).size() < 2 ? null : Pagina.respostas(ev));
        assertEquals(2, evs.size()); // o pedido de confirmação não vira evento
        assertEquals("cancelada", evs.get(0).getJSONObject("data").getString("status"));
        assertEquals("{\"status\":\"falha\",\"msg\":\"sem espaço\"}", evs.get(1).getJSONObject("data").toString());
    }

    /**
     * An explicit broadcast to the receiver class; null extras stand for a status with no intent
     * or message, and rodar(0) delivers the broadcast.
     */
    private void status(int status, Intent confirmar, String msg) {
        app.sendBroadcast(new Intent(app, InstallStatusReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(Intent.EXTRA_INTENT, confirmar).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, msg));
        Pagina.rodar(0);
    }

    /** Ação e endereço da próxima tela que o app abriu. */
    private String aberta() {
        // getNextStartedActivity consumes the entry, so each call sees a later activity, and null
        // means none was started.
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getAction() + " " + i.getDataString();
    }

    /**
     * The JSON is built by concatenation, so url and sha must not contain quotes or backslashes.
     */
    private static String opcoes(String url, String sha) {
        return "{\"url\":\"" + url + "\",\"sha256\":\"" + sha + "\"}";
    }

    /**
     * Passes the real APK hash, so the refusal comes from the URL, redirect, package or signature
     * checks and not from the hash.
     */
    private String recusa(Pagina p, String url) throws Exception {
        return erro(p, p.chamar("BtUpdater", "baixarEInstalar", opcoes(url, sha(APK))));
    }

    /** Mensagem da recusa, depois que a thread do download acaba (libera a vez no finally). */
    private static String erro(Pagina p, String id) throws Exception {
        JSONObject r = p.resposta(id);
        // Joins every live thread named bt-updater for up to 10 s each, so the next download is
        // not refused as busy.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("bt-updater")) t.join(10_000);
        return r.getJSONObject("error").getString("message");
    }

    private JSONObject dados(Pagina p, String metodo, String opcoes) throws Exception {
        JSONObject r = p.resposta(p.chamar("BtUpdater", metodo, opcoes));
        // The whole reply is used as the failure message; the returned data may be null when the
        // reply has none.
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.optJSONObject("data");
    }

    /** O que o aparelho leria do APK baixado (o Robolectric não lê assinatura de arquivo). */
    private void arquivo(String pacote, int assinatura) {
        // Registered under the exact cache path the plugin downloads to, APK_NAME in the cache
        // directory.
        PackageInfo a = new PackageInfo();
        a.packageName = pacote;
        a.signingInfo = assinatura(assinatura);
        pm.setPackageArchiveInfo(new File(app.getCacheDir(), BtUpdaterPlugin.APK_NAME).getAbsolutePath(), a);
    }

    private static SigningInfo assinatura(int b) {
        // SigningInfo is created through the shadow API; the first signature byte is b, so
        // different values of b give signatures that do not match.
        SigningInfo si = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(si).setSignatures(new Signature[] {new Signature(new byte[] {(byte) b, 7, 7})});
        return si;
    }

    private static String sha(byte[] b) throws Exception {
        // HexFormat.of() gives lowercase hex, 64 characters for SHA-256; "0".repeat(64) is
        // therefore well formed but never matches.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    /**
     * Servidor HTTPS em 127.0.0.1 com certificado (CN=HOST) gerado aqui, o único em que o JVM
     * confia. HOST não passa por DNS: o ProxySelector manda a conexão a um proxy local, que
     * recebe o CONNECT e liga o túnel ao servidor.
     */
    @BeforeClass
    public static void servidor() throws Exception {
        // The fixed seed makes the APK bytes, and so their hash, the same on every run.
        new java.util.Random(5).nextBytes(APK);
        // Builds a self-signed X.509 v3 certificate by hand: the TBS part has the same name as
        // issuer and subject and is valid from the epoch until one day from now, and it is signed
        // with ECDSA over SHA-256.
        KeyPair kp = KeyPairGenerator.getInstance("EC").generateKeyPair();
        AlgorithmIdentifier alg = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
        X500Name nome = new X500Name("CN=" + HOST);
        g.setSerialNumber(new ASN1Integer(1));
        g.setIssuer(nome);
        g.setSubject(nome);
        g.setStartDate(new Time(new Date(0)));
        g.setEndDate(new Time(new Date(System.currentTimeMillis() + 86_400_000L)));
        g.setSignature(alg);
        g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
        TBSCertificate tbs = g.generateTBSCertificate();
        java.security.Signature s = java.security.Signature.getInstance("SHA256withECDSA");
        s.initSign(kp.getPrivate());
        s.update(tbs.getEncoded());
        // The certificate is the DER sequence of the TBS part, the algorithm and the signature
        // bits, then parsed into a Certificate.
        byte[] der = new DERSequence(new ASN1Encodable[] {tbs, alg, new DERBitString(s.sign())}).getEncoded();
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        // One keystore supplies both the server key and the only trusted certificate, so a single
        // SSLContext serves the server and the clients.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("s", kp.getPrivate(), "x".toCharArray(), new Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "x".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        HttpsServer srv = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        srv.setHttpsConfigurator(new HttpsConfigurator(ctx));
        srv.createContext("/", t -> {
            String path = t.getRequestURI().getPath();
            // The redirect points to a path outside the BASE prefix and has no body (length -1).
            if (path.endsWith("redir.apk")) {
                t.getResponseHeaders().add("Location", "/outro/app.apk");
                t.sendResponseHeaders(302, -1);
            } else {
                // Signals that the request arrived, then blocks until solta opens; an interruption
                // becomes an IOException for the server.
                if (path.endsWith("lento.apk")) {
                    chegou.countDown();
                    try { solta.await(); } catch (InterruptedException e) { throw new IOException(e); }
                }
                t.sendResponseHeaders(200, APK.length);
                t.getResponseBody().write(APK);
            }
            t.close();
        });
        srv.start();
        int porta = srv.getAddress().getPort();

        // Proxy listener on a free loopback port, with a backlog of 50.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The accept loop runs on a daemon thread and starts one tunnel thread per connection.
        rodando(() -> { while (true) { Socket c = proxy.accept(); rodando(() -> tunel(c, porta)); } });
        SocketAddress end = new InetSocketAddress(InetAddress.getLoopbackAddress(), proxy.getLocalPort());
        // Every URI is sent through this HTTP proxy, so HOST is never resolved; each CONNECT is
        // tunneled to the server port, whatever host it names.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) { return List.of(new Proxy(Proxy.Type.HTTP, end)); }
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
        });
        // Default SSL factory for every HttpsURLConnection in the JVM, so only the generated
        // certificate is trusted.
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    /** Lê o pedido CONNECT até a linha em branco, responde 200 e copia os bytes nos dois sentidos. */
    private static void tunel(Socket c, int porta) throws Exception {
        InputStream in = c.getInputStream();
        // m counts how much of CRLFCRLF has matched; a byte that does not match resets m to 1 if
        // it is CR, else to 0. For example, the tail "\r\n\r\n" moves m through 1, 2, 3 and 4 and
        // ends the loop.
        for (int m = 0, b; m < 4; m = b == "\r\n\r\n".charAt(m) ? m + 1 : b == '\r' ? 1 : 0) {
            // End of stream before the blank line returns without opening a tunnel.
            if ((b = in.read()) < 0) return;
        }
        // The server socket is opened before the 200 is sent, so the TLS bytes that follow go
        // straight to it.
        Socket s = new Socket(InetAddress.getLoopbackAddress(), porta);
        c.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
        // Server-to-client copying runs on another thread and half-closes the client when the
        // server is done; this thread copies client to server and then half-closes the server
        // side.
        rodando(() -> { s.getInputStream().transferTo(c.getOutputStream()); c.shutdownOutput(); });
        in.transferTo(s.getOutputStream());
        s.shutdownOutput();
    }

    interface Tarefa { void rodar() throws Exception; }

    private static void rodando(Tarefa t) {
        // Exceptions are dropped and the thread is a daemon, so tunnels and the accept loop never
        // block JVM exit.
        Thread th = new Thread(() -> { try { t.rodar(); } catch (Exception ignorada) {} });
        th.setDaemon(true);
        th.start();
    }
}
