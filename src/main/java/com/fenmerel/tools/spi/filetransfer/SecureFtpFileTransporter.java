/*
 * Uploads a set of local files over SFTP with JSch into a folder built from the submitter's
 * company, name and feature string. transfer checks that paths and names pair up, then opens a
 * password session, loading ~/.ssh/known_hosts when present, and an sftp channel. It makes each
 * folder on the remote path with makePath, then puts each file, overwriting any remote copy.
 * MyProgressMonitor turns JSch's byte counts into worked units on the Eclipse progress monitor,
 * and the channel and then the session are closed whatever happens.
 */
package com.fenmerel.tools.spi.filetransfer;

import com.fenmerel.tools.storage.examiner.SubmissionData;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class SecureFtpFileTransporter extends FileTransporter {

   private final int FTP_TIMEOUT = 10;

   @Override
   FileTransporter create() {
      return new SecureFtpFileTransporter();
   }

   @Override
   String getProtocol() {
      return "sftp";
   }

   @Override
   public void transfer( SubmissionData userData, Path[] paths, String[] names, IProgressMonitor progressMonitor ) throws Exception {

      // A mismatch fails before any connection is opened.
      if( paths.length != names.length )
         throw new RuntimeException( "Number of file names must match the number of files" );

      // Choose a server
      String server = System.getProperty( "sftp.server", "sftp.vendor.example" );
      String user = "secure-ftp";
      String pass = "<PASSWORD>";
      int port = Integer.getInteger( "sftp.port", 22 );

      Session session = null;
      Channel channel = null;

      try {
         JSch jsch = new JSch(  );
         Path knownHosts = Paths.get( System.getProperty( "user.home" ), ".ssh", "known_hosts" );
         // Host keys are read only if the file exists; otherwise no known-hosts list is given to
         // JSch.
         if( Files.exists( knownHosts ) )
            jsch.setKnownHosts( knownHosts.toString() );
         session = jsch.getSession( user, server, port );

         session.setPassword( pass );
         session.connect( );

         channel = session.openChannel("sftp");
         channel.connect();
         ChannelSftp sftp = (ChannelSftp)channel;

         // Company and name are sanitized into single segments, but the feature string is appended
         // as it is, so any separators in it become further folders.
         String remotePath = "uploads/Acme_Vendor_Co/AccessClient/" +
                 sanitize( userData.getCompany() ) + "/" +
                 sanitize( userData.getName() ) + "/" + userData.getFeatureString();

         makePath( Paths.get( remotePath ), sftp );

         // One monitor serves all files; JSch calls init at the start of each put, which resets
         // its counters.
         SftpProgressMonitor monitor = new MyProgressMonitor( progressMonitor );
         for( int i = 0; i < paths.length; ++i ) {
            try( InputStream inputStream = Files.newInputStream( paths[i] ) ) {
               String     remoteFile   = remotePath + "/" + names[i];

               // put reads the local file by name; OVERWRITE replaces an existing remote file
               // instead of failing or resuming.
               sftp.put( paths[i].toString(), remoteFile, monitor, ChannelSftp.OVERWRITE );
            }
         }
      }
      finally {
         // The channel is closed before the session that carries it.
         if( channel != null )
            channel.disconnect();
         if( session != null )
            session.disconnect();
      }
   }

   private String sanitize( String token ) {
      return token.replaceAll( "[^\\p{L}\\p{Nd}]+", "_"   );
   }

   private void makePath( Path path, ChannelSftp sftp ) throws SftpException {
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

         try {
            // mkdir throws when the folder already exists, so its errors are ignored and the walk
            // goes on to deeper levels.
            sftp.mkdir( sb.toString() );
         }
         catch( SftpException ex ) {}


      }
   }


   class MyUserData implements UserInfo {

      @Override public String getPassphrase() {
         return null;
      }

      @Override public String getPassword() {
         return null;
      }

      @Override public boolean promptPassword( String message ) {
         return false;
      }

      @Override public boolean promptPassphrase( String message ) {
         return false;
      }

      @Override public boolean promptYesNo( String message ) {
         return false;
      }

      @Override public void showMessage( String message ) {
      }
   }

   /**
    * Translates byte progress reported by JSch into worked units on an Eclipse progress monitor,
    * reporting only when the whole percentage rises.
    */
   public static class MyProgressMonitor implements SftpProgressMonitor {

      long count = 0;
      long max = 0;
      IProgressMonitor progressMonitor;

      public MyProgressMonitor( IProgressMonitor progressMonitor ) {
         this.progressMonitor = progressMonitor;
      }

      public void init( int op, String src, String dest, long max ) {
         // max is the byte total JSch gives for the file; percent starts at -1 so the first count
         // call always takes the reporting branch.
         this.max = max;
         this.count = 0;
         this.percent = -1;
      }

      private long percent = -1;

      public boolean count( long count ) {
         this.count += count;
         // Integer division truncates, so 300 of 1000 bytes gives 30; nothing is reported until
         // that value passes the last one reported.
         if( percent >= this.count*100/max ) {
            return true;
         } else {
            // With percent at -1 the integer division gives 0, so a first report at 30% passes 15
            // units; a later rise to 70% passes 35 - 15 = 20.
            long reported = percent/2;
            percent = this.count*100/max;
            // Reports the rise in half the whole percentage as worked units, so each file adds up
            // to 50; for example going from 40% to 60% passes 10.
            progressMonitor.worked( (int)(percent/2 - reported) );
            // Returning true lets JSch carry on with the transfer; neither branch ever cancels it.
            return true;
         }
      }

      public void end() {
      }
   }
}
