/*
 * Uploads a set of local files to an FTPS server under a folder built from the submitter's company
 * and name. transfer checks that paths and names pair up, connects and logs in, and switches to
 * passive binary mode. It then creates every folder on the remote path with makePath and stores
 * each file as that folder plus its matching name. Server and port can be set through system
 * properties, and the connection is logged out and closed whatever happens.
 */
package com.fenmerel.tools.spi.filetransfer;

import com.fenmerel.tools.storage.examiner.SubmissionData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class FtpFileTransporter extends FileTransporter {

    @Override
    FileTransporter create() {
        return new FtpFileTransporter();
    }

    @Override
    String getProtocol() {
        return "ftp";
    }

    @Override
    public void transfer( SubmissionData userData, Path[] paths, String[] names, IProgressMonitor monitor ) throws IOException {

        // Each path needs a remote name at the same index; a mismatch fails before any connection
        // is made.
        if( paths.length != names.length )
            throw new RuntimeException( "Number of file names must match the number of files" );

        // Choose a server
        String server = System.getProperty( "ftp.server", "ftp-test.vendor.example" );
        String user = "upload-user";
        String pass = "<PASSWORD>";
        int port = Integer.getInteger( "ftp.port", 21 );

        // Both parts go through sanitize so each is a single path segment, for example company
        // "Acme, Inc." becomes "Acme_Inc_".
        String remotePath = "uploads/Acme_Vendor_Co/AccessClient/" + sanitize( userData.getCompany() ) + "/" +
                sanitize( userData.getName() );

        FTPSClient ftpClient = new FTPSClient( );
        try {

            // Has the server certificate checked against the default trust store during the TLS
            // handshake.
            ftpClient.setTrustManager( TrustManagerUtils.getValidateServerCertificateTrustManager() );
            ftpClient.connect( server, port );
            ftpClient.login( user, pass );

            // Passive mode and binary transfers are set after login and before any directory or
            // file command, so the files arrive byte for byte.
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType( FTP.BINARY_FILE_TYPE );

            makePath( Paths.get( remotePath ), ftpClient );

            for( int i = 0; i < paths.length; ++i ) {
                try( InputStream inputStream = Files.newInputStream( paths[i] ) ) {
                    String     remoteFile   = remotePath + "/" + names[i];
                    // storeFile reports failure by returning false rather than throwing, so it is
                    // turned into an IOException carrying the server reply, and the remaining
                    // files are skipped.
                    if( !ftpClient.storeFile( remoteFile, inputStream ) )
                        throw new IOException( "Upload of " + names[i] + " failed: " + ftpClient.getReplyString() );
                }
            }
        }
        finally {
            try {
                // Logout and disconnect only run on a live connection; their own errors are
                // printed and swallowed so an exception from the upload still reaches the caller.
                if( ftpClient.isConnected() ) {
                    ftpClient.logout();
                    ftpClient.disconnect();
                }
            } catch( Exception ex ) {
                ex.printStackTrace();
            }
        }
    }

    private String sanitize( String token ) {
        // Replaces each run of characters that are neither letters nor decimal digits with one
        // underscore.
        return token.replaceAll( "[^\\p{L}\\p{Nd}]+", "_"   );
    }

    /**
     * Creates every directory on the path in turn from the top down, below the login directory
     * where the files are stored; for example "a/b/c" leads to making "./a", then "./a/b", then
     * "./a/b/c".
     */
    private void makePath( Path path, FTPClient ftpClient ) throws IOException {
        List<Path> parts = new ArrayList<>();
        Path dir = path.getParent();
        Path file = path.getFileName();
        while( dir != null ) {
            parts.add( file );
            file = dir.getFileName();
            dir = dir.getParent();
        }
        parts.add( file );
        Collections.reverse( parts );
        StringBuilder sb = new StringBuilder( "." );
        for( Path p : parts ) {
            sb.append( "/" ).append( p.toString() );
            // The result is not checked, so an already existing directory does not stop later
            // levels from being made.
            ftpClient.makeDirectory( sb.toString() );
        }
    }

   
}
