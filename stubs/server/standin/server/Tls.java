package standin.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in's TLS identity: a self-signed RSA certificate for 127.0.0.1 and localhost, made at
 * run time with the JDK's keytool into a temporary keystore that is deleted once loaded.
 */
final class Tls {

    private Tls() {
    }

    static SSLContext selfSignedContext() throws Exception {
        char[] password = randomPassword();
        Path dir = Files.createTempDirectory("standin-tls");
        File keystore = dir.resolve("server.p12").toFile();
        try {
            List<String> command = Arrays.asList(keytool(), "-genkeypair",
                    "-keystore", keystore.getPath(), "-storetype", "PKCS12",
                    "-storepass", new String(password), "-keypass", new String(password),
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                    "-sigalg", "SHA256withRSA", "-validity", "30",
                    "-dname", "CN=localhost,O=Stand-in server",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost");
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            byte[] output;
            try (InputStream in = process.getInputStream()) {
                output = in.readAllBytes();
            }
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, new SecureRandom());
            return context;
        } finally {
            keystore.delete();
            dir.toFile().delete();
        }
    }

    private static String keytool() {
        File bundled = new File(new File(System.getProperty("java.home"), "bin"), "keytool");
        return bundled.canExecute() ? bundled.getPath() : "keytool";
    }

    private static char[] randomPassword() {
        SecureRandom random = new SecureRandom();
        char[] password = new char[24];
        String alphabet = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        for (int i = 0; i < password.length; i++) {
            password[i] = alphabet.charAt(random.nextInt(alphabet.length()));
        }
        return password;
    }
}
