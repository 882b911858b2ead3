/*
 * Checks FileTransporter.create for "sftp" and "ftp" against the local server from Uploads.start.
 * Both protocols upload the file unchanged into a folder built from the submission data. Both
 * throw when the arrays of paths and names differ in length. An unknown protocol gives null.
 */
package com.fenmerel.tools.spi.filetransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenmerel.stubs.UploadServer;
import com.fenmerel.stubs.Uploads;
import com.fenmerel.tools.storage.examiner.SubmissionData;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTransporterTest {
	/**
	 * Shows how names become folders: "Ridge & Co." becomes Ridge_Co_ and "Ann Lee" becomes
	 * Ann_Lee, so each run of other characters turns into one underscore.
	 */
	private static final String FOLDER = "uploads/Acme_Vendor_Co/AccessClient/Ridge_Co_/Ann_Lee";

	@TempDir
	Path dir;

	private SubmissionData userData() {
		SubmissionData data = new SubmissionData("Ann Lee", "Ridge & Co.", "ann@ridge.test", "1.0.0", "Other", "test");
		// The feature string appears as one more folder, 00-0A, in the SFTP path only.
		data.setFeatureString("00-0A");
		return data;
	}

	@Test
	void uploadsUnderCompanyAndNameOverBothProtocols() throws Exception {
		UploadServer server = Uploads.start();
		// line ends of both kinds, which an ASCII mode transfer would rewrite
		Path file = Files.writeString(dir.resolve("report.html"), "<html>\r\nreport\r</html>\n");

		FileTransporter.create("sftp").transfer(userData(), new Path[] { file }, new String[] { "a.html" },
				new NullProgressMonitor());
		FileTransporter.create("ftp").transfer(userData(), new Path[] { file }, new String[] { "b.html" },
				new NullProgressMonitor());

		assertEquals(Files.readString(file), Files.readString(server.getSftpRoot().resolve(FOLDER + "/00-0A/a.html")));
		assertEquals(Files.readString(file), Files.readString(server.getFtpRoot().resolve(FOLDER + "/b.html")));
	}

	@Test
	void refusesUnequalNamesAndPathsAndUnknownProtocols() throws Exception {
		Path file = Files.writeString(dir.resolve("a.txt"), "a");
		for (String protocol : new String[] { "sftp", "ftp" }) {
			// Two paths but one name must throw for either protocol.
			assertThrows(RuntimeException.class, () -> FileTransporter.create(protocol).transfer(userData(),
					new Path[] { file, file }, new String[] { "a.txt" }, new NullProgressMonitor()));
		}
		// An unknown protocol yields null rather than an exception.
		assertNull(FileTransporter.create("http"));
	}
}
