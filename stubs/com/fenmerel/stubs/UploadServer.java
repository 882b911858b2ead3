/*
 * Stand-in for the vendor's upload server, which cannot be reached from here. It is not part of the
 * library: it serves tests and local runs of the example on this machine only.
 */
package com.fenmerel.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * An SFTP server and an FTP server with explicit TLS on 127.0.0.1 that take the user names and
 * password the two transporters send and store uploads under one folder: sftp/ and ftp/ in it.
 * <p>
 * The SFTP host key line goes into home/.ssh/known_hosts, since the SFTP transporter knows only
 * the hosts listed there. The TLS certificate is kept in the PKCS12 keystore ftps.p12 in the
 * folder, which the client trusts through -Djavax.net.ssl.trustStore.
 */
public class UploadServer implements Closeable {
	public static final String SFTP_USER = "secure-ftp";
	public static final String FTP_USER = "upload-user";
	public static final String PASSWORD = "<PASSWORD>";
	public static final String STORE_PASSWORD = "changeit";
	private static final String HOST = "127.0.0.1";

	private final Path folder;
	private final SshServer sshd;
	private final FtpServer ftpServer;

	public UploadServer(Path folder, Path home, int sftpPort, int ftpPort) throws Exception {
		this.folder = folder;
		Files.createDirectories(getSftpRoot());
		Files.createDirectories(getFtpRoot());

		sshd = SshServer.setUpDefaultServer();
		sshd.setHost(HOST);
		sshd.setPort(sftpPort);
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(folder.resolve("hostkey.ser"));
		hostKey.setAlgorithm("EC");
		hostKey.setKeySize(256);
		sshd.setKeyPairProvider(hostKey);
		sshd.setPasswordAuthenticator((user, password, session) -> SFTP_USER.equals(user) && PASSWORD.equals(password));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(getSftpRoot()));
		sshd.start();
		KeyPair key = hostKey.loadKeys(null).iterator().next();
		addKnownHost(home, "[" + HOST + "]:" + sshd.getPort() + " " + PublicKeyEntry.toString(key.getPublic()));

		FtpServerFactory ftpFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(HOST);
		listener.setPort(ftpPort);
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(makeKeyStore().toFile());
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword(STORE_PASSWORD);
		listener.setSslConfiguration(ssl.createSslConfiguration());
		listener.setImplicitSsl(false);
		ftpFactory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager userManager = users.createUserManager();
		BaseUser user = new BaseUser();
		user.setName(FTP_USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(getFtpRoot().toString());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		userManager.save(user);
		ftpFactory.setUserManager(userManager);
		ftpServer = ftpFactory.createServer();
		ftpServer.start();
	}

	public int getSftpPort() {
		return sshd.getPort();
	}

	public Path getSftpRoot() {
		return folder.resolve("sftp");
	}

	public Path getFtpRoot() {
		return folder.resolve("ftp");
	}

	public Path getKeyStore() {
		return folder.resolve("ftps.p12");
	}

	/**
	 * Replaces any earlier line for this host and port, and keeps the other hosts.
	 */
	private static void addKnownHost(Path home, String line) throws IOException {
		Path knownHosts = home.resolve(".ssh").resolve("known_hosts");
		Files.createDirectories(knownHosts.getParent());
		List<String> lines = new ArrayList<>();
		String host = line.substring(0, line.indexOf(' ') + 1);
		if (Files.exists(knownHosts)) {
			for (String l : Files.readAllLines(knownHosts, StandardCharsets.UTF_8)) {
				if (!l.startsWith(host)) {
					lines.add(l);
				}
			}
		}
		lines.add(line);
		Files.write(knownHosts, lines, StandardCharsets.UTF_8);
	}

	/**
	 * A self-signed certificate for 127.0.0.1, made once with the JDK's keytool.
	 */
	private Path makeKeyStore() throws IOException, InterruptedException {
		Path store = getKeyStore();
		if (!Files.exists(store)) {
			String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "ftps", "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=ip:" + HOST, "-storetype", "PKCS12",
					"-keystore", store.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
					.inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
		return store;
	}

	@Override
	public void close() {
		ftpServer.stop();
		try {
			sshd.stop(true);
		} catch (IOException e) {
			// stopping anyway
		}
	}

	/**
	 * Arguments: folder, home [sftp port [ftp port]]. Runs until the process is ended.
	 */
	public static void main(String[] args) throws Exception {
		Path folder = Paths.get(args[0]).toAbsolutePath();
		Path home = Paths.get(args[1]).toAbsolutePath();
		int sftpPort = args.length > 2 ? Integer.parseInt(args[2]) : 2222;
		int ftpPort = args.length > 3 ? Integer.parseInt(args[3]) : 2121;
		UploadServer server = new UploadServer(folder, home, sftpPort, ftpPort);
		System.out.println("Upload server: sftp 127.0.0.1:" + sftpPort + ", ftp 127.0.0.1:" + ftpPort + ", files under "
				+ folder + ", trust store " + server.getKeyStore());
		Thread.currentThread().join();
	}
}
