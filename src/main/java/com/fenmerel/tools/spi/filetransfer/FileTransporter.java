package com.fenmerel.tools.spi.filetransfer;

import com.fenmerel.tools.storage.examiner.SubmissionData;

import java.nio.file.Path;
import java.util.ServiceLoader;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Finds a transporter by protocol name among the implementations registered through ServiceLoader.
 */
public abstract class FileTransporter {
   private static ServiceLoader<FileTransporter> loader =
         ServiceLoader.load(FileTransporter.class);

   /**
    * Returns a new instance from the first provider whose protocol equals the argument, or null
    * when none match.
    */
   public static FileTransporter create( String protocol ) {
      for( FileTransporter provider : loader ) {
         if( provider.getProtocol().equals( protocol ) )
            return provider.create();
      }
      return null;
   }

   /**
    * Each provider hands out a fresh instance, so the shared loader instance is never the one that
    * does the transfer.
    */
   abstract FileTransporter create();

   abstract String getProtocol();

   /**
    * Transfer the files specified in the paths parameter to an FTP or SFTP location.
    *
    *
    * @param userData The user session data
    * @param paths     An array of paths to transfer. There must be 1 name for each path indicating the remote file.
    * @param names     The names of the remote files
    * @param progress The IProgressMonitor to handle progress reporting
    * @throws Exception
    */
   public abstract void transfer( SubmissionData userData, Path[] paths, String[] names, IProgressMonitor progress ) throws Exception;


}
